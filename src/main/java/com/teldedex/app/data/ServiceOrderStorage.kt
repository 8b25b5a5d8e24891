/*
 * Keeps the whole service order list as one JSON string in private shared preferences. Save
 * serializes and overwrites it; load parses it back and returns it sorted by descending createdAt.
 */
package com.teldedex.app.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.teldedex.app.model.ServiceOrder

class ServiceOrderStorage(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun load(): List<ServiceOrder> {
        val json = preferences.getString(KEY_ORDERS, null) ?: return emptyList()
        val type = object : TypeToken<List<ServiceOrder>>() {}.type
        // Malformed JSON gives an empty list instead of throwing.
        val orders = runCatching<List<ServiceOrder>> { gson.fromJson(json, type) }
            .getOrDefault(emptyList())
        return orders.sortedByDescending { it.createdAt }
    }

    fun save(orders: List<ServiceOrder>) {
        // Each save replaces every stored order, and apply writes in the background.
        preferences.edit()
            .putString(KEY_ORDERS, gson.toJson(orders))
            .apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "service_orders"
        private const val KEY_ORDERS = "orders"
    }
}
