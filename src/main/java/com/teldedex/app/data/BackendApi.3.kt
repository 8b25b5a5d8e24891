package com.teldedex.app.data

import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.model.ServiceOrder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Saves every skill in one PUT. The photo, video and portfolio files are uploaded first and the
 * resulting URLs are shared by every skill.
 */
object BackendApi {
    private fun savePartnerSkills(form: ProviderProfileForm, token: String) {
        val photoUrl = form.photoUri?.let { uploadPartnerFile(token, "profile", "foto-profil-layanan.jpg", it) }
        val promotionVideoUrl = form.promotionVideoUri?.let { uploadPartnerFile(token, "video", "video-promosi.mp4", it) }
        val uploadedPortfolio = form.portfolioImages.mapIndexed { index, image ->
            uploadPartnerFile(token, "portfolio", "portfolio-$index.jpg", image)
        }
        val skillsJson = JSONArray()
        // If categoryDetails is empty, an empty "skills" array is still sent.
        form.categoryDetails.forEach { skillName ->
            val detail = form.skillDetails[skillName]
            // provider_skill_id comes from form.id: "partner-skill-42" and "42" both give 42. Any
            // other id gives null. Missing details fall back to "new" and "lt_1_year", and blank
            // ids or non-positive prices are sent as null.
            skillsJson.put(
                JSONObject()
                    .put("provider_skill_id", form.id.removePrefix("partner-skill-").toLongOrNull())
                    .put("category_id", detail?.categoryId?.takeIf { it.isNotBlank() })
                    .put("skill_id", detail?.skillId?.takeIf { it.isNotBlank() })
                    .put("category_name", form.category)
                    .put("skill_name", skillName)
                    .put("product_name", form.productName.takeIf { it.isNotBlank() })
                    .put("product_description", form.productDescription.takeIf { it.isNotBlank() })
                    .put("skill_level_claim", detail?.skillLevelClaim ?: "new")
                    .put("experience_bucket", detail?.experienceBucket ?: "lt_1_year")
                    .put("previous_work", detail?.previousWork.orEmpty())
                    .put("self_description", detail?.selfDescription.orEmpty())
                    .put("profile_photo_url", photoUrl)
                    .put("promotion_video_url", promotionVideoUrl)
                    .put("price_min", detail?.priceMin?.takeIf { it > 0L })
                    .put("price_max", detail?.priceMax?.takeIf { it > 0L })
                    .put("tools", detail?.tools.orEmpty().toJsonArray())
                    .put("portfolio_urls", (detail?.portfolioUrls.orEmpty() + uploadedPortfolio).distinct().toJsonArray())
                    .put("is_active", true),
            )
        }
        putJson(
            path = "/partner/me/skills",
            token = token,
            body = JSONObject().put("skills", skillsJson),
        )
    }

    // Only inline data URLs are uploaded; any other value is treated as an existing URL.
    private fun uploadPartnerFile(token: String, type: String, fileName: String, dataUrl: String): String {
        if (!dataUrl.startsWith("data:", ignoreCase = true)) return dataUrl
        val response = postJson(
            path = "/partner/uploads",
            token = token,
            body = JSONObject().put("type", type).put("file_name", fileName).put("data_url", dataUrl),
        )
        // The upload result may be wrapped in "data" or sit at the top level.
        val data = response.optJSONObject("data") ?: response
        // The isNull check keeps a JSON null "url" from being read as the text "null". With no
        // usable url, storage_path is returned, and if that is also missing the result is "".
        val publicUrl = if (data.isNull("url")) "" else data.optString("url")
        return publicUrl.ifBlank { data.optString("storage_path") }
    }

    fun saveLegacyProviderProfile(form: ProviderProfileForm, token: String): ProviderProfileForm {
        // A numeric id means the profile already exists on the backend and is updated in place.
        // Any other id is created with a POST.
        val isBackendProfile = form.id.toLongOrNull() != null
        val response = if (isBackendProfile) {
            putJson("/providers/me/profiles/${form.id}", token, form.toJson())
        } else {
            postJson("/providers/me/profiles", token, form.toJson())
        }
        // If the response has no positive id, the form is returned unchanged with its original id.
        val backendId = response.optLong("id", form.id.toLongOrNull() ?: 0L)
        return if (backendId > 0L) form.copy(id = backendId.toString()) else form
    }

    fun fetchMyProviderProfiles(token: String): List<ProviderProfileForm> {
        return getJson("/providers/me/profiles", token).optJSONArray("data")?.toProviderForms().orEmpty()
    }

    fun deleteProviderProfile(providerId: String, token: String): String {
        // The server message wins. The fixed text is used only when that message is blank or
        // missing.
        return deleteJson("/providers/me/profiles/$providerId", token)
            .optString("message")
            .ifBlank { "Layanan diperbarui." }
    }

    fun updateProviderActive(providerId: String, isActive: Boolean, token: String) {
        patchJson(
            path = "/providers/me/profiles/$providerId/active",
            token = token,
            body = JSONObject().put("is_active", isActive),
        )
    }

    fun startChat(providerId: String, token: String): String {
        // getJSONObject and getLong throw JSONException when "data" or its id is missing, rather
        // than returning an empty id.
        return postJson(
            path = "/chats/start",
            token = token,
            body = JSONObject().put("provider_profile_id", providerId),
        ).getJSONObject("data").getLong("id").toString()
    }

    fun startOrderChat(orderId: String, token: String): String {
        return postJson("/orders/$orderId/chat", token, JSONObject())
            .getJSONObject("data").getLong("id").toString()
    }

    fun startSupportOrderChat(orderId: String, token: String): String {
        return postJson("/support-chats/orders/$orderId/start", token, JSONObject())
            .getJSONObject("data").getLong("id").toString()
    }

    // Falls back to a provider chat when the order chat cannot be opened.
    fun openOrderChat(order: ServiceOrder, token: String): String {
        // Any failure of the order chat, including network errors, triggers the fallback. The
        // original error is rethrown only when there is no provider to fall back to.
        return runCatching { startOrderChat(order.id, token) }.getOrElse { error ->
            if (order.providerId.isBlank()) throw error
            startChat(order.providerId, token)
        }
    }

    fun fetchChatMessages(conversationId: String, token: String): List<ChatMessage> {
        return getJson("/chats/$conversationId/messages", token).optJSONArray("data")?.toChatMessages().orEmpty()
    }

    fun fetchSupportChatMessages(conversationId: String, token: String): List<ChatMessage> {
        // Support ids may carry a "support-" prefix, which the endpoint does not accept. Ids
        // without it pass through as they are.
        val supportConversationId = conversationId.removePrefix("support-")
        return getJson("/support-chats/$supportConversationId/messages", token).optJSONArray("data")?.toChatMessages().orEmpty()
    }

    fun markConversationRead(conversationId: String, token: String) {
        patchJson("/chats/$conversationId/read", token, JSONObject())
    }

    fun fetchConversations(token: String, currentUserName: String): List<ChatConversation> {
        val providerConversations = getJson("/chats", token).optJSONArray("data")
            ?.toConversations(currentUserName)
            .orEmpty()
        // A failing support list is dropped so provider chats still load. A failure of the
        // provider list is thrown.
        val supportResponse = runCatching { getJson("/support-chats", token) }.getOrNull()
        val supportConversations = supportResponse?.optJSONArray("data")
            ?.toConversations(currentUserName)
            .orEmpty()
        // Newest first, across both kinds of conversation.
        return (providerConversations + supportConversations).sortedByDescending { it.updatedAt }
    }

    fun deleteConversation(conversationId: String, token: String) {
        deleteJson("/chats/$conversationId", token)
    }

    fun deleteSupportConversation(conversationId: String, token: String) {
        val supportConversationId = conversationId.removePrefix("support-")
        deleteJson("/support-chats/$supportConversationId", token)
    }

    fun sendChatMessage(conversationId: String, token: String, body: String): String {
        return postJson(
            path = "/chats/$conversationId/messages",
            token = token,
            body = JSONObject().put("message_type", "text").put("body", body),
        ).optString("id")
    }

    fun sendJobRequest(conversationId: String, token: String, body: String): String {
        return postJson(
            path = "/chats/$conversationId/messages",
            token = token,
            body = JSONObject().put("message_type", "text").put("job_request", true).put("body", body),
        ).optString("id")
    }

    fun sendSupportChatMessage(conversationId: String, token: String, body: String) {
        val supportConversationId = conversationId.removePrefix("support-")
        postJson(
            path = "/support-chats/$supportConversationId/messages",
            token = token,
            body = JSONObject().put("message_type", "text").put("body", body),
        )
    }

    fun sendChatImage(conversationId: String, token: String, imageDataUrl: String, caption: String = "") {
        postJson(
            path = "/chats/$conversationId/messages",
            token = token,
            body = JSONObject()
                .put("message_type", "image")
                .put("body", caption)
                .put("image_url", imageDataUrl),
        )
    }

    fun sendChatLocation(conversationId: String, token: String, label: String) {
        postJson(
            path = "/chats/$conversationId/messages",
            token = token,
            body = JSONObject()
                .put("message_type", "location")
                .put("body", label)
                .put("location_label", label),
        )
    }

    /**
     * A missing, zero or negative id is returned as "". sendChatMessage returns "" only when "id"
     * is absent.
     */
    fun sendChatOffer(conversationId: String, token: String, offerPrice: Long): String {
        return postJson(
            path = "/chats/$conversationId/messages",
            token = token,
            body = JSONObject()
                .put("message_type", "offer")
                .put("body", "Nego harga")
                .put("offer_price", offerPrice),
        ).optLong("id", 0L).takeIf { it > 0L }?.toString().orEmpty()
    }

    fun registerFcmToken(token: String, fcmToken: String) {
        postJson(
            path = "/me/fcm-token",
            token = token,
            body = JSONObject().put("fcm_token", fcmToken),
        )
    }

    @Throws(JSONException::class)
    fun attachReferral(token: String, referralCode: String) {
        postJson(
            path = "/affiliate/attach",
            token = token,
            body = JSONObject().put("referral_code", referralCode),
        )
    }
}
