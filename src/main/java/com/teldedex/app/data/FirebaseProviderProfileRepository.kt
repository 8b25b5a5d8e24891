/*
 * Reads and writes one provider profile as a document in the Firestore providers collection,
 * converting between the document's fields and ProviderProfileForm. Both methods address the same
 * document through providerId, which defaults to DEFAULT_PROVIDER_ID. They report results only
 * through callbacks attached to Firestore tasks, so each call returns before any data arrives.
 * Saving merges into the document rather than replacing it, so fields absent from the written map
 * keep their stored values.
 */
package com.teldedex.app.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.teldedex.app.model.ProviderProfileForm

class FirebaseProviderProfileRepository(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * If the document does not exist, neither onSuccess nor onFailure is called, so a caller
     * waiting on a callback gets nothing. Missing text fields become empty strings, missing
     * coordinates and photoUri stay null, and a missing active flag reads as false.
     */
    fun loadProviderProfile(
        providerId: String = DEFAULT_PROVIDER_ID,
        onSuccess: (ProviderProfileForm) -> Unit,
        onFailure: (Exception) -> Unit = {}
    ) {
        firestore
            .collection(PROVIDERS_COLLECTION)
            .document(providerId)
            .get()
            .addOnSuccessListener { snapshot ->
                if (!snapshot.exists()) return@addOnSuccessListener
                onSuccess(
                    ProviderProfileForm(
                        name = snapshot.getString(KEY_NAME).orEmpty(),
                        phone = snapshot.getString(KEY_PHONE).orEmpty(),
                        category = snapshot.getString(KEY_CATEGORY).orEmpty(),
                        location = snapshot.getString(KEY_LOCATION).orEmpty(),
                        skill = snapshot.getString(KEY_SKILL).orEmpty(),
                        price = snapshot.getString(KEY_PRICE).orEmpty(),
                        serviceRadius = snapshot.getString(KEY_SERVICE_RADIUS).orEmpty(),
                        schedule = snapshot.getString(KEY_SCHEDULE).orEmpty(),
                        description = snapshot.getString(KEY_DESCRIPTION).orEmpty(),
                        latitude = snapshot.getDouble(KEY_LATITUDE),
                        longitude = snapshot.getDouble(KEY_LONGITUDE),
                        isProviderActive = snapshot.getBoolean(KEY_ACTIVE) ?: false,
                        photoUri = snapshot.getString(KEY_PHOTO_URI)
                    )
                )
            }
            .addOnFailureListener { exception -> onFailure(exception) }
    }

    /**
     * Null coordinates are stored as 0.0, so they do not round-trip: saving a form with latitude =
     * null and loading it again yields 0.0 rather than null. A null photoUri instead removes the
     * stored field, so the next load returns null for it.
     */
    fun saveProviderProfile(
        form: ProviderProfileForm,
        providerId: String = DEFAULT_PROVIDER_ID,
        onSuccess: () -> Unit = {},
        onFailure: (Exception) -> Unit = {}
    ) {
        // Field verified tidak ditulis saat menyimpan; statusnya tetap seperti yang tersimpan.
        val profileMap = mapOf(
            KEY_NAME to form.name,
            KEY_PHONE to form.phone,
            KEY_CATEGORY to form.category,
            KEY_LOCATION to form.location,
            KEY_SKILL to form.skill,
            KEY_PRICE to form.price,
            KEY_SERVICE_RADIUS to form.serviceRadius,
            KEY_SCHEDULE to form.schedule,
            KEY_DESCRIPTION to form.description,
            KEY_ACTIVE to form.isProviderActive,
            KEY_LATITUDE to (form.latitude ?: 0.0),
            KEY_LONGITUDE to (form.longitude ?: 0.0),
            KEY_PHOTO_URI to (form.photoUri ?: FieldValue.delete())
        )

        // With SetOptions.merge only the keys in profileMap are written, which leaves any other
        // stored fields untouched; a plain set would drop them.
        firestore
            .collection(PROVIDERS_COLLECTION)
            .document(providerId)
            .set(profileMap, SetOptions.merge())
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { exception -> onFailure(exception) }
    }

    companion object {
        /**
         * Names the document both methods use when no providerId is passed; it is public so
         * callers can pass the same id explicitly.
         */
        const val DEFAULT_PROVIDER_ID = "local-device-provider"
        private const val PROVIDERS_COLLECTION = "providers"
        private const val KEY_NAME = "name"
        private const val KEY_PHONE = "phone"
        private const val KEY_CATEGORY = "category"
        private const val KEY_LOCATION = "location"
        private const val KEY_SKILL = "skill"
        private const val KEY_PRICE = "price"
        private const val KEY_SERVICE_RADIUS = "serviceRadius"
        private const val KEY_SCHEDULE = "schedule"
        private const val KEY_DESCRIPTION = "description"
        private const val KEY_LATITUDE = "latitude"
        private const val KEY_LONGITUDE = "longitude"
        private const val KEY_ACTIVE = "active"
        private const val KEY_VERIFIED = "verified"
        private const val KEY_PHOTO_URI = "photoUri"
    }
}
