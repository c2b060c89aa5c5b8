package com.veldevan.privacypro.data.supabase

import android.util.Base64
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

// OWASP's current floor for PBKDF2-HMAC-SHA256; the derived key is cached, so the cost is paid
// once per passphrase and salt, not per field.
private const val VAULT_KDF_ITERATIONS = 600_000
private const val SALT_BYTES = 16
private const val IV_BYTES = 12
private const val GCM_TAG_BITS = 128
private const val KEY_BITS = 256

// A vault sync encrypts every field separately with the same key; deriving it each time would
// cost seconds per item.
private const val KEY_CACHE_SIZE = 4
private val derivedKeys = object : LinkedHashMap<String, SecretKeySpec>(KEY_CACHE_SIZE, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SecretKeySpec>?) = size > KEY_CACHE_SIZE
}

private val secureRandom = SecureRandom()

/** A fresh random salt with the current iteration count, for sealing a vault under a new key. */
fun newVaultKdf(): VaultKdf {
    val salt = ByteArray(SALT_BYTES).also { secureRandom.nextBytes(it) }
    return VaultKdf(saltB64 = Base64.encodeToString(salt, Base64.NO_WRAP), iter = VAULT_KDF_ITERATIONS)
}

/** Encrypts [plaintext] with AES-256-GCM under a key derived from [passphrase] and [kdf]. */
fun vaultEncrypt(passphrase: String, kdf: VaultKdf, plaintext: String): VaultCiphertext {
    val iv = ByteArray(IV_BYTES).also { secureRandom.nextBytes(it) }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, vaultKey(passphrase, kdf), GCMParameterSpec(GCM_TAG_BITS, iv))
    val sealed = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
    return VaultCiphertext(
        ciphertextB64 = Base64.encodeToString(sealed, Base64.NO_WRAP),
        ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP),
    )
}

/**
 * Decrypts what [vaultEncrypt] produced. A wrong passphrase or tampered data fails the GCM tag
 * check and throws, so a wrong key can never yield plausible text.
 */
fun vaultDecrypt(passphrase: String, kdf: VaultKdf, ciphertextB64: String, ivB64: String): String {
    val iv = Base64.decode(ivB64, Base64.NO_WRAP)
    val sealed = Base64.decode(ciphertextB64, Base64.NO_WRAP)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, vaultKey(passphrase, kdf), GCMParameterSpec(GCM_TAG_BITS, iv))
    val plain = try {
        cipher.doFinal(sealed)
    } catch (e: GeneralSecurityException) {
        throw GeneralSecurityException("Wrong vault password, or the data is damaged", e)
    }
    return String(plain, Charsets.UTF_8)
}

/** The AES key for a passphrase and KDF, from the cache when it was derived recently. */
private fun vaultKey(passphrase: String, kdf: VaultKdf): SecretKeySpec {
    require(kdf.iter > 0) { "Invalid vault key settings" }
    // The cache is keyed by a digest so it never holds the passphrase itself.
    val digest = MessageDigest.getInstance("SHA-256").digest(passphrase.toByteArray(Charsets.UTF_8))
    val cacheKey = "${kdf.iter}:${kdf.saltB64}:" + Base64.encodeToString(digest, Base64.NO_WRAP)
    synchronized(derivedKeys) { derivedKeys[cacheKey] }?.let { return it }
    val spec = PBEKeySpec(passphrase.toCharArray(), Base64.decode(kdf.saltB64, Base64.NO_WRAP), kdf.iter, KEY_BITS)
    val key = try {
        SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
    } finally {
        spec.clearPassword()
    }
    synchronized(derivedKeys) { derivedKeys[cacheKey] = key }
    return key
}
