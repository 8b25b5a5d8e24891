/*
 * Checks that FirebaseProviderProfileRepository saves and loads provider profiles in the Firestore
 * "providers" collection under Robolectric. A saved profile must load back with the same fields
 * and as active. A save must merge into the stored document rather than replace it. Loading an id
 * with no document must call neither callback. Each test idles the main looper before it reads
 * what the callbacks captured.
 */
package com.teldedex.app.data

import android.os.Looper
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.teldedex.app.model.ProviderProfileForm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseProviderProfileRepositoryTest {
    private val repository = FirebaseProviderProfileRepository()
    private val form = ProviderProfileForm(name = "Budi", phone = "62812", category = "Perbaikan", latitude = -6.2, longitude = 106.8, photoUri = "foto.jpg")

    private fun load(id: String): ProviderProfileForm? {
        var loaded: ProviderProfileForm? = null
        repository.loadProviderProfile(id, onSuccess = { loaded = it }, onFailure = { throw it })
        // Callback results are read only after the work queued on the main looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        return loaded
    }

    private fun stored(id: String) = FirebaseFirestore.getInstance().collection("providers").document(id).get().result

    @Test
    fun saveThenLoadReturnsWhatWasSaved() {
        var saved = false
        repository.saveProviderProfile(form, "p-save", onSuccess = { saved = true })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(saved)
        val loaded = load("p-save")!!
        assertEquals(listOf("Budi", "62812", "Perbaikan", "foto.jpg"), listOf(loaded.name, loaded.phone, loaded.category, loaded.photoUri))
        assertEquals(-6.2 to 106.8, loaded.latitude to loaded.longitude)
        assertTrue(loaded.isProviderActive)
    }

    @Test
    fun mergeKeepsStoredFieldsAndANullPhotoDeletesTheField() {
        // Seeds a verified flag that the form has no field for, so the next assertion shows that
        // the repository's save keeps it.
        FirebaseFirestore.getInstance().collection("providers").document("p-merge").set(mapOf("verified" to true), SetOptions.merge())
        repository.saveProviderProfile(form, "p-merge")
        assertEquals(true, stored("p-merge").getBoolean("verified"))
        // Second save with a null photo and latitude: the document must lose photoUri, while
        // latitude is expected to be stored as 0.0 rather than removed.
        repository.saveProviderProfile(form.copy(photoUri = null, latitude = null), "p-merge")
        assertNull(stored("p-merge").getString("photoUri"))
        assertEquals(0.0, stored("p-merge").getDouble("latitude"))
        assertNull(load("p-merge")!!.photoUri)
    }

    @Test
    fun aMissingDocumentCallsNeitherCallback() {
        var called = false
        repository.loadProviderProfile("p-none", onSuccess = { called = true }, onFailure = { called = true })
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(called)
    }
}
