/*
 * Holds one partner's registration and service form as an immutable value, so every edit goes
 * through copy. Three checks each walk their rules in a fixed order and return the first failing
 * message, or null when all rules pass: validationError, providerProfileError and serviceError.
 * withConsumerFallback fills blank personal, region, bank and location fields from a
 * ConsumerProfile. Running it before providerProfileError lets those account values satisfy the
 * blank checks. toServiceProvider then flattens the form and its skill details into a listing.
 */
package com.teldedex.app.model

import java.util.UUID

/**
 * As a data class, equality and copy cover every constructor field. A form built without an id
 * gets a fresh random UUID, so two otherwise default forms still differ by id.
 */
data class ProviderProfileForm(
    val id: String = UUID.randomUUID().toString(),
    val isProviderActive: Boolean = true,
    val photoUri: String? = null,
    val promotionVideoUri: String? = null,
    val name: String = "Nama Contoh",
    val location: String = "Jalan Contoh Raya",
    val phone: String = "6280000000000",
    val provinceId: String = "",
    val provinceName: String = "",
    val cityId: String = "",
    val cityName: String = "",
    val districtId: String = "",
    val districtName: String = "",
    val villageId: String = "",
    val villageName: String = "",
    val category: String = "Panggilan Teknisi",
    val categoryDetails: List<String> = emptyList(),
    val skill: String = "Desain, Excel, foto acara kecil",
    val productName: String = "",
    val productDescription: String = "",
    val price: String = "Rp50.000",
    val serviceRadius: String = "5 km",
    val schedule: String = "Senin-Sabtu, 18.00-22.00",
    val description: String = "Siap membantu pekerjaan kecil di sekitar lingkungan.",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val requiredDocuments: List<String> = emptyList(),
    val certificateDocuments: List<String> = emptyList(),
    val portfolioImages: List<String> = emptyList(),
    val acceptedProviderAgreement: Boolean = false,
    val confirmsNoAlcoholOrDrugs: Boolean = false,
    val confirmsNoTattoos: Boolean = false,
    val confirmsNoEarringsForMen: Boolean = false,
    val agreesModestPoliteClothing: Boolean = false,
    val nik: String = "",
    val birthDate: String = "",
    val gender: String = "",
    val ktpPhotoUri: String? = null,
    val selfieKtpUri: String? = null,
    val selfPhotoUri: String? = null,
    val bankName: String = "",
    val bankAccountNumber: String = "",
    val bankAccountHolderName: String = "",
    val bankVerified: Boolean = false,
    val sponsorCode: String = "",
    val registrationPaymentMethod: PaymentMethod = PaymentMethod.QRIS,
    val workIntents: List<String> = emptyList(),
    val targetIncomeLabel: String = "",
    val preferredOrderCategories: List<String> = emptyList(),
    val skillDetails: Map<String, PartnerSkillDetail> = emptyMap(),
    val weeklySchedule: Map<String, String> = emptyMap(),
    // Set locally while a registration waits for verification.
    val registrationStatus: String = "",
    val verificationStatus: String = ""
) {
    // The first matching branch wins. For example, a product category with a blank productName
    // returns the product-name message even when photoUri is also missing. Whether productName and
    // productDescription or at least one categoryDetails entry is required depends only on
    // isProductServiceCategory(category). NIK is checked here only for blankness.
    fun validationError(): String? = when {
        name.isBlank() -> "Nama wajib diisi."
        nik.isBlank() -> "NIK wajib diisi."
        birthDate.isBlank() -> "Tanggal lahir wajib diisi."
        gender.isBlank() -> "Jenis kelamin wajib dipilih."
        phone.isBlank() -> "Nomor HP wajib diisi."
        selfPhotoUri.isNullOrBlank() -> "Foto diri wajib diupload."
        isProductServiceCategory(category) && productName.isBlank() -> "Nama produk wajib diisi."
        isProductServiceCategory(category) && productDescription.isBlank() -> "Deskripsi produk wajib diisi."
        !isProductServiceCategory(category) && categoryDetails.isEmpty() -> "Pilih minimal satu keterampilan."
        photoUri.isNullOrBlank() -> "Foto profil layanan wajib diupload."
        latitude == null || longitude == null -> "Ambil lokasi layanan sebelum menyimpan."
        serviceRadius.isBlank() -> "Radius layanan wajib dipilih."
        !acceptedProviderAgreement -> "Persetujuan penyedia wajib diceklis sebelum menyimpan layanan."
        else -> null
    }

    // Covers identity, region, GPS, the four conduct statements, ID photos and the sponsor code,
    // but none of the category, price or agreement rules that serviceError checks. The NIK rule
    // compares character count only, so any 16-character string passes. Region checks look at the
    // ids, not the names.
    fun providerProfileError(): String? = when {
        name.isBlank() -> "Nama wajib diisi."
        nik.length != 16 -> "NIK harus 16 digit."
        birthDate.isBlank() -> "Tanggal lahir wajib diisi."
        gender.isBlank() -> "Jenis kelamin wajib dipilih."
        phone.isBlank() -> "Nomor HP wajib diisi."
        provinceId.isBlank() -> "Provinsi wajib dipilih."
        cityId.isBlank() -> "Kota/Kabupaten wajib dipilih."
        districtId.isBlank() -> "Kecamatan wajib dipilih."
        villageId.isBlank() -> "Kelurahan/Desa wajib dipilih."
        // Both coordinates must be present, so a form with latitude set but longitude null still
        // fails here.
        latitude == null || longitude == null -> "Ambil lokasi GPS."
        location.isBlank() -> "Alamat jalan wajib diisi."
        !confirmsNoAlcoholOrDrugs -> "Pernyataan tidak mengonsumsi alkohol dan obat terlarang wajib diceklis."
        !confirmsNoTattoos -> "Pernyataan tidak menggunakan tato wajib diceklis."
        !confirmsNoEarringsForMen -> "Pernyataan tidak menggunakan anting bagi laki-laki wajib diceklis."
        !agreesModestPoliteClothing -> "Pernyataan kesediaan berpakaian sopan dan santun wajib diceklis."
        ktpPhotoUri.isNullOrBlank() -> "Foto KTP wajib diupload."
        selfieKtpUri.isNullOrBlank() -> "Foto Selfie KTP wajib diupload."
        selfPhotoUri.isNullOrBlank() -> "Foto Selfi wajib diupload."
        sponsorCode.isBlank() -> "Kode sponsor wajib diisi."
        else -> null
    }

    // Blank personal, region and bank fields and a missing location take the account's values.
    fun withConsumerFallback(profile: ConsumerProfile): ProviderProfileForm = copy(
        name = name.ifBlank { profile.name },
        phone = phone.ifBlank { profile.phone },
        location = location.ifBlank { profile.address },
        provinceId = provinceId.ifBlank { profile.provinceId },
        provinceName = provinceName.ifBlank { profile.provinceName },
        cityId = cityId.ifBlank { profile.cityId },
        cityName = cityName.ifBlank { profile.cityName },
        districtId = districtId.ifBlank { profile.districtId },
        districtName = districtName.ifBlank { profile.districtName },
        villageId = villageId.ifBlank { profile.villageId },
        villageName = villageName.ifBlank { profile.villageName },
        latitude = latitude ?: profile.latitude,
        longitude = longitude ?: profile.longitude,
        bankName = bankName.ifBlank { profile.bankName },
        bankAccountNumber = bankAccountNumber.ifBlank { profile.bankAccountNumber },
        bankAccountHolderName = bankAccountHolderName.ifBlank { profile.bankAccountHolderName }
    )

    // The fixed rules run first, and the skill details are inspected only when all of them pass.
    // Details are walked in the map's iteration order, and the first detail with a problem
    // supplies the message. An empty skillDetails map yields null. A detail whose priceMax equals
    // its priceMin passes, because only a strictly smaller maximum is rejected.
    fun serviceError(): String? = when {
        isProductServiceCategory(category) && productName.isBlank() -> "Nama produk wajib diisi."
        isProductServiceCategory(category) && productDescription.isBlank() -> "Deskripsi produk wajib diisi."
        !isProductServiceCategory(category) && categoryDetails.isEmpty() -> "Pilih minimal satu keterampilan."
        latitude == null || longitude == null -> "Ambil lokasi layanan sebelum menyimpan."
        serviceRadius.isBlank() -> "Radius layanan wajib dipilih."
        !acceptedProviderAgreement -> "Persetujuan penyedia wajib diceklis sebelum menyimpan layanan."
        // First price problem found while walking the skill details in order
        else -> skillDetails.values.firstNotNullOfOrNull { detail ->
            when {
                // The minimum price is tested before the maximum, so a detail with both prices at
                // 0 reports the minimum-price message.
                detail.priceMin <= 0L -> "Harga mulai wajib diisi."
                detail.priceMax <= 0L -> "Harga maksimal wajib diisi."
                detail.priceMax < detail.priceMin -> "Harga maksimal harus lebih besar dari harga mulai."
                else -> null
            }
        }
    }

    // Builds the listing from this form. Fields without a form source get fixed values, a zero
    // job count among them.
    fun toServiceProvider(): ServiceProvider {
        // Lowest and highest positive prices across all skill details
        val minPrice = skillDetails.values.map { it.priceMin }.filter { it > 0L }.minOrNull() ?: 0L
        // Non-positive prices are dropped before taking the extreme, and each bound falls back to
        // 0 when none remain. The two bounds can come from different details. For example, details
        // (0, 100000) and (50000, 80000) give minPrice 50000 and maxPrice 100000.
        val maxPrice = skillDetails.values.map { it.priceMax }.filter { it > 0L }.maxOrNull() ?: 0L
        // Only the first detail in map iteration order feeds the descriptive fields, and later
        // details' descriptions and tools are ignored. With no details this is null, so each
        // orEmpty below yields an empty string.
        val firstDetail = skillDetails.values.firstOrNull()
        // price is copied from the free-text field, independent of the priceMin and priceMax
        // computed above, so the two can disagree. verified is true only when verificationStatus
        // equals "verified" in any letter case. location is sent both as the listing location and
        // as partnerIdentityAddress.
        return ServiceProvider(
            id = id,
            photoUri = photoUri,
            promotionVideoUri = promotionVideoUri,
            name = name,
            skill = skill,
            productName = productName,
            productDescription = productDescription,
            category = category,
            categoryDetails = categoryDetails,
            distance = "Lokasi kamu",
            rating = "Baru",
            completedJobs = 0,
            price = price,
            priceMin = minPrice,
            priceMax = maxPrice,
            skillDescription = firstDetail?.selfDescription.orEmpty(),
            skillLevelClaim = firstDetail?.skillLevelClaim.orEmpty(),
            experienceBucket = firstDetail?.experienceBucket.orEmpty(),
            previousWork = firstDetail?.previousWork.orEmpty(),
            portfolioImages = portfolioImages,
            tools = firstDetail?.tools.orEmpty(),
            partnerVerificationStatus = verificationStatus,
            partnerNik = nik,
            partnerFullName = name,
            partnerBirthDate = birthDate,
            partnerIdentityAddress = location,
            partnerKtpPhotoUri = ktpPhotoUri,
            partnerSelfieKtpUri = selfieKtpUri,
            verified = verificationStatus.equals("verified", ignoreCase = true),
            schedule = schedule,
            phone = phone,
            serviceRadius = serviceRadius,
            description = description,
            location = location,
            provinceName = provinceName,
            cityName = cityName,
            districtName = districtName,
            villageName = villageName,
            latitude = latitude,
            longitude = longitude,
            requiredDocuments = requiredDocuments,
            certificateDocuments = certificateDocuments
        )
    }
}
