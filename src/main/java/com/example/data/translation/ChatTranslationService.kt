/*
 * Translates chat text between the chat languages on the device, so a message shows in the
 * reader's language at once, before the AI refinement answers. It swaps the home-repair phrases
 * and everyday words of a built-in glossary, longest phrase first, and keeps links, e-mails, phone
 * numbers, street addresses and proper names behind placeholder tokens so they come back
 * unchanged; words it does not know stay as written. It also guesses a text's language from its
 * script, its distinctive letters and its most common words.
 */
package com.example.data.translation

import com.example.data.model.ChatLanguage

object ChatTranslationService {

    // Token shape that SoluBotAiService's translation model is told to keep as it is.
    private const val TOKEN_PREFIX = "__SOLU_ENT_"

    /**
     * One phrase per row in every chat language, in ChatLanguage order (es, en, ca, gl, eu, fr,
     * de, it, pt, nl, pl, ro, uk, ru, ar, zh). A "/" separates alternatives that are all read as
     * the row's phrase; the first one is the form written when translating into that language.
     */
    private val glossary: List<List<List<String>>> = listOf(
        "hola | hello/hi | hola | ola | kaixo | bonjour | hallo | ciao | olá | hallo | cześć | salut | привіт | привет | مرحبا | 你好",
        "buenos días | good morning | bon dia | bos días | egun on | bonjour | guten Morgen | buongiorno | bom dia | goedemorgen | dzień dobry | bună dimineața | доброго ранку | доброе утро | صباح الخير | 早上好",
        "gracias | thank you/thanks | gràcies | grazas | eskerrik asko | merci | danke | grazie | obrigado/obrigada | bedankt/dank je | dziękuję | mulțumesc | дякую | спасибо | شكرا | 谢谢",
        "por favor | please | si us plau | por favor | mesedez | s'il vous plaît | bitte | per favore | por favor | alstublieft | proszę | vă rog | будь ласка | пожалуйста | من فضلك | 请",
        "sí | yes | sí | si | bai | oui | ja | sì | sim | ja | tak | da | так | да | نعم | 是的",
        "no | no | no | non | ez | non | nein | no | não | nee | nie | nu | ні | нет | لا | 不",
        "vale | okay/ok | d'acord | vale | ados | d'accord | einverstanden | va bene | está bem | oké | dobrze | bine | гаразд | хорошо | حسنا | 好的",
        "perfecto | perfect | perfecte | perfecto | primeran | parfait | perfekt | perfetto | perfeito | perfect | idealnie | perfect | чудово | отлично | ممتاز | 完美",
        "estupendo | great | genial | estupendo | bikain | super | toll | ottimo | ótimo | geweldig | świetnie | grozav | прекрасно | прекрасно | رائع | 太好了",
        "hoy | today | avui | hoxe | gaur | aujourd'hui | heute | oggi | hoje | vandaag | dzisiaj | azi/astăzi | сьогодні | сегодня | اليوم | 今天",
        "mañana | tomorrow | demà | mañá | bihar | demain | morgen | domani | amanhã | morgen | jutro | mâine | завтра | завтра | غدا | 明天",
        "por la mañana | in the morning | al matí | pola mañá | goizean | le matin | am Morgen | di mattina | de manhã | 's ochtends | rano | dimineața | вранці | утром | في الصباح | 上午",
        "por la tarde | in the afternoon | a la tarda | pola tarde | arratsaldean | l'après-midi | am Nachmittag | nel pomeriggio | à tarde | 's middags | po południu | după-amiază | вдень | днём | بعد الظهر | 下午",
        "a qué hora | what time/at what time | a quina hora | a que hora | zer ordutan | à quelle heure | um wie viel Uhr | a che ora | a que horas | hoe laat | o której | la ce oră | о котрій | во сколько | في أي ساعة | 几点",
        "hora | hour/time | hora | hora | ordua | heure | Stunde | ora | hora | uur | godzina | oră | година | час | ساعة | 小时",
        "cuándo | when | quan | cando | noiz | quand | wann | quando | quando | wanneer | kiedy | când | коли | когда | متى | 什么时候",
        "cuánto cuesta | how much/how much does it cost | quant costa | canto custa | zenbat balio du | combien ça coûte/combien | wie viel kostet | quanto costa | quanto custa | hoeveel kost | ile kosztuje | cât costă | скільки коштує | сколько стоит | كم يكلف | 多少钱",
        "precio | price | preu | prezo | prezioa | prix | Preis | prezzo | preço | prijs | cena | preț | ціна | цена | السعر | 价格",
        "presupuesto | quote/estimate/budget | pressupost | orzamento | aurrekontua | devis | Kostenvoranschlag/Angebot | preventivo | orçamento | offerte | wycena | deviz | кошторис | смета | عرض سعر | 报价",
        "coste | cost | cost | custo | kostua | coût | Kosten | costo | custo | kosten | koszt | cost | вартість | стоимость | التكلفة | 费用",
        "tarifa | rate/fee | tarifa | tarifa | tarifa | tarif | Tarif | tariffa | tarifa | tarief | stawka | tarif | тариф | тариф | التعرفة | 费率",
        "foto | photo/picture | foto | foto | argazkia | photo | Foto | foto | foto | foto | zdjęcie | fotografie | фото | фото | صورة | 照片",
        "modelo | model | model | modelo | modeloa | modèle | Modell | modello | modelo | model | model | model | модель | модель | الطراز | 型号",
        "marca | brand | marca | marca | marka | marque | Marke | marca | marca | merk | marka | marcă | марка | марка | العلامة التجارية | 品牌",
        "dirección | address | adreça | enderezo | helbidea | adresse | Adresse | indirizzo | endereço | adres | adres | adresă | адреса | адрес | العنوان | 地址",
        "calle | street | carrer | rúa | kalea | rue | Straße | via | rua | straat | ulica | strada | вулиця | улица | الشارع | 街道",
        "piso | flat/apartment/floor | pis | piso | pisua | appartement | Wohnung | appartamento | apartamento | appartement | mieszkanie | apartament | квартира | квартира | شقة | 公寓",
        "portal | entrance | portal | portal | ataria | entrée | Eingang | portone | entrada | ingang | klatka | intrare | під'їзд | подъезд | المدخل | 门口",
        "llego | I'm arriving/I arrive | arribo | chego | iristen naiz | j'arrive | ich komme | arrivo | chego | ik kom | przyjeżdżam | ajung | я приїду | я приеду | سأصل | 我到",
        "en camino | on my way/on the way | de camí | de camiño | bidean | en route | unterwegs | per strada | a caminho | onderweg | w drodze | pe drum | в дорозі | в пути | في الطريق | 在路上",
        "material | materials/material | material | material | materiala | matériel | Material | materiale | material | materiaal | materiał | material | матеріал | материал | المواد | 材料",
        "fuga de agua | water leak/leak | fuita d'aigua | fuga de auga | ur-ihesa | fuite d'eau | Wasserleck | perdita d'acqua | vazamento de água | waterlek | wyciek wody | scurgere de apă | протікання води | утечка воды | تسرب المياه | 漏水",
        "grifo | tap/faucet | aixeta | billa | txorrota | robinet | Wasserhahn | rubinetto | torneira | kraan | kran | robinet | кран | кран | صنبور | 水龙头",
        "gotea | is leaking/is dripping/leaks/drips | goteja | pinga | tantaka dago | fuit | tropft | gocciola | pinga | lekt | cieknie | picură | капає | капает | يقطر | 滴水",
        "fontanero | plumber | lampista | fontaneiro | iturgina | plombier | Klempner | idraulico | canalizador | loodgieter | hydraulik | instalator | сантехнік | сантехник | سباك | 水管工",
        "electricista | electrician | electricista | electricista | elektrizista | électricien | Elektriker | elettricista | eletricista | elektricien | elektryk | electrician | електрик | электрик | كهربائي | 电工",
        "caldera | boiler | caldera | caldeira | galdara | chaudière | Heizkessel | caldaia | caldeira | ketel | piec | centrală termică | котел | котёл | غلاية | 锅炉",
        "luz | light/power | llum | luz | argia | lumière | Licht | luce | luz | licht | światło | lumină | світло | свет | الضوء | 灯",
        "agua | water | aigua | auga | ura | eau | Wasser | acqua | água | water | woda | apă | вода | вода | الماء | 水",
        "urgente | urgent | urgent | urxente | larria | urgent | dringend | urgente | urgente | dringend | pilne | urgent | терміново | срочно | عاجل | 紧急",
        "ayuda | help | ajuda | axuda | laguntza | aide | Hilfe | aiuto | ajuda | hulp | pomoc | ajutor | допомога | помощь | مساعدة | 帮助",
        "casa | home/house | casa | casa | etxea | maison | Zuhause/Haus | casa | casa | huis | dom | casă | дім | дом | المنزل | 家",
        "puedes venir | can you come | pots venir | podes vir | etor zaitezke | pouvez-vous venir | können Sie kommen | puoi venire | pode vir | kunt u komen | możesz przyjść | poți veni | можете прийти | можете прийти | هل يمكنك المجيء | 你能来吗",
        "disponible | available | disponible | dispoñible | eskuragarri | disponible | verfügbar | disponibile | disponível | beschikbaar | dostępny | disponibil | доступний | доступен | متاح | 有空",
        "trabajo | job/work | feina | traballo | lana | travail | Arbeit | lavoro | trabalho | werk | praca | lucrare | робота | работа | العمل | 工作",
        "reparación | repair | reparació | reparación | konponketa | réparation | Reparatur | riparazione | reparação | reparatie | naprawa | reparație | ремонт | ремонт | إصلاح | 维修",
        "esta semana | this week | aquesta setmana | esta semana | aste honetan | cette semaine | diese Woche | questa settimana | esta semana | deze week | w tym tygodniu | săptămâna aceasta | цього тижня | на этой неделе | هذا الأسبوع | 这周",
        "adiós | goodbye/bye | adéu | adeus | agur | au revoir | tschüss | arrivederci | adeus | tot ziens | do widzenia | la revedere | до побачення | до свидания | مع السلامة | 再见",
    ).map { row -> row.split(" | ").map { cell -> cell.split("/") } }

    // Frequent short words of each language written in a shared script; they vote in detection.
    private val commonWords: Map<ChatLanguage, String> = mapOf(
        ChatLanguage.ES to "el la los las de que y en un una es por para con se lo mi tu está estoy puedes",
        ChatLanguage.EN to "the and is are you to of for with it this that can my your i what how",
        ChatLanguage.CA to "el la els les de que i en un una és per amb em meu està però",
        ChatLanguage.GL to "o a os as de que e en un unha é por para con está",
        ChatLanguage.EU to "eta da bat du dut zer nire zure hau dago",
        ChatLanguage.FR to "le la les de des et est un une vous je pour avec pas que il",
        ChatLanguage.DE to "der die das und ist ich sie nicht ein eine mit für zu es",
        ChatLanguage.IT to "il la le di che e è un una per con sono mi",
        ChatLanguage.PT to "o a os as de que e é um uma para com você está",
        ChatLanguage.NL to "de het een en is ik je niet van voor met dat",
        ChatLanguage.PL to "i w jest się na to że z do jak",
        ChatLanguage.RO to "și de la în este un o cu pentru că",
        ChatLanguage.UK to "і в на що це я ви як",
        ChatLanguage.RU to "и в на что это я вы как",
    )

    // Letters that only one of the chat languages uses; each one found adds a vote.
    private val distinctiveLetters: Map<ChatLanguage, String> = mapOf(
        ChatLanguage.ES to "¿¡",
        ChatLanguage.CA to "·",
        ChatLanguage.FR to "œ",
        ChatLanguage.DE to "ß",
        ChatLanguage.PT to "ãõ",
        ChatLanguage.PL to "łąęśźż",
        ChatLanguage.RO to "ășț",
        ChatLanguage.UK to "іїєґ",
        ChatLanguage.RU to "ыэъё",
    )

    private val wordPattern = Regex("[\\p{L}']+")

    // Every word a language's glossary phrases and common words contain, lower-cased.
    private val vocabulary: Map<ChatLanguage, Set<String>> = ChatLanguage.entries.associateWith { lang ->
        val phrases = glossary.flatMap { row -> row[lang.ordinal] } + commonWords[lang].orEmpty()
        phrases.flatMap { phrase -> wordPattern.findAll(phrase.lowercase()).map { it.value }.toList() }.toSet()
    }
    private val knownWords: Set<String> = vocabulary.values.flatten().toSet()

    /**
     * Links, e-mails, phone numbers, street addresses with their number, and capitalised names in
     * the middle of a sentence. A capitalised glossary word (such as "Gracias" after a comma) is
     * not taken for a name.
     */
    private val entityPatterns = listOf(
        Regex("https?://\\S+|www\\.\\S+"),
        Regex("[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+"),
        Regex("\\+?\\d[\\d -]{6,}\\d"),
        Regex(
            "\\b(?:calle|c/|avda\\.?|avenida|plaza|paseo|carrer|rúa|rua|street|avenue|road|rue|via|straße)\\s+" +
                "(?:[\\p{L}ºª.'-]+\\s+){0,4}?\\d{1,4}[\\p{L}ºª]*",
            RegexOption.IGNORE_CASE,
        ),
        Regex("(?<=[\\p{L}\\p{N},;:] )\\p{Lu}\\p{Ll}+(?: \\p{Lu}\\p{Ll}+)*"),
    )

    /**
     * Replaces every protected fragment with a numbered token, longest fragment first so a name
     * inside an address stays part of the address; placeholders maps each token to its text.
     */
    fun extractProtectedEntities(text: String): MaskedTranslationText {
        val fragments = entityPatterns
            .flatMap { pattern -> pattern.findAll(text).map { it.value.trim() }.toList() }
            .filter { it.isNotBlank() && it.lowercase() !in knownWords }
            .distinct()
            .sortedWith(ChatTranslationServiceSortedByDescendingSecond())
        var masked = text
        val placeholders = linkedMapOf<String, String>()
        fragments.forEach { fragment ->
            // A shorter fragment may already sit inside a longer one's token.
            if (fragment in masked) {
                val token = "$TOKEN_PREFIX${placeholders.size}__"
                masked = masked.replace(fragment, token)
                placeholders[token] = fragment
            }
        }
        return MaskedTranslationText(maskedText = masked, placeholders = placeholders)
    }

    // Longest token first, so __SOLU_ENT_12__ is never read as __SOLU_ENT_1__ plus text.
    fun restoreProtectedEntities(maskedText: String, placeholders: Map<String, String>): String =
        placeholders.toList()
            .sortedWith(ChatTranslationServiceSortedByDescendingFirst())
            .fold(maskedText) { text, (token, original) -> text.replace(token, original) }

    /**
     * Swaps every glossary phrase of fromLang for the same phrase in toLang, whole words only
     * (Chinese, written without spaces, matches anywhere). A phrase that starts with a capital
     * keeps it. Blank text or equal languages come back as given.
     */
    fun translate(text: String, fromLang: ChatLanguage, toLang: ChatLanguage): String {
        if (text.isBlank() || fromLang == toLang) return text
        val protected = extractProtectedEntities(text)
        val pairs = glossary
            .flatMap { row -> row[fromLang.ordinal].map { source -> source to row[toLang.ordinal].first() } }
            .distinctBy { it.first.lowercase() }
            .sortedWith(ChatTranslationServiceSortedByDescendingFirst())
        val targets = pairs.associate { (source, target) -> source.lowercase() to target }
        val alternatives = pairs.joinToString("|") { Regex.escape(it.first) }
        val pattern = if (fromLang == ChatLanguage.ZH) {
            alternatives
        } else {
            "(?<![\\p{L}\\p{N}_])(?:$alternatives)(?![\\p{L}\\p{N}_])"
        }
        val swapped = Regex(pattern, RegexOption.IGNORE_CASE).replace(protected.maskedText) { match ->
            val target = targets[match.value.lowercase()] ?: match.value
            if (match.value.first().isUpperCase()) target.replaceFirstChar { it.uppercaseChar() } else target
        }
        // Inverted question and exclamation marks belong to Spanish only.
        val punctuated = if (toLang == ChatLanguage.ES) swapped else swapped.replace("¿", "").replace("¡", "")
        return restoreProtectedEntities(punctuated, protected.placeholders)
    }

    /**
     * Chinese and Arabic script decide at once. Otherwise each language of the text's script
     * scores one vote per word of its vocabulary and per distinctive letter; names, addresses and
     * links do not vote. No vote at all, or a tie with the fallback, gives the fallback.
     */
    fun detectLikelyLanguage(text: String, fallback: ChatLanguage): ChatLanguage {
        val clean = extractProtectedEntities(text).maskedText.lowercase()
        if (clean.any { it in '\u4E00'..'\u9FFF' }) return ChatLanguage.ZH
        if (clean.any { it in '\u0600'..'\u06FF' }) return ChatLanguage.AR
        val cyrillic = clean.any { it in '\u0400'..'\u04FF' }
        val words = wordPattern.findAll(clean).map { it.value }.toList()
        val scores = ChatLanguage.entries
            .filter { it != ChatLanguage.ZH && it != ChatLanguage.AR }
            .filter { (it == ChatLanguage.UK || it == ChatLanguage.RU) == cyrillic }
            .associateWith { lang ->
                words.count { it in vocabulary.getValue(lang) } +
                    clean.count { it in distinctiveLetters[lang].orEmpty() }
            }
        val best = scores.maxByOrNull { it.value } ?: return fallback
        return if (best.value == 0 || scores[fallback] == best.value) fallback else best.key
    }
}
