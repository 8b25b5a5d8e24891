// Stand-in route table for the app's REST backend, the billing/payment gateway stand-in and the region-list
// service: every method and path BackendApi sends, answering with the JSON names BackendApi parses.
package com.teldedex.stubs

/**
 * Answers each backend route from the in-memory state in StubState. Each handler reads the request
 * body or path parameters and checks that the caller may act on the stored users, orders,
 * complaints or conversations. It then changes those maps in place and replies with the JSON names
 * BackendApi reads. A rejected request ends in fail with an HTTP status and an Indonesian message.
 */
private val CONSUMER_KEYS = AREA_KEYS + BANK_KEYS
private val ORDER_KEYS = listOf("need", "requested_date", "requested_time", "address_note", "location_name", "location_address",
    "location_latitude", "location_longitude")
private val STATUS_LABEL = mapOf("waiting_payment" to "Menunggu Pembayaran", "waiting_approval" to "Menunggu Persetujuan",
    "booking_success" to "Booking Berhasil", "provider_done" to "Pekerjaan Selesai", "done" to "Selesai", "cancelled" to "Dibatalkan",
    "complaint" to "Komplain", "refund_requested" to "Refund Diajukan")
private val COMPLAINT_LABEL = mapOf("reschedule" to "Minta jadwal ulang", "provider_reschedule" to "Jadwal ulang dari penyedia",
    "user_cancellation" to "Pembatalan oleh pelanggan", "provider_cancellation" to "Pembatalan oleh penyedia",
    "consumer_no_show" to "Pelanggan tidak ada di lokasi", "provider_no_show" to "Penyedia tidak datang")
private val TIME_WORDS = listOf("hari ini", "besok", "lusa", "akhir pekan", "pagi", "siang", "sore", "malam")
private val URGENT_WORDS = setOf("segera", "darurat", "sekarang", "cepat", "urgent", "mendesak")

private fun ok(message: String) = mapOf("message" to message)
private fun label(status: String) = STATUS_LABEL[status] ?: status
private fun Req.long(k: String) = body.long(k)

// ---- helpers used by several routes ----
private fun StubState.freePhone(phone: String, me: User): String {
    val p = normPhone(phone)
    if (p.length < 9) fail(400, "Nomor HP tidak valid.")
    if (findByPhone(p)?.let { it.id != me.id } == true) fail(409, "Nomor HP sudah dipakai akun lain.")
    return p
}

private fun StubState.codeOwner(code: String, me: User): User {
    val u = live().firstOrNull { it.referralCode.equals(code.trim(), true) } ?: fail(404, "Kode referral tidak ditemukan.")
    if (u.id == me.id) fail(400, "Tidak bisa memakai kode sendiri.")
    return u
}

private fun StubState.sponsorByCode(code: String, me: User) = runCatching { codeOwner(code, me) }.getOrNull()
    ?.takeIf { roleStatus(it, "sponsor") == "active" } ?: fail(404, "Kode sponsor tidak ditemukan atau belum aktif.")

private fun StubState.order(r: Req, idKey: String? = null): Order {
    val o = idOf(idKey?.let(r::s) ?: r.p["id"])?.let(orders::get) ?: fail(404, "Pesanan tidak ditemukan.")
    if (o.consumerId != r.me.id && ownerId(o) != r.me.id) fail(403, "Anda tidak punya akses ke pesanan ini.")
    return o
}

private fun StubState.providerOrder(r: Req) = order(r).also { if (ownerId(it) != r.me.id) fail(403, "Hanya penyedia pesanan ini yang bisa melakukannya.") }

/** A service of the caller: "partner-skill-<id>" or a skill id, else a profile id. */
private fun StubState.myService(r: Req): Any {
    val raw = r.p["id"].orEmpty()
    val id = idOf(raw) ?: fail(404, "Layanan tidak ditemukan.")
    val skill = skills[id]?.takeIf { profiles[it.profileId]?.userId == r.me.id }
    if (skill != null || raw.startsWith("partner-skill-")) return skill ?: fail(404, "Layanan tidak ditemukan.")
    return profiles[id]?.takeIf { it.userId == r.me.id } ?: fail(404, "Layanan tidak ditemukan.")
}

private fun StubState.myServiceRows(u: User) = profiles.values.filter { it.userId == u.id }.flatMap { p ->
    if (p.legacy) listOf(providerRow(p, null))
    else skills.values.filter { it.profileId == p.id }.map { s -> providerRow(p, s).apply { this["id"] = "partner-skill-${s.id}" } }
}

private fun StubState.saveLegacy(p: Profile, r: Req): Map<String, Any?> {
    if (r.s("display_name").isBlank()) fail(400, "Nama layanan wajib diisi.")
    if (r.s("category").isBlank()) fail(400, "Kategori wajib dipilih.")
    p.f += plainMap(r.body)
    p.f["phone"] = normPhone(p.f["phone"].txt())
    p.f.putIfAbsent("verification_status", "pending")
    p.f.putIfAbsent("joined_at", now())
    return providerRow(p, null)
}

private fun StubState.partnerJson(u: User): Map<String, Any?> {
    val p = partnerOf(u)
    return mapOf("data" to mapOf(
        "profile" to p?.let { it.f + ("id" to it.id.toString()) }, "roles" to meJson(u)["partner_roles"]))
}

/** PUT /partner/me/skills: updates the skills it names by provider_skill_id (else by name) and adds the others; DELETE removes one. */
private fun StubState.saveSkills(r: Req): Any {
    val p = partner(r.me)
    val items = r.body.get("skills")?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()
    val mine = skills.values.filter { it.profileId == p.id }
    val used = mutableSetOf<Long>()
    for (item in items) {
        val m = plainMap(item)
        val name = m["skill_name"].txt()
        if (name.isBlank()) fail(400, "Nama keterampilan wajib diisi.")
        val min = m["price_min"].lng()
        val max = m["price_max"].lng()
        if (min > 0 && max > 0 && min > max) fail(400, "Harga minimum tidak boleh lebih besar dari harga maksimum.")
        val cat = categories.firstOrNull { it["name"].txt().equals(m["category_name"].txt(), true) }
        if (m["category_id"].txt().isBlank()) m["category_id"] = cat?.get("id")
        if (m["skill_id"].txt().isBlank()) m["skill_id"] = (cat?.get("details") as? List<*>)?.map { it as Map<*, *> }
            ?.firstOrNull { it["name"].txt().equals(name, true) }?.get("id")
        val wanted = m.remove("provider_skill_id").lng()
        val s = mine.firstOrNull { it.id == wanted && it.id !in used }
            ?: mine.firstOrNull { it.id !in used && it.f["skill_name"].txt().equals(name, true) && it.f["category_name"] == m["category_name"] }
            ?: Skill(nextId(), p.id, mutableMapOf()).also { skills[it.id] = it }
        s.f += m
        used += s.id
    }
    return mapOf("data" to myServiceRows(r.me), "message" to "Keterampilan tersimpan.")
}

private fun StubState.createOrder(r: Req): Order {
    val (p, s) = resolveProvider(r.s("provider_profile_id"), r.s("provider_skill_id")) ?: fail(404, "Penyedia tidak ditemukan.")
    if (p.userId == r.me.id) fail(400, "Tidak bisa memesan layanan sendiri.")
    if (r.s("requested_date").isBlank() || r.s("requested_time").isBlank()) fail(400, "Tanggal dan jam wajib diisi.")
    val method = gatewayMethod(r.s("payment_method").ifBlank { "QRIS" }).code
    val conv = idOf(r.s("conversation_id"))?.let(conversations::get)?.takeIf { it.kind == "provider" && it.profileId == p.id && isParticipant(it, r.me) }
    val gross = r.s("payment_amount").filter(Char::isDigit).toLongOrNull()?.takeIf { it > 0 }
        ?: conv?.let(::lastOffer) ?: s?.f?.get("price_min")?.lng()?.takeIf { it > 0 } ?: fail(400, "Harga layanan belum ditentukan.")
    val o = Order(nextId(), r.me.id, p.id, s?.id, gross, method).also { orders[it.id] = it }
    ORDER_KEYS.forEach { k -> plain(r.body[k])?.let { o.f[k] = it } }
    conv?.let { it.orderId = o.id; o.f["conversation_id"] = it.id.toString() }
    snapshot(o)
    return o
}

/** The order's open invoice, made on first ask. */
private fun StubState.orderInvoice(o: Order): Invoice {
    latestInvoice(o.id)?.takeIf { it.status == "paid" || (it.status == "pending" && o.status == "waiting_payment") }?.let { return it }
    if (o.status != "waiting_payment") fail(409, "Pesanan ini tidak menunggu pembayaran.")
    return newInvoice(o.consumerId, o.id, o.method, o.gross, pct(o.gross, SERVICE_FEE_RATE))
}

private fun StubState.workPurpose(r: Req, o: Order): String {
    val purpose = r.s("purpose")
    when (purpose) {
        "start_work" -> if (o.status != "booking_success" || o.f["work_started_at"] != null)
            fail(409, "Pekerjaan belum bisa dimulai: status pesanan \"${label(o.status)}\".")
        "finish_work" -> if (o.f["work_started_at"] == null || o.f["work_finished_at"] != null || o.status !in setOf("booking_success", "provider_done"))
            fail(409, "Pekerjaan belum dimulai atau sudah selesai.")
        else -> fail(400, "Tujuan OTP kerja tidak dikenal.")
    }
    return purpose
}

private fun StubState.changeStatus(r: Req): Any {
    val o = order(r)
    val isProvider = ownerId(o) == r.me.id
    val to = r.s("status")
    val photos = r.body.strs("provider_completion_photo_urls").ifEmpty { listOf(r.s("provider_completion_photo_url")).filter(String::isNotBlank) }
        .take(3)
    if (isProvider && photos.isNotEmpty()) o.f += mapOf("provider_completion_photo_urls" to photos, "provider_completion_photo_url" to photos.first())
    if (to != o.status) {
        val allowed = when (to) {
            "cancelled" -> o.status == "waiting_payment" || o.status == "waiting_approval"
            "booking_success" -> isProvider && o.status == "waiting_approval"
            "provider_done" -> isProvider && o.status == "booking_success" && o.f["work_started_at"] != null
            "done" -> !isProvider && o.status == "provider_done"
            else -> false
        }
        if (!allowed) fail(409, "Status pesanan tidak bisa diubah dari \"${label(o.status)}\" ke \"${label(to)}\".")
        val inv = latestInvoice(o.id)
        if (to == "cancelled" && o.status == "waiting_approval" && inv != null) o.f += mapOf("refund_amount" to inv.total, "refund_status" to "pending")
        if (to == "cancelled" && inv?.status == "pending") inv.status = "expired"
        o.status = to
        o.f["${to}_at"] = now()
    }
    return mapOf("data" to orderJson(o), "message" to "Status pesanan: ${label(o.status)}.")
}

private fun StubState.sendMessage(r: Req): Any {
    val c = conversation(r.p["id"]!!, r.me)
    val type = r.s("message_type").ifBlank { "text" }
    val body = r.s("body")
    val f = mutableMapOf<String, Any?>("message_type" to type, "body" to body)
    when (type) {
        "text" -> { if (body.isBlank()) fail(400, "Pesan tidak boleh kosong."); if (r.body.bool("job_request")) f["job_request"] = true }
        "image" -> f["image_url"] = r.s("image_url").ifBlank { fail(400, "Gambar wajib dilampirkan.") }
        "location" -> {
            val place = r.s("location_label").ifBlank { body }.ifBlank { fail(400, "Lokasi wajib diisi.") }
            f["location_label"] = place
            coordsIn(place)?.let { (lat, lng) -> f += mapOf("latitude" to lat, "longitude" to lng) }
        }
        "offer" -> f["offer_price"] = r.long("offer_price").takeIf { it > 0 } ?: fail(400, "Harga penawaran harus lebih dari 0.")
        else -> fail(400, "Jenis pesan tidak dikenal.")
    }
    return messageJson(postMessage(c, r.me.id, f))
}

private fun StubState.submitComplaint(r: Req, byProvider: Boolean): Any {
    val o = order(r)
    if (byProvider != (ownerId(o) == r.me.id)) fail(403, if (byProvider) "Hanya penyedia pesanan ini yang bisa mengajukan." else "Hanya pemesan yang bisa mengajukan komplain.")
    val type = r.s("complaint_type").ifBlank { fail(400, "Jenis pengajuan wajib dipilih.") }
    if (complaints.values.any { it.orderId == o.id && it.status in OPEN_COMPLAINT }) fail(409, "Masih ada pengajuan yang menunggu jawaban.")
    if (o.status !in setOf("waiting_approval", "booking_success", "provider_done")) fail(409, "Pesanan berstatus \"${label(o.status)}\" tidak bisa diajukan komplain.")
    val reschedule = "reschedule" in type
    if (reschedule && (r.s("requested_date").isBlank() || r.s("requested_time").isBlank())) fail(400, "Tanggal dan jam baru wajib diisi.")
    if (type == "user_cancellation" && r.s("reason_code").isBlank()) fail(400, "Alasan pembatalan wajib dipilih.")
    val c = Complaint(nextId(), o.id, type, r.me.id, byProvider, o.status, plainMap(r.body)).also { complaints[it.id] = it }
    o.status = "complaint"
    o.f["complaint_type"] = type
    val prefix = when {
        !byProvider -> "Laporan pelanggan:"
        type == "consumer_no_show" -> "Konfirmasi klaim kompensasi dari provider ${o.profileId}:"
        type == "provider_cancellation" -> "Konfirmasi kegagalan booking:"
        else -> "Pengajuan penyedia:"
    }
    val text = listOf(COMPLAINT_LABEL[type] ?: type, r.s("reason_text"),
        if (reschedule) "Jadwal baru ${r.s("requested_date")} ${r.s("requested_time")}" else "").filter(String::isNotBlank).joinToString(". ")
    postMessage(orderConversation(o), r.me.id, mapOf("message_type" to "complaint", "body" to "$prefix $text", "complaint_id" to c.id))
    return mapOf("data" to mapOf("id" to c.id.toString(), "status" to c.status, "expires_at" to c.expiresAt),
        "message" to "Pengajuan berhasil dikirim kepada ${if (byProvider) "pelanggan" else "penyedia"}")
}

private fun StubState.openComplaint(r: Req): Pair<Complaint, Order> {
    val c = idOf(r.p["id"])?.let(complaints::get) ?: fail(404, "Pengajuan tidak ditemukan.")
    val o = orders.getValue(c.orderId)
    val responder = if (c.byProvider) o.consumerId else ownerId(o)
    if (responder != r.me.id) fail(403, "Hanya pihak yang menerima pengajuan yang bisa menjawab.")
    if (c.status !in OPEN_COMPLAINT) fail(409, "Pengajuan ini sudah dijawab.")
    return c to o
}

private fun StubState.respondComplaint(r: Req): Any {
    val (c, o) = openComplaint(r)
    val approve = when (r.s("response").lowercase()) {
        "approve", "approved", "accept", "setuju" -> true
        "reject", "rejected", "decline", "tolak" -> false
        else -> fail(400, "Jawaban pengajuan tidak dikenal.")
    }
    c.note = r.s("note")
    c.answer = plainMap(r.body)
    c.status = if (approve) "approved" else "rejected"
    when {
        !approve -> o.status = c.prevStatus
        "reschedule" in c.type -> {
            o.f += mapOf("requested_date" to c.f["requested_date"], "requested_time" to c.f["requested_time"])
            o.status = c.prevStatus
        }
        else -> {
            val fee = if (c.type == "consumer_no_show") pct(o.gross, NO_SHOW_RATE) else 0L
            o.f += mapOf("cancellation_fee" to fee, "provider_compensation" to fee, "refund_amount" to (latestInvoice(o.id)?.total ?: o.gross) - fee,
                "refund_status" to "pending")
            o.status = "cancelled"
        }
    }
    val text = (if (approve) "Pengajuan disetujui." else "Pengajuan ditolak.") + c.note.takeIf(String::isNotBlank)?.let { " $it" }.orEmpty()
    postMessage(orderConversation(o), r.me.id, mapOf("message_type" to "complaint_response", "body" to text, "complaint_id" to c.id))
    return ok("Respons berhasil disimpan")
}

private fun StubState.complaintEvidence(r: Req): Any {
    val (c, o) = openComplaint(r)
    if (c.byProvider) fail(403, "Hanya penyedia yang bisa mengirim bukti kehadiran.")
    val conv = orderConversation(o)
    val loc = messages.lastOrNull { it.convId == conv.id && it.senderId == r.me.id && it.f["message_type"] == "location" }
        ?: fail(400, "Kirim lokasi Anda melalui chat terlebih dahulu.")
    val olat = o.f["location_latitude"].dbl()
    val olng = o.f["location_longitude"].dbl()
    val plat = loc.f["latitude"].dbl()
    val plng = loc.f["longitude"].dbl()
    val meters = if (olat != null && olng != null && plat != null && plng != null) Math.round(haversineKm(olat, olng, plat, plng) * 1000) else null
    meters?.let { o.f["evidence_distance_meters"] = it.toDouble() }
    c.status = "evidence_submitted"
    val body = "Bukti kehadiran penyedia: ${loc.f["location_label"].txt()}" + (meters?.let { " (±$it m dari lokasi pesanan)" } ?: "")
    postMessage(conv, r.me.id, mapOf("message_type" to "complaint_evidence", "body" to body, "complaint_id" to c.id))
    return ok("Bukti kehadiran berhasil dikirim")
}

private fun StubState.withdraw(r: Req): Any {
    val amount = r.long("amount")
    val scope = r.s("scope").ifBlank { "provider" }
    if (amount < MIN_WITHDRAW) fail(400, "Minimal penarikan ${rupiah(MIN_WITHDRAW)}.")
    val bank = bankOf(r.me) ?: fail(400, "Lengkapi rekening penarikan terlebih dahulu.")
    val l = ledger(r.me)
    val provider = l.available(l.providerTx)
    val referral = l.available(l.referralTx)
    val (fromProvider, balance) = when (scope) {
        "provider", "none" -> amount to provider
        "referral" -> 0L to referral
        "combined" -> minOf(amount, provider) to provider + referral
        else -> fail(400, "Jenis saldo tidak dikenal.")
    }
    if (amount > balance) fail(400, "Saldo tidak mencukupi. Saldo tersedia ${rupiah(balance)}.")
    withdrawals += Withdrawal(nextId(), r.me.id, scope, fromProvider, amount - fromProvider, bank)
    return ok("Penarikan ${rupiah(amount)} ke ${bank["bank_name"]} sedang diproses.")
}

private fun StubState.affiliate(u: User): Any {
    val downlines = mutableListOf<Map<String, Any?>>()
    var level = listOf(u)
    for ((depth, rate) in AFFILIATE_RATES.withIndex()) {
        level = level.flatMap { parent ->
            live().filter { it.referrerId == parent.id }.onEach { child ->
                val gross = orders.values.filter { it.consumerId == child.id && it.status == "done" }.sumOf { it.gross }
                downlines += mapOf("user_id" to child.id.toString(), "name" to child.name, "email" to child.email, "photo_url" to child.photoUrl,
                    "level" to depth + 1, "parent_name" to parent.name, "gross_revenue" to gross, "commission_from_user" to pct(gross, rate))
            }
        }
    }
    val l = ledger(u)
    return mapOf("data" to mapOf("referral_code" to u.referralCode, "referral_link" to "$baseUrl/r/${u.referralCode}",
        "total_commission" to l.referralTx.filter { it["source_type"] != "withdrawal" }.sumOf { it["amount"].lng() },
        "direct_count" to live().count { it.referrerId == u.id }, "max_direct" to MAX_DIRECT, "max_depth" to AFFILIATE_RATES.size,
        "downlines" to downlines))
}

/** Word matching of a free-text need against the categories and details (with their keywords) of the catalog. */
private fun StubState.intent(text: String): Map<String, Any?> {
    val t = text.trim().ifBlank { fail(400, "Tuliskan kebutuhan Anda terlebih dahulu.") }
    val ws = words(t)
    fun score(phrase: String) = words(phrase).count { k -> ws.any { w -> w == k || (k.length >= 4 && w.startsWith(k)) || (w.length >= 4 && k.startsWith(w)) } }
    var best: Triple<Map<String, Any?>, Map<*, *>?, Int>? = null
    for (c in categories) {
        val cs = score(c["name"].txt())
        if (cs > 0 && (best == null || cs > best.third)) best = Triple(c, null, cs)
        for (d in (c["details"] as? List<*>).orEmpty().map { it as Map<*, *> }) {
            val s = 2 * (score(d["name"].txt()) + score((d["keywords"] as? List<*>).orEmpty().joinToString(" "))) + cs
            if (s > cs && (best == null || s > best.third)) best = Triple(c, d, s)
        }
    }
    val lower = t.lowercase()
    val time = TIME_WORDS.filter { it in lower }.sortedBy { lower.indexOf(it) }.joinToString(" ")
    // The last "di/daerah/sekitar <place>" wins: "AC di kamar bocor, datang ke rumah di Jagakarsa" gives "Jagakarsa".
    val place = Regex("\\b(?:di|daerah|sekitar)\\s+([\\p{L}0-9 .]+?)(?=[,.;!?]|\\s+(?:besok|hari|lusa|pagi|siang|sore|malam|jam|untuk|yang|tolong|segera)\\b|$)",
        RegexOption.IGNORE_CASE).findAll(t).lastOrNull()?.groupValues?.get(1)?.trim().orEmpty()
    val category = best?.first?.get("name").txt()
    val detail = best?.second?.get("name").txt()
    return mapOf("category" to category.ifBlank { "Semua" }, "category_detail" to detail,
        "service_keyword" to detail.ifBlank { category.ifBlank { ws.firstOrNull().orEmpty() } }, "need_summary" to t.take(140),
        "urgency" to if (ws.any { it in URGENT_WORDS }) "segera" else "normal", "preferred_time" to time, "location_hint" to place,
        "follow_up_question" to when {
            category.isBlank() -> "Layanan apa yang Anda butuhkan? Contoh: cuci AC, servis motor, atau les SD."
            time.isBlank() -> "Kapan Anda ingin ${detail.ifBlank { category }} dikerjakan?"
            place.isBlank() -> "Di mana lokasi pekerjaannya?"
            else -> ""
        })
}

private fun StubState.regionChildren(kind: String, parentKind: String, parentKey: String, id: String): List<Map<String, Any?>> {
    if (regions[parentKind].orEmpty().none { it["id"] == id }) fail(404, "Wilayah tidak ditemukan.")
    return regions[kind].orEmpty().filter { it[parentKey] == id }
}

fun stubRoutes() = Routes().apply {
    // ---- sign-in ----
    post("/auth/phone/request-otp", open = true) { r ->
        val phone = normPhone(r.s("phone")).takeIf { it.length >= 9 } ?: fail(400, "Nomor HP tidak valid.")
        sendOtp("login:$phone", phone, "masuk")
        mapOf("phone" to phone, "message" to "OTP sudah dikirim ke $phone.")
    }
    post("/auth/phone/verify-otp", open = true) { r ->
        val phone = normPhone(r.s("phone"))
        val u = findByPhone(phone)
        checkOtp("login:$phone", r.s("otp"), consume = u != null)
        u?.let(::login) ?: mapOf("phone" to phone, "verified" to true, "message" to "Nomor HP terverifikasi. Lengkapi data untuk mendaftar.")
    }
    post("/auth/phone/register", open = true) { r ->
        val phone = normPhone(r.s("phone"))
        checkOtp("login:$phone", r.s("otp"), consume = false)
        if (findByPhone(phone) != null) fail(409, "Nomor HP sudah terdaftar. Silakan masuk.")
        val email = r.s("email").lowercase().ifBlank { "$phone@phone.tenggo.local" }
        if (!EMAIL.matches(email)) fail(400, "Format email tidak valid.")
        if (findByEmail(email) != null) fail(409, "Email sudah dipakai akun lain.")
        otps.remove("login:$phone")
        login(newUser(email, r.s("name").ifBlank { "Pengguna HoreHero" }, phone).apply { photoUrl = r.s("photo_url") })
    }
    post("/auth/google", open = true) { r ->
        val token = r.s("id_token")
        // Google Sign-In issues the ID token as a signed JWT, checked against Google's public keys
        // and the app's audience. This stub does no signature check. It accepts any id_token made
        // of GOOGLE_PREFIX followed by a well-formed email and treats that email as the verified
        // account. If no user has that email, it creates one, naming it from the local part split
        // at dots and underscores with each piece capitalised.
        val email = token.removePrefix(GOOGLE_PREFIX).trim().lowercase()
        if (!token.startsWith(GOOGLE_PREFIX) || !EMAIL.matches(email)) fail(401, "Login Google gagal: token tidak dikenali.")
        login(findByEmail(email) ?: newUser(email, email.substringBefore('@').split('.', '_').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }, ""))
    }

    // ---- own account ----
    get("/me") { r -> mapOf("data" to meJson(r.me)) }
    put("/me/consumer-profile") { r ->
        val u = r.me
        r.s("phone").takeIf(String::isNotBlank)?.let { u.phone = freePhone(it, u) }
        r.s("email").lowercase().takeIf { it.isNotBlank() && it != u.email }?.let {
            if (!EMAIL.matches(it)) fail(400, "Format email tidak valid.")
            if (findByEmail(it) != null) fail(409, "Email sudah dipakai akun lain.")
            u.email = it
        }
        r.s("referral_pengguna_code").takeIf(String::isNotBlank)?.let { attachReferrer(u, it) }
        r.s("name").takeIf(String::isNotBlank)?.let { u.name = it }
        r.s("photo_url").takeIf(String::isNotBlank)?.let { u.photoUrl = it }
        if (BANK_KEYS.any { r.s(it) != u.consumer[it].txt() }) u.consumer["bank_verified"] = false
        CONSUMER_KEYS.forEach { k -> if (r.body.has(k)) u.consumer[k] = plain(r.body[k]) }
        mapOf("data" to meJson(u), "message" to "Profil tersimpan.")
    }
    get("/me/referral-code/{code}") { r -> mapOf("data" to brief(codeOwner(r.p["code"]!!, r.me))) }
    post("/me/consumer-profile/phone-otp/send") { r ->
        val phone = freePhone(r.s("phone"), r.me)
        sendOtp("profile-phone:${r.me.id}:$phone", phone, "ganti nomor HP")
        ok("OTP sudah dikirim ke $phone.")
    }
    post("/me/consumer-profile/phone-otp/verify") { r ->
        val phone = freePhone(r.s("phone"), r.me)
        checkOtp("profile-phone:${r.me.id}:$phone", r.s("otp"))
        r.me.phone = phone
        mapOf("phone" to phone, "message" to "Nomor HP terverifikasi.")
    }
    post("/me/account-deletion/otp/send") { r ->
        val to = r.me.phone.ifBlank { r.me.email }
        sendOtp("delete:${r.me.id}", to, "hapus akun")
        r.me.deletionOtpVerified = false
        ok("OTP penghapusan akun sudah dikirim ke $to.")
    }
    post("/me/account-deletion/otp/verify") { r ->
        checkOtp("delete:${r.me.id}", r.s("otp"))
        r.me.deletionOtpVerified = true
        ok("OTP berhasil diverifikasi.")
    }
    delete("/me/account") { r ->
        if (!r.me.deletionOtpVerified) fail(403, "Verifikasi OTP penghapusan akun terlebih dahulu.")
        r.me.deleted = true
        tokens.values.removeAll { it == r.me.id }
        ok("Akun berhasil dihapus.")
    }
    post("/me/fcm-token") { r ->
        r.me.fcmToken = r.s("fcm_token").ifBlank { fail(400, "Token notifikasi kosong.") }
        ok("Token notifikasi tersimpan.")
    }

    // ---- partner onboarding ----
    get("/partner/me") { r -> partnerJson(r.me) }
    put("/partner/me/personal") { r ->
        val p = partner(r.me)
        val m = plainMap(r.body)
        if (r.s("full_name").isBlank()) fail(400, "Nama lengkap wajib diisi.")
        if (r.s("nik").isNotBlank() && !r.s("nik").matches(Regex("\\d{16}"))) fail(400, "NIK harus 16 digit angka.")
        m["phone"] = normPhone(r.s("phone"))
        if (m["phone"] != p.f["phone"]) p.f["phone_verified"] = false
        p.f += m
        ok("Data diri tersimpan.")
    }
    put("/partner/me/preferences") { r ->
        partner(r.me).f += mapOf("work_intents_json" to r.body.strs("work_intents"), "target_income_label" to r.s("target_income_label"),
            "preferred_order_categories_json" to r.body.strs("preferred_order_categories"))
        ok("Preferensi kerja tersimpan.")
    }
    put("/partner/me/schedule") { r ->
        partner(r.me).f["schedule_json"] = plain(r.body["schedule"]) ?: emptyMap<String, Any>()
        ok("Jadwal tersimpan.")
    }
    put("/partner/me/service-area") { r ->
        val radius = r.body.num("service_radius_km") ?: 5.0
        if (radius <= 0 || radius > 100) fail(400, "Radius layanan harus antara 0 dan 100 km.")
        val f = partner(r.me).f
        r.body.num("latitude")?.let { f["latitude"] = it }
        r.body.num("longitude")?.let { f["longitude"] = it }
        f["service_radius_km"] = radius
        ok("Area layanan tersimpan.")
    }
    put("/partner/me/bank") { r ->
        val number = r.s("bank_account_number")
        if (number.isNotBlank() && number.count(Char::isDigit) < 6) fail(400, "Nomor rekening tidak valid.")
        val f = partner(r.me).f
        BANK_KEYS.forEach { f[it] = r.s(it) }
        f["bank_verified"] = false
        ok("Rekening penyedia berhasil disimpan dan menunggu verifikasi.")
    }
    put("/partner/me/referrer") { r ->
        val code = r.s("referral_code")
        if (code.isNotBlank()) {
            val sponsor = sponsorByCode(code, r.me)
            partner(r.me).f += mapOf("sponsor_code" to sponsor.referralCode, "sponsor_user_id" to sponsor.id)
        }
        ok(if (code.isBlank()) "Tanpa kode sponsor." else "Kode sponsor tersimpan.")
    }
    put("/partner/me/skills") { r -> saveSkills(r) }
    post("/partner/me/roles/{role}") { r ->
        val role = r.p["role"]!!.let { if (it == "penyedia") "provider" else it }
        if (role !in setOf("provider", "sponsor")) fail(404, "Peran tidak dikenal.")
        if (partnerOf(r.me)?.f?.get("full_name").txt().isBlank()) fail(400, "Lengkapi data diri terlebih dahulu.")
        if (roleStatus(r.me, role) != "active") r.me.roles[role] = "pending"
        mapOf("data" to mapOf("role" to role, "status" to roleStatus(r.me, role)),
            "message" to if (role == "provider") "Pendaftaran penyedia diterima. Selesaikan pembayaran pendaftaran." else "Data sponsor diterima dan menunggu verifikasi.")
    }
    post("/partner/phone-otp/send") { r ->
        val phone = normPhone(r.s("phone")).takeIf { it.length >= 9 } ?: fail(400, "Nomor HP tidak valid.")
        sendOtp("partner-phone:${r.me.id}:$phone", phone, "verifikasi nomor penyedia")
        ok("OTP sudah dikirim ke WhatsApp $phone.")
    }
    post("/partner/phone-otp/verify") { r ->
        val phone = normPhone(r.s("phone"))
        checkOtp("partner-phone:${r.me.id}:$phone", r.s("otp"))
        partner(r.me).f += mapOf("phone" to phone, "phone_verified" to true)
        ok("Nomor HP terverifikasi.")
    }
    get("/partner/sponsor-code/{code}") { r -> mapOf("data" to brief(sponsorByCode(r.p["code"]!!, r.me))) }
    post("/partner/uploads") { r ->
        val up = storeUpload(r.me, r.s("type"), r.s("file_name"), r.s("data_url"))
        mapOf("data" to mapOf("url" to uploadUrl(up), "storage_path" to up.path, "mime_type" to up.mime, "size" to up.bytes.size))
    }
    get("/partner/uploads/view") { r ->
        val up = uploads[r.q("path")]?.takeIf { it.public || it.ownerId == r.me.id } ?: fail(404, "Berkas tidak ditemukan.")
        Raw(up.bytes, up.mime)
    }
    get("/uploads/{path+}", open = true) { r ->
        val up = uploads[r.p["path"]]?.takeIf { it.public } ?: fail(404, "Berkas tidak ditemukan.")
        Raw(up.bytes, up.mime)
    }

    // ---- providers (own services first, so "me" is not read as an id) ----
    get("/providers/me/profiles") { r -> mapOf("data" to myServiceRows(r.me)) }
    post("/providers/me/profiles") { r ->
        Profile(nextId(), r.me.id, true).let { p -> saveLegacy(p, r).also { profiles[p.id] = p } }
    }
    put("/providers/me/profiles/{id}") { r -> saveLegacy(myService(r) as? Profile ?: fail(400, "Layanan ini disimpan lewat data keterampilan."), r) }
    delete("/providers/me/profiles/{id}") { r ->
        when (val t = myService(r)) {
            is Skill -> skills.remove(t.id)
            is Profile -> { profiles.remove(t.id); skills.values.removeAll { it.profileId == t.id } }
        }
        ok("Layanan dihapus.")
    }
    patch("/providers/me/profiles/{id}/active") { r ->
        val active = r.body.bool("is_active")
        when (val t = myService(r)) { is Skill -> t.f["is_active"] = active; is Profile -> t.f["is_active"] = active }
        ok(if (active) "Layanan diaktifkan." else "Layanan dinonaktifkan.")
    }
    get("/providers", open = true) { r ->
        val lat = r.q("lat").toDoubleOrNull()
        val lng = r.q("lng").toDoubleOrNull()
        val radius = r.q("radius_km").toDoubleOrNull()
        val wanted = words(r.q("q"))
        val category = r.q("category")
        val rows = profiles.values.filter { users[it.userId]?.deleted == false && it.f["is_active"] != false }
            .flatMap { p -> if (p.legacy) listOf(p to null) else skills.values.filter { it.profileId == p.id && it.f["is_active"] != false }.map { p to it } }
            .map { (p, s) -> providerRow(p, s, lat, lng) }
            .filter { row ->
                val hay = words(listOf("name", "skill", "category", "category_details", "description", "product_name", "city_name", "district_name", "village_name")
                    .joinToString(" ") { row[it].txt() })
                wanted.all { w -> hay.any { it.startsWith(w) } } &&
                    (category.isBlank() || category.equals(row["category"].txt(), true) || category == row["category_id"].txt()) &&
                    (radius == null || lat == null || lng == null || (row["distance_km"].dbl()?.let { it <= radius } ?: false)) &&
                    listOf("district" to "district_name", "village" to "village_name").all { (q, k) -> r.q(q).isBlank() || r.q(q).equals(row[k].txt(), true) }
            }
            .sortedWith(compareBy({ it["distance_km"].dbl() ?: Double.MAX_VALUE }, { -(it["rating_average"].dbl() ?: 0.0) }))
        mapOf("data" to rows)
    }
    get("/providers/{id}/reviews", open = true) { r ->
        val p = resolveProvider(r.p["id"]!!, "")?.first ?: fail(404, "Penyedia tidak ditemukan.")
        mapOf("data" to orders.values.filter { it.profileId == p.id && it.status == "done" && it.f["rating"].lng() > 0 }.sortedByDescending { it.id }.map(::orderJson))
    }
    get("/providers/{id}", open = true) { r ->
        val (p, s) = resolveProvider(r.p["id"]!!, "") ?: fail(404, "Penyedia tidak ditemukan.")
        mapOf("data" to providerRow(p, s))
    }

    // ---- orders ----
    post("/orders") { r -> orderJson(createOrder(r)) }
    get("/orders") { r -> mapOf("data" to orders.values.filter { it.consumerId == r.me.id }.sortedByDescending { it.id }.map(::orderJson)) }
    get("/orders/provider") { r -> mapOf("data" to orders.values.filter { ownerId(it) == r.me.id }.sortedByDescending { it.id }.map(::orderJson)) }
    patch("/orders/{id}/status") { r -> changeStatus(r) }
    post("/orders/{id}/rating") { r ->
        val o = order(r)
        if (o.consumerId != r.me.id) fail(403, "Hanya pemesan yang bisa memberi ulasan.")
        if (o.status != "done") fail(409, "Ulasan hanya untuk pesanan yang sudah selesai.")
        val rating = r.long("rating").toInt().takeIf { it in 1..5 } ?: fail(400, "Nilai rating harus 1 sampai 5.")
        val photos = r.body.strs("photo_urls").ifEmpty { listOf(r.s("photo_url")).filter(String::isNotBlank) }.take(3)
        o.f += mapOf("rating" to rating, "rating_comment" to r.s("comment"), "rating_photo_urls" to photos, "rating_photo_url" to photos.firstOrNull())
        ok("Terima kasih atas ulasan Anda.")
    }
    post("/orders/{id}/work-otp/send") { r ->
        val o = providerOrder(r)
        val purpose = workPurpose(r, o)
        val consumer = users.getValue(o.consumerId)
        val what = (if (purpose == "start_work") "mulai kerja" else "selesai kerja") + " pesanan ${o.f["order_number"].txt()}"
        sendOtp("work:${o.id}:$purpose", consumer.phone.ifBlank { consumer.email }, what)
        ok("OTP sudah dikirim ke WhatsApp pengguna.")
    }
    post("/orders/{id}/work-otp/verify") { r ->
        val o = providerOrder(r)
        val purpose = workPurpose(r, o)
        checkOtp("work:${o.id}:$purpose", r.s("otp"))
        if (purpose == "start_work") o.f["work_started_at"] = now() else { o.f["work_finished_at"] = now(); o.status = "provider_done" }
        mapOf("data" to orderJson(o), "message" to if (purpose == "start_work") "Pekerjaan dimulai." else "Pekerjaan selesai.")
    }
    post("/orders/{id}/chat") { r -> orderConversation(order(r)).let { mapOf("data" to convJson(it, r.me) + ("id" to it.id)) } }

    // ---- payment gateway stand-in: nothing here ever marks a payment paid ----
    post("/payment/quote") { r ->
        val skill = resolveProvider(r.s("provider_profile_id"), r.s("provider_skill_id"))?.second
        val conv = idOf(r.s("conversation_id"))?.let(conversations::get)?.takeIf { isParticipant(it, r.me) }
        val base = r.long("agreed_price").takeIf { it > 0 } ?: conv?.let(::lastOffer) ?: skill?.f?.get("price_min")?.lng()?.takeIf { it > 0 }
            ?: fail(400, "Harga belum disepakati.")
        val fee = pct(base, SERVICE_FEE_RATE)
        mapOf("base_amount" to base, "app_fee" to fee, "methods" to METHODS.map { m ->
            mapOf("code" to m.code, "label" to m.label, "gateway_fee" to m.fee(base + fee), "total_amount" to base + fee + m.fee(base + fee), "fee_note" to m.note)
        })
    }
    post("/payment/create-invoice") { r ->
        val o = order(r, "order_id")
        if (o.consumerId != r.me.id) fail(403, "Hanya pemesan yang bisa membayar pesanan ini.")
        invoiceJson(orderInvoice(o))
    }
    post("/payment/create-checkout") { r -> createOrder(r).let { invoiceJson(orderInvoice(it)) + ("checkout_id" to "chk-${it.id}") } }
    get("/payment/status/{id}") { r -> invoiceJson(latestInvoice(order(r).id) ?: fail(404, "Tagihan pesanan ini belum dibuat.")) }
    post("/payment/provider-registration") { r ->
        val u = r.me
        val method = r.s("payment_method").ifBlank { "QRIS" }
        if (registrationSettled(u.id)) fail(409, "Pendaftaran penyedia sudah aktif.")
        val reg = if (method == "PROMO_PROVIDER") {
            if (!freeProviderRegistration) fail(400, "Promo pendaftaran penyedia sedang tidak aktif.")
            Registration(u.id, method, null)
        } else registrations[u.id]?.takeIf { it.invoice?.status == "pending" && it.method == method }
            ?: Registration(u.id, method, newInvoice(u.id, null, method, REGISTRATION_FEE, 0))
        registrations[u.id] = reg
        // A fee the promotion waives is settled at once, as a paid one is.
        reg.invoice?.let(::invoiceJson) ?: mapOf("payment_id" to "promo-${u.id}", "payment_status" to "paid", "payment_method" to method,
            "amount" to REGISTRATION_FEE, "gateway_fee" to 0, "total_amount" to 0)
    }
    get("/payment/provider-registration/me") { r ->
        val reg = registrations[r.me.id]
        val f = partnerOf(r.me)?.f.orEmpty()
        // The invoice's fields, with payment_status "paid" once the provider role is active (paid, waived or seeded).
        mapOf("data" to reg?.invoice?.let(::invoiceJson).orEmpty() + mapOf("status" to when { reg == null -> "none"; reg.invoice == null -> "free"; else -> reg.invoice.status },
            "payment_status" to if (roleStatus(r.me, "provider") == "active") "paid" else reg?.invoice?.status.orEmpty(),
            "verification_status" to f["verification_status"].txt(), "role_status" to roleStatus(r.me, "provider"), "payment_method" to reg?.method.orEmpty(),
            "base_amount" to REGISTRATION_FEE, "total_amount" to (reg?.invoice?.total ?: 0L), "paid_at" to reg?.invoice?.paidAt,
            "verified_at" to f["verified_at"], "bank_name" to f["bank_name"], "bank_account_number" to f["bank_account_number"],
            "bank_account_holder_name" to f["bank_account_holder_name"], "bank_verified" to (f["bank_verified"] == true)))
    }
    get("/invoices/{id}", open = true) { r ->
        val i = invoices[r.p["id"]] ?: fail(404, "Tagihan tidak ditemukan.")
        val status = when (i.status) { "pending" -> "Belum dibayar"; "paid" -> "Sudah dibayar"; else -> i.status }
        Raw(("<!doctype html><html lang=\"id\"><head><meta charset=\"utf-8\"><title>Tagihan ${i.id}</title></head><body>" +
            "<h1>Tagihan ${i.id}</h1><p>Metode: ${i.method}</p><p>Total: ${rupiah(i.total)}</p><p>Status: $status</p>" +
            "<p>Halaman pengganti gateway pembayaran untuk pengujian: pembayaran tidak bisa dilakukan di sini.</p></body></html>").toByteArray(),
            "text/html; charset=utf-8")
    }

    // ---- chats ----
    post("/chats/start") { r ->
        val (p, s) = resolveProvider(r.s("provider_profile_id"), "") ?: fail(404, "Penyedia tidak ditemukan.")
        if (p.userId == r.me.id) fail(400, "Tidak bisa chat dengan layanan sendiri.")
        val c = conversations.values.lastOrNull { it.kind == "provider" && it.consumerId == r.me.id && it.profileId == p.id && it.orderId == null }
            ?: newConversation("provider", r.me.id, p.id, s?.id, null)
        s?.let { c.skillId = it.id }
        c.hiddenFor.remove(r.me.id)
        mapOf("data" to convJson(c, r.me) + ("id" to c.id))
    }
    post("/support-chats/orders/{id}/start") { r ->
        val o = order(r)
        val c = conversations.values.lastOrNull { it.kind == "support" && it.consumerId == r.me.id && it.orderId == o.id }
            ?: newConversation("support", r.me.id, null, null, o.id)
        c.hiddenFor.remove(r.me.id)
        mapOf("data" to convJson(c, r.me) + ("id" to c.id))
    }
    for ((base, kind) in listOf("/chats" to "provider", "/support-chats" to "support")) {
        get(base) { r ->
            mapOf("data" to conversations.values.filter { it.kind == kind && isParticipant(it, r.me) && r.me.id !in it.hiddenFor }
                .sortedByDescending { it.updatedAt }.map { convJson(it, r.me) })
        }
        get("$base/{id}/messages") { r -> conversation(r.p["id"]!!, r.me).let { c -> mapOf("data" to messages.filter { it.convId == c.id }.map(::messageJson)) } }
        post("$base/{id}/messages") { r -> sendMessage(r) }
        delete("$base/{id}") { r -> conversation(r.p["id"]!!, r.me).hiddenFor += r.me.id; ok("Percakapan dihapus.") }
    }
    patch("/chats/{id}/read") { r ->
        val c = conversation(r.p["id"]!!, r.me)
        messages.lastOrNull { it.convId == c.id }?.let { c.lastRead[r.me.id] = it.id }
        ok("Percakapan sudah dibaca.")
    }

    // ---- complaints ----
    post("/complaints/orders/{id}") { r -> submitComplaint(r, byProvider = false) }
    post("/complaints/provider/orders/{id}") { r -> submitComplaint(r, byProvider = true) }
    post("/complaints/{id}/respond") { r -> respondComplaint(r) }
    post("/complaints/{id}/evidence-from-chat") { r -> complaintEvidence(r) }

    // ---- balances and withdrawals ----
    get("/provider/balance") { r -> mapOf("data" to ledger(r.me).balance()) }
    get("/provider/referral-balance") { r ->
        val l = ledger(r.me)
        val bank = bankOf(r.me)
        mapOf("data" to l.balance() + mapOf("transactions" to l.referralTx, "provider_transactions" to l.providerTx,
            "is_active_sponsor" to (roleStatus(r.me, "sponsor") == "active"), "bank_ready" to (bank != null)) +
            BANK_KEYS.associateWith { bank?.get(it).orEmpty() } +
            mapOf("total_referral_income" to l.income(l.referralTx), "total_referral_withdrawal" to l.withdrawn(l.referralTx),
                "total_provider_withdrawal" to l.withdrawn(l.providerTx)))
    }
    post("/provider/withdraw") { r -> withdraw(r) }
    put("/provider/withdrawal-account") { r ->
        val account = BANK_KEYS.associateWith { r.s(it) }
        if (account.values.any(String::isBlank)) fail(400, "Nama bank, nomor rekening dan nama pemilik wajib diisi.")
        if (account.getValue("bank_account_number").let { n -> n.length < 6 || !n.all(Char::isDigit) }) fail(400, "Nomor rekening tidak valid.")
        r.me.withdrawalAccount = account
        ok("Rekening tersimpan dan menunggu verifikasi.")
    }

    // ---- affiliate ----
    post("/affiliate/attach") { r ->
        attachReferrer(r.me, r.s("referral_code").ifBlank { fail(400, "Kode referral wajib diisi.") })
        ok("Kode referral berhasil dipasang.")
    }
    get("/affiliate/me") { r -> affiliate(r.me) }
    get("/affiliate/referrals") { r ->
        mapOf("data" to mapOf("referrals" to live().filter { it.referrerId == r.me.id }.map { d ->
            val mine = orders.values.filter { it.consumerId == d.id }
            mapOf("user_id" to d.id.toString(), "name" to d.name, "order_count" to mine.size, "last_transaction_at" to mine.maxOfOrNull { it.createdAt }.orEmpty(),
                "status" to when { roleStatus(d, "provider") == "active" -> "Penyedia"; roleStatus(d, "sponsor") == "active" -> "Sponsor"; else -> "Pengguna" })
        }))
    }

    // ---- catalog, promotions, banners, AI intent ----
    get("/promotions", open = true) { mapOf("data" to mapOf("free_provider_registration" to freeProviderRegistration)) }
    get("/service-categories", open = true) {
        mapOf("data" to categories.map { c ->
            mapOf("id" to c["id"], "name" to c["name"], "icon_url" to "", "details" to (c["details"] as? List<*>).orEmpty().map { d ->
                (d as Map<*, *>).let { mapOf("id" to it["id"], "category_id" to c["id"], "name" to it["name"]) }
            })
        })
    }
    get("/banners", open = true) {
        mapOf("data" to banners.map { mapOf("id" to it["id"], "slot_number" to it["slot_number"], "image_url" to "$baseUrl/static/${it["image"].txt()}", "target_url" to it["target_url"]) })
    }
    get("/static/{name}", open = true) { r ->
        val name = r.p["name"]!!.takeIf { it.matches(Regex("[A-Za-z0-9._-]+")) && ".." !in it } ?: fail(404, "Berkas tidak ditemukan.")
        Raw(readData("static/$name") ?: fail(404, "Berkas tidak ditemukan."), if (name.endsWith(".png")) "image/png" else "application/octet-stream")
    }
    post("/ai/service-intent", open = true) { r -> mapOf("data" to intent(r.s("text"))) }

    // ---- region lists (emsifa shape: bare JSON arrays) ----
    get("/regions/provinces.json", open = true) { regions["provinces"].orEmpty() }
    get("/regions/regencies/{id}.json", open = true) { r -> regionChildren("regencies", "provinces", "province_id", r.p["id"]!!) }
    get("/regions/districts/{id}.json", open = true) { r -> regionChildren("districts", "regencies", "regency_id", r.p["id"]!!) }
    get("/regions/villages/{id}.json", open = true) { r -> regionChildren("villages", "districts", "district_id", r.p["id"]!!) }
}
