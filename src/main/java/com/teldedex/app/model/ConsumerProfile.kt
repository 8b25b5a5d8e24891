/*
 * Holds a consumer's login, identity, referral, region, location, bank and role-status fields as
 * an immutable data class, with derived values for completeness and contact display. Each
 * validation method returns the first failing message in a fixed order, or null when every check
 * passes, so callers see one error at a time.
 */
package com.teldedex.app.model

data class ConsumerProfile(
    val isLoggedIn: Boolean = false,
    val userId: String = "",
    val referralCode: String = "",
    val referralInputCode: String = "",
    val referrerUserId: String = "",
    val referrerName: String = "",
    val backendToken: String = "",
    val email: String = "",
    val photoUri: String? = null,
    val name: String = "",
    val phone: String = "",
    val address: String = "",
    val provinceId: String = "",
    val provinceName: String = "",
    val cityId: String = "",
    val cityName: String = "",
    val districtId: String = "",
    val districtName: String = "",
    val villageId: String = "",
    val villageName: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val bankName: String = "",
    val bankAccountNumber: String = "",
    val bankAccountHolderName: String = "",
    val bankVerified: Boolean = false,
    val sponsorVerificationStatus: String = "",
    val providerVerificationStatus: String = "",
    val sponsorRoleStatus: String = "",
    val providerRoleStatus: String = ""
) {
    /**
     * Only name, phone and address count here, not the region ids, so a profile can be complete
     * yet still fail profileError.
     */
    val isComplete: Boolean
        get() = name.isNotBlank() && phone.isNotBlank() && address.isNotBlank()

    /**
     * Falls back to phone when email is blank, and is blank if both are.
     */
    val displayContact: String
        get() = email.ifBlank { phone }

    // First non-blank of token, user id, email and phone
    val storageOwnerKey: String
        get() = backendToken.ifBlank { userId }.ifBlank { email }.ifBlank { phone }

    fun loginError(): String? {
        return when {
            email.isBlank() -> "Email Gmail wajib diisi."
            !email.trim().lowercase().endsWith("@gmail.com") -> "Gunakan alamat Gmail."
            else -> null
        }
    }

    /**
     * Checks run name, then phone, then the region ids from province down to village, then
     * address.
     */
    fun profileError(): String? {
        return when {
            name.isBlank() -> "Nama wajib diisi."
            phone.isBlank() -> "Nomor telepon wajib diisi."
            provinceId.isBlank() -> "Provinsi wajib dipilih."
            cityId.isBlank() -> "Kota/Kabupaten wajib dipilih."
            districtId.isBlank() -> "Kecamatan wajib dipilih."
            villageId.isBlank() -> "Kelurahan/Desa wajib dipilih."
            address.isBlank() -> "Alamat wajib diisi."
            else -> null
        }
    }
}
