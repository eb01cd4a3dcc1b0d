/*
 * Checks client-supplied Spanish identity documents, phone numbers, emails and postal codes, and
 * returns a validity flag with a Spanish user-facing message for each. It then combines them into
 * a weighted trust score. The identity check normalizes the input, then tries DNI, NIE, NIF/CIF
 * and passport rules in that fixed order, returning at the first rule that decides, so later rules
 * only see values the earlier ones let through. verifyClientData calls each single-field validator
 * once, adds points for every passing field, picks a badge from the total and reports the first
 * failing field's message. The object holds only immutable lookup tables, so calls share no
 * mutable state.
 */
package com.example.data.verification

object ClientAutoVerificationEngine {

    /**
     * Check-letter table for DNI and NIE: the expected letter is the character at index number %
     * 23, so its 23 characters cover every possible remainder.
     */
    private const val DNI_LETTERS = "TRWAGMYFPDXBNJZSQVHLCKE"
    /**
     * Control letters for NIF/CIF, indexed by the computed control digit 0..9; for example, digit
     * 4 selects the fifth character.
     */
    private const val CIF_CONTROL_LETTERS = "JABCDEFGHI"

    /**
     * Prefixes whose control character must be the computed digit; the two prefix sets share no
     * element, so the order of the when branches that test them does not change the result.
     */
    private val CIF_NUMERIC_ONLY_PREFIXES = setOf('A', 'B', 'E', 'H')
    /**
     * Prefixes whose control character must be a letter A..J; K, L and M among them are also
     * reported as NIF_ESPECIAL.
     */
    private val CIF_LETTER_ONLY_PREFIXES = setOf('K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'W')
    /**
     * Every first letter accepted as a NIF/CIF; those in neither set above accept either control
     * form, and a value starting with any other letter skips the CIF rule entirely.
     */
    private val CIF_ALL_PREFIXES = setOf(
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q',
        'R', 'S', 'U', 'V', 'W'
    )

    // Blacklist of known disposable / temporary email domains (representative dataset)
    private val DISPOSABLE_EMAIL_DOMAINS = setOf(
        "tempmail.com", "mailinator.com", "10minutemail.com", "guerrillamail.com",
        "yopmail.com", "throwawaymail.com", "dispostable.com", "sharklasers.com",
        "getairmail.com", "trashmail.com", "fakemailgenerator.com", "mohmal.com",
        "burnermail.io", "crazymailing.com", "mytemp.email", "nada.ltd",
        "temp-mail.org", "maildrop.cc", "dropmail.me", "10minmail.de",
        "tempinbox.com", "fakeinbox.com", "generator.email"
    )

    // Mapping Spanish Postal Codes (first two digits) to Province Names
    private val SPANISH_PROVINCES = mapOf(
        "01" to "Álava", "02" to "Albacete", "03" to "Alicante", "04" to "Almería",
        "05" to "Ávila", "06" to "Badajoz", "07" to "Illes Balears", "08" to "Barcelona",
        "09" to "Burgos", "10" to "Cáceres", "11" to "Cádiz", "12" to "Castellón",
        "13" to "Ciudad Real", "14" to "Córdoba", "15" to "A Coruña", "16" to "Cuenca",
        "17" to "Girona", "18" to "Granada", "19" to "Guadalajara", "20" to "Gipuzkoa",
        "21" to "Huelva", "22" to "Huesca", "23" to "Jaén", "24" to "León",
        "25" to "Lleida", "26" to "La Rioja", "27" to "Lugo", "28" to "Madrid",
        "29" to "Málaga", "30" to "Murcia", "31" to "Navarra", "32" to "Ourense",
        "33" to "Asturias", "34" to "Palencia", "35" to "Las Palmas", "36" to "Pontevedra",
        "37" to "Salamanca", "38" to "Santa Cruz de Tenerife", "39" to "Cantabria", "40" to "Segovia",
        "41" to "Sevilla", "42" to "Soria", "43" to "Tarragona", "44" to "Teruel",
        "45" to "Toledo", "46" to "Valencia", "47" to "Valladolid", "48" to "Bizkaia",
        "49" to "Zamora", "50" to "Zaragoza", "51" to "Ceuta", "52" to "Melilla"
    )

    /**
     * Uppercases before replacing accents, so only the uppercase accented vowels need replacing;
     * whitespace, dots, slashes and hyphens are then removed, e.g. ' 12.345.678-z ' becomes
     * '12345678Z'. Other characters such as Ñ stay and are rejected by the character check.
     */
    fun normalizeIdentityDocument(document: String): String {
        return document
            .trim()
            .uppercase()
            .replace("Á", "A")
            .replace("É", "E")
            .replace("Í", "I")
            .replace("Ó", "O")
            .replace("Ú", "U")
            .replace("Ü", "U")
            .replace("[\\s./-]+".toRegex(), "")
    }

    fun validateIdentityDocument(document: String): IdentityDocumentValidationResult {
        val clean = normalizeIdentityDocument(document)

        // Reached when the input held nothing but spaces or separators, since normalization
        // already removed those.
        if (clean.isBlank()) {
            return IdentityDocumentValidationResult(
                false,
                IdentityDocumentType.INVALID,
                clean,
                "Introduce tu DNI, NIE, NIF/CIF o Pasaporte."
            )
        }

        // Rejects anything outside A-Z and 0-9, so every pattern below can assume a purely
        // alphanumeric string.
        if (clean.any { it !in 'A'..'Z' && it !in '0'..'9' }) {
            return IdentityDocumentValidationResult(
                false,
                IdentityDocumentType.INVALID,
                clean,
                "Solo se permiten letras y números (los espacios o guiones se omiten automáticamente)."
            )
        }

        // Eight digits then a letter; e.g. 12345678 % 23 = 14, which selects 'Z', so '12345678Z'
        // is valid.
        if (clean.matches("^\\d{8}[A-Z]$".toRegex())) {
            val number = clean.substring(0, 8).toLong()
            val expectedLetter = DNI_LETTERS[(number % 23).toInt()]
            val actualLetter = clean[8]

            // A wrong letter returns at once, so a DNI-shaped value never reaches the passport
            // rules.
            return if (expectedLetter == actualLetter) {
                IdentityDocumentValidationResult(
                    true,
                    IdentityDocumentType.DNI,
                    clean,
                    "DNI verificado algorítmicamente (Letra '$actualLetter' correcta según Módulo 23)."
                )
            } else {
                IdentityDocumentValidationResult(
                    false,
                    IdentityDocumentType.INVALID,
                    clean,
                    "Letra incorrecta. Para el número ingresado corresponde la letra '$expectedLetter', no '$actualLetter'."
                )
            }
        }

        if (clean.matches("^[XYZ]\\d{7}[A-Z]$".toRegex())) {
            // The prefix letter becomes a leading digit; e.g. 'X1234567' gives 01234567, remainder
            // 19 selects 'L', so 'X1234567L' is valid.
            val prefixDigit = when (clean[0]) {
                'X' -> "0"
                'Y' -> "1"
                else -> "2" // Z
            }
            val rest = clean.substring(1, 8)
            val number = (prefixDigit + rest).toLong()
            val expectedLetter = DNI_LETTERS[(number % 23).toInt()]
            val actualLetter = clean[8]

            return if (expectedLetter == actualLetter) {
                IdentityDocumentValidationResult(
                    true,
                    IdentityDocumentType.NIE,
                    clean,
                    "NIE verificado algorítmicamente (Letra '$actualLetter' correcta según Módulo 23)."
                )
            } else {
                IdentityDocumentValidationResult(
                    false,
                    IdentityDocumentType.INVALID,
                    clean,
                    "Letra de NIE incorrecta. Corresponde '$expectedLetter', no '$actualLetter'."
                )
            }
        }

        // Only the prefix and the seven middle digits are tested here; the control character is
        // judged below.
        if (clean.length == 9 && clean[0] in CIF_ALL_PREFIXES && clean.substring(1, 8).all { it in '0'..'9' }) {
            val firstChar = clean[0]
            val digits = clean.substring(1, 8).map { it - '0' }
            val actualControl = clean[8]

            // Compute AEAT checksum
            val evenSum = digits[1] + digits[3] + digits[5]
            // Digits at indices 0, 2, 4 and 6 are doubled and the two decimal digits of each
            // product added; indices 1, 3 and 5 are added as they are.
            var oddSum = 0
            listOf(0, 2, 4, 6).forEach { idx ->
                val doubled = digits[idx] * 2
                oddSum += (doubled / 10) + (doubled % 10)
            }
            val total = evenSum + oddSum
            val unit = total % 10
            // With middle digits 1234567: evenSum is 2+4+6=12, the doubles 2, 6, 10 and 14 give
            // 2+6+1+5=14, total 26, unit 6 and control 4, so the expected characters are '4' and
            // 'D'. A unit of 0 yields 0 rather than 10, keeping the index within 0..9.
            val controlDigit = if (unit == 0) 0 else 10 - unit
            val expectedDigitChar = ('0' + controlDigit)
            val expectedLetterChar = CIF_CONTROL_LETTERS[controlDigit]
            val isSpecialPersonNif = firstChar in setOf('K', 'L', 'M')
            // Only checks which kind of control character the prefix class allows; the actual
            // value is compared afterwards.
            val isValidStructure = when (firstChar) {
                in CIF_NUMERIC_ONLY_PREFIXES -> actualControl in '0'..'9'
                in CIF_LETTER_ONLY_PREFIXES -> actualControl in 'A'..'J'
                else -> actualControl in '0'..'9' || actualControl in 'A'..'J'
            }

            // When the structure test fails, nothing is returned here and the value continues to
            // the passport rules, where a nine-character letter-and-digit value can still be
            // accepted.
            if (isValidStructure) {
                val matchesControl = when (firstChar) {
                    in CIF_NUMERIC_ONLY_PREFIXES -> actualControl == expectedDigitChar
                    in CIF_LETTER_ONLY_PREFIXES -> actualControl == expectedLetterChar
                    else -> actualControl == expectedDigitChar || actualControl == expectedLetterChar
                }

                if (matchesControl) {
                    val docType = if (isSpecialPersonNif) {
                        IdentityDocumentType.NIF_ESPECIAL
                    } else {
                        IdentityDocumentType.CIF
                    }
                    val label = if (isSpecialPersonNif) "NIF especial (${firstChar})" else "NIF/CIF"
                    return IdentityDocumentValidationResult(
                        true,
                        docType,
                        clean,
                        "$label verificado correctamente según normativa AEAT (control '$actualControl')."
                    )
                } else {
                    // The message lists only the control forms that this prefix allows.
                    val expectedDesc = when (firstChar) {
                        in CIF_NUMERIC_ONLY_PREFIXES -> "'$expectedDigitChar'"
                        in CIF_LETTER_ONLY_PREFIXES -> "'$expectedLetterChar'"
                        else -> "'$expectedDigitChar' o '$expectedLetterChar'"
                    }
                    return IdentityDocumentValidationResult(
                        false,
                        IdentityDocumentType.INVALID,
                        clean,
                        "Carácter de control incorrecto en NIF/CIF '$firstChar'. Corresponde $expectedDesc."
                    )
                }
            }
        }

        // Two or three letters followed by six digits, e.g. 'AB123456', gets the Spanish passport
        // message.
        val hasPassportFormat = clean.matches("^[A-Z]{2,3}\\d{6}$".toRegex())
        // Broader rule: 6..15 characters, at least one letter, at least two digits, at least three
        // distinct characters, and not the digits-then-one-letter shape of a DNI. 'A1B2C3' passes,
        // and 'A1A1A1' fails with only two distinct characters.
        val passportLike = clean.length in 6..15 &&
            (hasPassportFormat ||
                (clean.any { it in 'A'..'Z' } &&
                clean.count { it in '0'..'9' } >= 2 &&
                !clean.matches("^\\d+[A-Z]$".toRegex()) &&
                clean.toSet().size >= 3))

        if (passportLike) {
            val message = if (hasPassportFormat) {
                "Pasaporte español admitido correctamente ($clean)."
            } else {
                "Pasaporte internacional admitido correctamente ($clean)."
            }
            return IdentityDocumentValidationResult(
                true,
                IdentityDocumentType.PASAPORTE,
                clean,
                message
            )
        }

        // Digits followed by one letter that missed the DNI pattern, e.g. '1234567A' with seven
        // digits, gets a hint about DNI length instead of the generic message.
        return IdentityDocumentValidationResult(
            false,
            IdentityDocumentType.INVALID,
            clean,
            if (clean.matches("^\\d+[A-Z]$".toRegex())) {
                "Si es un DNI español, debe tener 8 números seguidos de 1 letra; si es Pasaporte, incluye sus letras iniciales (A-Z)."
            } else {
                "Formato no reconocido. Admite DNI (8 números + letra), NIE (X/Y/Z + 7 números + letra), NIF/CIF o Pasaporte (6-15 caracteres con letras A-Z y números)."
            }
        )
    }

    /**
     * Validates an identity document and returns its validity together with the result message.
     */
    fun validateDniNie(document: String): Pair<Boolean, String> {
        // Same result as validateIdentityDocument, reduced to the flag and the message.
        val result = validateIdentityDocument(document)
        return result.isValid to result.message
    }

    /**
     * Validates a Spanish phone number (9 digits starting with 6, 7, 8, or 9).
     * Strips prefixes like +34 or 0034.
     */
    fun validateSpanishPhone(phone: String): Pair<Boolean, String> {
        // Removes hyphens, spaces, dots and parentheses but keeps '+', so '+34 612-345-678'
        // becomes '+34612345678'.
        val clean = phone.trim()
            .replace("[- .()]".toRegex(), "")

        // Strip prefixes
        val baseNumber = when {
            // At most one leading prefix is removed; e.g. '+34612345678' leaves '612345678'.
            clean.startsWith("+34") -> clean.substring(3)
            clean.startsWith("0034") -> clean.substring(4)
            else -> clean
        }

        // After the length and digits, only the first character and the all-repeated case are checked.
        if (baseNumber.length != 9 || baseNumber.any { it !in '0'..'9' }) {
            return false to "El teléfono debe contener 9 dígitos nacionales."
        }

        val firstDigit = baseNumber[0]
        if (firstDigit !in listOf('6', '7', '8', '9')) {
            return false to "El teléfono español debe comenzar por 6, 7 (móvil) u 8, 9 (fijo)."
        }

        // Avoid trivial repeating numbers like 666666666 or 999999999
        if (baseNumber.all { it == baseNumber[0] }) {
            return false to "El número de teléfono parece ser ficticio o de prueba."
        }

        return true to "Teléfono nacional español válido y verificado."
    }

    /**
     * Verifies email: valid format and not in disposable email blacklist.
     */
    fun validateEmail(email: String): Pair<Boolean, String> {
        // Lowercased first, so the domain lookup matches the lowercase blacklist entries and the
        // uppercase ranges in the regex are never needed.
        val clean = email.trim().lowercase()

        val emailRegex = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}$".toRegex()
        if (!emailRegex.matches(clean)) {
            return false to "El formato de correo electrónico no es válido."
        }

        // Compared as the whole domain, so a subdomain of a listed domain does not match.
        val domain = clean.substringAfter("@")
        if (domain in DISPOSABLE_EMAIL_DOMAINS) {
            return false to "No se admiten correos temporales o desechables ($domain). Usa un proveedor seguro."
        }

        return true to "Correo electrónico seguro y verificado."
    }

    /**
     * Verifies Spanish Postal Code and Province Geolocation match.
     */
    fun validatePostalCode(postalCode: String): Pair<Boolean, String> {
        val clean = postalCode.trim()

        // toIntOrNull also accepts a sign, but a value like '+1234' then has the prefix '+1',
        // which no province key matches.
        if (clean.length != 5 || clean.toIntOrNull() == null) {
            return false to "El código postal debe tener exactamente 5 números."
        }

        val prefix = clean.take(2)
        // The first two digits pick the province; keys cover 01..52, so '00000' and '53000' are
        // rejected.
        val provinceName = SPANISH_PROVINCES[prefix]

        if (provinceName == null) {
            return false to "Código postal fuera del territorio español (01000 - 52999)."
        }

        return true to "Provincia identificada: $provinceName (CP $clean)"
    }

    /**
     * Verifies the whole set of Client Data and calculates Trust Score.
     */
    fun verifyClientData(
        name: String,
        email: String,
        phone: String,
        dni: String,
        postalCode: String
    ): VerificationCheckResult {
        // Points are name 15, document 35, phone 25, email 15 and postal code 10, for a maximum of
        // 100.
        var score = 0
        val summaries = mutableListOf<String>()

        // 1. Evaluate Name
        val trimmedName = name.trim()
        // Splits on runs of whitespace after trimming; an empty name yields a single empty word
        // and fails.
        val nameWords = trimmedName.split("\\s+".toRegex())
        // 'Ana Li' passes with 6 characters and 2 words; 'Ana' fails both tests.
        val isNameValid = trimmedName.length >= 5 && nameWords.size >= 2
        if (isNameValid) {
            score += 15
            summaries.add("Nombre y apellidos completos consistentes (+15 pts)")
        }

        // 2. Evaluate DNI
        val docResult = validateIdentityDocument(dni)
        val isDniValid = docResult.isValid
        val dniMsg = docResult.message
        if (isDniValid) {
            score += 35
            // The summary names the detected kind of document through its displayName.
            summaries.add("${docResult.documentType.displayName} verificado oficialmente (+35 pts)")
        }

        // 3. Evaluate Phone
        val (isPhoneValid, phoneMsg) = validateSpanishPhone(phone)
        if (isPhoneValid) {
            score += 25
            summaries.add("Teléfono nacional español cotejado (+25 pts)")
        }

        // 4. Evaluate Email
        val (isEmailValid, emailMsg) = validateEmail(email)
        if (isEmailValid) {
            score += 15
            summaries.add("Correo electrónico legítimo verificado (+15 pts)")
        }

        // 5. Evaluate Postal Code / Geolocation
        val (isCpValid, cpMsg) = validatePostalCode(postalCode)
        // Repeats the lookup that validatePostalCode made, because that method returns only a flag
        // and a message; 'Desconocida' marks an invalid code.
        val provinceName = if (isCpValid) {
            val prefix = postalCode.trim().take(2)
            SPANISH_PROVINCES[prefix] ?: "España"
        } else {
            "Desconocida"
        }
        if (isCpValid) {
            score += 10
            summaries.add("Territorio geográfico cotejado: $provinceName (+10 pts)")
        }

        // Document, phone and email together give 75 points, so reaching 80 also needs the name or
        // the postal code. All fields but the name give 85 and pass; name, postal code, document
        // and email without the phone give 75 and fail.
        val isOverallValid = score >= 80 && isDniValid && isPhoneValid && isEmailValid

        // Tested from the highest threshold down; 90 or more needs every field, or every field but
        // the postal code. A score of 85 without a valid email still gets the 80+ badge while
        // isOverallValid stays false.
        val badge = when {
            score >= 90 -> "🛡️ Cliente Verificado 100% (Máxima Confianza)"
            score >= 80 -> "✅ Cliente Verificado Oficialmente"
            score >= 60 -> "🟡 Datos Parcialmente Verificados"
            else -> "❌ Datos No Validados"
        }

        // Reports only the first failing field, in the order document, phone, email, postal code,
        // name, which differs from the scoring order; it is null when every field passes.
        val generalError = when {
            !isDniValid -> dniMsg
            !isPhoneValid -> phoneMsg
            !isEmailValid -> emailMsg
            !isCpValid -> cpMsg
            !isNameValid -> "Por favor ingresa tu nombre y al menos un apellido."
            else -> null
        }

        // The summaries list holds only the passing fields, in scoring order.
        return VerificationCheckResult(
            isOverallValid,
            score,
            dniMsg,
            isDniValid,
            phoneMsg,
            isPhoneValid,
            emailMsg,
            isEmailValid,
            cpMsg,
            isCpValid,
            provinceName,
            badge,
            summaries,
            generalError
        )
    }
}
