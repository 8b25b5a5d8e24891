package com.teldedex.app.ui

import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile

/**
 * The two calls run in sequence; if either throws, no profile is returned.
 */
internal suspend fun refreshCurrentProfile(token: String): ConsumerProfile {
    val freshProfile = BackendApi.fetchMe(token)
    val roleStatuses = BackendApi.fetchPartnerRoleStatuses(token)
    // Blank statuses on the profile fall back to the partner role statuses.
    return freshProfile.copy(
        sponsorVerificationStatus = freshProfile.sponsorVerificationStatus.ifBlank { roleStatuses.sponsorStatus },
        providerVerificationStatus = freshProfile.providerVerificationStatus.ifBlank { roleStatuses.providerStatus },
        sponsorRoleStatus = freshProfile.sponsorRoleStatus.ifBlank { roleStatuses.sponsorStatus },
        providerRoleStatus = freshProfile.providerRoleStatus.ifBlank { roleStatuses.providerStatus }
    )
}
