/*
 * Persists the provider list as one JSON string in private SharedPreferences and reads it back
 * with Gson. Each save replaces the whole stored list, and a load with nothing stored gives an
 * empty list.
 */
package com.teldedex.app.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.teldedex.app.model.ServiceProvider

/**
 * Keeps the last provider list from the backend, so the home list shows at once on the next start.
 */
class ProviderCacheStorage(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun load(): List<ServiceProvider> {
        val json = preferences.getString(KEY_PROVIDERS, null) ?: return emptyList()
        val type = object : TypeToken<List<ServiceProvider>>() {}.type
        // A stored string that Gson cannot parse gives an empty list instead of an exception.
        return runCatching<List<ServiceProvider>> { gson.fromJson(json, type) }.getOrDefault(emptyList())
    }

    fun save(providers: List<ServiceProvider>) {
        // apply writes to disk in the background, but a load right after already sees the new
        // string.
        preferences.edit().putString(KEY_PROVIDERS, gson.toJson(providers)).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "provider_cache"
        private const val KEY_PROVIDERS = "providers"
    }
}
