/*
 * Keeps the vault lock settings in an encrypted preference file: the lock mode, the owner email,
 * salted hashes of a master password or PIN, a sync secret and a failed-attempt counter. Setters
 * create a fresh salt and PBKDF2 hash and write it in one editor together with the mode and the
 * owner. Verifiers recompute the hash with the stored salt and compare it with the stored one. A
 * match rehashes legacy SHA-256 entries and resets the failure count, while a mismatch feeds the
 * exponential lockout in isVaultLockedOut. Most reads and writes sit in runCatching, so a failing
 * store yields None, null or false instead of throwing.
 */
package com.veldevan.privacypro.data.vault

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.veldevan.privacypro.data.premium.currentAuthEmail
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * These keys name entries inside the encrypted file, so renaming one leaves any value already
 * stored under it unreachable.
 */
private const val PREFS_FILE = "vault_security"
private const val KEY_MODE = "lock_mode"
private const val KEY_OWNER_EMAIL = "owner_email"
private const val KEY_PWD_HASH = "master_password_hash"
private const val KEY_PWD_SALT = "master_password_salt"
private const val KEY_PIN_HASH = "pin_hash"
private const val KEY_PIN_SALT = "pin_salt"
private const val KEY_SYNC_SECRET = "vault_sync_secret"
private const val KEY_FAILED_ATTEMPTS = "fail_count"
private const val KEY_LAST_FAILED_ATTEMPT_MS = "last_fail_ms"
/**
 * Lockout starts at the fifth recorded failure, with a base cooldown of 8 seconds.
 */
private const val FAIL_LOCKOUT_THRESHOLD = 5
private const val COOLDOWN_MS = 8_000L
/**
 * Only PBKDF2 hashes carry this prefix, and matchesStoredHash treats a stored hash without it as
 * legacy salted SHA-256.
 */
private const val PBKDF2_PREFIX = "pbkdf2:"
private const val PBKDF2_ITERATIONS = 120_000
private const val PBKDF2_KEY_BITS = 256

/**
 * Opens the file through MasterKeys on every call. Key names use AES256-SIV, which is
 * deterministic so lookups by name still work, and values use AES256-GCM. Creation can throw,
 * which is why callers wrap it.
 */
private fun vaultPrefs(context: Context): SharedPreferences {
    val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    return EncryptedSharedPreferences.create(
        PREFS_FILE,
        masterKeyAlias,
        context.applicationContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
}

/**
 * Fills 16 bytes from the strong SecureRandom instance, and falls back to a default SecureRandom
 * if obtaining or using the strong one fails.
 */
private fun secureRandomSalt(): ByteArray {
    val bytes = ByteArray(16)
    runCatching { SecureRandom.getInstanceStrong().nextBytes(bytes) }.onFailure {
        SecureRandom().nextBytes(bytes)
    }
    return bytes
}

/**
 * The salt goes into the digest before the secret, and the Base64 result has no prefix, which is
 * what marks it as the legacy format.
 */
private fun sha256Salted(secret: String, saltBytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(saltBytes)
    val hashed = digest.digest(secret.toByteArray(Charsets.UTF_8))
    return Base64.encodeToString(hashed, Base64.NO_WRAP)
}

/**
 * Derives 256 bits over 120000 iterations and prefixes the Base64 output. The finally block clears
 * the spec's password copy even if the factory throws.
 */
private fun pbkdf2Hash(secret: String, saltBytes: ByteArray): String {
    val spec = PBEKeySpec(secret.toCharArray(), saltBytes, PBKDF2_ITERATIONS, PBKDF2_KEY_BITS)
    try {
        val hashed = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        return PBKDF2_PREFIX + Base64.encodeToString(hashed, Base64.NO_WRAP)
    } finally {
        spec.clearPassword()
    }
}

/**
 * The stored hash's prefix chooses the algorithm, so legacy and PBKDF2 entries both verify.
 * MessageDigest.isEqual then compares the two Base64 strings as bytes.
 */
private fun matchesStoredHash(secret: String, saltBytes: ByteArray, expectedHash: String): Boolean {
    val actualHash = if (expectedHash.startsWith(PBKDF2_PREFIX)) {
        pbkdf2Hash(secret, saltBytes)
    } else {
        sha256Salted(secret, saltBytes)
    }
    return MessageDigest.isEqual(
        actualHash.toByteArray(Charsets.UTF_8),
        expectedHash.toByteArray(Charsets.UTF_8),
    )
}

/**
 * Runs only after a successful match, so the secret is known to be correct. It keeps the same salt
 * and replaces a legacy hash with a PBKDF2 one, and if the write fails the old hash still
 * verifies.
 */
private fun upgradeStoredHash(context: Context, hashKey: String, secret: String, saltBytes: ByteArray, expectedHash: String) {
    if (expectedHash.startsWith(PBKDF2_PREFIX)) return
    runCatching {
        vaultPrefs(context).edit()
            .putString(hashKey, pbkdf2Hash(secret, saltBytes))
            .apply()
    }
}

private fun encodeBytes(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

/**
 * Null, blank or malformed Base64 all give null, and the verifiers treat null as "no lock data"
 * and return false.
 */
private fun decodeBytes(encoded: String?): ByteArray? {
    return runCatching {
        if (encoded.isNullOrBlank()) null else Base64.decode(encoded, Base64.NO_WRAP)
    }.getOrNull()
}

private fun currentVaultOwnerEmail(context: Context): String? {
    return currentAuthEmail(context)?.trim()?.lowercase()?.ifBlank { null }
}

/**
 * With no current email the stored owner is removed rather than left in place.
 */
private fun SharedPreferences.Editor.putVaultOwnerEmail(context: Context): SharedPreferences.Editor {
    val owner = currentVaultOwnerEmail(context)
    return if (!owner.isNullOrBlank()) {
        putString(KEY_OWNER_EMAIL, owner)
    } else {
        remove(KEY_OWNER_EMAIL)
    }
}

/**
 * A missing key gives None. An unknown stored name makes valueOf throw, which also ends in None.
 */
fun getVaultLockMode(context: Context): VaultLockMode =
    runCatching {
        VaultLockMode.valueOf(vaultPrefs(context).getString(KEY_MODE, VaultLockMode.None.name) ?: VaultLockMode.None.name)
    }.getOrDefault(VaultLockMode.None)

fun hasAnyVaultLock(context: Context): Boolean = getVaultLockMode(context) != VaultLockMode.None

fun getVaultLockOwnerEmail(context: Context): String? {
    return runCatching {
        vaultPrefs(context).getString(KEY_OWNER_EMAIL, null)?.trim()?.lowercase()?.ifBlank { null }
    }.getOrNull()
}

/**
 * Reports a mismatch only when a lock exists and both emails are known and differ after
 * normalization. An unknown email on either side yields false.
 */
fun hasVaultLockOwnerMismatch(context: Context): Boolean {
    if (!hasAnyVaultLock(context)) return false
    val lockOwner = getVaultLockOwnerEmail(context) ?: return false
    val currentOwner = currentVaultOwnerEmail(context) ?: return false
    return lockOwner != currentOwner
}

/**
 * Rebinds the existing lock to the signed-in user, or drops the owner if no email is available.
 */
fun bindVaultLockToCurrentUser(context: Context) {
    if (!hasAnyVaultLock(context)) return
    runCatching {
        vaultPrefs(context).edit()
            .putVaultOwnerEmail(context)
            .apply()
    }
}

/**
 * Combined modes satisfy two predicates at once; for example, BiometricPassword is both biometric
 * and password enabled.
 */
fun isVaultBiometricEnabled(mode: VaultLockMode): Boolean {
    return mode == VaultLockMode.Biometric ||
        mode == VaultLockMode.BiometricPassword ||
        mode == VaultLockMode.BiometricPin
}

fun isVaultPasswordEnabled(mode: VaultLockMode): Boolean {
    return mode == VaultLockMode.Password || mode == VaultLockMode.BiometricPassword
}

fun isVaultPinEnabled(mode: VaultLockMode): Boolean {
    return mode == VaultLockMode.Pin || mode == VaultLockMode.BiometricPin
}

/**
 * Resets the counter and the timestamp together, so the lockout check returns false immediately.
 */
private fun clearFails(context: Context) {
    runCatching {
        vaultPrefs(context).edit()
            .putLong(KEY_LAST_FAILED_ATTEMPT_MS, 0L)
            .putInt(KEY_FAILED_ATTEMPTS, 0)
            .apply()
    }
}

/**
 * An unreadable store means no lockout.
 */
fun isVaultLockedOut(context: Context): Boolean {
    val prefs = runCatching { vaultPrefs(context) }.getOrNull() ?: return false
    val attempts = prefs.getInt(KEY_FAILED_ATTEMPTS, 0)
    if (attempts < FAIL_LOCKOUT_THRESHOLD) return false
    val lastTs = prefs.getLong(KEY_LAST_FAILED_ATTEMPT_MS, 0L)
    // Cooldown doubles with each failure past the threshold, capped at 2^5 times the base.
    val exponent = (attempts - FAIL_LOCKOUT_THRESHOLD).coerceAtMost(5)
    // Example: 6 failures give exponent 1 and 16000 ms, and 10 or more give the cap of 8000 × 32 =
    // 256000 ms.
    val cooldown = COOLDOWN_MS * (1L shl exponent)
    // A last-failure time ahead of the clock gives a negative difference, which still counts as
    // locked out.
    return System.currentTimeMillis() - lastTs < cooldown
}

/**
 * Each new failure both raises the count and restarts the cooldown from now. The function does not
 * check lockout itself.
 */
fun registerVaultFailedAttempt(context: Context) {
    runCatching {
        val prefs = vaultPrefs(context)
        val attempts = prefs.getInt(KEY_FAILED_ATTEMPTS, 0)
        prefs.edit()
            .putInt(KEY_FAILED_ATTEMPTS, attempts + 1)
            .putLong(KEY_LAST_FAILED_ATTEMPT_MS, System.currentTimeMillis())
            .apply()
    }
}

fun clearVaultFailedAttempts(context: Context) {
    clearFails(context)
}

/**
 * Returns false without counting a failure when the store, hash or salt is missing. The input is
 * trimmed, as in the setter, so surrounding spaces are ignored. It does not consult
 * isVaultLockedOut, so callers must.
 */
fun verifyVaultMasterPassword(context: Context, password: String): Boolean {
    val prefs = runCatching { vaultPrefs(context) }.getOrNull() ?: return false
    val expectedHash = prefs.getString(KEY_PWD_HASH, null) ?: return false
    val saltBytes = decodeBytes(prefs.getString(KEY_PWD_SALT, null)) ?: return false

    val secret = password.trim()
    val ok = matchesStoredHash(secret, saltBytes, expectedHash)
    if (ok) {
        upgradeStoredHash(context, KEY_PWD_HASH, secret, saltBytes, expectedHash)
        clearFails(context)
    } else {
        registerVaultFailedAttempt(context)
    }
    return ok
}

/**
 * Same flow as the password check, using the PIN keys.
 */
fun verifyVaultPin(context: Context, pin: String): Boolean {
    val prefs = runCatching { vaultPrefs(context) }.getOrNull() ?: return false
    val expectedHash = prefs.getString(KEY_PIN_HASH, null) ?: return false
    val saltBytes = decodeBytes(prefs.getString(KEY_PIN_SALT, null)) ?: return false

    val secret = pin.trim()
    val ok = matchesStoredHash(secret, saltBytes, expectedHash)
    if (ok) {
        upgradeStoredHash(context, KEY_PIN_HASH, secret, saltBytes, expectedHash)
        clearFails(context)
    } else {
        registerVaultFailedAttempt(context)
    }
    return ok
}

/**
 * setVaultMasterPassword also writes this key, so a later password change overwrites a value saved
 * here.
 */
fun saveVaultSyncSecret(context: Context, secret: String) {
    runCatching {
        vaultPrefs(context).edit()
            .putString(KEY_SYNC_SECRET, secret)
            .apply()
    }
}

fun loadVaultSyncSecret(context: Context): String? {
    return runCatching {
        vaultPrefs(context).getString(KEY_SYNC_SECRET, null)
    }.getOrNull()
}

fun clearVaultSyncSecret(context: Context) {
    runCatching {
        vaultPrefs(context).edit().remove(KEY_SYNC_SECRET).apply()
    }
}

/**
 * Changes only the mode, leaving any stored hashes, and resets failures.
 */
fun setVaultLockMode(context: Context, mode: VaultLockMode) {
    runCatching {
        vaultPrefs(context).edit().putString(KEY_MODE, mode.name).apply()
    }
    clearFails(context)
}

/**
 * The require throws IllegalArgumentException before anything is written when the trimmed password
 * has fewer than 8 characters. The single editor also removes the PIN entries, making password and
 * PIN exclusive.
 */
fun setVaultMasterPassword(context: Context, password: String, withBiometric: Boolean): Boolean {
    val clean = password.trim()
    require(clean.length >= 8) { "Master password must be >= 8 characters." }
    val salt = secureRandomSalt()
    val hash = pbkdf2Hash(clean, salt)
    val mode = if (withBiometric) VaultLockMode.BiometricPassword else VaultLockMode.Password
    val ok = runCatching {
        vaultPrefs(context).edit()
            .putString(KEY_PWD_HASH, hash)
            .putString(KEY_PWD_SALT, encodeBytes(salt))
            .putString(KEY_SYNC_SECRET, clean)
            .remove(KEY_PIN_HASH)
            .remove(KEY_PIN_SALT)
            .putVaultOwnerEmail(context)
            .putString(KEY_MODE, mode.name)
            .apply()
        // The success check reads the hash back and compares it with the one just written. Any
        // exception along the way gives false.
        vaultPrefs(context).getString(KEY_PWD_HASH, null) == hash
    }.getOrDefault(false)
    if (ok) clearFails(context)
    return ok
}

/**
 * The length is checked after trimming. Char.isDigit accepts any Unicode decimal digit, not only
 * ASCII. The sync secret is left unchanged.
 */
fun setVaultPin(context: Context, pin: String, withBiometric: Boolean): Boolean {
    val clean = pin.trim()
    require(clean.length in 4..10 && clean.all { it.isDigit() }) { "PIN must be 4-10 digits." }
    val salt = secureRandomSalt()
    val hash = pbkdf2Hash(clean, salt)
    val mode = if (withBiometric) VaultLockMode.BiometricPin else VaultLockMode.Pin
    val ok = runCatching {
        vaultPrefs(context).edit()
            .putString(KEY_PIN_HASH, hash)
            .putString(KEY_PIN_SALT, encodeBytes(salt))
            .remove(KEY_PWD_HASH)
            .remove(KEY_PWD_SALT)
            .putVaultOwnerEmail(context)
            .putString(KEY_MODE, mode.name)
            .apply()
        vaultPrefs(context).getString(KEY_PIN_HASH, null) == hash
    }.getOrDefault(false)
    if (ok) clearFails(context)
    return ok
}

/**
 * With both hashes removed, both verifiers return false, so only biometric unlock remains.
 */
fun setVaultBiometricOnly(context: Context) {
    runCatching {
        vaultPrefs(context).edit()
            .putString(KEY_MODE, VaultLockMode.Biometric.name)
            .remove(KEY_PWD_HASH)
            .remove(KEY_PWD_SALT)
            .remove(KEY_PIN_HASH)
            .remove(KEY_PIN_SALT)
            .putVaultOwnerEmail(context)
            .apply()
    }
    clearFails(context)
}

/**
 * Resets the mode to None and removes the owner, but the sync secret key is left unchanged.
 */
fun clearVaultLock(context: Context) {
    runCatching {
        vaultPrefs(context).edit()
            .putString(KEY_MODE, VaultLockMode.None.name)
            .remove(KEY_PWD_HASH)
            .remove(KEY_PWD_SALT)
            .remove(KEY_PIN_HASH)
            .remove(KEY_PIN_SALT)
            .remove(KEY_OWNER_EMAIL)
            .apply()
    }
    clearFails(context)
}
