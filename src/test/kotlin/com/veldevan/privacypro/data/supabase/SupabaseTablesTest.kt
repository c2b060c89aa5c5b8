/*
 * Checks that supabaseUpsertVaultPasswords and supabaseListVaultPasswords key rows by user and
 * localId and keep them scoped to the caller's access token. Two accounts come from
 * StubServer.signUpConfirmed, and every call passes that account's accessToken directly, so no
 * saved session is involved.
 */
package com.veldevan.privacypro.data.supabase

import com.veldevan.privacypro.testing.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupabaseTablesTest {
    @Before
    fun setUp() {
        StubServer.reset()
    }

    /**
     * Builds a row from just the fields the test varies. The rest are fixed, with null for the
     * folder and the optional encrypted fields.
     */
    private fun row(userId: String, localId: String, title: String, updatedAtMs: Long) = VaultPasswordRow(
        userId = userId, localId = localId, folderId = null, titleEnc = title, usernameEnc = null,
        passwordEnc = "p", websiteEnc = null, createdAtMs = 1L, updatedAtMs = updatedAtMs, version = 1, deleted = false,
    )

    @Test
    fun rowsUpsertByKeyAndStayWithTheirUser() = runBlocking {
        val a = StubServer.signUpConfirmed("a@example.test", "password-a")
        val b = StubServer.signUpConfirmed("b@example.test", "password-b")

        supabaseUpsertVaultPasswords(a.accessToken, listOf(row(a.userId, "1", "mail", 1), row(a.userId, "2", "bank", 1)))
        // Same user and localId "1" as before, so this replaces that row's title instead of adding
        // a third row.
        supabaseUpsertVaultPasswords(a.accessToken, listOf(row(a.userId, "1", "mail v2", 2)))
        // B reuses localId "1". Because the key includes the user, A's row "1" is untouched.
        supabaseUpsertVaultPasswords(b.accessToken, listOf(row(b.userId, "1", "b's own", 1)))

        val aRows = supabaseListVaultPasswords(a.accessToken).associateBy { it.localId }
        assertEquals(setOf("1", "2"), aRows.keys)
        assertEquals("mail v2", aRows.getValue("1").titleEnc)
        assertEquals(null, aRows.getValue("1").folderId)
        assertEquals(listOf("b's own"), supabaseListVaultPasswords(b.accessToken).map { it.titleEnc })

        // B cannot write into A's rows, even knowing A's user id.
        val intrusion = runCatching {
            // The row claims A's userId but is sent with B's token, and the server must refuse it.
            supabaseUpsertVaultPasswords(b.accessToken, listOf(row(a.userId, "2", "taken over", 3)))
        }.exceptionOrNull()
        assertTrue(intrusion is SupabaseHttpException)
        // A's row "2" still has its first title, so the refused write changed nothing.
        assertEquals("bank", supabaseListVaultPasswords(a.accessToken).first { it.localId == "2" }.titleEnc)
    }
}
