package com.example.util

/**
 * Identidad legal del operador y canales de contacto.
 * Actualiza estos campos cuando cambie el CIF, el domicilio social o el DPO.
 */
data class LegalCompanyConfig(
    val companyName: String = "CASAFIX SERVICIOS S.L.",
    val taxId: String = "B-00000000",
    val domicile: String = "Ciudad Ejemplo, España",
    val dpoEmail: String = "dpo@casafix.example",
    val supportEmail: String = "soporte@casafix.example",
    val privacyPolicyUrl: String = "https://www.casafix.example/privacidad.html",
    val termsOfUseUrl: String = "https://www.casafix.example/terminos.html",
)
