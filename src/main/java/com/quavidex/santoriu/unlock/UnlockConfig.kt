package com.quavidex.santoriu.unlock

import kotlinx.serialization.Serializable

/**
 * Defaults let a config missing any key still decode.
 */
@Serializable
data class UnlockConfig(
    val claim_link: String = "",

    // Invite link (optional). Ja tukšs, izmanto claim_link.
    val invite_link: String = "",
    // Otrais invite link (optional). Ja tukšs, izmanto invite1().
    val invite_link_2: String = "",

    val temu_package: String = "com.einnovation.temu",
    val wait_seconds: Int = 15,
    val wait_signup: Int = 10,
    val wait_accept1: Int = 10,
    val wait_accept2: Int = 10,

    val enabled: Boolean = true,

    // Re-lock logika - pēc N stundām.
    val relock_hours: Double = 5.0,
    val relock_enabled: Boolean = true,

    // Force update logika.
    val latest_version: Int = 0,
    val min_version: Int = 0,
    val force_update: Boolean = false,
    val update_url: String = "",
    val update_message: String = "",
    val update_version_name: String = "",
) {
    fun invite1(): String = if (invite_link.isNotBlank()) invite_link else claim_link
    /**
     * Falls back through invite1() to claim_link, so both invites can be the same link. The result
     * is blank when all three links are blank.
     */
    fun invite2(): String = if (invite_link_2.isNotBlank()) invite_link_2 else invite1()
    // Atkārto invite1.
    fun inviteOrClaim(): String = invite1()
    // Per-step wait helperi. Fallback uz wait_seconds, ja vērtība nav pozitīva.
    fun waitSignup(): Int = if (wait_signup > 0) wait_signup else wait_seconds
    /**
     * wait_seconds is used unchecked and may itself be zero or negative.
     */
    fun waitAccept1(): Int = if (wait_accept1 > 0) wait_accept1 else wait_seconds
    fun waitAccept2(): Int = if (wait_accept2 > 0) wait_accept2 else wait_seconds
    /**
     * Returns 0 when relock is off or the hours are not positive, so 0 means no relock. Otherwise
     * 5.0 hours gives 18,000,000 ms, and 1.5 hours gives 5,400,000 ms.
     */
    fun relockMs(): Long = if (!relock_enabled || relock_hours <= 0.0) 0L else (relock_hours * 3_600_000).toLong()
}
