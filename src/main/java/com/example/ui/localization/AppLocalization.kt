/*
 * Supplies the display text for UI labels in sixteen languages from one in-memory table held by a
 * singleton object. A caller passes a text key and a language code to translate, which looks up
 * the key's row and then the language's entry. A missing language falls back to the Spanish text,
 * and a missing key falls back to the key itself. Every row is built by buildTranslationMap, which
 * fixes the sixteen language codes and the order in which texts must be given. The table is built
 * once, when the object is first used, and is only read after that, so callers share it without
 * any setup calls.
 *
 * Resolves UI text for a language code by lower-casing the code (the table's language keys) and reading a per-key map of
 * language entries, falling back when a language or key is missing. Urgency, status and category
 * values are first turned into translation keys, and role labels reuse tr.
 *
 * Exposes the active language code through a composition local, which falls back to "ES" when
 * nothing provides it, and offers a composable that translates a key into that language.
 */
package com.example.ui.localization

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.example.data.model.RequestStatus
import com.example.data.model.ServiceCategory
import com.example.data.model.UrgencyLevel
import com.example.data.model.UserRole

// Core Translation Database for all UI elements (a subset of core labels)

/**
 * A Kotlin object, so there is a single shared instance, created on first access; the language
 * list below is built once then and shared by every caller.
 */
object AppLocalization {
    /**
     * Sixteen entries, kept in the order written, with ES first. Each entry takes an uppercase
     * two-letter code, a Latin-script name, the name in the language's own script, a flag or
     * coloured symbol, and a region label. The two names match for Latin-script languages and
     * differ for UK, RU, AR and ZH.
     */
    val languages: List<SupportedLanguage> = listOf(
        SupportedLanguage("ES", "Español", "Español", "🇪🇸", "España / Global"),
        SupportedLanguage("EN", "English", "English", "🇬🇧", "International"),
        SupportedLanguage("CA", "Català", "Català", "🟡", "Catalunya / Balears / València"),
        SupportedLanguage("GL", "Galego", "Galego", "🔵", "Galicia"),
        SupportedLanguage("EU", "Euskera", "Euskara", "🟢", "Euskal Herria"),
        SupportedLanguage("FR", "Français", "Français", "🇫🇷", "France / Belgique / Suisse"),
        SupportedLanguage("DE", "Deutsch", "Deutsch", "🇩🇪", "Deutschland / Österreich"),
        SupportedLanguage("IT", "Italiano", "Italiano", "🇮🇹", "Italia"),
        SupportedLanguage("PT", "Português", "Português", "🇵🇹", "Portugal / Brasil"),
        SupportedLanguage("NL", "Nederlands", "Nederlands", "🇳🇱", "Nederland / België"),
        SupportedLanguage("PL", "Polski", "Polski", "🇵🇱", "Polska"),
        SupportedLanguage("RO", "Română", "Română", "🇷🇴", "România"),
        SupportedLanguage("UK", "Ukrayins'ka", "Українська", "🇺🇦", "Україна"),
        SupportedLanguage("RU", "Russkiy", "Русский", "🌐", "International"),
        SupportedLanguage("AR", "Al-'Arabiyyah", "العربية", "🇸🇦", "MENA / International"),
        SupportedLanguage("ZH", "Zhongwen", "中文", "🇨🇳", "China / International")
    )

    /**
     * Resolves a key in two steps and never throws or returns null, even for unknown keys or
     * language codes. Examples: translate("close", "fr") gives "Fermer". translate("close", "ja")
     * gives "Cerrar", because "ja" is not one of the sixteen codes and the Spanish text is used.
     * translate("no_such_key", "en") gives "no_such_key". Matching is exact and case-sensitive, so
     * "EN" or "pt-BR" also fall back to the Spanish text rather than to "en" or "pt". The text is
     * returned as stored, with no formatting or placeholder substitution.
     */
    fun translate(key: String, langCode: String): String {
        // Returns early with the key unchanged when the table has no row for it. The caller then
        // gets its own identifier back as the label, for example "btn_ask" if that key were
        // misspelled as "btn_aks". Because the key itself stands in for the text, this path never
        // fails, but a typo only shows up as a raw key on screen.
        val texts = translations[key] ?: return key
        // Tries the requested language, then Spanish, then the key, in that order. Every row here
        // comes from buildTranslationMap, which always sets "es", so for these rows an unknown
        // language code ends at the Spanish text. For example, "tab_pro" with "ko" gives
        // "Profesional". The last fallback to the key covers a row that has no Spanish entry.
        // Reordering the chain would change which text users with an unlisted language see.
        return texts[langCode] ?: texts["es"] ?: key
    }

    /**
     * Outer keys are text identifiers and inner maps go from language code to text. The map is
     * private, so the only way to read it is translate. It is a read-only Map built by mapOf,
     * filled once when the object first initialises, and then shared. If the same outer key were
     * listed twice, mapOf would keep the later row and silently drop the earlier one. Values are
     * stored verbatim, including trailing spaces such as in "no_account_yet", required-field
     * asterisks, emoji and literal percent signs. Rows whose text is identical in every language,
     * like "nav_solubot", still give all sixteen values because the builder requires each one.
     */
    private val translations: Map<String, Map<String, String>> = mapOf(
        "app_title" to buildTranslationMap(
            "SoluHogar", "SoluHogar", "SoluHogar", "SoluHogar", "SoluHogar", "SoluHogar",
            "SoluHogar", "SoluHogar", "SoluHogar", "SoluHogar", "SoluHogar", "SoluHogar",
            "СолуХогар", "СолуХогар", "سولو هوجار", "SoluHogar"
        ),
        "app_slogan" to buildTranslationMap(
            "Reparaciones del hogar directas y sin comisiones",
            "Direct home repairs with 0% commission",
            "Reparacions de la llar directes i sense comissions",
            "Reparacións do fogar directas e sen comisións",
            "Etxeko konponketa zuzenak eta komisiorik gabe",
            "Réparations à domicile directes et sans commission",
            "Direkte Reparaturen zu Hause mit 0% Provision",
            "Riparazioni domestiche dirette con 0% di commissioni",
            "Reparações domésticas diretas sem comissões",
            "Directe reparaties aan huis zonder commissie",
            "Bezpośrednie naprawy domowe z 0% prowizji",
            "Reparații directe la domiciliu fără comisioane",
            "Прямий ремонт житла без комісій",
            "Прямой домашний ремонт без комиссий",
            "إصلاحات منزلية مباشرة بعمولة 0%",
            "直连家庭维修，零中介佣金"
        ),
        "login_subtitle_brand" to buildTranslationMap(
            "Soluciones para el Hogar • 0% Comisiones",
            "Home Solutions • 0% Commission",
            "Solucions per a la Llar • 0% Comissions",
            "Solucións para o Fogar • 0% Comisións",
            "Etxerako Konponbideak • %0 Komisio",
            "Solutions pour la Maison • 0% Commission",
            "Lösungen fürs Zuhause • 0% Provision",
            "Soluzioni per la Casa • 0% Commissioni",
            "Soluções para o Lar • 0% Comissões",
            "Oplossingen voor Thuis • 0% Commissie",
            "Rozwiązania dla Domu • 0% Prowizji",
            "Soluții pentru Casă • 0% Comisioane",
            "Рішення для дому • 0% комісій",
            "Решения для дома • 0% комиссий",
            "حلول للمنزل • عمولة 0%",
            "家居维修方案 • 0% 佣金"
        ),
        "login_gate_prompt" to buildTranslationMap(
            "Inicia sesión o regístrate para entrar a la aplicación",
            "Log in or sign up to access the application",
            "Inicia sessió o registra't per entrar a l'aplicació",
            "Inicia sesión ou rexístrate para entrar na aplicación",
            "Hasi saioa edo erregistratu aplikazioan sartzeko",
            "Connectez-vous ou inscrivez-vous pour accéder à l'application",
            "Melden Sie sich an oder registrieren Sie sich für den Zugang",
            "Accedi o registrati per entrare nell'applicazione",
            "Inicie sessão ou registe-se para entrar na aplicação",
            "Log in of registreer om de app te gebruiken",
            "Zaloguj się lub zarejestruj, aby wejść do aplikacji",
            "Autentifică-te sau înregistrează-te pentru a intra în aplicație",
            "Увійдіть або зареєструйтеся для входу в додаток",
            "Войдите или зарегистрируйтесь для входа в приложение",
            "سجّل الدخول أو أنشئ حسابًا للدخول إلى التطبيق",
            "请登录或注册以进入应用"
        ),
        "tab_client" to buildTranslationMap(
            "Cliente", "Client", "Client", "Cliente", "Bezeroa", "Client", "Kunde", "Cliente",
            "Cliente", "Klant", "Klient", "Client", "Клієнт", "Клиент", "عميل", "客户"
        ),
        "tab_pro" to buildTranslationMap(
            "Profesional", "Professional", "Professional", "Profesional", "Profesionala", "Professionnel",
            "Handwerker", "Professionista", "Profissional", "Vakman", "Fachowiec", "Profesionist",
            "Майстер", "Специалист", "محترف", "专业技师"
        ),
        "mode_login" to buildTranslationMap(
            "Iniciar Sesión", "Log In", "Iniciar Sessió", "Iniciar Sesión", "Hasi Saioa", "Connexion",
            "Anmelden", "Accedi", "Entrar", "Inloggen", "Zaloguj się", "Autentificare", "Увійти", "Войти",
            "تسجيل الدخول", "登录"
        ),
        "mode_register" to buildTranslationMap(
            "Crear Cuenta", "Create Account", "Crear Compte", "Crear Conta", "Sortu Kontua",
            "Créer un compte", "Konto erstellen", "Crea account", "Criar Conta", "Account aanmaken",
            "Utwórz konto", "Creează cont", "Створити акаунт", "Создать аккаунт", "إنشاء حساب", "创建账号"
        ),
        "login_client_intro" to buildTranslationMap(
            "Introduce tu correo y contraseña para entrar.",
            "Enter your email and password to log in.",
            "Introdueix el teu correu i contrasenya per entrar.",
            "Introduce o teu correo e contrasinal para entrar.",
            "Sartu zure posta eta pasahitza sartzeko.",
            "Saisissez votre e-mail et votre mot de passe pour vous connecter.",
            "Geben Sie Ihre E-Mail-Adresse und Ihr Passwort ein.",
            "Inserisci la tua email e password per accedere.",
            "Introduza o seu email e palavra-passe para entrar.",
            "Voer uw e-mailadres en wachtwoord in om in te loggen.",
            "Wpisz swój e-mail i hasło, aby się zalogować.",
            "Introdu adresa de email și parola pentru a te conecta.",
            "Введіть електронну пошту та пароль для входу.",
            "Введите email и пароль для входа.",
            "أدخل بريدك الإلكتروني وكلمة المرور للدخول.",
            "请输入您的邮箱和密码以登录。"
        ),
        "register_client_intro" to buildTranslationMap(
            "Registro rápido: completa tus datos para crear y verificar tu cuenta al instante.",
            "Quick sign up: fill in your details to create and auto-verify your account instantly.",
            "Registre ràpid: completa les teves dades per crear i verificar el compte a l'instant.",
            "Rexistro rápido: completa os teus datos para crear e verificar a túa conta ao instante.",
            "Erregistro azkarra: bete zure datuak kontua sortzeko eta berehala egiaztatzeko.",
            "Inscription rapide : remplissez vos coordonnées pour créer et vérifier votre compte.",
            "Schnelle Registrierung: Daten eingeben und Konto sofort automatisch verifizieren.",
            "Registrazione rapida: compila i tuoi dati per creare e verificare subito il tuo account.",
            "Registo rápido: preencha os seus dados para criar e verificar a conta de imediato.",
            "Snelle registratie: vul uw gegevens in om uw account direct te verifiëren.",
            "Szybka rejestracja: uzupełnij dane, aby od razu utworzyć i zweryfikować konto.",
            "Înregistrare rapidă: completează datele pentru a crea și verifica contul instantaneu.",
            "Швидка реєстрація: заповніть дані для миттєвого створення та перевірки акаунта.",
            "Быстрая регистрация: заполните данные для мгновенной проверки аккаунта.",
            "تسجيل سريع: أكمل بياناتك لإنشاء حسابك والتحقق منه فورًا.",
            "快速注册：填写信息即可立即创建并完成账号验证。"
        ),
        "login_pro_intro" to buildTranslationMap(
            "Introduce tus credenciales para gestionar presupuestos, averías y clientes.",
            "Enter your credentials to manage quotes, repair jobs, and clients.",
            "Introdueix les teves credencials per gestionar pressupostos, avaries i clients.",
            "Introduce as túas credenciais para xestionar orzamentos, avarías e clientes.",
            "Sartu zure kredentzialak aurrekontuak, matxurak eta bezeroak kudeatzeko.",
            "Entrez vos identifiants pour gérer devis, interventions et clients.",
            "Melden Sie sich an, um Angebote, Aufträge und Kunden zu verwalten.",
            "Inserisci le tue credenziali per gestire preventivi, interventi e clienti.",
            "Introduza as suas credenciais para gerir orçamentos, avarias e clientes.",
            "Voer uw gegevens in om offertes, opdrachten en klanten te beheren.",
            "Wpisz dane logowania, aby zarządzać wycenami, zleceniami i klientami.",
            "Introdu datele de acces pentru a gestiona devizele, lucrările și clienții.",
            "Введіть облікові дані для керування кошторисами, заявками та клієнтами.",
            "Введите данные для управления сметами, заявками и клиентами.",
            "أدخل بيانات اعتمادك لإدارة عروض الأسعار والأعطال والعملاء.",
            "输入您的凭据以管理报价、维修工单和客户。"
        ),
        "field_full_name" to buildTranslationMap(
            "Nombre y Apellidos *", "Full Name *", "Nom i Cognoms *", "Nome e Apelidos *",
            "Izen-Abizenak *", "Nom et Prénom *", "Vor- und Nachname *", "Nome e Cognome *",
            "Nome Completo *", "Volledige naam *", "Imię i nazwisko *", "Nume și Prenume *",
            "Ім'я та прізвище *", "Имя и фамилия *", "الاسم الكامل *", "姓名 *"
        ),
        "field_email" to buildTranslationMap(
            "Correo electrónico *", "Email address *", "Correu electrònic *", "Correo electrónico *",
            "Posta elektronikoa *", "Adresse e-mail *", "E-Mail-Adresse *", "Indirizzo email *",
            "Email *", "E-mailadres *", "Adres e-mail *", "Adresă de email *", "Електронна пошта *",
            "Электронная почта *", "البريد الإلكتروني *", "电子邮箱 *"
        ),
        "field_pro_email" to buildTranslationMap(
            "Correo profesional *", "Business email *", "Correu professional *", "Correo profesional *",
            "Posta profesionala *", "E-mail professionnel *", "Geschäftliche E-Mail *", "Email professionale *",
            "Email profissional *", "Zakelijk e-mailadres *", "Firmowy e-mail *", "Email profesional *",
            "Робоча пошта *", "Рабочая почта *", "البريد المهني *", "工作邮箱 *"
        ),
        "field_password" to buildTranslationMap(
            "Contraseña *", "Password *", "Contrasenya *", "Contrasinal *", "Pasahitza *",
            "Mot de passe *", "Passwort *", "Password *", "Palavra-passe *", "Wachtwoord *",
            "Hasło *", "Parolă *", "Пароль *", "Пароль *", "كلمة المرور *", "密码 *"
        ),
        "field_dni" to buildTranslationMap(
            "DNI / NIE / NIF / Pasaporte (Opcional)", "ID / NIF / Passport (Optional)", "DNI / NIE / NIF / Passaport (Opcional)", "DNI / NIE / NIF / Pasaporte (Opcional)",
            "NAN / AIZ / Pasaportea (Aukerakoa)", "Pièce d'identité / Passeport (Optionnel)", "Ausweis / Reisepass (Optional)",
            "Documento / Passaporto (Opzionale)", "BI / NIF / Passaporte (Opcional)", "ID / Paspoort (Optioneel)",
            "Dowód / Paszport (Opcjonalnie)", "Act identitate / Pașaport (Opțional)", "ID / Паспорт (Необов'язково)",
            "Удостоверение / Паспорт (Необязательно)", "الهوية / جواز السفر (اختياري)", "身份证件 / 护照（可选）"
        ),
        "field_phone" to buildTranslationMap(
            "Teléfono Móvil (+34) *", "Mobile Phone *", "Telèfon Mòbil (+34) *", "Teléfono Móbil (+34) *",
            "Mugikorra (+34) *", "Téléphone mobile *", "Mobiltelefon *", "Cellulare *", "Telemóvel *",
            "Mobiel nummer *", "Telefon komórkowy *", "Telefon mobil *", "Мобільний телефон *",
            "Мобильный телефон *", "رقم الهاتف المحمول *", "手机号码 *"
        ),
        "field_postal_code" to buildTranslationMap(
            "Código Postal (5 dígitos) *", "Postal Code (5 digits) *", "Codi Postal (5 dígits) *",
            "Código Postal (5 díxitos) *", "Posta Kodea (5 digitu) *", "Code postal (5 chiffres) *",
            "Postleitzahl *", "Codice postale *", "Código Postal *", "Postcode *", "Kod pocztowy *",
            "Cod poștal *", "Поштовий індекс *", "Почтовый индекс *", "الرمز البريدي *",
            "邮政编码（5位数字）*"
        ),
        "auto_verification_badge" to buildTranslationMap(
            "Tu DNI, NIE, NIF o Pasaporte no es obligatorio ahora: podrás añadirlo más adelante cuando firmes un contrato o solicites verificación.",
            "ID or Passport is optional now: you can add it later when signing a contract or requesting verification.",
            "El teu DNI, NIE, NIF o Passaport no és obligatori ara: el podràs afegir més endavant quan signis un contracte.",
            "O teu DNI, NIE, NIF ou Pasaporte non é obrigatorio agora: poderás engadilo máis adiante cando asines un contrato.",
            "Zure NAN, AIZ edo Pasaportea ez da derrigorrezkoa orain: geroago gehitu ahal izango duzu kontratua sinatzean.",
            "Votre pièce d'identité ou passeport est facultatif maintenant : vous pourrez l'ajouter lors de la signature d'un contrat.",
            "Ausweis oder Reisepass ist jetzt optional und kann später bei Vertragsunterzeichnung ergänzt werden.",
            "Il documento o passaporto è facoltativo ora: potrai inserirlo più avanti alla firma di un contratto.",
            "O seu documento ou passaporte é opcional agora: poderá adicioná-lo mais tarde ao assinar um contrato.",
            "ID of paspoort is nu optioneel en kan later bij het tekenen van een contract worden toegevoegd.",
            "Dowód lub paszport są teraz opcjonalne: dodasz je później przy podpisaniu umowy.",
            "Actul sau pașaportul sunt opționale acum: le poți adăuga mai târziu la semnarea contractului.",
            "ID або паспорт зараз необов'язкові: їх можна додати пізніше при підписанні договору.",
            "Документ или паспорт сейчас необязательны: их можно указать позже при подписании договора.",
            "الهوية أو جواز السفر اختياريان الآن: يمكنك إضافتهما لاحقًا عند توقيع العقد.",
            "身份证件或护照目前为可选项：您可以在签署合同或申请认证时再补充。"
        ),
        "remember_me" to buildTranslationMap(
            "Recordarme", "Remember me", "Recorda'm", "Lembrarme", "Gogoratu ni", "Se souvenir de moi",
            "E-Mail merken", "Ricordami", "Lembrar-me", "Onthoud mij", "Zapamiętaj mnie", "Ține-mă minte",
            "Запам'ятати мене", "Запомнить меня", "تذكرني", "记住我"
        ),
        "forgot_password" to buildTranslationMap(
            "¿Has olvidado tu contraseña?", "Forgot password?", "Has oblidat la contrasenya?",
            "Esqueciches o contrasinal?", "Pasahitza ahaztu duzu?", "Mot de passe oublié ?",
            "Passwort vergessen?", "Password dimenticata?", "Esqueceu a palavra-passe?", "Wachtwoord vergeten?",
            "Nie pamiętasz hasła?", "Ai uitat parola?", "Забули пароль?", "Забыли пароль?",
            "هل نسيت كلمة المرور؟", "忘记密码？"
        ),
        "btn_login_client" to buildTranslationMap(
            "Entrar como Cliente", "Log in as Client", "Entrar com a Client", "Entrar como Cliente",
            "Sartu Bezero gisa", "Entrer comme Client", "Als Kunde anmelden", "Entra come Cliente",
            "Entrar como Cliente", "Inloggen als Klant", "Wejdź jako Klient", "Intră ca Client",
            "Увійти як клієнт", "Войти как клиент", "الدخول كعميل", "以客户身份登录"
        ),
        "btn_register_client" to buildTranslationMap(
            "Crear Cuenta Verificada", "Create Verified Account", "Crear Compte Verificat",
            "Crear Conta Verificada", "Sortu Kontu Egiaztatua", "Créer un Compte Vérifié",
            "Verifiziertes Konto erstellen", "Crea Account Verificato", "Criar Conta Verificada",
            "Geverifieerd Account Maken", "Utwórz Zweryfikowane Konto", "Creează Cont Verificat",
            "Створити перевірений акаунт", "Создать проверенный аккаунт", "إنشاء حساب موثق",
            "创建已验证账号"
        ),
        "btn_login_pro" to buildTranslationMap(
            "Entrar al Área Profesionales", "Enter Pro Portal", "Entrar a l'Àrea Professionals",
            "Entrar na Área Profesionais", "Sartu Profesionalen Eremura", "Accéder à l'Espace Pros",
            "Zum Handwerker-Portal", "Accedi all'Area Professionisti", "Entrar na Área Profissionais",
            "Naar Vakmensen Portaal", "Wejdź do Strefy Fachowców", "Intră în Zona Profesioniști",
            "Увійти до порталу майстрів", "Войти в портал мастеров", "الدخول إلى بوابة المحترفين",
            "进入专业版入口"
        ),
        "no_account_yet" to buildTranslationMap(
            "¿No tienes una cuenta aún? ", "Don't have an account yet? ", "Encara no tens compte? ",
            "Aínda non tes conta? ", "Oraindik ez duzu konturik? ", "Pas encore de compte ? ",
            "Noch kein Konto? ", "Non hai ancora un account? ", "Ainda não tem conta? ",
            "Nog geen account? ", "Nie masz jeszcze konta? ", "Nu ai încă un cont? ",
            "Ще не маєте акаунта? ", "Еще нет аккаунта? ", "ليس لديك حساب بعد؟ ",
            "还没有账号？"
        ),
        "has_account_already" to buildTranslationMap(
            "¿Ya tienes una cuenta registrada? ", "Already have an account? ", "Ja tens un compte registrat? ",
            "Xa tes unha conta rexistrada? ", "Baduzu kontu bat erregistratuta? ", "Vous avez déjà un compte ? ",
            "Schon ein Konto? ", "Hai già un account? ", "Já tem uma conta registada? ", "Heb je al een account? ",
            "Masz już konto? ", "Ai deja un cont înregistrat? ", "Вже маєте акаунт? ", "Уже есть аккаунт? ",
            "هل لديك حساب مسجل بالفعل؟ ", "已有注册账号？"
        ),
        "pro_no_account_yet" to buildTranslationMap(
            "¿Eres profesional y no tienes cuenta? ", "Are you a pro without an account? ", "Ets professional i no tens compte? ",
            "Es profesional e non tes conta? ", "Profesionala zara eta ez duzu konturik? ", "Vous êtes pro sans compte ? ",
            "Handwerker ohne Konto? ", "Sei un professionista senza account? ", "É profissional e não tem conta? ",
            "Bent u een vakman zonder account? ", "Jesteś fachowcem bez konta? ", "Ești profesionist fără cont? ",
            "Ви майстер без акаунта? ", "Вы мастер без аккаунта? ", "هل أنت محترف وليس لديك حساب؟ ",
            "您是专业技师且还没有账号？"
        ),
        "pro_has_account" to buildTranslationMap(
            "¿Ya estás acreditado? ", "Already accredited? ", "Ja estàs acreditat? ", "Xa estás acreditado? ",
            "Dagoeneko egiaztatuta zaude? ", "Déjà accrédité ? ", "Bereits akkreditiert? ", "Sei già accreditato? ",
            "Já está acreditado? ", "Al geaccrediteerd? ", "Masz już akredytację? ", "Ești deja acreditat? ",
            "Вже акредитовані? ", "Вы уже аккредитованы? ", "هل أنت معتمد بالفعل؟ ", "已经完成认证？"
        ),
        "err_fill_email_pass" to buildTranslationMap(
            "Por favor completa el correo y la contraseña.", "Please enter both your email and password.",
            "Si us plau completa el correu i la contrasenya.", "Por favor completa o correo e o contrasinal.",
            "Mesedez, bete posta eta pasahitza.", "Veuillez saisir votre e-mail et mot de passe.",
            "Bitte E-Mail-Adresse und Passwort eingeben.", "Inserisci email e password.",
            "Por favor preencha o email e a palavra-passe.", "Vul zowel e-mail als wachtwoord in.",
            "Podaj adres e-mail i hasło.", "Te rugăm să completezi emailul și parola.",
            "Будь ласка, введіть пошту та пароль.", "Пожалуйста, введите email и пароль.",
            "يرجى إدخال البريد الإلكتروني وكلمة المرور.", "请填写电子邮箱和密码。"
        ),
        "err_enter_name" to buildTranslationMap(
            "Por favor introduce tu nombre.", "Please enter your name.", "Si us plau introdueix el teu nom.",
            "Por favor introduce o teu nome.", "Mesedez, sartu zure izena.", "Veuillez saisir votre nom.",
            "Bitte geben Sie Ihren Namen ein.", "Inserisci il tuo nome.", "Por favor introduza o seu nome.",
            "Vul uw naam in.", "Podaj swoje imię.", "Te rugăm să introduci numele.",
            "Будь ласка, введіть ваше ім'я.", "Пожалуйста, введите ваше имя.",
            "يرجى إدخال اسمك.", "请输入您的姓名。"
        ),
        "err_fill_pro_fields" to buildTranslationMap(
            "Por favor completa todos los campos de acreditación profesional obligatorios (*).",
            "Please complete all required professional accreditation fields (*).",
            "Si us plau completa tots els camps d'acreditació obligatoris (*).",
            "Por favor completa todos os campos de acreditación obrigatorios (*).",
            "Mesedez, bete derrigorrezko akreditazio eremu guztiak (*).",
            "Veuillez remplir tous les champs d'accréditation obligatoires (*).",
            "Bitte füllen Sie alle Pflichtfelder zur Akkreditierung aus (*).",
            "Compila tutti i campi obbligatori di accreditamento (*).",
            "Por favor preencha todos os campos obrigatórios (*).",
            "Vul alle verplichte accreditatievelden in (*).",
            "Wypełnij wszystkie wymagane pola akredytacji (*).",
            "Te rugăm să completezi toate câmpurile obligatorii (*).",
            "Заповніть усі обов'язкові поля акредитації (*).",
            "Заполните все обязательные поля аккредитации (*).",
            "يرجى إكمال جميع حقول الاعتماد الإلزامية (*).",
            "请填写所有必填的专业认证字段 (*)。"
        ),
        "pro_step_1_label" to buildTranslationMap(
            "1. Acreditación", "1. Accreditation", "1. Acreditació", "1. Acreditación", "1. Akreditazioa",
            "1. Accréditation", "1. Nachweis", "1. Credenziali", "1. Credenciação", "1. Accreditatie",
            "1. Akredytacja", "1. Acreditare", "1. Акредитація", "1. Аккредитация", "1. الاعتماد", "1. 资质认证"
        ),
        "pro_step_2_label" to buildTranslationMap(
            "2. Elegir Plan", "2. Select Plan", "2. Triar Pla", "2. Elixir Plan", "2. Plana Aukeratu",
            "2. Choisir Plan", "2. Tarif", "2. Scegli Piano", "2. Escolher Plano", "2. Kies Plan",
            "2. Wybierz Plan", "2. Alege Plan", "2. План", "2. Тариф", "2. الخطة", "2. 选择方案"
        ),
        "pro_step_3_label" to buildTranslationMap(
            "3. Completa Registro", "3. Complete Sign Up", "3. Completa Registre", "3. Completa Rexistro",
            "3. Osatu Erregistroa", "3. Finaliser", "3. Abschließen", "3. Completa", "3. Concluir",
            "3. Voltooien", "3. Zakończ", "3. Finalizează", "3. Завершити", "3. Завершить",
            "3. الإكمال", "3. 完成注册"
        ),
        "btn_back" to buildTranslationMap(
            "Volver", "Back", "Tornar", "Volver", "Itzuli", "Retour", "Zurück", "Indietro", "Voltar",
            "Terug", "Wstecz", "Înapoi", "Назад", "Назад", "رجوع", "返回"
        ),
        "btn_next_plan" to buildTranslationMap(
            "Siguiente: Seleccionar Plan", "Next: Select Plan", "Següent: Seleccionar Pla",
            "Seguinte: Seleccionar Plan", "Hurrengoa: Plana Aukeratu", "Suivant : Choisir le plan",
            "Weiter: Tarif wählen", "Avanti: Scegli Piano", "Seguinte: Escolher Plano", "Volgende: Kies Plan",
            "Dalej: Wybierz Plan", "Următorul: Alege Planul", "Далі: Обрати план", "Далее: Выбор тарифа",
            "التالي: اختيار الخطة", "下一步：选择方案"
        ),
        "btn_next_complete" to buildTranslationMap(
            "Siguiente: Completa Registro", "Next: Complete Sign Up", "Següent: Completa Registre",
            "Seguinte: Completa Rexistro", "Hurrengoa: Osatu Erregistroa", "Suivant : Finaliser",
            "Weiter: Abschließen", "Avanti: Completa", "Seguinte: Concluir", "Volgende: Voltooien",
            "Dalej: Zakończ", "Următorul: Finalizează", "Далі: Завершити", "Далее: Завершить",
            "التالي: إكمال التسجيل", "下一步：完成注册"
        ),
        "language_marker_label" to buildTranslationMap(
            "Idioma", "Language", "Idioma", "Idioma", "Hizkuntza", "Langue", "Sprache", "Lingua", "Idioma",
            "Taal", "Język", "Limbă", "Мова", "Язык", "اللغة", "语言"
        ),
        "select_language" to buildTranslationMap(
            "Seleccionar Idioma", "Select Language", "Seleccionar Idioma", "Seleccionar Idioma",
            "Hizkuntza Aukeratu", "Choisir la langue", "Sprache wählen", "Seleziona lingua",
            "Selecionar idioma", "Taal selecteren", "Wybierz język", "Selectează limba",
            "Обрати мову", "Выбрать язык", "اختر اللغة", "选择语言"
        ),
        "available_languages_count" to buildTranslationMap(
            "16 idiomas disponibles", "16 languages available", "16 idiomes disponibles",
            "16 idiomas dispoñibles", "16 hizkuntza erabilgarri", "16 langues disponibles",
            "16 Sprachen verfügbar", "16 lingue disponibili", "16 idiomas disponíveis",
            "16 talen beschikbaar", "16 dostępnych języków", "16 limbi disponibile",
            "Доступно 16 мов", "Доступно 16 языков", "16 لغة متاحة", "支持 16 种语言"
        ),
        "lang_dialog_footer" to buildTranslationMap(
            "Soporte internacional de traducción para toda la plataforma.",
            "International translation support across the entire platform.",
            "Suport internacional de traducció per a tota la plataforma.",
            "Soporte internacional de tradución para toda a plataforma.",
            "Plataforma osorako nazioarteko itzulpen-laguntza.",
            "Support international de traduction sur toute la plateforme.",
            "Internationale Übersetzungsunterstützung für die gesamte Plattform.",
            "Supporto di traduzione internazionale per tutta la piattaforma.",
            "Suporte internacional de tradução para toda a plataforma.",
            "Internationale vertaalondersteuning voor het hele platform.",
            "Międzynarodowe wsparcie tłumaczenia na całej platformie.",
            "Suport internațional de traducere pentru întreaga platformă.",
            "Міжнародна підтримка перекладу для всієї платформи.",
            "Международная поддержка перевода для всей платформы.",
            "دعم ترجمة دولي لجميع أقسام المنصة.",
            "全平台支持多语言实时切换与翻译。"
        ),
        "language_changed_to" to buildTranslationMap(
            "Idioma cambiado a", "Language changed to", "Idioma canviat a", "Idioma cambiado a",
            "Hizkuntza aldatu da:", "Langue changée en", "Sprache geändert auf", "Lingua cambiata in",
            "Idioma alterado para", "Taal gewijzigd naar", "Zmieniono język na", "Limba schimbată în",
            "Мову змінено на", "Язык изменён на", "تم تغيير اللغة إلى", "语言已切换为"
        ),
        "close" to buildTranslationMap(
            "Cerrar", "Close", "Tancar", "Pechar", "Itxi", "Fermer", "Schließen", "Chiudi",
            "Fechar", "Sluiten", "Zamknij", "Închide", "Закрити", "Закрыть", "إغلاق", "关闭"
        ),
        "selected" to buildTranslationMap(
            "Seleccionado", "Selected", "Seleccionat", "Seleccionado", "Hautatuta", "Sélectionné",
            "Ausgewählt", "Selezionato", "Selecionado", "Geselecteerd", "Wybrano", "Selectat",
            "Обрано", "Выбрано", "محدد", "已选择"
        ),
        "client_area" to buildTranslationMap(
            "Área Cliente", "Client Area", "Àrea Client", "Área Cliente", "Bezero Eremua",
            "Espace Client", "Kundenbereich", "Area Clienti", "Área do Cliente", "Klantenzone",
            "Strefa Klienta", "Zonă Client", "Клієнтська зона", "Зона Клиента", "منطقة العميل", "客户专区"
        ),
        "pro_area" to buildTranslationMap(
            "Área Profesionales", "Pro Portal", "Àrea Professionals", "Área Profesionais",
            "Profesionalen Eremua", "Espace Pros", "Handwerker-Portal", "Area Professionisti",
            "Área de Profissionais", "Vakmensen Portaal", "Strefa Fachowców", "Zonă Profesioniști",
            "Зона фахівців", "Зона Специалистов", "بوابة المحترفين", "专业技师专区"
        ),
        "stats_area" to buildTranslationMap(
            "Estadísticas", "Statistics", "Estadístiques", "Estatísticas", "Estatistikak", "Statistiques",
            "Statistiken", "Statistiche", "Estatísticas", "Statistieken", "Statystyki", "Statistici",
            "Статистика", "Статистика", "الإحصائيات", "数据统计"
        ),
        "admin_area" to buildTranslationMap(
            "Administración", "Administration", "Administració", "Administración", "Administrazioa",
            "Administration", "Verwaltung", "Amministrazione", "Administração", "Beheer", "Administracja",
            "Administrare", "Адміністрація", "Администрация", "الإدارة", "管理后台"
        ),
        "top_zero_commission" to buildTranslationMap(
            "0% COMISIÓN", "0% FEE", "0% COMISSIÓ", "0% COMISIÓN", "%0 KOMISIO", "0% COMMISSION",
            "0% PROVISION", "0% COMMISSIONI", "0% COMISSÃO", "0% COMMISSIE", "0% PROWIZJI",
            "0% COMISION", "0% КОМІСІЇ", "0% КОМИССИИ", "عمولة 0%", "0% 佣金"
        ),
        "top_repairs" to buildTranslationMap(
            "Reparaciones", "Home Repairs", "Reparacions", "Reparacións", "Konponketak", "Réparations",
            "Reparaturen", "Riparazioni", "Reparações", "Reparaties", "Naprawy", "Reparații",
            "Ремонти", "Ремонт", "إصلاحات", "家居维修"
        ),
        "btn_post_request" to buildTranslationMap(
            "Publicar Avería", "Post Repair Request", "Publicar Avaria", "Publicar Avaría",
            "Matxura Argitaratu", "Publier une panne", "Schaden melden", "Segnala guasto",
            "Publicar Avaria", "Reparatie plaatsen", "Zgłoś usterkę", "Publică defecțiune",
            "Опублікувати ремонт", "Опубликовать заявку", "نشر طلب إصلاح", "发布报修"
        ),
        "nav_explore" to buildTranslationMap(
            "Explorar", "Explore", "Explorar", "Explorar", "Arakatu", "Explorer", "Entdecken",
            "Esplora", "Explorar", "Verkennen", "Odkrywaj", "Explorează", "Пошук", "Обзор",
            "استكشاف", "浏览"
        ),
        "nav_radar" to buildTranslationMap(
            "Radar GPS", "GPS Radar", "Radar GPS", "Radar GPS", "GPS Radarra", "Radar GPS",
            "GPS-Radar", "Radar GPS", "Radar GPS", "GPS-Radar", "Radar GPS", "Radar GPS",
            "GPS-Радар", "GPS-Радар", "رادار GPS", "GPS雷达"
        ),
        "nav_quotes" to buildTranslationMap(
            "Presupuestos", "Quotes", "Pressupostos", "Orzamentos", "Aurrekontuak", "Devis",
            "Angebote", "Preventivi", "Orçamentos", "Offertes", "Wyceny", "Devize",
            "Кошториси", "Сметы", "العروض", "报价"
        ),
        "nav_messages" to buildTranslationMap(
            "Mensajes", "Messages", "Missatges", "Mensaxes", "Mezuak", "Messages",
            "Nachrichten", "Messaggi", "Mensagens", "Berichten", "Wiadomości", "Mesaje", "Чат", "Сообщения", "الرسائل", "消息"
        ),
        "nav_solubot" to buildTranslationMap(
            "SoluBot", "SoluBot", "SoluBot", "SoluBot", "SoluBot", "SoluBot", "SoluBot", "SoluBot", "SoluBot", "SoluBot",
            "SoluBot", "SoluBot", "SoluBot", "SoluBot", "SoluBot", "SoluBot"
        ),
        "menu_calendar" to buildTranslationMap(
            "Calendario y Citas", "Calendar & Visits", "Calendari i Cites", "Calendario e Citas",
            "Egutegia eta Hitzorduak", "Calendrier et RDV", "Kalender & Termine", "Calendario e Visite",
            "Calendário e Visitas", "Kalender & Afspraken", "Kalendarz i Wizyty", "Calendar și Programări",
            "Календар і візити", "Календарь и визиты", "التقويم والمواعيد", "日历与预约"
        ),
        "menu_alerts" to buildTranslationMap(
            "Centro de Alertas", "Alert Center", "Centre d'Alertes", "Centro de Alertas",
            "Alerta Zentroa", "Centre d'Alertes", "Mitteilungszentrum", "Centro Avvisi",
            "Centro de Alertas", "Meldingencentrum", "Centrum Powiadomień", "Centru Alerte",
            "Центр сповіщень", "Центр уведомлений", "مركز التنبيهات", "提醒中心"
        ),
        "menu_colors" to buildTranslationMap(
            "Personalizar Colores", "Customize Colors", "Personalitzar Colors", "Personalizar Cores",
            "Koloreak Pertsonalizatu", "Personnaliser Couleurs", "Farben anpassen", "Personalizza Colori",
            "Personalizar Cores", "Kleuren aanpassen", "Dostosuj Kolory", "Personalizează Culorile",
            "Кольори теми", "Настроить цвета", "تخصيص الألوان", "自定义主题色"
        ),
        "menu_cybersecurity" to buildTranslationMap(
            "Ciberseguridad & Blindaje", "Cybersecurity Shield", "Ciberseguretat i Blindatge",
            "Ciberseguridade e Blindaxe", "Zibersegurtasuna", "Cybersécurité & Bouclier",
            "Cybersicherheit", "Sicurezza Informatica", "Cibersegurança", "Cyberbeveiliging",
            "Cyberbezpieczeństwo", "Securitate Cibernetică", "Кібербезпека", "Кибербезопасность",
            "الأمن السيبراني", "安全防护盾"
        ),
        "menu_privacy" to buildTranslationMap(
            "Privacidad y RGPD", "Privacy & GDPR", "Privacitat i RGPD", "Privacidade e RXPD",
            "Pribatutasuna eta DBEO", "Confidentialité & RGPD", "Datenschutz & DSGVO", "Privacy e GDPR",
            "Privacidade e RGPD", "Privacy & AVG", "Prywatność i RODO", "Confidențialitate și GDPR",
            "Приватність і GDPR", "Приватность и GDPR", "الخصوصية وحماية البيانات", "隐私与 GDPR"
        ),
        "menu_sos" to buildTranslationMap(
            "Asistencia SOS 24h", "24h SOS Assistance", "Assistència SOS 24h", "Asistencia SOS 24h",
            "24h SOS Laguntza", "Assistance SOS 24h", "24h-SOS-Notdienst", "Assistenza SOS 24h",
            "Assistência SOS 24h", "24/7 SOS Hulp", "Pomoc SOS 24h", "Asistență SOS 24h",
            "Термінова допомога SOS 24/7", "Экстренная помощь SOS 24ч", "مساعدة طوارئ 24 ساعة", "24小时SOS紧急援助"
        ),
        "menu_offline" to buildTranslationMap(
            "Modo Offline & Sync", "Offline Mode & Sync", "Mode Offline i Sync", "Modo Offline e Sync",
            "Lineaz Kanpo eta Sync", "Mode Hors-ligne & Sync", "Offline-Modus & Sync", "Modalità Offline & Sync",
            "Modo Offline & Sync", "Offline Modus & Sync", "Tryb Offline i Sync", "Mod Offline & Sincronizare",
            "Офлайн-режим", "Офлайн-режим", "وضع عدم الاتصال", "离线模式与同步"
        ),
        "menu_logout" to buildTranslationMap(
            "Cerrar Sesión", "Log Out", "Tancar Sessió", "Pechar Sesión", "Saioa Itxi", "Déconnexion",
            "Abmelden", "Esci", "Terminar Sessão", "Uitloggen", "Wyloguj się", "Deconectare",
            "Вийти", "Выйти", "تسجيل الخروج", "退出登录"
        ),
        "badge_secure" to buildTranslationMap(
            "SEGURO", "SECURE", "SEGUR", "SEGURO", "SEGURU", "SÉCURISÉ", "SICHER", "SICURO", "SEGURO",
            "VEILIG", "BEZPIECZNY", "SIGUR", "ЗАХИСТ", "ЗАЩИТА", "آمن", "安全"
        ),
        "badge_urgent" to buildTranslationMap(
            "URGENTE", "URGENT", "URGENT", "URXENTE", "LARRIALDIA", "URGENT", "NOTFALL", "URGENTE",
            "URGENTE", "SPOED", "PILNE", "URGENT", "ТЕРМІНОВО", "СРОЧНО", "عاجل", "紧急"
        ),
        "badge_upcoming" to buildTranslationMap(
            "¡Próxima!", "Soon!", "Pròxima!", "Próxima!", "Laster!", "Bientôt !", "Bald!", "A breve!",
            "Em breve!", "Binnenkort!", "Wkrótce!", "În curând!", "Скоро!", "Скоро!", "قريبًا!", "即将开始！"
        ),
        "account_guest" to buildTranslationMap(
            "Cuenta", "Account", "Compte", "Conta", "Kontua", "Compte", "Konto", "Account", "Conta",
            "Account", "Konto", "Cont", "Акаунт", "Аккаунт", "الحساب", "账号"
        ),
        "account_admin" to buildTranslationMap(
            "Admin", "Admin", "Admin", "Admin", "Admin", "Admin", "Admin", "Admin", "Admin", "Admin", "Admin",
            "Admin", "Адмін", "Админ", "المشرف", "管理员"
        ),
        "dark_mode" to buildTranslationMap(
            "Modo Oscuro", "Dark Mode", "Mode Fosc", "Modo Escuro", "Modu Iluna", "Mode Sombre",
            "Dunkelmodus", "Modalità Scura", "Modo Escuro", "Donkere Modus", "Tryb Ciemny",
            "Mod Întunecat", "Темний режим", "Тёмный режим", "الوضع الداكن", "深色模式"
        ),
        "light_mode" to buildTranslationMap(
            "Modo Claro", "Light Mode", "Mode Clar", "Modo Claro", "Modu Argia", "Mode Clair",
            "Heller Modus", "Modalità Chiara", "Modo Claro", "Lichte Modus", "Tryb Jasny",
            "Mod Luminos", "Світлий режим", "Светлый режим", "الوضع الفاتح", "浅色模式"
        ),
        "hero_badge_pilot" to buildTranslationMap(
            "PILOTO HIPERLOCAL • 0% COMISIONES", "HYPERLOCAL • 0% COMMISSION", "PILOT HIPERLOCAL • 0% COMISSIONS",
            "PILOTO HIPERLOCAL • 0% COMISIÓNS", "TOKIKO PILOTUA • %0 KOMISIO", "HYPERLOCAL • 0% COMMISSION",
            "HYPERLOKAL • 0% PROVISION", "IPERLOCALE • 0% COMMISSIONI", "HIPERLOCAL • 0% COMISSÕES",
            "HYPERLOKAAL • 0% COMMISSIE", "HIPERLOKALNIE • 0% PROWIZJI", "HIPERLOCAL • 0% COMISIOANE",
            "ГІПЕРЛОКАЛЬНО • 0% КОМІСІЙ", "РЯДОМ С ВАМИ • 0% КОМИССИЙ", "خدمة محلية • عمولة 0%", "本地直连试点 • 0% 佣金"
        ),
        "hero_badge_free" to buildTranslationMap(
            "100% GRATIS PARA TI", "100% FREE FOR YOU", "100% GRATUÏT PER A TU", "100% GRATIS PARA TI",
            "%100 DOAN ZURETZAT", "100% GRATUIT POUR VOUS", "100% KOSTENLOS FÜR SIE", "100% GRATIS PER TE",
            "100% GRÁTIS PARA SI", "100% GRATIS VOOR U", "100% ZA DARMO DLA CIEBIE", "100% GRATUIT PENTRU TINE",
            "100% БЕЗКОШТОВНО", "100% БЕСПЛАТНО ДЛЯ ВАС", "مجاني 100% لك", "客户 100% 免费"
        ),
        "hero_headline" to buildTranslationMap(
            "Reparaciones del hogar sin intermediarios", "Home repairs with zero middlemen", "Reparacions de la llar sense intermediaris",
            "Reparacións do fogar sen intermediarios", "Etxeko konponketak bitartekaririk gabe", "Réparations à domicile sans intermédiaires",
            "Hausreparaturen ohne Zwischenhändler", "Riparazioni domestiche senza intermediari", "Reparações domésticas sem intermediários",
            "Reparaties aan huis zonder tussenpersonen", "Naprawy domowe bez pośredników", "Reparații la domiciliu fără intermediari",
            "Ремонт дому без посередників", "Домашний ремонт без посредников", "إصلاحات منزلية بدون وسطاء", "无中间商的家居维修服务"
        ),
        "hero_subheadline" to buildTranslationMap(
            "Conecta directamente con autónomos y empresas verificadas de tu zona. Sin comisiones abusivas en tu presupuesto.",
            "Connect directly with verified local technicians and companies. No hidden commission fees added to your quote.",
            "Connecta directament amb autònoms i empreses verificades de la teva zona. Sense comissions abusives.",
            "Conecta directamente con autónomos e empresas verificadas da túa zona. Sen comisións abusivas.",
            "Konektatu zuzenean zure inguruko profesional egiaztatuekin. Komisiorik gabe.",
            "Contactez directement des artisans et entreprises vérifiés près de chez vous, sans commissions.",
            "Verbinden Sie sich direkt mit geprüften Handwerkern vor Ort – ohne versteckte Gebühren.",
            "Contatta direttamente artigiani e aziende verificate nella tua zona, senza commissioni.",
            "Ligue-se diretamente a profissionais verificados na sua zona, sem comissões abusivas.",
            "Kom direct in contact met geverifieerde lokale vakmensen zonder verborgen commissies.",
            "Łącz się bezpośrednio ze sprawdzonymi fachowcami w okolicy bez ukrytych prowizji.",
            "Conectează-te direct cu specialiști verificați din zona ta, fără comisioane abuzive.",
            "Зв'яжіться напряму з перевіреними майстрами поруч. Жодних прихованих комісій.",
            "Связывайтесь напрямую с проверенными мастерами рядом без скрытых комиссий.",
            "تواصل مباشرة مع فنيين وشركات موثوقة في منطقتك بدون أي عمولات إضافية.",
            "直接联系附近经过认证的个体技师和维修公司，报价不含任何隐形中介费。"
        ),
        "hero_open_radar" to buildTranslationMap(
            "Abrir Radar de Cercanía GPS en vivo", "Open Live GPS Proximity Radar",
            "Obrir Radar de Proximitat GPS en viu", "Abrir Radar de Proximidade GPS en vivo",
            "Ireki Zuzeneko GPS Hurbiltasun Radarra", "Ouvrir le Radar GPS en direct",
            "Live-GPS-Radar in der Nähe öffnen", "Apri Radar GPS di Prossimità in diretta",
            "Abrir Radar GPS em tempo real", "Open Live GPS-Radar", "Otwórz Radar GPS na żywo",
            "Deschide Radarul GPS Live", "Відкрити живий GPS-радар", "Открыть живой GPS-радар",
            "فتح رادار القرب GPS المباشر", "打开实时 GPS 附近雷达"
        ),
        "hero_sos_title" to buildTranslationMap(
            "🚨 ASISTENCIA SOS 24H (1-TAP)", "🚨 24H SOS ASSISTANCE (1-TAP)", "🚨 ASSISTÈNCIA SOS 24H (1-TAP)",
            "🚨 ASISTENCIA SOS 24H (1-TAP)", "🚨 24H SOS LAGUNTZA (1-TAP)", "🚨 ASSISTANCE SOS 24H (1-TAP)",
            "🚨 24H-SOS-NOTRUF (1-TAP)", "🚨 ASSISTENZA SOS 24H (1-TAP)", "🚨 ASSISTÊNCIA SOS 24H (1-TAP)",
            "🚨 24/7 SOS-HULP (1-TAP)", "🚨 POMOC SOS 24H (1-TAP)", "🚨 ASISTENȚĂ SOS 24H (1-TAP)",
            "🚨 ЕКСТРЕНА ДОПОМОГА SOS 24/7", "🚨 ЭКСТРЕННАЯ ПОМОЩЬ SOS 24Ч", "🚨 مساعدة طوارئ 24 ساعة بضغطة واحدة", "🚨 24小时 SOS 一键紧急援助"
        ),
        "hero_sos_subtitle" to buildTranslationMap(
            "Fugas de agua, corte de luz o cerrajería urgente en <30 min", "Water leaks, power outages, or urgent locksmith in <30 min",
            "Fuites d'aigua, tall de llum o serralleria urgent en <30 min", "Fugas de auga, corte de luz ou cerraxaría urxente en <30 min",
            "Ur-ihesak, argindar mozketak edo sarrailagintza urgentziaz <30 minutuan", "Fuites d'eau, coupure électrique ou serrurerie urgente en <30 min",
            "Wasserleck, Stromausfall oder Not-Schlüsseldienst in <30 Min.", "Perdite d'acqua, blackout o fabbro urgente in <30 min",
            "Fugas de água, falhas elétricas ou serralharia urgente em <30 min", "Waterlekkage, stroomstoring of spoed slotenmaker binnen 30 min",
            "Wycieki wody, awarie prądu lub pilny ślusarz w <30 min", "Scurgeri de apă, pene de curent sau lăcătuș urgent în <30 min",
            "Протікання води, відключення світла або терміновий майстер <30 хв", "Протечки воды, отключение света или срочный мастер <30 мин",
            "تسرب المياه، انقطاع الكهرباء أو فتح الأقفال العاجل خلال أقل من 30 دقيقة", "漏水、断电或紧急开锁，30分钟内快速响应"
        ),
        "home_categories" to buildTranslationMap(
            "Especialidades del Hogar", "Home Specialties", "Especialitats de la Llar", "Especialidades do Fogar",
            "Etxeko Espezialitateak", "Spécialités de la Maison", "Handwerksbereiche", "Specialità per la Casa",
            "Especialidades do Lar", "Thuis Specialisaties", "Specjalności Domowe", "Specialități pentru Casă",
            "Категорії послуг", "Категории услуг", "تخصصات المنزل", "家居维修专业分类"
        ),
        "home_my_appointments" to buildTranslationMap(
            "Mis Citas", "My Visits", "Les Meves Cites", "As Miñas Citas", "Nire Hitzorduak", "Mes RDV",
            "Meine Termine", "I Miei Appuntamenti", "As Minhas Visitas", "Mijn Afspraken",
            "Moje Wizyty", "Programările Mele", "Мої візити", "Мои визиты", "مواعيدي", "我的预约"
        ),
        "filter_all" to buildTranslationMap("Todas", "All", "Totes", "Todas", "Guztiak", "Toutes", "Alle", "Tutte", "Todas", "Alle", "Wszystkie", "Toate", "Усі", "Все", "الكل", "全部"),
        "filter_active" to buildTranslationMap("Activas", "Active", "Actives", "Activas", "Aktiboak", "Actives", "Aktiv", "Attive", "Ativas", "Actief", "Aktywne", "Active", "Активні", "Активные", "النشطة", "进行中"),
        "filter_completed" to buildTranslationMap("Finalizadas", "Completed", "Finalitzades", "Finalizadas", "Amaituak", "Terminées", "Abgeschlossen", "Completate", "Concluídas", "Voltooid", "Zakończone", "Finalizate", "Завершені", "Завершённые", "المكتملة", "已完成"),
        "search_pros_placeholder" to buildTranslationMap("Buscar fontanero, electricista, albañil...", "Search plumber, electrician, builder...", "Cercar lampista, electricista, paleta...", "Buscar fontaneiro, electricista, albanel...", "Bilatu iturgina, elektrizista, igeltseroa...", "Chercher plombier, électricien, maçon...", "Klempner, Elektriker, Maurer suchen...", "Cerca idraulico, elettricista, muratore...", "Procurar canalizador, eletricista, pedreiro...", "Zoek loodgieter, elektricien, klusjesman...", "Szukaj hydraulika, elektryka, murarza...", "Caută instalator, electrician, zidar...", "Пошук сантехніка, електрика, майстра...", "Поиск сантехника, электрика, мастера...", "ابحث عن سباك، كهربائي، بنّاء...", "搜索水管工、电工、泥瓦匠..."),
        "verified_pros_label" to buildTranslationMap(
            "Profesionales Verificados", "Verified Pros", "Professionals Verificats", "Profesionais Verificados",
            "Profesional Egiaztatuak", "Pros Vérifiés", "Geprüfte Profis", "Professionisti Verificati",
            "Profissionais Verificados", "Geverifieerde Vakmensen", "Zweryfikowani Fachowcy", "Profesioniști Verificați",
            "Перевірені майстри", "Проверенные мастера", "محترفون موثقون", "已认证专业技师"
        ),
        "verified_badge" to buildTranslationMap("Verificado", "Verified", "Verificat", "Verificado", "Egiaztatua", "Vérifié", "Verifiziert", "Verificato", "Verificado", "Geverifieerd", "Zweryfikowany", "Verificat", "Перевірено", "Проверен", "موثق", "已认证"),
        "favorites_label" to buildTranslationMap("Favoritos", "Favorites", "Favorits", "Favoritos", "Gogokoak", "Favoris", "Favoriten", "Preferiti", "Favoritos", "Favorieten", "Ulubione", "Favorite", "Обрані", "Избранное", "المفضلة", "收藏"),
        "no_pros_found" to buildTranslationMap("No se encontraron profesionales con estos filtros", "No professionals found matching these filters", "No s'han trobat professionals amb aquests filtres", "Non se atoparon profesionais con estes filtros", "Ez da iragazki hauekin bat datorren profesionalik aurkitu", "Aucun professionnel trouvé avec ces filtres", "Keine Handwerker mit diesen Filtern gefunden", "Nessun professionista trovato con questi filtri", "Não foram encontrados profissionais com estes filtros", "Geen vakmensen gevonden met deze filters", "Nie znaleziono fachowców spełniających te kryteria", "Nu s-au găsit profesioniști cu aceste filtre", "Майстрів за цими фільтрами не знайдено", "Специалисты по этим фильтрам не найдены", "لم يتم العثور على محترفين بهذه الفلاتر", "未找到符合当前筛选条件的专业技师"),
        "requests_header_title" to buildTranslationMap("Presupuestos Solicitados", "Requested Quotes", "Pressupostos Sol·licitats", "Orzamentos Solicitados", "Eskatutako Aurrekontuak", "Devis Demandés", "Angefragte Angebote", "Preventivi Richiesti", "Orçamentos Solicitados", "Aangevraagde Offertes", "Zamówione Wyceny", "Devize Solicitate", "Запитані кошториси", "Запрошенные сметы", "عروض الأسعار المطلوبة", "已请求的报价"),
        "requests_header_subtitle" to buildTranslationMap("Consulta tus averías publicadas y compara las ofertas de los profesionales", "Review your posted issues and compare quotes from professionals", "Consulta les teves avaries publicades i compara ofertes", "Consulta as túas avarías publicadas e compara ofertas", "Ikusi zure matxurak eta konparatu profesionalen eskaintzak", "Consultez vos annonces et comparez les devis des artisans", "Überprüfen Sie Ihre gemeldeten Schäden und vergleichen Sie Angebote", "Controlla le tue segnalazioni e confronta i preventivi dei professionisti", "Consulte as suas avarias publicadas e compare ofertas", "Bekijk uw geplaatste klussen en vergelijk offertes", "Przeglądaj zgłoszone usterki i porównuj oferty fachowców", "Consultă defecțiunile publicate și compară ofertele specialiștilor", "Переглядайте заявки та порівнюйте пропозиції майстрів", "Просматривайте заявки и сравнивайте предложения мастеров", "راجع الأعطال المنشورة وقارن عروض المحترفين", "查看您已发布的报修并对比技师报价"),
        "btn_ask" to buildTranslationMap("Pedir", "Request", "Demanar", "Pedir", "Eskatu", "Demander", "Anfragen", "Richiedi", "Pedir", "Aanvragen", "Zamów", "Cere", "Запит", "Создать", "طلب", "申请"),
        "radar_title" to buildTranslationMap(
            "Radar Hiperlocal de Cercanía", "Hyperlocal Proximity Radar", "Radar Hiperlocal de Proximitat", "Radar Hiperlocal de Proximidade",
            "Tokiko Hurbiltasun Radarra", "Radar de Proximité Hyperlocal", "Hyperlokales Nahbereichs-Radar", "Radar di Prossimità Iperlocale",
            "Radar Hiperlocal de Proximidade", "Hyperlokale Nabijheidsradar", "Hiperlokalny Radar Bliskości", "Radar Hiperlocal de Proximitate",
            "Гіперлокальний радар", "Гиперлокальный радар", "رادار القرب المحلي الفائق", "本地超精准附近雷达"
        ),
        "radar_radius" to buildTranslationMap("Radio", "Radius", "Radi", "Radio", "Erradioa", "Rayon", "Radius", "Raggio", "Raio", "Straal", "Promień", "Rază", "Радіус", "Радиус", "نطاق البحث", "半径"),
        "chat_clients_title" to buildTranslationMap("Mensajes con Clientes", "Client Messages", "Missatges amb Clients", "Mensaxes con Clientes", "Bezeroekin Mezuak", "Messages Clients", "Kundennachrichten", "Messaggi Clienti", "Mensagens com Clientes", "Klantberichten", "Wiadomości od Klientów", "Mesaje cu Clienții", "Повідомлення клієнтів", "Сообщения от клиентов", "رسائل العملاء", "客户消息"),
        "chat_pros_title" to buildTranslationMap("Mensajes con Profesionales", "Pro Messages", "Missatges amb Professionals", "Mensaxes con Profesionais", "Profesionalekin Mezuak", "Messages Pros", "Handwerker-Nachrichten", "Messaggi Professionisti", "Mensagens com Profissionais", "Berichten met Vakmensen", "Wiadomości od Fachowców", "Mesaje cu Profesioniștii", "Повідомлення майстрам", "Сообщения мастерам", "رسائل المحترفين", "技师消息"),
        "solubot_header" to buildTranslationMap(
            "SoluBot • Asistente IA 24/7", "SoluBot • 24/7 AI Assistant", "SoluBot • Assistent IA 24/7", "SoluBot • Asistente IA 24/7",
            "SoluBot • 24/7 IA Laguntzailea", "SoluBot • Assistant IA 24/7", "SoluBot • 24/7 KI-Assistent", "SoluBot • Assistente IA 24/7",
            "SoluBot • Assistente IA 24/7", "SoluBot • 24/7 AI-Assistent", "SoluBot • Asystent AI 24/7", "SoluBot • Asistent AI 24/7",
            "SoluBot • ІІ-Асистент 24/7", "SoluBot • ИИ-Ассистент 24/7", "SoluBot • المساعد الذكي 24/7", "SoluBot • 24/7 AI 智能助手"
        ),
        "solubot_sub" to buildTranslationMap(
            "Diagnóstico guiado por IA, estimación de costes y 0% comisiones", "AI-guided diagnosis, cost estimation & 0% commission", "Diagnòstic guiat per IA, estimació de costos i 0% comissions", "Diagnóstico guiado por IA, estimación de custos e 0% comisións", "IA bidezko diagnostikoa, kostu-estimazioa eta %0 komisio", "Diagnostic IA, estimation des coûts et 0% de commission", "KI-gestützte Diagnose, Kostenschätzung & 0% Provision", "Diagnosi guidata da IA, stima costi e 0% commissioni", "Diagnóstico guiado por IA, estimativa de custos e 0% comissões", "AI-gestuurde diagnose, kostenraming & 0% commissie", "Diagnoza AI, szacowanie kosztów i 0% prowizji", "Diagnostic ghidat AI, estimare costuri și 0% comisioane", "ШІ-діагностика, оцінка вартості та 0% комісій", "ИИ-диагностика, оценка стоимости и 0% комиссий", "تشخيص بالذكاء الاصطناعي، تقدير التكلفة وعمولة 0%", "AI 引导故障诊断、费用估算与 0% 佣金"
        ),
        "b2b_tab_requests" to buildTranslationMap("Solicitudes", "Requests", "Sol·licituds", "Solicitudes", "Eskaerak", "Demandes", "Anfragen", "Richieste", "Pedidos", "Aanvragen", "Zlecenia", "Solicitări", "Заявки", "Заявки", "الطلبات", "需求列表"),
        "b2b_tab_templates" to buildTranslationMap("Plantillas", "Templates", "Plantilles", "Modelos", "Txantiloiak", "Modèles", "Vorlagen", "Modelli", "Modelos", "Sjablonen", "Szablony", "Șabloane", "Шаблони", "Шаблоны", "القوالب", "报价模板"),
        "b2b_tab_jobs" to buildTranslationMap("Mis Trabajos", "My Jobs", "Els Meus Treballs", "Os Meus Traballos", "Nire Lanak", "Mes Chantiers", "Meine Aufträge", "I Miei Lavori", "Meus Trabalhos", "Mijn Klussen", "Moje Prace", "Lucrările Mele", "Мої роботи", "Мои заказы", "أعمالي", "我的工单"),
        "b2b_tab_gps" to buildTranslationMap("GPS Ofertas", "GPS Leads", "GPS Ofertes", "GPS Ofertas", "GPS Eskaintzak", "GPS Opportunités", "GPS-Aufträge", "GPS Offerte", "GPS Ofertas", "GPS Klussen", "GPS Zlecenia", "GPS Oferte", "GPS Заявки", "GPS Заказы", "عروض GPS", "GPS 附近需求"),
        "b2b_tab_subscription" to buildTranslationMap("Suscripción", "Subscription", "Subscripció", "Subscrición", "Harpidetza", "Abonnement", "Abonnement", "Abbonamento", "Subscrição", "Abonnement", "Subskrypcja", "Abonament", "Підписка", "Подписка", "الاشتراك", "会员订阅"),
        "b2b_tab_reviews" to buildTranslationMap("Valoraciones", "Reviews", "Valoracions", "Valoracións", "Balorazioak", "Avis", "Bewertungen", "Recensioni", "Avaliações", "Beoordelingen", "Opinie", "Recenzii", "Відгуки", "Отзывы", "التقييمات", "客户评价"),
        "b2b_tab_calendar" to buildTranslationMap("Citas & Agenda", "Schedule", "Cites i Agenda", "Citas e Axenda", "Hitzorduak", "Agenda & RDV", "Termine", "Agenda", "Agenda", "Agenda", "Terminarz", "Agendă", "Розклад", "Расписание", "المواعيد", "日程预约"),
        "b2b_tab_portfolio" to buildTranslationMap("Portafolio", "Portfolio", "Portafoli", "Portafolio", "Zorroa", "Portfolio", "Portfolio", "Portfolio", "Portfólio", "Portfolio", "Portfolio", "Portofoliu", "Портфоліо", "Портфолио", "معرض الأعمال", "作品案例"),
        "fiscal_panel" to buildTranslationMap("Finanzas & Fiscalidad", "Finance & Taxes", "Finances i Fiscalitat", "Finanzas e Fiscalidade", "Finantzak eta Fiskalitatea", "Finances et Fiscalité", "Finanzen & Steuern", "Finanze e Fisco", "Finanças e Fiscalidade", "Financiën & Belastingen", "Finanse i Podatki", "Finanțe și Fiscalitate", "Фінанси та податки", "Финансы и Налоги", "المالية والضرائب", "财务与税务"),
        "cat_plumbing" to buildTranslationMap("Fontanería", "Plumbing", "Lampisteria", "Fontanería", "Iturgintza", "Plomberie", "Sanitär", "Idraulica", "Canalização", "Loodgieter", "Hydraulika", "Instalații sanitare", "Сантехніка", "Сантехника", "السباكة", "水暖管道"),
        "cat_electricity" to buildTranslationMap("Electricidad", "Electricity", "Electricitat", "Electricidade", "Elektrizitatea", "Électricité", "Elektrik", "Elettricità", "Eletricidade", "Elektriciteit", "Elektryka", "Electricitate", "Електрика", "Электрика", "الكهرباء", "电工电路"),
        "cat_masonry" to buildTranslationMap("Albañilería", "Masonry", "Paleteria", "Albanelaría", "Igeltserotza", "Maçonnerie", "Maurerarbeiten", "Muratura", "Alvenaria", "Metselwerk", "Murarstwo", "Zidărie", "Будівництво", "Ремонт и кладка", "البناء", "泥瓦装修"),
        "cat_climate" to buildTranslationMap("Climatización", "HVAC & Climate", "Climatització", "Climatización", "Klimatizazioa", "Climatisation", "Klimatechnik", "Climatizzazione", "Climatização", "Klimaatbeheersing", "Klimatyzacja", "Climatizare", "Клімат-контроль", "Кондиционирование", "التكييف", "空调暖通"),
        "cat_locksmith" to buildTranslationMap("Cerrajero", "Locksmith", "Serraller", "Cerraxeiro", "Sarrailagilea", "Serrurier", "Schlüsseldienst", "Fabbro", "Serralheiro", "Slotenmaker", "Ślusarz", "Lăcătuș", "Слюсар", "Слесарь / Замки", "الأقفال", "开锁门锁"),
        "cat_gardening" to buildTranslationMap("Jardinero", "Gardening", "Jardiner", "Xardineiro", "Lorezaintza", "Jardinier", "Gartenbau", "Giardinaggio", "Jardineiro", "Tuinman", "Ogrodnik", "Grădinărit", "Садівник", "Садовник", "البستنة", "园艺绿化"),
        "cat_pool_cleaning" to buildTranslationMap("Piscinas", "Pool Care", "Piscines", "Piscinas", "Igerilekuak", "Pisciniste", "Poolpflege", "Piscine", "Piscinas", "Zwembaden", "Baseny", "Piscine", "Басейни", "Бассейны", "تنظيف المسابح", "泳池维护"),
        "cat_painting" to buildTranslationMap("Pintor", "Painting", "Pintor", "Pintor", "Pintorea", "Peintre", "Malerarbeiten", "Imbianchino", "Pintor", "Schilder", "Malarz", "Zugrăveli", "Маляр", "Малярные работы", "الدهان", "油漆粉刷"),
        "urgency_24h" to buildTranslationMap("Urgente 24h", "Urgent 24h", "Urgent 24h", "Urxente 24h", "Premiazkoa 24h", "Urgent 24h", "Dringend 24h", "Urgente 24h", "Urgente 24h", "Spoed 24u", "Pilne 24h", "Urgent 24h", "Терміново 24г", "Срочно 24ч", "عاجل 24 ساعة", "24小时加急"),
        "urgency_week" to buildTranslationMap("Esta semana", "This week", "Aquesta setmana", "Esta semana", "Aste honetan", "Cette semaine", "Diese Woche", "Questa settimana", "Esta semana", "Deze week", "W tym tygodniu", "Săptămâna aceasta", "Цього тижня", "На этой неделе", "هذا الأسبوع", "本周内"),
        "urgency_flexible" to buildTranslationMap("Flexible", "Flexible", "Flexible", "Flexible", "Malgua", "Flexible", "Flexibel", "Flessibile", "Flexível", "Flexibel", "Elastycznie", "Flexibil", "Гнучко", "Гибко", "مرن", "时间灵活"),
        "status_open" to buildTranslationMap("Publicada", "Open", "Publicada", "Publicada", "Argitaratuta", "Publiée", "Offen", "Pubblicata", "Publicada", "Open", "Otwarte", "Publicată", "Опубліковано", "Открыта", "منشورة", "已发布"),
        "status_quotes" to buildTranslationMap("Presupuestos recibidos", "Quotes received", "Pressupostos rebuts", "Orzamentos recibidos", "Aurrekontuak jasota", "Devis reçus", "Angebote erhalten", "Preventivi ricevuti", "Orçamentos recebidos", "Offertes ontvangen", "Otrzymano wyceny", "Oferte primite", "Отримано пропозиції", "Получены сметы", "تم استلام العروض", "已收到报价"),
        "status_accepted" to buildTranslationMap("Presupuesto aceptado", "Quote accepted", "Pressupost acceptat", "Orzamento aceptado", "Aurrekontua onartuta", "Devis accepté", "Angebot angenommen", "Preventivo accettato", "Orçamento aceite", "Offerte geaccepteerd", "Oferta zaakceptowana", "Ofertă acceptată", "Кошторис прийнято", "Смета принята", "تم قبول العرض", "已接受报价"),
        "status_in_progress" to buildTranslationMap("En reparación", "In progress", "En reparació", "En reparación", "Konpontzen", "En cours", "In Bearbeitung", "In corso", "Em reparação", "In uitvoering", "W trakcie", "În curs", "У роботі", "В работе", "قيد التنفيذ", "维修中"),
        "status_completed" to buildTranslationMap("Finalizado", "Completed", "Finalitzat", "Finalizado", "Amaituta", "Terminé", "Abgeschlossen", "Completato", "Concluído", "Voltooid", "Zakończono", "Finalizat", "Завершено", "Завершено", "مكتمل", "已完成"),
        "escrow_deposit" to buildTranslationMap(
            "Pagar con Garantía Segura", "Pay with Protected Deposit", "Pagar amb Garantia Segura", "Pagar con Garantía Segura",
            "Ordaindu Berme Seguruarekin", "Payer avec Dépôt Sécurisé", "Mit Schutz-Kaution zahlen", "Paga con Deposito Protetto",
            "Pagar com Garantia Segura", "Betalen met Beschermde Borg", "Płać z Bezpieczną Kaucją", "Plată cu Garanție Protejată",
            "Оплатити з безпечним депозитом", "Оплатить с защищённым депозитом", "الدفع عبر الضمان المالي", "使用托管担保支付"
        ),
        "escrow_release" to buildTranslationMap(
            "Liberar Pago con Satisfacción", "Release Payment (Satisfied)", "Alliberar Pagament amb Satisfacció", "Liberar Pago con Satisfacción",
            "Ordainketa Askatu", "Libérer le paiement", "Zahlung freigeben", "Sblocca pagamento",
            "Liberar pagamento", "Betaling vrijgeven", "Zwolnij płatność", "Eliberează plata",
            "Звільнити оплату", "Разблокировать оплату", "تحرير الدفعة مع الرضا", "确认满意并释放款项"
        ),
        "open_dispute" to buildTranslationMap(
            "Abrir Disputa / Incidencia", "Open Dispute / Issue", "Obrir Disputa / Incidència", "Abrir Disputa / Incidencia",
            "Gatazka Ireki", "Ouvrir un litige", "Streitfall eröffnen", "Apri contestazione",
            "Abrir disputa", "Geschil openen", "Otwórz spór", "Deschide litigiu",
            "Відкрити спір", "Открыть спор", "فتح نزاع / شكوى", "发起争议 / 申诉"
        ),
        "warranty_6m" to buildTranslationMap(
            "Garantía Legal 6 Meses", "6-Month Legal Warranty", "Garantia Legal 6 Mesos", "Garantía Legal 6 Meses",
            "6 Hilabeteko Legezko Bermea", "Garantie Légale 6 Mois", "6 Monate Gesetzliche Garantie", "Garanzia Legale 6 Mesi",
            "Garantia Legal de 6 Meses", "6 Maanden Wettelijke Garantie", "6 Miesięcy Gwarancji Prawnej", "Garanție Legală 6 Luni",
            "6 місяців законної гарантії", "6 месяцев законной гарантии", "ضمان قانوني لمدة 6 أشهر", "6 个月法定质保"
        ),
        "pro_en_route" to buildTranslationMap(
            "Profesional en Camino", "Technician On the Way", "Professional en Camí", "Profesional en Camiño",
            "Teknikaria Bidean", "Artisan en route", "Handwerker unterwegs", "Professionista in arrivo",
            "Técnico a caminho", "Vakman onderweg", "Fachowiec w drodze", "Specialist pe drum",
            "Майстер у дорозі", "Мастер в пути", "المحترف في الطريق إليك", "技师正在前往途中"
        ),
        "pro_arrived" to buildTranslationMap(
            "Ha llegado al domicilio", "Arrived at destination", "Ha arribat al domicili", "Chegou ao domicilio",
            "Helbidera heldu da", "Arrivé à destination", "Am Zielort angekommen", "Arrivato all'indirizzo",
            "Chegou ao local", "Aangekomen op locatie", "Dotarł na miejsce", "A sosit la adresă",
            "Прибув на місце", "Прибыл по адресу", "وصل إلى العنوان", "已到达服务地址"
        ),
        "digital_signature" to buildTranslationMap(
            "Firma Digital en Pantalla", "Digital Signature on Screen", "Signatura Digital en Pantalla", "Sinatura Dixital en Pantalla",
            "Pantailako Sinadura Digitala", "Signature Numérique", "Digitale Unterschrift", "Firma Digitale",
            "Assinatura Digital", "Digitale Handtekening", "Podpis Cyfrowy", "Semnătură Digitală",
            "Цифровий підпис", "Цифровая подпись", "توقيع رقمي على الشاشة", "屏幕电子签名"
        ),
        "portfolio_before_after" to buildTranslationMap(
            "Portafolio «Antes y Después»", "Before & After Portfolio", "Portafoli «Abans i Després»",
            "Portafolio «Antes e Despois»", "«Aurretik eta Ondoren» Zorroa", "Portfolio «Avant et Après»",
            "Vorher-Nachher Galerie", "Portfolio «Prima e Dopo»", "Portfólio «Antes e Depois»",
            "Voor en Na Portfolio", "Portfolio «Przed i Po»", "Portofoliu «Înainte și După»",
            "Портфоліо «До і Після»", "Портфолио «До и После»", "معرض أعمال «قبل وبعد»", "维修前后对比作品集"
        ),
        "continue_with_google" to buildTranslationMap(
            "Continuar con Google", "Continue with Google", "Continua amb Google", "Continuar con Google",
            "Jarraitu Google-ekin", "Continuer avec Google", "Mit Google fortfahren", "Continua con Google",
            "Continuar com Google", "Doorgaan met Google", "Kontynuuj z Google", "Continuă cu Google",
            "Продовжити з Google", "Продолжить с Google", "المتابعة باستخدام Google", "使用 Google 继续"
        ),
        "continue_with_facebook" to buildTranslationMap(
            "Continuar con Facebook", "Continue with Facebook", "Continua amb Facebook", "Continuar con Facebook",
            "Jarraitu Facebook-ekin", "Continuer avec Facebook", "Mit Facebook fortfahren", "Continua con Facebook",
            "Continuar com Facebook", "Doorgaan met Facebook", "Kontynuuj z Facebook", "Continuă cu Facebook",
            "Продовжити з Facebook", "Продолжить с Facebook", "المتابعة باستخدام Facebook", "使用 Facebook 继续"
        ),
        "or_with_email" to buildTranslationMap(
            "o acceso rápido social / correo", "or quick social / email", "o accés ràpid social / correu", "ou acceso rápido social / correo",
            "edo sarbide azkar soziala / posta", "ou accès rapide social / e-mail", "oder Social-Login / E-Mail", "o accesso rapido social / email",
            "ou acesso rápido social / e-mail", "of snel via social / e-mail", "lub szybkie logowanie / e-mail", "sau acces rapid social / email",
            "або швидкий вхід / пошта", "или быстрый вход / почта", "أو الدخول السريع / البريد الإلكتروني", "或使用社交账号 / 邮箱快速登录"
        ),
        "social_autofill_banner" to buildTranslationMap(
            "Campos rellenados automáticamente desde tu cuenta social. Completa o confirma tu registro:",
            "Registration fields automatically filled from your social account. Review or complete sign-up:",
            "Camps emplenats automàticament des del teu compte social. Revisa o completa el registre:",
            "Campos cubertos automaticamente dende a túa conta social. Revisa ou completa o rexistro:",
            "Eremuak automatikoki bete dira zure sare sozialeko kontutik. Berrikusi edo osatu izen-ematea:",
            "Champs pré-remplis automatiquement depuis votre compte social. Vérifiez ou finalisez l'inscription :",
            "Registrierungsfelder wurden automatisch aus Ihrem Konto ausgefüllt. Prüfen oder abschließen:",
            "Campi di registrazione compilati automaticamente dal tuo account social. Controlla o completa:",
            "Campos preenchidos automaticamente pela sua conta social. Revise ou conclua o registo:",
            "Registratievelden automatisch ingevuld via uw sociale account. Controleer of voltooi:",
            "Pola rejestracji wypełnione automatycznie z konta społecznościowego. Sprawdź lub dokończ:",
            "Câmpuri completate automat din contul dvs. social. Verificați sau finalizați înregistrarea:",
            "Поля реєстрації заповнено автоматично з вашого акаунту. Перевірте або завершіть:",
            "Поля регистрации автоматически заполнены из вашего аккаунта. Проверьте и завершите:",
            "تمت تعبئة حقول التسجيل تلقائيًا من حسابك. راجع أو أكمل التسجيل:",
            "已从您的社交账号自动填充注册信息，请核对或完成注册："
        ),
        "social_quick_register_btn" to buildTranslationMap(
            "Completar Registro Automático en 1 Clic", "Complete Auto-Filled Sign Up", "Completar Registre Automàtic en 1 Clic",
            "Completar Rexistro Automático en 1 Clic", "Osatu Izen-emate Automatikoa", "Finaliser l'inscription auto en 1 clic",
            "Automatische Registrierung abschließen", "Completa Registrazione Automatica", "Concluir Registo Automático",
            "Automatische registratie voltooien", "Dokończ automatyczną rejestrację", "Finalizează înregistrarea automată",
            "Завершити автореєстрацію", "Завершить авторегистрацию", "إكمال التسجيل التلقائي بنقرة واحدة", "一键完成自动填充注册"
        ),
        "role_director" to buildTranslationMap(
            "👑 Director General", "👑 Managing Director", "👑 Director General", "👑 Director Xeral", "👑 Zuzendari Nagusia",
            "👑 Directeur Général", "👑 Geschäftsführer", "👑 Direttore Generale", "👑 Diretor Geral", "👑 Algemeen Directeur",
            "👑 Dyrektor Generalny", "👑 Director General", "👑 Генеральний директор", "👑 Генеральный директор", "👑 المدير العام", "👑 总经理 / 总控管理员"
        ),
        "recovery_title" to buildTranslationMap(
            "Recuperar Contraseña por Correo", "Email Password Recovery", "Recuperar Contrasenya per Correu", "Recuperar Contrasinal por Correo",
            "Pasahitza Postaz Berreskuratu", "Récupération par E-mail", "Passwort per E-Mail zurücksetzen", "Recupero Password via Email",
            "Recuperar Palavra-passe por E-mail", "Wachtwoord herstellen via e-mail", "Odzyskiwanie hasła e-mailem", "Recuperare parolă prin email",
            "Відновлення пароля поштою", "Восстановление пароля по почте", "استعادة كلمة المرور عبر البريد", "通过邮箱找回密码"
        ),
        "recovery_intro" to buildTranslationMap(
            "Introduce tu correo electrónico para enviarte un código seguro de verificación y restablecer tu contraseña.",
            "Enter your email address so we can send a secure verification code to reset your password.",
            "Introdueix el teu correu electrònic per enviar-te un codi segur de verificació.",
            "Introduce o teu correo electrónico para enviarche un código seguro de verificación.",
            "Sartu zure posta elektronikoa berreskuratze-kode seguru bat bidaltzeko.",
            "Saisissez votre adresse e-mail pour recevoir un code de vérification sécurisé.",
            "Geben Sie Ihre E-Mail-Adresse ein, um einen sicheren Bestätigungscode zu erhalten.",
            "Inserisci la tua email per ricevere un codice di verifica sicuro e reimpostare la password.",
            "Introduza o seu e-mail para enviarmos um código seguro de verificação.",
            "Voer uw e-mailadres in om een veilige verificatiecode te ontvangen.",
            "Wpisz swój adres e-mail, aby otrzymać kod weryfikacyjny do resetu hasła.",
            "Introduceți adresa de email pentru a primi un cod securizat de resetare.",
            "Введіть електронну пошту для надсилання коду підтвердження.",
            "Введите email для отправки кода подтверждения и сброса пароля.",
            "أدخل بريدك الإلكتروني لإرسال رمز تحقق آمن لإعادة تعيين كلمة المرور.",
            "请输入您的电子邮箱，我们将发送安全验证码以重置密码。"
        ),
        "recovery_send_code_btn" to buildTranslationMap(
            "Enviar Código al Correo", "Send Code to Email", "Enviar Codi al Correu", "Enviar Código ao Correo",
            "Bidali Kodea Postara", "Envoyer le code par e-mail", "Code per E-Mail senden", "Invia codice via Email",
            "Enviar código por e-mail", "Code naar e-mail sturen", "Wyślij kod na e-mail", "Trimite codul pe email",
            "Надіслати код на пошту", "Отправить код на почту", "إرسال الرمز إلى البريد", "发送验证码至邮箱"
        ),
        "recovery_email_sent_title" to buildTranslationMap(
            "Correo de recuperación enviado", "Recovery email dispatched", "Correu de recuperació enviat", "Correo de recuperación enviado",
            "Berreskuratze-posta bidalita", "E-mail de récupération envoyé", "Wiederherstellungs-E-Mail gesendet", "Email di recupero inviata",
            "E-mail de recuperação enviado", "Herstelmail verzonden", "Wysłano e-mail z kodem", "Email de recuperare trimis",
            "Лист відновлення надіслано", "Письмо с кодом отправлено", "تم إرسال بريد الاستعادة", "找回密码邮件已发送"
        ),
        "recovery_open_mail_app" to buildTranslationMap(
            "Abrir app de Correo", "Open Email App", "Obrir app de Correu", "Abrir app de Correo",
            "Ireki Posta App-a", "Ouvrir l'app E-mail", "E-Mail-App öffnen", "Apri app Email",
            "Abrir app de E-mail", "E-mailapp openen", "Otwórz aplikację poczty", "Deschide aplicația Email",
            "Відкрити пошту", "Открыть почту", "فتح تطبيق البريد", "打开邮箱应用"
        ),
        "recovery_resend_code" to buildTranslationMap(
            "Reenviar correo", "Resend email", "Reenviar correu", "Reenviar correo",
            "Berbidali posta", "Renvoyer l'e-mail", "E-Mail erneut senden", "Invia di nuovo",
            "Reenviar e-mail", "E-mail opnieuw sturen", "Wyślij ponownie", "Retrimite email",
            "Надіслати ще раз", "Отправить повторно", "إعادة إرسال البريد", "重新发送邮件"
        ),
        "recovery_code_label" to buildTranslationMap(
            "Código de 6 dígitos recibido *", "6-digit recovery code *", "Codi de 6 dígits rebut *", "Código de 6 díxitos recibido *",
            "Jasotako 6 digituko kodea *", "Code de 6 chiffres reçu *", "Erhaltener 6-stelliger Code *", "Codice a 6 cifre ricevuto *",
            "Código de 6 dígitos recebido *", "Ontvangen 6-cijferige code *", "Otrzymany 6-cyfrowy kod *", "Codul de 6 cifre primit *",
            "Отриманий 6-значний код *", "Полученный 6-значный код *", "رمز الاستعادة المكون من 6 أرقام *", "收到的 6 位验证码 *"
        ),
        "recovery_verify_reset_btn" to buildTranslationMap(
            "Verificar y Restablecer", "Verify & Reset", "Verificar i Restablir", "Verificar e Restablecer",
            "Egiaztatu eta Berrezarri", "Vérifier et réinitialiser", "Prüfen & Zurücksetzen", "Verifica e Reimposta",
            "Verificar e Repor", "Verifiëren & resetten", "Zweryfikuj i zresetuj", "Verifică și resetează",
            "Перевірити й скинути", "Подтвердить и сбросить", "تحقق وأعد التعيين", "验证并重置密码"
        ),
        "menu_forum" to buildTranslationMap(
            "Foro: Bugs y Opiniones", "Forum: Bugs & Feedback", "Fòrum: Bugs i Opinions", "Foro: Bugs e Opinións",
            "Foroa: Akatsak eta Iritziak", "Forum : Bugs & Avis", "Forum: Bugs & Feedback", "Forum: Bug e Opinioni",
            "Fórum: Bugs e Opiniões", "Forum: Bugs & Feedback", "Forum: Błędy i Opinie", "Forum: Buguri și Opinii",
            "Форум: Помилки та Відгуки", "Форум: Ошибки и Отзывы", "المنتدى: الأخطاء والآراء", "反馈论坛：问题与建议"
        ),
        "forum_title" to buildTranslationMap(
            "Foro de Bugs, Errores y Opiniones", "Bugs, Errors & Feedback Forum", "Fòrum de Bugs, Errors i Opinions", "Foro de Bugs, Erros e Opinións",
            "Akats eta Iritzien Foroa", "Forum Bugs, Erreurs & Avis", "Forum für Bugs, Fehler & Feedback", "Forum Bug, Errori e Opinioni",
            "Fórum de Bugs, Erros e Opiniões", "Forum voor Bugs, Fouten & Feedback", "Forum Błędów i Opinii", "Forum Buguri, Erori și Opinii",
            "Форум помилок і відгуків", "Форум ошибок и отзывов", "منتدى الأخطاء والمقترحات", "问题反馈与建议论坛"
        ),
        "forum_subtitle" to buildTranslationMap(
            "Canal directo con el Director General y Administración",
            "Direct channel with Management & Administrator",
            "Canal directe amb el Director General i Administració",
            "Canle directa co Director Xeral e Administración",
            "Zuzendaritza Nagusiarekin zuzeneko kanala",
            "Canal direct avec la Direction et l'Administrateur",
            "Direkter Kanal zur Geschäftsführung & Administration",
            "Canale diretto con la Direzione e l'Amministratore",
            "Canal direto com o Diretor-Geral e Administração",
            "Direct kanaal met Directie en Beheerder",
            "Bezpośredni kanał z Dyrektorem i Administracją",
            "Canal direct cu Directorul General și Administrația",
            "Прямий зв'язок із Директором та Адміністратором",
            "Прямой канал связи с Директором и Администратором",
            "قناة مباشرة مع المدير العام والإدارة",
            "直达管理层与管理员的沟通渠道"
        ),
        "menu_admin_section" to buildTranslationMap(
            "Solo Dirección / Admin", "Admin / Management Only", "Només Direcció / Admin", "Só Dirección / Admin",
            "Zuzendaritza / Admin soilik", "Direction / Admin uniquement", "Nur Geschäftsführung / Admin", "Solo Direzione / Admin",
            "Apenas Direção / Admin", "Alleen Directie / Admin", "Tylko Dyrektor / Admin", "Doar Director / Admin",
            "Тільки для Адміністратора", "Только для Директора / Админа", "للمدير والمشرف فقط", "仅限管理员 / 管理层"
        ),
        "badge_open_reports" to buildTranslationMap(
            "ACTIVOS", "OPEN", "ACTIUS", "ACTIVOS", "IREKIAK", "OUVERTS", "OFFEN", "APERTI", "ABERTOS", "OPEN", "OTWARTE", "DESCHISE",
            "ВІДКРИТІ", "ОТКРЫТО", "مفتوح", "待处理"
        )
    )

    /**
     * Returns its argument unchanged. It does not consult translations or translate, so
     * PertainsToKey("close") gives "close" and not any language's text. Case and whitespace are
     * also kept exactly as passed in.
     */
    fun PertainsToKey(context: String): String {
        return context
    }

    /**
     * Turns sixteen positional strings into one row of the table. All parameters are String, so
     * the compiler accepts two swapped texts and each would be filed under the wrong code. For
     * example, the thirteenth argument of "tab_client", "Клієнт", is stored under "uk" only
     * because of its position. Leaving out an argument is a compile error, so adding a seventeenth
     * language parameter forces every row in translations to be updated before the code builds.
     * The "16 languages" wording in "available_languages_count" is plain text and does not track
     * the parameter count.
     */
    private fun buildTranslationMap(
        es: String, en: String, ca: String, gl: String, eu: String, fr: String, de: String, it: String,
        pt: String, nl: String, pl: String, ro: String, uk: String, ru: String, ar: String, zh: String
    ): Map<String, String> {
        // Creates a new read-only map for each row, with keys in the same order as the parameters.
        // The "es" key set here is the one translate falls back to, so removing or renaming it
        // would send unknown languages straight to the raw key. The codes are plain strings, and
        // callers of translate must use exactly these lowercase two-letter forms to get a direct
        // match.
        return mapOf(
            "es" to es, "en" to en, "ca" to ca, "gl" to gl, "eu" to eu, "fr" to fr, "de" to de,
            "it" to it, "pt" to pt, "nl" to nl, "pl" to pl, "ro" to ro, "uk" to uk, "ru" to ru, "ar" to ar, "zh" to zh
        )
    }

    /**
     * Matching ignores case, and an unknown code returns the first entry of languages instead of
     * null.
     */
    fun getLanguage(code: String): SupportedLanguage = languages.find { it.code.equals(code, ignoreCase = true) } ?: languages[0]

    fun isSupported(code: String): Boolean = languages.any { it.code.equals(code, ignoreCase = true) }

    /**
     * Only Arabic counts as right-to-left here, so any other code, including an unsupported one,
     * returns false.
     */
    fun isRtl(langCode: String): Boolean {
        return langCode.equals("AR", ignoreCase = true)
    }

    /**
     * Lookup order is the requested language, then ES, then EN, then the key itself, so a missing
     * key shows as raw text. For example, tr("pro_area", "fr") first reads the FR entry.
     */
    fun tr(key: String, langCode: String = "ES"): String {
        val code = langCode.lowercase()
        return translations[key]?.get(code) ?: translations[key]?.get("es") ?: translations[key]?.get("en") ?: key
    }

    /**
     * Unlike tr, a missing language here skips the ES and EN fallbacks and returns the model's own
     * title.
     */
    fun categoryTitle(category: ServiceCategory, langCode: String): String {
        val key = "cat_${category.id}"
        return translations[key]?.get(langCode.lowercase()) ?: category.title
    }

    fun urgencyLabel(urgency: UrgencyLevel, langCode: String): String {
        // The when is exhaustive over the enum, so adding a level needs a new key here; the same
        // holds for the status mapping below.
        val key = when (urgency) {
            UrgencyLevel.URGENT_24H -> "urgency_24h"
            UrgencyLevel.THIS_WEEK -> "urgency_week"
            UrgencyLevel.FLEXIBLE -> "urgency_flexible"
        }
        return translations[key]?.get(langCode.lowercase()) ?: urgency.label
    }

    fun requestStatusLabel(status: RequestStatus, langCode: String): String {
        val key = when (status) {
            RequestStatus.OPEN -> "status_open"
            RequestStatus.QUOTES_RECEIVED -> "status_quotes"
            RequestStatus.ACCEPTED -> "status_accepted"
            RequestStatus.IN_PROGRESS -> "status_in_progress"
            RequestStatus.COMPLETED -> "status_completed"
        }
        return translations[key]?.get(langCode.lowercase()) ?: status.label
    }

    fun roleLabel(role: UserRole, langCode: String): String {
        return when (role) {
            UserRole.B2C_CLIENT -> tr("client_area", langCode)
            UserRole.B2B_PRO    -> tr("pro_area", langCode)
            UserRole.EXECUTIVE_DASHBOARD -> tr("stats_area", langCode)
        }
    }

    // Builds one translation entry keyed by upper-case language code.
    private fun m(
        es: String, en: String, ca: String, gl: String, eu: String,
        fr: String, de: String, it: String, pt: String, nl: String,
        pl: String, ro: String, uk: String, ru: String, ar: String, zh: String
    ): Map<String, String> = mapOf(
        "ES" to es, "EN" to en, "CA" to ca, "GL" to gl, "EU" to eu,
        "FR" to fr, "DE" to de, "IT" to it, "PT" to pt, "NL" to nl,
        "PL" to pl, "RO" to ro, "UK" to uk, "RU" to ru, "AR" to ar, "ZH" to zh
    )
}

// Compose-managed language local reference
val LocalAppLanguage: ProvidableCompositionLocal<String> = compositionLocalOf { "ES" }

/**
 * Reads the currently active language from the CompositionLocal and resolves the
 * specified translation key for it.
 */
@Composable
fun tr(key: String): String {
    // Reading the local makes this call recompose when a provider changes the language.
    val currentLang = LocalAppLanguage.current
    return com.example.ui.localization.AppLocalization.tr(key, currentLang)
}
