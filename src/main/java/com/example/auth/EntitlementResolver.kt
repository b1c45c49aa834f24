/*
 * Converts a loosely typed map snapshot into AccountEntitlements with parse, then derives a
 * ResolvedAccess decision from it with resolve. Both device ids pass through normalizeDeviceId, so
 * the stored id and this device's id match despite dashes, spaces or letter case. resolve treats a
 * null ledger as default AccountEntitlements and combines it with a local manual-key flag and a
 * caller-supplied clock.
 */
package com.example.auth

/**
 * Pure, Android-free resolution of the cloud entitlements ledger into an access decision.
 */
object EntitlementResolver {

    /** Builds [AccountEntitlements] from a plain-map snapshot; returns null when it is malformed. */
    fun parse(raw: Any?): AccountEntitlements? {
        // Only a map with a numeric version is accepted, since version is the one field with no
        // fallback.
        val root = raw as? Map<*, *> ?: return null
        if (root["version"] !is Number) return null

        // Missing sections become empty maps. Strings then default to "NONE", numbers to 0L, and
        // flags to false, because only a literal true passes the == true checks.
        val workspaceZero = root["workspaceZero"] as? Map<*, *> ?: emptyMap<Any, Any>()
        val subscription = root["subscription"] as? Map<*, *> ?: emptyMap<Any, Any>()

        return AccountEntitlements(
            version = (root["version"] as Number).toInt(),
            admin = root["admin"] == true,
            workspaceZero = WorkspaceZeroGrant(
                active = workspaceZero["active"] == true,
                source = workspaceZero["source"] as? String ?: "NONE",
                deviceId = normalizeDeviceId(workspaceZero["deviceId"] as? String),
                grantedAt = (workspaceZero["grantedAt"] as? Number)?.toLong() ?: 0L,
                deviceClaimedAt = (workspaceZero["deviceClaimedAt"] as? Number)?.toLong() ?: 0L
            ),
            subscription = SubscriptionGrant(
                plan = subscription["plan"] as? String ?: "NONE",
                status = subscription["status"] as? String ?: "NONE",
                currentPeriodEnd = (subscription["currentPeriodEnd"] as? Number)?.toLong() ?: 0L,
                accessUntil = (subscription["accessUntil"] as? Number)?.toLong() ?: 0L,
                autoRenew = subscription["autoRenew"] == true,
                cancelledAt = (subscription["cancelledAt"] as? Number)?.toLong() ?: 0L
            ),
            updatedAt = (root["updatedAt"] as? Number)?.toLong() ?: 0L
        )
    }

    fun resolve(
        entitlements: AccountEntitlements?,
        thisDeviceId: String,
        hasLocalManualKey: Boolean,
        // Current time in ms, checked against the subscription's access window.
        trustedNow: Long
    ): ResolvedAccess {
        val device = normalizeDeviceId(thisDeviceId)
        val ent = entitlements ?: AccountEntitlements()
        val wz = ent.workspaceZero
        val sub = ent.subscription

        val cloudActive = wz.active
        // The isNotEmpty check stops a blank device id from matching an unbound grant, whose
        // deviceId is also empty.
        val cloudOnThisDevice = cloudActive && device.isNotEmpty() && wz.deviceId == device

        // Admin or a local manual key grants both ownership and on-device use regardless of cloud
        // state.
        val ownsWorkspaceZero = ent.admin || cloudActive || hasLocalManualKey
        val workspaceZeroOnThisDevice = ent.admin || cloudOnThisDevice || hasLocalManualKey

        // The cloud source wins over the local key whenever the cloud grant is active.
        val source = when {
            cloudActive -> wz.source
            hasLocalManualKey -> "LEGACY_6K"
            else -> "NONE"
        }

        val sourceTransferable = WorkspaceZeroSource.TRANSFERABLE.contains(wz.source)
        // An active grant not on this device is either bound elsewhere or not yet bound, and these
        // two flags split on that. Moving is then allowed for any unbound grant, but only for
        // transferable sources when bound.
        val workspaceZeroOnAnotherDevice = !workspaceZeroOnThisDevice && cloudActive && wz.deviceId.isNotEmpty()
        val needsFirstDeviceClaim = !workspaceZeroOnThisDevice && cloudActive && wz.deviceId.isEmpty()

        val statusInSate = sub.status == "ACTIVE" ||
            sub.status == "CANCELLED" ||
            sub.status == "PAST_DUE"
        // An accessUntil of 0 denies access. The end is inclusive, so trustedNow 1000 with
        // accessUntil 1000 is still valid.
        val periodValid = sub.accessUntil > 0 && trustedNow <= sub.accessUntil
        val personalActive = ent.admin || (sub.plan != "NONE" && statusInSate && periodValid)

        // For example, CANCELLED with accessUntil 500 at trustedNow 600 becomes EXPIRED. Other
        // statuses pass through unchanged.
        val effectiveStatus = when {
            sub.plan == "NONE" -> "NONE"
            statusInSate && !periodValid -> "EXPIRED"
            else -> sub.status
        }

        return ResolvedAccess(
            isAdmin = ent.admin,
            ownsWorkspaceZero = ownsWorkspaceZero,
            workspaceZeroSource = source,
            hasWorkspaceZeroOnThisDevice = workspaceZeroOnThisDevice,
            workspaceZeroOnOtherDevice = workspaceZeroOnAnotherDevice,
            canMoveWorkspaceZeroHere = (workspaceZeroOnAnotherDevice && sourceTransferable) || needsFirstDeviceClaim,
            needsFirstDeviceClaim = needsFirstDeviceClaim,
            registeredDeviceId = wz.deviceId,
            hasPersonalVault = personalActive,
            subscriptionPlan = sub.plan,
            subscriptionStatus = effectiveStatus,
            subscriptionPeriodEnd = sub.currentPeriodEnd,
            subscriptionAccessUntil = sub.accessUntil
        )
    }

    /** Normalizes a raw machine key / device id into the fingerprint form used for matching. */
    fun normalizeDeviceId(raw: String?): String {
        // Null or blank input gives "", which resolve treats as no device. For example, " ab-12 cd
        // " becomes "AB12CD".
        if (raw.isNullOrBlank()) return ""
        return raw.trim().replace("-", "").replace(" ", "").uppercase()
    }
}
