/*
 * Checks vaultEncrypt and vaultDecrypt with parameters from newVaultKdf. The same plaintext
 * encrypts differently each time, decrypts back under the right passphrase, and fails under a
 * passphrase one letter off.
 */
package com.veldevan.privacypro.data.supabase

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultCryptoTest {
    @Test
    fun roundTripAndWrongPassphraseThrows() {
        val kdf = newVaultKdf()
        val first = vaultEncrypt("master password", kdf, "4111 1111 1111 1111")
        // Same passphrase, kdf and text as first, so any difference in ciphertext comes from the
        // IV.
        val second = vaultEncrypt("master password", kdf, "4111 1111 1111 1111")
        // A fresh IV each time: equal fields must not look equal on the server.
        assertNotEquals(first.ciphertextB64, second.ciphertextB64)

        assertEquals("4111 1111 1111 1111", vaultDecrypt("master password", kdf, first.ciphertextB64, first.ivB64))
        // Only the last letter differs, and decryption must throw rather than return text.
        val wrong = runCatching { vaultDecrypt("master passwore", kdf, first.ciphertextB64, first.ivB64) }
        assertTrue(wrong.isFailure)
    }
}
