/*
 * Loads the accounts to export by calling loadOtpAccounts and returning its list with no
 * filtering.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.otp.OtpAccount
import com.veldevan.privacypro.data.otp.loadOtpAccounts

internal suspend fun loadExportAccounts(context: Context): List<OtpAccount> {
    return loadOtpAccounts(context)
}
