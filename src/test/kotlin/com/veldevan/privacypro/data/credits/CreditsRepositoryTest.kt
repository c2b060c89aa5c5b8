/*
 * Checks CreditsRepository's balance, spending and grant log under Robolectric for the free plan,
 * a monthly plan and a lifetime plan. Each test sets its plan with setPremiumGranted where needed,
 * reads the balance, and drains it with spendAll through consumeCloudChat, which returns false
 * once nothing is left. The monthly test writes the stored month key straight into the encrypted
 * preferences so the recorded grant looks like it is from an earlier month.
 */
package com.veldevan.privacypro.data.credits

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.data.billing.UpgradePlanKey
import com.veldevan.privacypro.data.premium.setPremiumGranted
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Included credits per plan, packs on top, one credit per cloud chat. */
@RunWith(RobolectricTestRunner::class)
class CreditsRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Counts successful consumes until one fails, so it returns the whole balance that was left
     * and leaves it at 0.
     */
    private fun spendAll(): Int {
        var spent = 0
        while (CreditsRepository.consumeCloudChat(context)) spent++
        return spent
    }

    @Test fun freeHasNoneAndAPackIsSpentOneChatAtATime() {
        assertEquals(0, CreditsRepository.getCreditBalance(context))
        assertFalse(CreditsRepository.consumeCloudChat(context))

        // grantCredits returns the new balance: 0 + 10 = 10.
        assertEquals(10, CreditsRepository.grantCredits(context, 10, "Credits10"))
        assertTrue(CreditsRepository.consumeCloudChat(context))
        assertEquals(9, CreditsRepository.getCreditBalance(context))
        // One credit went on the chat above, so 10 - 1 = 9 remain to drain.
        assertEquals(9, spendAll())
        assertEquals(listOf(10 to "Credits10"), CreditsRepository.grantLog(context).map { it.amount to it.source })
    }

    @Test fun monthlyPlansGetFiveEachMonthOnly() {
        setPremiumGranted(context, UpgradePlanKey.Monthly)
        // The first read on a monthly plan already shows the month's 5.
        assertEquals(5, CreditsRepository.getCreditBalance(context))
        assertEquals(5, spendAll())
        // Same month: nothing more until the month changes.
        assertEquals(0, CreditsRepository.getCreditBalance(context))

        // A grant recorded for an earlier month: this month's credits come due, once.
        EncryptedSharedPreferences.create(
            "privacy_ai_credits", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).edit().putString("granted_month_key", "2000-01").commit()
        assertEquals(5, CreditsRepository.getCreditBalance(context))
        // A second read still shows 5, so the month's grant is made only once; the log then holds
        // two grants of 5.
        assertEquals(5, CreditsRepository.getCreditBalance(context))
        assertEquals(listOf(5, 5), CreditsRepository.grantLog(context).map { it.amount })
    }

    @Test fun lifetimeGetsFiveOnceAndPacksAddOnTop() {
        setPremiumGranted(context, UpgradePlanKey.Lifetime)
        // The lifetime plan's 5 plus the pack's 50 gives 55.
        assertEquals(55, CreditsRepository.grantCredits(context, 50, "Credits50"))
        assertEquals(55, spendAll())
        assertEquals(0, CreditsRepository.getCreditBalance(context))
        // The pack is expected first in the log, ahead of the Lifetime grant.
        assertEquals(
            listOf("Credits50", "Lifetime"),
            CreditsRepository.grantLog(context).map { it.source },
        )
    }
}
