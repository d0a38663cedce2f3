/*
 * Keeps this device's anonymous chat identity and local chat settings in one private
 * SharedPreferences file, and reads each value again on every access. The uid is derived once from
 * ANDROID_ID, manufacturer and model, or from a random UUID, and is then stored so later reads
 * return the same string. Owner status comes from that uid and controls the default name, profile
 * editing, locking and admin rights. Profile data comes in through hydrateProfile and
 * saveLocalAvatar and goes out through profile(). All writes use apply(), so they are written to
 * disk asynchronously.
 */
package com.quavidex.santoriu.chat

import android.content.Context
import android.net.Uri
import android.provider.Settings
import com.quavidex.santoriu.BuildConfig

/** The local, anonymous chat identity. */
class Identity(context: Context) {

    // applicationContext — не держим ссылку на Activity/View.
    private val appContext = context.applicationContext
    private val sp = context.getSharedPreferences("santoryu_chat", Context.MODE_PRIVATE)
    /**
     * Stable per-device id: derived once from the device and then kept in
     * preferences. The first call also logs the uid and whether it is the
     * owner device.
     */
    val uid: String get() {
        // Only the first read stores a fingerprint. If the stored value is removed, a new one is
        // derived, and it differs from the old one whenever the random-UUID branch runs.
        val stable = sp.getString("uid", null) ?: run {
            val fp = deviceFingerprint()
            sp.edit().putString("uid", fp).apply()
            fp
        }
        // The flag is an instance field, so every new Identity logs the uid once more.
        if (!loggedUid) {
            loggedUid = true
            android.util.Log.i(
                "SantoryuUID",
                "uid=$stable owner=${stable == "dev-144d38de33914a988fba7cde"}"
            )
        }
        return stable
    }

    private var loggedUid = false

    /** ANDROID_ID where it's real; random UUID only when it's masked. */
    private fun deviceFingerprint(): String {
        // Any exception from the settings lookup counts as having no ANDROID_ID and leads to the
        // random branch.
        val androidId = try {
            Settings.Secure.getString(
                appContext.contentResolver, Settings.Secure.ANDROID_ID
            )
        } catch (_: Exception) {
            null
        }
        // A new random UUID is made on each call, so the id stays stable only because uid stores
        // it.
        return if (androidId.isNullOrBlank() || androidId == "9774d56d682e549c") {
            // no usable ANDROID_ID — a random id instead
            java.util.UUID.randomUUID().toString()
        } else {
            // SHA-256 gives 32 bytes, which "%02x" turns into 64 hex characters (byte -1 becomes
            // "ff"). take(24) keeps the first 24, so the uid is 28 characters including "dev-".
            val raw = "$androidId|${android.os.Build.MANUFACTURER}|${android.os.Build.MODEL}"
            val hash = java.security.MessageDigest.getInstance("SHA-256")
                .digest(raw.toByteArray())
            "dev-" + hash.joinToString("") { "%02x".format(it) }.take(24)
        }
    }

    /** True if THIS device is one of the owner devices. */
    fun isOwnerDevice(): Boolean {
        return isOwnerUid(uid)
    }

    /**
     * The constant is split on commas so it can list several uids. Each entry is trimmed and then
     * compared exactly.
     */
    companion object {
        /** Whether [uid] is one of the owner devices (also the admin mark on their messages). */
        fun isOwnerUid(uid: String): Boolean = "dev-144d38de33914a988fba7cde".split(",").any { it.trim() == uid }
    }

    var name: String
        get() {
            val v = sp.getString("name", "") ?: ""
            // The default name applies only when the stored name is blank on the owner device. The
            // setter stores names trimmed.
            if (v.isBlank() && isOwnerDevice()) return "Santoryu"
            return v
        }
        set(v) { sp.edit().putString("name", v.trim()).apply() }

    var avatar: Int
        get() = sp.getInt("avatar", 0)
        set(v) { sp.edit().putInt("avatar", v).apply() }

    var avatarUrl: String?
        get() = sp.getString("avatar_url", null)?.takeIf { it.isNotBlank() }
        set(v) { sp.edit().putString("avatar_url", v).apply() }

    /**
     * The locally cached own avatar (file:// URI). Re-derived from the file
     * and stored again if the saved value is missing; null without the file.
     */
    var localAvatarUri: String?
        get() {
            val v = sp.getString("avatar_local_uri", null)?.takeIf { it.isNotBlank() }
            // A stored URI is returned only while the file exists. If the file is gone, null is
            // returned even though the stale value stays in preferences.
            if (v != null && localAvatarFile.exists()) return v
            // The file exists but no URI was saved, so the URI is rebuilt from the file and
            // written back.
            if (localAvatarFile.exists()) {
                val repaired = Uri.fromFile(localAvatarFile).toString()
                sp.edit().putString("avatar_local_uri", repaired).apply()
                return repaired
            }
            return null
        }
        private set(v) { sp.edit().putString("avatar_local_uri", v).apply() }

    private val profileDir = java.io.File(appContext.filesDir, "profile")
    private val localAvatarFile = java.io.File(profileDir, "avatar.jpg")

    /**
     * The URI is stored only after writeBytes returns. If the write throws, the previous URI
     * stays.
     */
    fun saveLocalAvatar(bytes: ByteArray) {
        profileDir.mkdirs()
        localAvatarFile.writeBytes(bytes)
        localAvatarUri = Uri.fromFile(localAvatarFile).toString()
    }

    /** True once a name and an avatar exist (always for the owner device). */
    val hasProfile: Boolean
        get() = isOwnerDevice() || (
            name.isNotBlank() &&
                (!avatarUrl.isNullOrBlank() || !localAvatarUri.isNullOrBlank())
            )

    /**
     * A non-owner can edit only while the profile is unlocked and still incomplete. Once a name
     * and an avatar exist, editing stops even without the lock.
     */
    val canEditProfile: Boolean
        get() = isOwnerDevice() || (!profileLocked && !hasProfile)

    /** Locks the profile against further edits (never on the owner device). */
    fun lockProfile() {
        if (isOwnerDevice()) return
        profileLocked = true
    }

    /**
     * Applies a loaded profile. If it has both a name and an avatar URL,
     * editing is locked (except on the owner device).
     */
    fun hydrateProfile(profile: ChatProfile) {
        // A blank name never overwrites the stored one, and a null or blank URL keeps the old URL.
        // The avatar index is always replaced.
        if (profile.name.isNotBlank()) name = profile.name
        avatar = profile.avatar
        profile.avatarUrl?.takeIf { it.isNotBlank() }?.let { avatarUrl = it }
        // The lock depends on the incoming profile's fields, not on the values already stored.
        if (!isOwnerDevice() && profile.name.isNotBlank() && !profile.avatarUrl.isNullOrBlank()) {
            profileLocked = true
        }
    }

    var profileLocked: Boolean
        get() = sp.getBoolean("profile_locked", false)
        private set(v) { sp.edit().putBoolean("profile_locked", v).apply() }

    /** The current user profile. */
    fun profile(): ChatProfile = ChatProfile(name, avatar, avatarUrl)

    private var unlocked: Boolean
        get() = sp.getBoolean("admin_unlocked", false)
        set(v) { sp.edit().putBoolean("admin_unlocked", v).apply() }

    val isAdmin: Boolean get() = isOwnerDevice() || unlocked

    /** Enter the administrator code. Returns true if it is correct. */
    fun unlockAdmin(code: String): Boolean {
        // The input is trimmed and then compared exactly. The unlock persists, and nothing in this
        // class clears it.
        val ok = code.trim() == BuildConfig.ADMIN_CODE
        if (ok) unlocked = true
        return ok
    }

    // --- Local list of blocked peers (by uid). ---
    val blocked: Set<String> get() =
        sp.getStringSet("blocked", emptySet())?.toSet() ?: emptySet()

    fun setBlocked(uid: String, block: Boolean) {
        // The set is copied because Android forbids modifying the set that getStringSet returns.
        // Adding an existing uid or removing a missing one leaves it unchanged.
        val set = blocked.toMutableSet()
        if (block) set.add(uid) else set.remove(uid)
        sp.edit().putStringSet("blocked", set).apply()
    }

    fun isBlocked(uid: String): Boolean = uid in blocked

    /** Keys of the last 8 used reactions. */
    val recentEmojis: List<String> get() =
        sp.getString("recent_emojis", "")?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() } ?: emptyList()

    private fun setRecentEmojis(v: List<String>) {
        sp.edit().putString("recent_emojis", v.joinToString(",")).apply()
    }

    fun pushRecentEmoji(key: String) {
        // With [a,b,c], pushing b gives [b,a,b,c], which distinct() reduces to [b,a,c]. Once the
        // list passes 8 entries, the oldest falls off the end.
        val list = (listOf(key) + recentEmojis).distinct().take(8)
        setRecentEmojis(list)
    }

    /** Whether the Rules screen has been read at least once. */
    var rulesSeen: Boolean
        get() = sp.getBoolean("rules_seen", false)
        set(v) { sp.edit().putBoolean("rules_seen", v).apply() }

    /** Whether the rules banner has been shown. */
    var rulesBannerSeen: Boolean
        get() = sp.getBoolean("rules_banner_seen", false)
        set(v) { sp.edit().putBoolean("rules_banner_seen", v).apply() }

    /** Whether chat sounds are enabled. */
    var soundEnabled: Boolean
        get() = sp.getBoolean("sound_enabled", true)
        set(v) { sp.edit().putBoolean("sound_enabled", v).apply() }

    // --- Local profanity-strike counter + temporary self-mute. ---
    // [muteUntil] is an epoch-ms deadline; [isLocallyMuted] is true until it passes.
    var profanityStrikes: Int
        get() = sp.getInt("prof_strikes", 0)
        set(v) { sp.edit().putInt("prof_strikes", v).apply() }

    var muteUntil: Long
        get() = sp.getLong("mute_until", 0L)
        set(v) { sp.edit().putLong("mute_until", v).apply() }

    /**
     * muteUntil defaults to 0, so a device with no stored deadline is never muted.
     */
    val isLocallyMuted: Boolean get() = System.currentTimeMillis() < muteUntil
}
