/*
 * Stores a ConsumerProfile as separate keys in one private SharedPreferences file and rebuilds it
 * on demand. load and save must use the same key constants, so a new profile field needs a key, a
 * put in save and a get in load. Referral codes pass through toHoreHeroReferralCode on both paths,
 * so they are normalized whether they are written or read. save writes asynchronously with apply,
 * while clear and logout wipe the file with a blocking commit.
 */
package com.teldedex.app.data

import android.content.Context
import android.content.SharedPreferences
import com.teldedex.app.model.ConsumerProfile

class ConsumerProfileStorage(context: Context) {

    /**
     * MODE_PRIVATE limits the file to this app; PREFERENCES_NAME must stay fixed or previously
     * saved profiles are no longer found.
     */
    private val preferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Missing string keys fall back to an empty string through orEmpty and booleans to false,
     * while photoUri, latitude and longitude fall back to null, so a store that was never saved
     * yields a profile of blanks.
     */
    fun load(): ConsumerProfile {
        return ConsumerProfile(
            isLoggedIn = preferences.getBoolean(KEY_IS_LOGGED_IN, false),
            userId = preferences.getString(KEY_USER_ID, "").orEmpty(),
            referralCode = preferences.getString(KEY_REFERRAL_CODE, "").orEmpty().toHoreHeroReferralCode(),
            referralInputCode = preferences.getString(KEY_REFERRAL_INPUT_CODE, "").orEmpty().toHoreHeroReferralCode(),
            referrerUserId = preferences.getString(KEY_REFERRER_USER_ID, "").orEmpty(),
            referrerName = preferences.getString(KEY_REFERRER_NAME, "").orEmpty(),
            backendToken = preferences.getString(KEY_BACKEND_TOKEN, "").orEmpty(),
            email = preferences.getString(KEY_EMAIL, "").orEmpty(),
            photoUri = preferences.getString(KEY_PHOTO_URI, null),
            name = preferences.getString(KEY_NAME, "").orEmpty(),
            phone = preferences.getString(KEY_PHONE, "").orEmpty(),
            address = preferences.getString(KEY_ADDRESS, "").orEmpty(),
            provinceId = preferences.getString(KEY_PROVINCE_ID, "").orEmpty(),
            provinceName = preferences.getString(KEY_PROVINCE_NAME, "").orEmpty(),
            cityId = preferences.getString(KEY_CITY_ID, "").orEmpty(),
            cityName = preferences.getString(KEY_CITY_NAME, "").orEmpty(),
            districtId = preferences.getString(KEY_DISTRICT_ID, "").orEmpty(),
            districtName = preferences.getString(KEY_DISTRICT_NAME, "").orEmpty(),
            villageId = preferences.getString(KEY_VILLAGE_ID, "").orEmpty(),
            villageName = preferences.getString(KEY_VILLAGE_NAME, "").orEmpty(),
            latitude = preferences.getString(KEY_LATITUDE, null)?.toDoubleOrNull(),
            longitude = preferences.getString(KEY_LONGITUDE, null)?.toDoubleOrNull(),
            bankName = preferences.getString(KEY_BANK_NAME, "").orEmpty(),
            bankAccountNumber = preferences.getString(KEY_BANK_ACCOUNT_NUMBER, "").orEmpty(),
            bankAccountHolderName = preferences.getString(KEY_BANK_ACCOUNT_HOLDER_NAME, "").orEmpty(),
            bankVerified = preferences.getBoolean(KEY_BANK_VERIFIED, false),
            sponsorVerificationStatus = preferences.getString(
                KEY_SPONSOR_VERIFICATION_STATUS,
                ""
            ).orEmpty(),
            providerVerificationStatus = preferences.getString(
                KEY_PROVIDER_VERIFICATION_STATUS,
                ""
            ).orEmpty(),
            sponsorRoleStatus = preferences.getString(
                KEY_SPONSOR_ROLE_STATUS,
                ""
            ).orEmpty(),
            providerRoleStatus = preferences.getString(
                KEY_PROVIDER_ROLE_STATUS,
                ""
            ).orEmpty()
        )
    }

    /**
     * Writes every field in one editor, so the store always holds a single coherent profile; apply
     * returns before the disk write, but a load right after already sees the new values in memory.
     */
    fun save(profile: ConsumerProfile) {
        // Passing null to putString removes the key, so a null photoUri, latitude or longitude
        // comes back as null from load rather than as stale data.
        preferences.edit()
            .putBoolean(KEY_IS_LOGGED_IN, profile.isLoggedIn)
            .putString(KEY_USER_ID, profile.userId)
            .putString(KEY_REFERRAL_CODE, profile.referralCode.toHoreHeroReferralCode())
            .putString(KEY_REFERRAL_INPUT_CODE, profile.referralInputCode.toHoreHeroReferralCode())
            .putString(KEY_REFERRER_USER_ID, profile.referrerUserId)
            .putString(KEY_REFERRER_NAME, profile.referrerName)
            .putString(KEY_BACKEND_TOKEN, profile.backendToken)
            .putString(KEY_EMAIL, profile.email)
            .putString(KEY_PHOTO_URI, profile.photoUri)
            .putString(KEY_NAME, profile.name)
            .putString(KEY_PHONE, profile.phone)
            .putString(KEY_ADDRESS, profile.address)
            .putString(KEY_PROVINCE_ID, profile.provinceId)
            .putString(KEY_PROVINCE_NAME, profile.provinceName)
            .putString(KEY_CITY_ID, profile.cityId)
            .putString(KEY_CITY_NAME, profile.cityName)
            .putString(KEY_DISTRICT_ID, profile.districtId)
            .putString(KEY_DISTRICT_NAME, profile.districtName)
            .putString(KEY_VILLAGE_ID, profile.villageId)
            .putString(KEY_VILLAGE_NAME, profile.villageName)
            .putString(KEY_LATITUDE, profile.latitude?.toString())
            .putString(KEY_LONGITUDE, profile.longitude?.toString())
            .putString(KEY_BANK_NAME, profile.bankName)
            .putString(KEY_BANK_ACCOUNT_NUMBER, profile.bankAccountNumber)
            .putString(KEY_BANK_ACCOUNT_HOLDER_NAME, profile.bankAccountHolderName)
            .putBoolean(KEY_BANK_VERIFIED, profile.bankVerified)
            .putString(
                KEY_SPONSOR_VERIFICATION_STATUS,
                profile.sponsorVerificationStatus
            )
            .putString(
                KEY_PROVIDER_VERIFICATION_STATUS,
                profile.providerVerificationStatus
            )
            .putString(KEY_SPONSOR_ROLE_STATUS, profile.sponsorRoleStatus)
            .putString(KEY_PROVIDER_ROLE_STATUS, profile.providerRoleStatus)
            .apply()
    }

    /**
     * commit removes every key and blocks the calling thread until the empty file is written.
     */
    fun clear() {
        preferences.edit().clear().commit()
    }

    /**
     * Performs the same wipe as clear and then returns a ConsumerProfile built from its default
     * arguments, which callers can use as the signed-out state.
     */
    fun logout(): ConsumerProfile {
        preferences.edit().clear().commit()
        return ConsumerProfile()
    }

    /**
     * These strings are the on-disk names of each field; renaming one leaves earlier values under
     * the old name, where load no longer reads them.
     */
    companion object {
        private const val PREFERENCES_NAME = "consumer_profile"

        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_REFERRAL_CODE = "referral_code"
        private const val KEY_REFERRAL_INPUT_CODE = "referral_input_code"
        private const val KEY_REFERRER_USER_ID = "referrer_user_id"
        private const val KEY_REFERRER_NAME = "referrer_name"
        private const val KEY_BACKEND_TOKEN = "backend_token"
        private const val KEY_EMAIL = "email"
        private const val KEY_PHOTO_URI = "photo_uri"
        private const val KEY_NAME = "name"
        private const val KEY_PHONE = "phone"
        private const val KEY_ADDRESS = "address"
        private const val KEY_PROVINCE_ID = "province_id"
        private const val KEY_PROVINCE_NAME = "province_name"
        private const val KEY_CITY_ID = "city_id"
        private const val KEY_CITY_NAME = "city_name"
        private const val KEY_DISTRICT_ID = "district_id"
        private const val KEY_DISTRICT_NAME = "district_name"
        private const val KEY_VILLAGE_ID = "village_id"
        private const val KEY_VILLAGE_NAME = "village_name"
        private const val KEY_LATITUDE = "latitude"
        private const val KEY_LONGITUDE = "longitude"
        private const val KEY_BANK_NAME = "bank_name"
        private const val KEY_BANK_ACCOUNT_NUMBER = "bank_account_number"
        private const val KEY_BANK_ACCOUNT_HOLDER_NAME = "bank_account_holder_name"
        private const val KEY_BANK_VERIFIED = "bank_verified"
        private const val KEY_SPONSOR_VERIFICATION_STATUS =
            "sponsor_verification_status"
        private const val KEY_PROVIDER_VERIFICATION_STATUS =
            "provider_verification_status"
        private const val KEY_SPONSOR_ROLE_STATUS = "sponsor_role_status"
        private const val KEY_PROVIDER_ROLE_STATUS =
            "provider_role_status"
    }
}
