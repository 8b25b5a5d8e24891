// Stand-in state for the app's REST backend, the billing/payment gateway and the region-list service:
// the in-memory records and the shared rules (money, views of records as the app's JSON). Not the real backend.
// Every collection is public so tests can read it, and a test's own code may set Invoice.status = "paid".
package com.teldedex.stubs

import com.google.gson.JsonParser
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

// ---- business constants (rates as in the app's model/FinanceModels.kt) ----
const val MIN_WITHDRAW = 100_000L
const val REGISTRATION_FEE = 25_000L
const val APP_FEE_RATE = 0.10            // kept from the provider's gross
const val SERVICE_FEE_RATE = 0.05        // charged to the customer on top of the gross
val AFFILIATE_RATES = listOf(0.02, 0.015, 0.0075, 0.005, 0.0025)
const val SPONSOR_RATE = 0.02            // of each order of a provider the sponsor brought in
const val ACTIVATION_BONUS = 5_000L      // to the sponsor when a sponsored provider's registration is paid
const val NO_SHOW_RATE = 0.30            // provider compensation on an approved consumer no-show
const val MAX_DIRECT = 5
const val SUPPORT_NAME = "Tim HoreHero"
const val GOOGLE_PREFIX = "stub-google:"
val PAID_ACTIVE = setOf("waiting_approval", "booking_success", "provider_done", "complaint", "refund_requested")
val OPEN_COMPLAINT = setOf("pending", "evidence_submitted")
val AREA_KEYS = listOf("address", "province_id", "province_name", "city_id", "city_name", "district_id", "district_name",
    "village_id", "village_name", "latitude", "longitude")
val BANK_KEYS = listOf("bank_name", "bank_account_number", "bank_account_holder_name")
private val PROFILE_COPY = AREA_KEYS + listOf("self_photo_url", "verification_status", "required_documents", "certificate_documents", "accepted_provider_agreement")
private val SKILL_COPY = listOf("category_id", "skill_id", "product_name", "product_description", "skill_level_claim", "experience_bucket",
    "previous_work", "promotion_video_url")
val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/** A payment method of the stand-in gateway with its fee rule. */
class GatewayMethod(val code: String, val label: String, private val rate: Double, private val flat: Long, val note: String) {
    fun fee(subtotal: Long) = ceil(subtotal * rate).toLong() + flat
}

val METHODS = listOf(
    GatewayMethod("QRIS", "QRIS (Rekomendasi)", 0.007, 0, "Biaya QRIS 0,7%"),
    GatewayMethod("BCA_VIRTUAL_ACCOUNT", "BCA Virtual Account", 0.0, 4_000, "Biaya tetap Rp 4.000"),
    GatewayMethod("BRI_VIRTUAL_ACCOUNT", "BRI Virtual Account", 0.0, 4_000, "Biaya tetap Rp 4.000"),
    GatewayMethod("MANDIRI_VIRTUAL_ACCOUNT", "Mandiri Virtual Account", 0.0, 4_000, "Biaya tetap Rp 4.000"),
    GatewayMethod("DANA", "DANA", 0.015, 0, "Biaya DANA 1,5%"),
)

// ---- records ----
class User(val id: Long, var email: String, var name: String, var phone: String) {
    var photoUrl = ""
    var referralCode = ""
    var referrerId: Long? = null
    val consumer = mutableMapOf<String, Any?>()         // address, region, location and bank of the consumer profile
    val roles = linkedMapOf<String, String>()           // "provider"/"sponsor" -> "pending"/"active"/...
    var withdrawalAccount: Map<String, String>? = null
    var fcmToken = ""
    var deleted = false
    var deletionOtpVerified = false
    val createdAt = now()
}

/** A provider profile: the partner profile of a user (legacy = false) or a legacy /providers/me/profiles listing. */
class Profile(val id: Long, val userId: Long, val legacy: Boolean, val f: MutableMap<String, Any?> = mutableMapOf())
class Skill(val id: Long, val profileId: Long, val f: MutableMap<String, Any?>)
class Order(val id: Long, val consumerId: Long, val profileId: Long, val skillId: Long?, val gross: Long, val method: String) {
    @Volatile var status = "waiting_payment"
    val f = mutableMapOf<String, Any?>()
    val createdAt = now()
}
class Invoice(val id: String, val userId: Long, val orderId: Long?, val method: String, val amount: Long, val appFee: Long, val gatewayFee: Long) {
    /** "pending" until a test's own code sets "paid" (the stand-in never does). */
    @Volatile var status = "pending"
    @Volatile var paidAt: String? = null
    val total get() = amount + appFee + gatewayFee
}
/** Provider registration fee; invoice == null means it was waived by the free-registration promotion. */
class Registration(val userId: Long, val method: String, val invoice: Invoice?)
class Conversation(val id: Long, val kind: String, val consumerId: Long, val profileId: Long?, var skillId: Long?, var orderId: Long?) {
    var updatedAt = now()
    val hiddenFor = mutableSetOf<Long>()
    val lastRead = mutableMapOf<Long, Long>()
}
class Message(val id: Long, val convId: Long, val senderId: Long?, val f: Map<String, Any?>) { val createdAt = now() }
class Complaint(val id: Long, val orderId: Long, val type: String, val byUserId: Long, val byProvider: Boolean, val prevStatus: String, val f: Map<String, Any?>) {
    var status = "pending"
    var note = ""
    var answer: Map<String, Any?> = emptyMap()  // the body of the answer (a refund account, say)
    val expiresAt: String = TS.format(Instant.now().plusSeconds(24 * 3600))
}
class Withdrawal(val id: Long, val userId: Long, val scope: String, val providerPart: Long, val referralPart: Long, val bank: Map<String, String>) {
    var status = "pending"
    val createdAt = now()
}
class Upload(val path: String, val ownerId: Long, val mime: String, val bytes: ByteArray, val public: Boolean)
class Sms(val to: String, val text: String, val code: String) { val at = now() }

// ---- plain-value helpers ----
private val TS: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
fun now(): String = TS.format(Instant.now())
fun Any?.txt(): String = when (this) { null -> ""; is Double -> if (this % 1.0 == 0.0) toLong().toString() else toString(); else -> toString() }
fun Any?.dbl(): Double? = when (this) { is Number -> toDouble(); is String -> toDoubleOrNull(); else -> null }
fun Any?.lng(): Long = dbl()?.toLong() ?: 0L
fun pick(vararg v: Any?): Any? = v.firstOrNull { it != null && it != "" && it != emptyList<Any>() }
fun rupiah(n: Long) = "Rp " + "%,d".format(Locale.US, n).replace(',', '.')
fun pct(n: Long, rate: Double) = (n * rate).roundToLong()
fun idOf(s: String?) = s?.removePrefix("partner-skill-")?.removePrefix("support-")?.toLongOrNull()
fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}0-9]+")).filter { it.length >= 2 && it !in STOP }
private val STOP = setOf("di", "ke", "dan", "yang", "saya", "untuk", "mau", "ada", "ini", "itu", "tolong", "butuh", "minta", "dengan", "rumah")

/** 0812…, 62812…, +62 812… and 812… all become 0812…. */
fun normPhone(p: String): String {
    val d = p.filter(Char::isDigit)
    return when { d.isEmpty() -> ""; d.startsWith("62") -> "0" + d.drop(2); d.startsWith("8") -> "0$d"; else -> d }
}
fun contactKey(to: String) = if ('@' in to) to.trim().lowercase() else normPhone(to)

fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * 6371.0 * asin(sqrt(a))
}
fun round1(d: Double) = Math.round(d * 10) / 10.0
/** First "lat, lng" pair written in a text (e.g. a shared-location label). */
fun coordsIn(text: String) = Regex("(-?\\d{1,2}\\.\\d+)\\s*,\\s*(-?\\d{1,3}\\.\\d+)").find(text)?.let { it.groupValues[1].toDouble() to it.groupValues[2].toDouble() }

/** Money of one user, computed from orders, registrations and withdrawals each time it is asked for. */
class Ledger(val providerTx: List<Map<String, Any?>>, val referralTx: List<Map<String, Any?>>, private val pending: Long) {
    fun available(l: List<Map<String, Any?>>) = l.filter { it["status"] == "available" || it["source_type"] == "withdrawal" }.sumOf { it["amount"].lng() }
    fun held(l: List<Map<String, Any?>>) = l.filter { it["status"] == "held" }.sumOf { it["amount"].lng() }
    fun income(l: List<Map<String, Any?>>, vararg sources: String) =
        l.filter { it["status"] == "available" && (sources.isEmpty() || it["source_type"] in sources) }.sumOf { it["amount"].lng() }
    fun withdrawn(l: List<Map<String, Any?>>) = -l.filter { it["source_type"] == "withdrawal" }.sumOf { it["amount"].lng() }
    fun balance() = mapOf(
        "provider_available_balance" to available(providerTx), "available_balance" to available(providerTx),
        "provider_held_balance" to held(providerTx), "service_income" to income(providerTx, "service_income", "compensation"),
        "referral_available_balance" to available(referralTx), "referral_held_balance" to held(referralTx),
        "sponsor_commission" to income(referralTx, "sponsor_commission", "provider_activation"),
        "consumer_referral_commission" to income(referralTx, "consumer_referral"),
        "pending_withdrawal" to pending, "min_withdraw_amount" to MIN_WITHDRAW,
    )
}

class StubState(val baseUrl: String) {
    private val seq = AtomicLong(1000)
    private val random = SecureRandom()
    val users = linkedMapOf<Long, User>()
    val tokens = linkedMapOf<String, Long>()
    val profiles = linkedMapOf<Long, Profile>()
    val skills = linkedMapOf<Long, Skill>()
    val orders = linkedMapOf<Long, Order>()
    val invoices = linkedMapOf<String, Invoice>()
    val registrations = linkedMapOf<Long, Registration>()
    val conversations = linkedMapOf<Long, Conversation>()
    val messages = mutableListOf<Message>()
    val complaints = linkedMapOf<Long, Complaint>()
    val withdrawals = mutableListOf<Withdrawal>()
    val uploads = linkedMapOf<String, Upload>()
    /** Every OTP "sent" by SMS/WhatsApp, oldest first. */
    val outbox = mutableListOf<Sms>()
    val otps = mutableMapOf<String, String>()
    /** GET /promotions answers this; only state changes it. */
    @Volatile var freeProviderRegistration = false
    var categories: List<Map<String, Any?>> = emptyList()
    var banners: List<Map<String, Any?>> = emptyList()
    var regions: Map<String, List<Map<String, Any?>>> = emptyMap()

    fun nextId() = seq.incrementAndGet()
    internal fun reserveIds(upTo: Long) { if (upTo > seq.get()) seq.set(upTo) }

    // ---- users, tokens, OTP ----
    fun live() = users.values.filter { !it.deleted }
    fun findByPhone(phone: String) = normPhone(phone).takeIf { it.isNotEmpty() }?.let { p -> live().firstOrNull { it.phone == p } }
    fun findByEmail(email: String) = email.trim().lowercase().takeIf { it.isNotEmpty() }?.let { e -> live().firstOrNull { it.email == e } }
    fun userByToken(token: String): User =
        tokens[token]?.let(users::get)?.takeIf { !it.deleted } ?: fail(401, "Sesi login tidak valid. Silakan masuk lagi.")

    fun newUser(email: String, name: String, phone: String): User {
        val u = User(nextId(), email.lowercase(), name, normPhone(phone))
        u.referralCode = "HHO" + (100_000 + u.id)
        users[u.id] = u
        return u
    }

    fun login(u: User): Map<String, Any?> {
        val token = "stk_" + ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = u.id
        return meJson(u) + ("token" to token)
    }

    fun sendOtp(key: String, to: String, what: String): String {
        val code = "%06d".format(random.nextInt(1_000_000))
        val dest = contactKey(to)
        otps[key] = code
        outbox += Sms(dest, "Kode OTP HoreHero untuk $what: $code. Jangan berikan kode ini kepada siapa pun.", code)
        // The stub sends nothing by SMS or WhatsApp: the code only goes to standard output and to
        // the outbox, where a test can read it back through lastOtp.
        println("[stub-sms] OTP for $dest : $code ($what)")
        return code
    }

    fun checkOtp(key: String, otp: String, consume: Boolean = true) {
        val code = otps[key] ?: fail(400, "OTP belum diminta atau sudah dipakai. Minta kode baru.")
        if (otp.trim() != code) fail(400, "OTP salah.")
        if (consume) otps.remove(key)
    }

    @Synchronized
    fun lastOtp(to: String): String? = contactKey(to).let { k -> outbox.lastOrNull { it.to == k }?.code }

    /** The provider role turns active once its registration fee is paid (or waived). */
    fun roleStatus(u: User, role: String): String {
        val s = u.roles[role] ?: return ""
        return if (role == "provider" && s == "pending" && registrationSettled(u.id)) "active" else s
    }
    fun registrationSettled(userId: Long) = registrations[userId]?.let { it.invoice == null || it.invoice.status == "paid" } ?: false

    fun brief(u: User) = mapOf("id" to u.id.toString(), "name" to u.name, "referral_code" to u.referralCode)

    fun meJson(u: User): Map<String, Any?> {
        val ref = u.referrerId?.let(users::get)
        val refs = mapOf("referral_code" to u.referralCode, "referrer_user_id" to (ref?.id?.toString() ?: ""),
            "referrer_name" to ref?.name.orEmpty(), "referrer_referral_code" to ref?.referralCode.orEmpty())
        val user = mapOf("id" to u.id.toString(), "email" to u.email, "name" to u.name, "photo_url" to u.photoUrl, "phone" to u.phone) + refs
        val consumer = u.consumer + mapOf("user_id" to u.id.toString(), "name" to u.name, "email" to u.email, "photo_url" to u.photoUrl,
            "phone" to u.phone, "bank_verified" to (u.consumer["bank_verified"] == true)) + refs
        return mapOf("user" to user, "consumer_profile" to consumer,
            "partner_roles" to u.roles.keys.map { mapOf("role" to it, "status" to roleStatus(u, it)) })
    }

    // ---- providers ----
    fun partnerOf(u: User): Profile? = profiles.values.firstOrNull { it.userId == u.id && !it.legacy }

    /** The caller's partner profile, made on the first onboarding step. */
    fun partner(u: User): Profile =
        partnerOf(u) ?: Profile(nextId(), u.id, false).also {
                it.f += mapOf("verification_status" to "pending", "is_active" to true, "joined_at" to now())
                profiles[it.id] = it
            }

    fun providerName(p: Profile?) = pick(p?.f?.get("full_name"), p?.f?.get("display_name"), p?.let { users[it.userId]?.name }).txt()

    /** Finds a provider from a profile id or a skill id (the app sends either). Deleted accounts are not found. */
    fun resolveProvider(profileOrSkill: String, skillId: String): Pair<Profile, Skill?>? {
        val s = idOf(skillId)?.let(skills::get) ?: idOf(profileOrSkill)?.let(skills::get)
        val p = idOf(profileOrSkill)?.let(profiles::get) ?: s?.let { profiles[it.profileId] } ?: return null
        if (users[p.userId]?.deleted != false) return null
        return p to (s?.takeIf { it.profileId == p.id } ?: skills.values.firstOrNull { it.profileId == p.id && it.f["is_active"] != false })
    }

    fun scheduleLabel(f: Map<String, Any?>): String = f["schedule"].txt().ifBlank {
        (f["schedule_json"] as? Map<*, *>)?.entries?.joinToString(", ") { (day, v) ->
            "$day ${((v as? List<*>)?.firstOrNull() as? Map<*, *>)?.get("label").txt()}".trim()
        }.orEmpty()
    }

    /** One provider row as BackendApi's provider parsers read it; [lat]/[lng] add distance_km. */
    fun providerRow(p: Profile, s: Skill?, lat: Double? = null, lng: Double? = null): MutableMap<String, Any?> {
        val u = users.getValue(p.userId)
        val f = p.f
        val sf = s?.f ?: f
        val ratings = orders.values.filter { it.profileId == p.id && it.status == "done" }.map { it.f["rating"].dbl() ?: 0.0 }
        val rated = ratings.filter { it > 0 }
        val sponsor = f["sponsor_user_id"]?.lng()?.let(users::get)
        val verified = roleStatus(u, "provider") == "active"
        val (min, max) = sf["price_min"].lng() to sf["price_max"].lng()
        val (plat, plng) = f["latitude"].dbl() to f["longitude"].dbl()
        val row = linkedMapOf<String, Any?>()
        PROFILE_COPY.forEach { row[it] = f[it] }
        SKILL_COPY.forEach { row[it] = sf[it] }
        return row.apply {
            this += mapOf("id" to (s?.id ?: p.id).toString(), "provider_skill_id" to (s?.id?.toString() ?: ""), "provider_profile_id" to p.id.toString(),
                "name" to providerName(p), "photo_url" to pick(sf["profile_photo_url"], f["photo_url"], f["self_photo_url"]),
                "category" to pick(sf["category_name"], f["category"]), "skill" to pick(sf["skill_name"], f["skill"]),
                "category_details" to (s?.let { listOf(it.f["skill_name"]) } ?: f["category_details"] ?: emptyList<String>()),
                "description" to pick(sf["self_description"], f["description"]), "skill_description" to pick(sf["self_description"], f["skill_description"], f["description"]),
                "tools" to sf["tools"], "portfolio_images" to pick(sf["portfolio_urls"], f["portfolio_images"]), "price_min" to min, "price_max" to max,
                "price_label" to when { min > 0 && max > min -> "${rupiah(min)} - ${rupiah(max)}"; min > 0 -> rupiah(min); else -> f["price_label"].txt() },
                "schedule" to scheduleLabel(f), "phone" to pick(f["phone"], u.phone), "service_radius_km" to (f["service_radius_km"].dbl() ?: 5.0),
                "distance_km" to if (lat != null && lng != null && plat != null && plng != null) round1(haversineKm(lat, lng, plat, plng)) else null,
                "is_active" to (f["is_active"] != false && sf["is_active"] != false), "partner_verification_status" to f["verification_status"],
                "partner_full_name" to f["full_name"], "partner_birth_date" to f["birth_date"], "partner_identity_address" to f["address"],
                "is_verified" to verified, "guarantee_active" to verified, "sponsor_name" to sponsor?.name, "sponsor_photo_url" to sponsor?.photoUrl,
                "rating_average" to if (rated.isEmpty()) 0.0 else round1(rated.average()), "completed_jobs" to ratings.size,
                "joined_at" to pick(f["joined_at"], u.createdAt),
                // Trust scores from what the partner has filled in and how the orders went.
                "personal_trust_score" to listOf("nik", "ktp_photo_url", "selfie_ktp_url", "self_photo_url", "phone_verified").count { pick(f[it], false) != false } * 10,
                "skill_trust_score" to listOf("previous_work", "tools", "portfolio_urls").count { pick(sf[it]) != null } * 10,
                "sponsor_trust_score" to if (sponsor != null) 10 else 0, "sponsor_display_trust_score" to if (sponsor != null) 100 else 0,
                "tenggo_trust_score" to if (verified) 10 else 0, "five_star_order_trust_score" to minOf(10, rated.count { it >= 5.0 } * 2),
                "provider_cancellation_trust_penalty" to 5 * complaints.values.count { it.type == "provider_cancellation" && it.status == "approved" && orders[it.orderId]?.profileId == p.id })
        }
    }

    // ---- orders and invoices ----
    fun ownerId(o: Order) = profiles[o.profileId]?.userId

    /** Copies who/what/where into the order, as a booking keeps them even if profiles change later. */
    fun snapshot(o: Order) {
        val p = profiles[o.profileId]
        val c = users[o.consumerId]
        o.f.putIfAbsent("order_number", "HH-" + o.createdAt.take(10).replace("-", "") + "-" + o.id)
        o.f["provider_name"] = providerName(p)
        o.f["provider_skill"] = pick(o.skillId?.let(skills::get)?.f?.get("skill_name"), p?.f?.get("skill")).txt()
        o.f["provider_whatsapp"] = pick(p?.f?.get("phone"), p?.let { users[it.userId]?.phone }).txt()
        o.f["consumer_name"] = c?.name.orEmpty()
        o.f["consumer_phone"] = c?.phone.orEmpty()
        o.f["consumer_address"] = c?.consumer?.get("address").txt()
    }

    fun latestInvoice(orderId: Long) = invoices.values.lastOrNull { it.orderId == orderId }

    fun orderJson(o: Order): Map<String, Any?> {
        val inv = latestInvoice(o.id)
        val p = profiles[o.profileId]
        return o.f + mapOf(
            "id" to o.id.toString(), "provider_profile_id" to o.profileId.toString(), "provider_skill_id" to (o.skillId?.toString() ?: ""),
            "consumer_user_id" to o.consumerId.toString(), "consumer_photo_url" to users[o.consumerId]?.photoUrl,
            "provider_photo_url" to pick(p?.f?.get("self_photo_url"), p?.f?.get("photo_url")),
            "price_label" to rupiah(o.gross), "payment_amount" to o.gross, "payment_method" to o.method,
            "payment_status" to inv?.status.orEmpty(), "payment_gateway_fee" to (inv?.gatewayFee ?: 0L),
            "payment_total_amount" to (inv?.total ?: 0L), "xendit_invoice_url" to inv?.let { invoiceUrl(it) }.orEmpty(),
            "status" to o.status, "created_at" to o.createdAt,
        )
    }

    fun gatewayMethod(code: String) = METHODS.firstOrNull { it.code.equals(code, true) } ?: fail(400, "Metode pembayaran tidak tersedia.")

    fun newInvoice(userId: Long, orderId: Long?, method: String, amount: Long, appFee: Long): Invoice {
        val m = gatewayMethod(method)
        return Invoice("inv-${nextId()}", userId, orderId, m.code, amount, appFee, m.fee(amount + appFee)).also { invoices[it.id] = it }
    }

    /**
     * The link is built on the stub's own base URL, so it never opens the payment gateway's hosted
     * checkout page the way a real gateway invoice link would.
     */
    fun invoiceUrl(i: Invoice) = "$baseUrl/invoices/${i.id}"

    fun invoiceJson(i: Invoice) = mapOf(
        "order_id" to (i.orderId?.toString() ?: ""), "checkout_id" to "", "invoice_id" to i.id, "payment_id" to i.id,
        "invoice_url" to invoiceUrl(i), "payment_status" to i.status, "payment_method" to i.method, "amount" to i.amount,
        "app_fee" to i.appFee, "gateway_fee" to i.gatewayFee, "total_amount" to i.total, "paid_at" to i.paidAt,
    )

    /** Reacts to the gateway: a waiting order whose invoice a test marked paid now waits for the provider's approval. */
    fun settle() {
        for (o in orders.values) {
            val inv = if (o.status == "waiting_payment") latestInvoice(o.id) else null
            if (inv?.status == "paid") {
                o.status = "waiting_approval"
                o.f["paid_at"] = inv.paidAt ?: now()
            }
        }
    }

    // ---- chats ----
    fun isParticipant(c: Conversation, u: User) = c.consumerId == u.id || (c.profileId != null && profiles[c.profileId]?.userId == u.id)

    fun conversation(idText: String, u: User): Conversation {
        val c = idOf(idText)?.let(conversations::get) ?: fail(404, "Percakapan tidak ditemukan.")
        if (!isParticipant(c, u)) fail(403, "Anda tidak punya akses ke percakapan ini.")
        return c
    }

    fun newConversation(kind: String, consumerId: Long, profileId: Long?, skillId: Long?, orderId: Long?) =
        Conversation(nextId(), kind, consumerId, profileId, skillId, orderId).also { conversations[it.id] = it }

    fun postMessage(c: Conversation, senderId: Long?, f: Map<String, Any?>): Message {
        val m = Message(nextId(), c.id, senderId, f)
        messages += m
        c.updatedAt = m.createdAt
        c.hiddenFor.clear()
        senderId?.let { c.lastRead[it] = m.id }
        return m
    }

    /** The provider chat of an order, linked on first use (complaint messages go there). */
    fun orderConversation(o: Order): Conversation {
        idOf(o.f["conversation_id"].txt())?.let(conversations::get)?.takeIf { it.kind == "provider" }?.let { return it }
        val c = conversations.values.lastOrNull {
            it.kind == "provider" && it.consumerId == o.consumerId && it.profileId == o.profileId && (it.orderId == null || it.orderId == o.id)
        } ?: newConversation("provider", o.consumerId, o.profileId, o.skillId, o.id)
        c.orderId = o.id
        o.f["conversation_id"] = c.id.toString()
        return c
    }

    fun lastOffer(c: Conversation) =
        messages.lastOrNull { it.convId == c.id && it.f["message_type"] == "offer" }?.f?.get("offer_price")?.lng()?.takeIf { it > 0 }

    fun convJson(c: Conversation, me: User): Map<String, Any?> {
        val last = messages.lastOrNull { it.convId == c.id }
        val p = c.profileId?.let(profiles::get)
        val s = c.skillId?.let(skills::get)
        val consumer = users[c.consumerId]
        val support = c.kind == "support"
        val row = p?.let { providerRow(it, s) }
        val order = c.orderId?.let(orders::get)
        val sender = last?.senderId?.let(users::get)
        return mapOf(
            "id" to if (support) "support-${c.id}" else c.id.toString(), "raw_support_conversation_id" to if (support) c.id.toString() else "",
            "conversation_kind" to c.kind, "is_support" to support,
            "consumer_name" to consumer?.name.orEmpty(), "consumer_photo_url" to consumer?.photoUrl,
            "provider_profile_id" to (p?.id?.toString() ?: ""), "provider_skill_id" to (s?.id?.toString() ?: ""),
            "provider_name" to if (support) SUPPORT_NAME else providerName(p), "provider_photo_url" to row?.get("photo_url"),
            "provider_skill" to row?.get("skill").txt(), "price_label" to (c.let(::lastOffer)?.let(::rupiah) ?: row?.get("price_label").txt()),
            "last_message" to last?.let { it.f["body"].txt().ifBlank { it.f["message_type"].txt() } }.orEmpty(),
            "last_message_id" to (last?.id ?: 0L), "last_sender_user_id" to (sender?.id?.toString() ?: ""), "last_sender_email" to sender?.email.orEmpty(),
            "last_read_message_id" to (c.lastRead[me.id] ?: 0L), "updated_at" to c.updatedAt,
            "status" to if (order?.status in setOf("done", "cancelled")) "closed" else "open",
            "is_provider_side" to (p?.userId == me.id), "order_id" to (order?.id?.toString() ?: ""),
        )
    }

    fun messageJson(m: Message): Map<String, Any?> {
        val sender = m.senderId?.let(users::get)
        val order = conversations[m.convId]?.orderId?.let(orders::get)
        val out = m.f.toMutableMap()
        out += mapOf(
            "id" to m.id.toString(), "conversation_id" to m.convId.toString(), "sender_user_id" to (sender?.id?.toString() ?: ""),
            "sender_name" to (sender?.name ?: SUPPORT_NAME), "sender_email" to sender?.email.orEmpty(), "created_at" to m.createdAt,
            "booking_active" to (order?.status in PAID_ACTIVE),
        )
        m.f["complaint_id"]?.lng()?.let(complaints::get)?.let { c ->
            out += mapOf("complaint_id" to c.id.toString(), "complaint_type" to c.type, "complaint_status" to c.status, "complaint_expires_at" to c.expiresAt)
        }
        if (m.f["message_type"] == "offer") {
            out["offer_payment_status"] = orders.values.lastOrNull { it.f["conversation_id"].txt() == m.convId.toString() && it.gross == m.f["offer_price"].lng() }
                ?.let { latestInvoice(it.id)?.status }.orEmpty()
        }
        return out
    }

    // ---- uploads ----
    fun storeUpload(owner: User, type: String, fileName: String, dataUrl: String): Upload {
        val m = Regex("^data:([^;,]*)((?:;[^;,]*)*?)(;base64)?,(.*)$", RegexOption.DOT_MATCHES_ALL).find(dataUrl.trim())
            ?: fail(400, "Berkas harus dikirim sebagai data URL.")
        val bytes = runCatching {
            if (m.groupValues[3].isNotEmpty()) Base64.getMimeDecoder().decode(m.groupValues[4]) else URLDecoder.decode(m.groupValues[4], "UTF-8").toByteArray()
        }.getOrElse { fail(400, "Isi berkas tidak valid.") }
        if (bytes.isEmpty()) fail(400, "Berkas kosong.")
        val kind = type.lowercase().replace(Regex("[^a-z0-9_-]"), "").ifBlank { "file" }
        val path = "partner/${owner.id}/$kind/${nextId()}-" + fileName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "file" }
        // Identity documents stay private (viewable only by their owner through /partner/uploads/view).
        return Upload(path, owner.id, m.groupValues[1].ifBlank { "application/octet-stream" }, bytes, kind != "identity").also { uploads[path] = it }
    }

    fun uploadUrl(up: Upload) = if (up.public) "$baseUrl/uploads/${up.path}" else ""

    // ---- money ----
    fun ledger(u: User): Ledger {
        val mine = profiles.values.filter { it.userId == u.id }.map { it.id }.toSet()
        val providerTx = mutableListOf<Map<String, Any?>>()
        val referralTx = mutableListOf<Map<String, Any?>>()
        fun tx(list: MutableList<Map<String, Any?>>, id: String, source: String, status: String, amount: Long, rate: Double?, note: String, o: Order?) {
            list += mapOf("id" to id, "source_type" to source, "status" to status, "amount" to amount, "commission_rate" to rate, "note" to note,
                "created_at" to (o?.f?.get("paid_at") ?: o?.createdAt ?: now()), "order_id" to o?.id?.toString(), "order_number" to o?.f?.get("order_number"),
                "consumer_name" to o?.f?.get("consumer_name").txt(), "service_name" to o?.f?.get("provider_skill").txt(),
                "provider_name" to o?.f?.get("provider_name").txt(), "transaction_value" to (o?.gross ?: 0L),
                "transaction_date" to o?.f?.get("requested_date"), "is_provider_activation" to (source == "provider_activation"))
        }
        for (o in orders.values) {
            val done = o.status == "done"
            val state = if (done) "available" else "held"
            val counts = done || o.status in PAID_ACTIVE
            if (o.profileId in mine) {
                val comp = o.f["provider_compensation"].lng()
                if (counts) tx(providerTx, "order-${o.id}", "service_income", state, o.gross - pct(o.gross, APP_FEE_RATE), APP_FEE_RATE, "Pendapatan layanan", o)
                else if (comp > 0) tx(providerTx, "comp-${o.id}", "compensation", "available", comp, NO_SHOW_RATE, "Kompensasi pembatalan", o)
            }
            if (!counts) continue
            var ref = users[o.consumerId]?.referrerId
            for ((level, rate) in AFFILIATE_RATES.withIndex()) {
                if (ref == null) break
                if (ref == u.id) tx(referralTx, "ref-${o.id}", "consumer_referral", state, pct(o.gross, rate), rate, "Komisi referral level ${level + 1}", o)
                ref = users[ref]?.referrerId
            }
            if (profiles[o.profileId]?.f?.get("sponsor_user_id")?.lng() == u.id) {
                tx(referralTx, "sponsor-${o.id}", "sponsor_commission", state, pct(o.gross, SPONSOR_RATE), SPONSOR_RATE, "Komisi sponsor", o)
            }
        }
        for ((uid, reg) in registrations) {
            val sponsored = users[uid]?.let { partnerOf(it) }?.f?.get("sponsor_user_id")?.lng() == u.id
            if (sponsored && reg.invoice?.status == "paid") {
                tx(referralTx, "activation-$uid", "provider_activation", "available", ACTIVATION_BONUS, null, "Bonus aktivasi penyedia ${users[uid]?.name}", null)
            }
        }
        val mineW = withdrawals.filter { it.userId == u.id }
        for (w in mineW) {
            val note = "Tarik dana ke ${w.bank["bank_name"]} ${w.bank["bank_account_number"]}"
            if (w.providerPart > 0) tx(providerTx, "wd-${w.id}", "withdrawal", w.status, -w.providerPart, null, note, null)
            if (w.referralPart > 0) tx(referralTx, "wd-${w.id}", "withdrawal", w.status, -w.referralPart, null, note, null)
        }
        return Ledger(providerTx, referralTx, mineW.filter { it.status == "pending" }.sumOf { it.providerPart + it.referralPart })
    }

    /** Where withdrawals go: the withdrawal account, else the partner bank, else the consumer profile bank. */
    fun bankOf(u: User): Map<String, String>? {
        return sequenceOf(u.withdrawalAccount, partnerOf(u)?.f, u.consumer)
            .map { src -> src?.let { m -> BANK_KEYS.associateWith { m[it].txt() } } }
            .firstOrNull { it != null && it.values.all(String::isNotBlank) }
    }

    fun attachReferrer(u: User, code: String) {
        val ref = live().firstOrNull { it.referralCode.equals(code.trim(), true) } ?: fail(404, "Kode referral tidak ditemukan.")
        if (ref.id == u.id) fail(400, "Tidak bisa memakai kode referral sendiri.")
        if (u.referrerId == ref.id) return
        if (u.referrerId != null) fail(409, "Akun ini sudah memakai kode referral lain.")
        var cur: User? = ref
        while (cur != null) {
            if (cur.referrerId == u.id) fail(400, "Kode referral ini berasal dari jaringan Anda sendiri.")
            cur = cur.referrerId?.let(users::get)
        }
        if (live().count { it.referrerId == ref.id } >= MAX_DIRECT) fail(409, "Kuota referral pemilik kode sudah penuh.")
        u.referrerId = ref.id
    }
}

/** Loads the seed files (the JSON files in stubs/backend/data) into a fresh state. */
object Seed {
    @Suppress("UNCHECKED_CAST")
    private fun list(name: String, key: String): List<MutableMap<String, Any?>> {
        val text = readData(name)?.toString(Charsets.UTF_8) ?: error("Stub seed file $name not found: run from the project root or set -Dstub.data.dir")
        return plain(JsonParser.parseString(text).asJsonObject[key]) as List<MutableMap<String, Any?>>
    }

    fun load(st: StubState) {
        st.categories = list("catalog.json", "categories")
        st.banners = list("catalog.json", "banners")
        st.regions = listOf("provinces", "regencies", "districts", "villages").associateWith { list("regions.json", it) }
        var maxId = 0L
        fun id(m: MutableMap<String, Any?>, k: String = "id") = m.remove(k).lng().also { maxId = maxOf(maxId, it) }
        for (m in list("seed.json", "users")) {
            val u = User(id(m), m["email"].txt(), m["name"].txt(), normPhone(m["phone"].txt()))
            u.referralCode = m["referral_code"].txt()
            u.referrerId = m["referrer_id"]?.lng()
            (m["roles"] as? Map<*, *>)?.forEach { (k, v) -> u.roles[k.txt()] = v.txt() }
            (m["consumer"] as? Map<*, *>)?.forEach { (k, v) -> u.consumer[k.txt()] = v }
            st.users[u.id] = u
        }
        for (m in list("seed.json", "profiles")) {
            val p = Profile(id(m), m.remove("user_id").lng(), false, m)
            m.putIfAbsent("is_active", true)
            st.profiles[p.id] = p
        }
        for (m in list("seed.json", "skills")) {
            m.putIfAbsent("is_active", true)
            id(m).let { st.skills[it] = Skill(it, m.remove("profile_id").lng(), m) }
        }
        for (m in list("seed.json", "orders")) {
            val o = Order(id(m), m.remove("consumer_id").lng(), m.remove("profile_id").lng(), m.remove("skill_id")?.lng(),
                m.remove("gross").lng(), m.remove("payment_method").txt().ifBlank { "QRIS" })
            o.status = m.remove("status").txt().ifBlank { "waiting_payment" }
            o.f += m
            st.orders[o.id] = o
            st.snapshot(o)
        }
        st.reserveIds(maxOf(maxId, 1000))
    }
}
