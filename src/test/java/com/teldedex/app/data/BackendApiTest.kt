/*
 * Checks BackendApi's HTTP layer against a local server rule that answers a path with a set body
 * and status and records each request. The tests cover how query strings and bodies are built, and
 * how replies become model objects, whether or not their payload sits inside a "data" wrapper.
 * They also cover how error replies turn into exception messages and how field values are
 * formatted. Each test sets a reply, makes the call, then takes the recorded request to check its
 * path, method, headers or body.
 */
package com.teldedex.app.data

import com.teldedex.app.LocalServerRule
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    @get:Rule
    val server = LocalServerRule()

    @Test
    fun providerQueryCarriesOnlyTheFiltersThatApply() {
        server.reply("/providers", """{"data":[]}""")
        val profile = ConsumerProfile(latitude = -6.2, longitude = 106.8, districtName = "Tebet Barat")
        BackendApi.fetchProviders(profile, "3 km", "Rumah Tangga", "cuci ac")
        // With a radius, the search words and category are URL-encoded with + for spaces,
        // radius_km keeps only the number, and the profile's coordinates are added.
        assertEquals("/providers?q=cuci+ac&category=Rumah+Tangga&radius_km=3&lat=-6.2&lng=106.8", server.takeRequest().path)
        BackendApi.fetchProviders(profile, "Kecamatan", "Semua", "")
        // "Kecamatan" sends only the profile's district name, and "Semua" with an empty query adds
        // no category or q.
        assertEquals("/providers?district=Tebet+Barat", server.takeRequest().path)
        // With an empty profile and every filter set to "Semua", the path has no query at all.
        BackendApi.fetchProviders(ConsumerProfile(), "Semua", "Semua", "")
        assertEquals("/providers", server.takeRequest().path)
    }

    @Test
    fun providerRowsBecomeProvidersWithFormattedFields() {
        server.reply(
            "/providers",
            """{"data":[{"id":"7","name":"Budi","skill":"Servis AC","category":"Perbaikan","price_label":"Rp 50.000 - 150.000",
               "distance_km":2.46,"rating_average":4.75,"is_verified":1,"service_radius_km":7.8,"city_name":"Jakarta Selatan","district_name":"null"}]}"""
        )
        val provider = BackendApi.fetchProviders(ConsumerProfile(), "Semua", "Semua", "").single()
        // 2.46 km is rounded to one decimal with a comma, giving "2,5 km".
        assertEquals("2,5 km", provider.distance)
        // The comma is replaced before comparing so the check holds whatever decimal separator is
        // used; 4.75 rounds to 4.8.
        assertEquals("4.8", provider.rating.replace(',', '.'))
        // Both bounds are read from the price label, giving 50000 and 150000.
        assertEquals(50_000L to 150_000L, provider.priceMin to provider.priceMax)
        assertTrue(provider.verified)
        // 7.8 is cut to 7, not rounded to 8.
        assertEquals("7 km", provider.serviceRadius)
        // The city is used, and the literal "null" district is not shown.
        assertEquals("Jakarta Selatan", provider.location)
        // A row without a schedule gets this default text.
        assertEquals("Jadwal belum diisi", provider.schedule)
    }

    @Test
    fun detailAndLookupsAcceptWrappedAndBareReplies() {
        server.reply("/me/referral-code/AB+C", """{"data":{"id":"u1","name":"Ani","referral_code":"AB C"}}""")
        // The code is trimmed and then encoded into the path as AB+C, and the token is sent as a
        // Bearer header.
        assertEquals(ConsumerReferralLookup("u1", "Ani", "AB C"), BackendApi.lookupConsumerReferralCode("t", " AB C "))
        assertEquals("Bearer t", server.takeRequest().getHeader("Authorization"))
        // This reply has no "data" wrapper, and the detail is still read from it.
        server.reply("/providers/s9", """{"id":"p1","provider_skill_id":"s9","name":"Siti","skill":"Les","category":"Belajar"}""")
        val detail = BackendApi.fetchProviderDetail(ServiceProvider(id = "p1", providerSkillId = "s9", name = "", skill = "", category = "", distance = "", rating = "", completedJobs = 0, price = "", verified = false, schedule = "", phone = "", serviceRadius = "", description = "", location = ""))
        assertEquals("Siti", detail.name)
    }

    @Test
    fun phoneVerificationTellsALoginFromANewNumber() {
        server.reply("/auth/phone/verify-otp", """{"token":"tok","user":{"id":"u1","name":"Ani","email":"ani@gmail.com"}}""")
        // A reply with a token and a user is a login, and the profile carries that token and name.
        val loggedIn = BackendApi.verifyConsumerPhoneOtp("0812", "123456") as PhoneOtpVerificationResult.LoggedIn
        assertEquals("tok", loggedIn.profile.backendToken)
        assertEquals("Ani", loggedIn.profile.name)
        assertEquals(JSONObject().put("phone", "0812").put("otp", "123456").toString(), server.takeRequest().body.readUtf8())
        server.reply("/auth/phone/verify-otp", """{"phone":"0812"}""")
        // A reply with only the phone means the number is verified but has no account yet.
        assertEquals(PhoneOtpVerificationResult.PhoneVerified("0812"), BackendApi.verifyConsumerPhoneOtp("0812", "123456"))
    }

    @Test
    fun profileSaveSendsTheFormAndKeepsTheToken() {
        server.reply("/me/consumer-profile", """{"data":{"user":{"id":"u1","email":"ani@gmail.com"},"consumer_profile":{"name":"Ani","phone":"0812","address":"-"}}}""")
        val saved = BackendApi.saveConsumerProfile(ConsumerProfile(backendToken = "tok", name = "Ani", phone = "0812", email = " "))
        val request = server.takeRequest()
        // The profile is sent with PUT, and the address field goes out as "-".
        assertEquals("PUT", request.method)
        val body = JSONObject(request.body.readUtf8())
        assertEquals("-", body.getString("address"))
        // A blank email is left out of the body.
        assertFalse(body.has("email"))
        // The reply has no token, so the token from the request's profile is kept.
        assertEquals("tok", saved.backendToken)
        assertEquals("Ani", saved.name)
    }

    @Test
    fun errorRepliesThrowTheServersMessage() {
        server.reply("/auth/phone/request-otp", """{"message":"OTP salah","detail":"kedaluwarsa"}""", status = 422)
        // The message and detail fields are joined with ": ".
        assertEquals("OTP salah: kedaluwarsa", runCatching { BackendApi.requestConsumerPhoneOtp("0812") }.exceptionOrNull()?.message)
        server.reply("/me", "<html>down</html>", status = 502)
        // A body that is not JSON still gives a message, ending with the status code.
        assertTrue(runCatching { BackendApi.fetchMe("t") }.exceptionOrNull()!!.message!!.endsWith("(HTTP 502)"))
        server.reply("/providers", "", status = 404)
        // An empty body falls back to "API error" followed by the status.
        assertEquals("API error 404", runCatching { BackendApi.fetchProviders(ConsumerProfile(), "Semua", "Semua", "") }.exceptionOrNull()?.message)
    }

    @Test
    fun ordersKeepTheirCreationTimeForSorting() {
        server.reply("/orders", """{"data":[{"id":"o1","provider_profile_id":"p1","provider_whatsapp":"62812","price_label":"75000","created_at":"2026-12-17T10:00:00Z","status":"paid"}]}""")
        val order = BackendApi.fetchConsumerOrders("t").single()
        // The ISO timestamp becomes epoch milliseconds, which can be used to sort orders by
        // creation time.
        assertEquals(1797501600000L, order.createdAt)
        // A bare number in the price label is formatted as Rupiah with dot thousands separators.
        assertEquals("Rp 75.000", order.paymentAmount)
    }
}
