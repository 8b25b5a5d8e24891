/*
 * Persists provider service forms in private SharedPreferences as one JSON list per owner, while
 * still reading an older flat layout where each form field had its own key. Reads go through
 * loadAll, which prefers the owner's JSON list and otherwise wraps the flat fields into a single
 * form. save and delete read that same list, change it, and write the whole list back through
 * saveAll, so the first write for an owner moves any flat-layout form into the JSON list.
 */
package com.teldedex.app.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.teldedex.app.model.ProviderProfileForm

class ProviderProfileStorage(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun load(ownerKey: String): ProviderProfileForm {
        // First stored service, otherwise the legacy single-profile form
        return loadAll(ownerKey).firstOrNull() ?: legacyForm()
    }

    fun loadAll(ownerKey: String): List<ProviderProfileForm> {
        // A blank owner gets an empty list, so load then falls back to the flat-layout form.
        if (ownerKey.isBlank()) return emptyList()

        val json = preferences.getString(providerServicesKey(ownerKey), null)
        if (!json.isNullOrBlank()) {
            val type = object : TypeToken<List<ProviderProfileForm>>() {}.type
            // Malformed JSON yields an empty list instead of throwing, and it does not fall
            // through to the flat layout.
            return runCatching { gson.fromJson<List<ProviderProfileForm>>(json, type) }.getOrDefault(emptyList())
        }

        // if there is no new data, check legacy data
        val legacy = legacyForm()
        // The flat keys are shared by all owners, so any owner without a JSON list sees this form.
        // Only skill, category or the active flag count as evidence that the flat layout was ever
        // written.
        return if (preferences.contains(KEY_SKILL) || preferences.contains(KEY_CATEGORY) || preferences.contains(KEY_IS_PROVIDER_ACTIVE)) {
            listOf(legacy)
        } else {
            emptyList()
        }
    }

    /**
     * Any absent flat key takes the value from a default ProviderProfileForm.
     */
    private fun legacyForm(): ProviderProfileForm {
        val default = ProviderProfileForm()
        return ProviderProfileForm(
            isProviderActive = preferences.getBoolean(KEY_IS_PROVIDER_ACTIVE, default.isProviderActive),
            photoUri = preferences.getString(KEY_PHOTO_URI, default.photoUri),
            name = preferences.getString(KEY_NAME, default.name) ?: default.name,
            location = preferences.getString(KEY_LOCATION, default.location) ?: default.location,
            phone = preferences.getString(KEY_PHONE, default.phone) ?: default.phone,
            category = preferences.getString(KEY_CATEGORY, default.category) ?: default.category,
            skill = preferences.getString(KEY_SKILL, default.skill) ?: default.skill,
            price = preferences.getString(KEY_PRICE, default.price) ?: default.price,
            serviceRadius = preferences.getString(KEY_SERVICE_RADIUS, default.serviceRadius) ?: default.serviceRadius,
            schedule = preferences.getString(KEY_SCHEDULE, default.schedule) ?: default.schedule,
            description = preferences.getString(KEY_DESCRIPTION, default.description) ?: default.description,
            latitude = if (preferences.contains(KEY_LATITUDE)) {
                // Coordinates are stored as strings, so a present but unparsable value becomes
                // null rather than the default.
                preferences.getString(KEY_LATITUDE, null)?.toDoubleOrNull()
            } else {
                default.latitude
            },
            longitude = if (preferences.contains(KEY_LONGITUDE)) {
                preferences.getString(KEY_LONGITUDE, null)?.toDoubleOrNull()
            } else {
                default.longitude
            },
            acceptedProviderAgreement = preferences.getBoolean(KEY_PROVIDER_AGREEMENT, default.acceptedProviderAgreement),
        )
    }

    fun save(ownerKey: String, form: ProviderProfileForm) {
        if (ownerKey.isBlank()) return
        val current = loadAll(ownerKey).toMutableList()
        val index = current.indexOfFirst { it.id == form.id }
        // A matching id is replaced in place; otherwise the form goes first, so load returns it.
        // For example, [A, B] plus a new C gives [C, A, B].
        if (index >= 0) current[index] = form else current.add(0, form)
        saveAll(ownerKey, current)
    }

    fun saveAll(ownerKey: String, forms: List<ProviderProfileForm>) {
        if (ownerKey.isBlank()) return
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following loadAll sees the new list.
        preferences.edit().putString(providerServicesKey(ownerKey), gson.toJson(forms)).apply()
    }

    fun delete(ownerKey: String, id: String) {
        if (ownerKey.isBlank()) return
        // Even when nothing is left, an empty JSON array is written, and this stops loadAll from
        // falling back to the flat layout for this owner.
        saveAll(ownerKey, loadAll(ownerKey).filterNot { it.id == id })
    }

    /**
     * The owner key enters only through its hashCode, so the stored key is provider_services_
     * followed by that integer, which may be negative.
     */
    private fun providerServicesKey(ownerKey: String): String = "${KEY_PROVIDER_SERVICES}_${ownerKey.hashCode()}"

    companion object {
        private const val PREFERENCES_NAME = "provider_profile"
        private const val KEY_IS_PROVIDER_ACTIVE = "is_provider_active"
        private const val KEY_PHOTO_URI = "photo_uri"
        private const val KEY_NAME = "name"
        private const val KEY_LOCATION = "location"
        private const val KEY_PHONE = "phone"
        private const val KEY_CATEGORY = "category"
        private const val KEY_SKILL = "skill"
        private const val KEY_PRICE = "price"
        private const val KEY_SERVICE_RADIUS = "service_radius"
        private const val KEY_SCHEDULE = "schedule"
        private const val KEY_DESCRIPTION = "description"
        private const val KEY_LATITUDE = "latitude"
        private const val KEY_LONGITUDE = "longitude"
        private const val KEY_PROVIDER_AGREEMENT = "provider_agreement"
        private const val KEY_PROVIDER_SERVICES = "provider_services"
    }
}
