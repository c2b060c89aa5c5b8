package com.veldevan.privacypro.data.vault

import android.content.Context
import android.net.Uri
import com.veldevan.privacypro.data.otp.OtpAccount
import com.veldevan.privacypro.data.otp.loadOtpAccounts
import com.veldevan.privacypro.data.otp.saveOtpAccounts
import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.VaultFileRow
import com.veldevan.privacypro.data.supabase.VaultFolderRow
import com.veldevan.privacypro.data.supabase.VaultKdf
import com.veldevan.privacypro.data.supabase.supabaseListOtpAccounts
import com.veldevan.privacypro.data.supabase.supabaseListVaultAddresses
import com.veldevan.privacypro.data.supabase.supabaseListVaultCards
import com.veldevan.privacypro.data.supabase.supabaseListVaultPasskeys
import com.veldevan.privacypro.data.supabase.supabaseListVaultPasswords
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches the remote rows, drops the deleted ones, converts them to local entries,
// merges them with the stored vault snapshot and OTP accounts, saves the result,
// and reports the counts.
private suspend fun pullAndMerge(
    session: SupabaseSession,
    kdf: VaultKdf,
    context: Context,
): SyncResult = withContext(Dispatchers.IO) {

    // ── ၁။ Supabase ကနေ row အကုန် ဆွဲယူ ──────────────────────────────
    val token = session.accessToken

    val pwRows   = supabaseListVaultPasswords(token).filter { !it.deleted }
    val cardRows = supabaseListVaultCards(token).filter { !it.deleted }
    val addrRows = supabaseListVaultAddresses(token).filter { !it.deleted }
    // Files and folders are never fetched, so these lists are always empty.
    val fileRows = emptyList<VaultFileRow>()
    val folderRows: List<VaultFolderRow> = emptyList()
    val pkRows   = supabaseListVaultPasskeys(token).filter { !it.deleted }
    val otpRows  = supabaseListOtpAccounts(token).filter { !it.deleted }

    // ── ၂။ Remote rows → local entries ဖြေမယ် ──
    val remotePw    = pwRows.mapNotNull   { try { rowToPassword(it, kdf) }   catch (e: Throwable) { null } }.filter { it.id.isNotBlank() }
    val remoteCards = cardRows.mapNotNull { try { rowToCard(it, kdf) }       catch (e: Throwable) { null } }.filter { it.id.isNotBlank() }
    val remoteAddrs = addrRows.mapNotNull { try { rowToAddress(it, kdf) }    catch (e: Throwable) { null } }.filter { it.id.isNotBlank() }
    val remoteFiles = fileRows.mapNotNull { try { rowToFile(it, kdf) }       catch (e: Throwable) { null } }.filter { it.id.isNotBlank() }
    val remoteFolders = folderRows.mapNotNull { try { rowToFolder(it, kdf) } catch (e: Throwable) { null } }.filter { it.id.isNotBlank() }
    val remotePks   = pkRows.mapNotNull   { try { rowToPasskey(it, kdf) }    catch (e: Throwable) { null } }.filter { it.id.isNotBlank() }
    val localOtpAccounts = loadOtpAccounts(context)
    val remoteOtp   = otpRows.mapNotNull  { try { otpAccountFromRow(it, kdf) } catch (e: Throwable) { null } }.filter { it.id.isNotBlank() }

    val before = loadVaultSnapshot(context)
    val beforePw    = before.passwords.size
    val beforeCards = before.bankCards.size
    val beforeAddrs = before.addresses.size
    val beforeFiles = before.files.size
    val beforeFolders = before.folders.size
    val beforePks   = before.passkeys.size
    val beforeOtp   = localOtpAccounts.size

    val mergedPw    = mergeById(before.passwords, remotePw, { it.id }, { it.updatedAtMs })
    val mergedCards = mergeById(before.bankCards, remoteCards, { it.id }, { it.updatedAtMs })
    val mergedAddrs = mergeById(before.addresses, remoteAddrs, { it.id }, { it.updatedAtMs })
    val mergedFiles: List<VaultFileEntry> = emptyList()
    val mergedFolders: List<VaultFolderEntry> = emptyList()
    val mergedPks   = mergeById(before.passkeys, remotePks, { it.id }, { it.updatedAtMs })

    val merged = VaultSnapshot(
        passwords = mergedPw,
        bankCards = mergedCards,
        addresses = mergedAddrs,
        files = mergedFiles,
        folders = mergedFolders,
        passkeys = mergedPks,
    )
    // The vault snapshot is written before the OTP list, so it stays saved even if building or
    // saving the OTP URIs throws.
    saveVaultSnapshot(context, merged)

    val mergedOtpAccounts = buildMap<String, OtpAccount> {
        for (account in localOtpAccounts) put(account.id, account)
        // Local accounts go in first, and putIfAbsent never overwrites them, so on a shared id the
        // local account wins. Remote accounts are added only for ids not seen locally.
        for (account in remoteOtp) putIfAbsent(account.id, account)
    }.values.toList()
    val mergedOtpUris = mergedOtpAccounts
        .map { otp ->
            val secret = otp.secretBase32
            // An account with a blank secret gets no URI and is not saved, but it still counts in
            // mergedOtpAccounts.size below.
            if (secret.isBlank()) return@map null
            val issuer = otp.issuer.ifBlank { "Account" }
            val label = otp.label.ifBlank { "user" }
            buildString {
                append("otpauth://totp/")
                // Uri.encode also escapes ':', so a colon inside the issuer or label cannot be
                // confused with the separator; "A:B" becomes "A%3AB".
                append(Uri.encode(issuer))
                append(':')
                append(Uri.encode(label))
                append("?secret=")
                append(Uri.encode(secret))
                append("&issuer=")
                append(Uri.encode(issuer))
                append("&digits=")
                append(otp.digits)
                append("&period=")
                append(otp.periodSeconds)
            }
        }
        .filterNotNull()
        .distinct()
    saveOtpAccounts(context, mergedOtpUris)

    // This is the net growth in total entries; for example, 10 before and 13 after gives 3. A
    // shrink is clamped to 0 below.
    val updated = (merged.passwords.size +
        merged.bankCards.size +
        merged.addresses.size +
        merged.files.size +
        merged.folders.size +
        merged.passkeys.size +
        mergedOtpAccounts.size) -
        (beforePw + beforeCards + beforeAddrs + beforeFiles + beforeFolders + beforePks + beforeOtp)

    // Every decoded remote entry is counted, including ones whose id already existed locally.
    val inserted = remotePw.size + remoteCards.size + remoteAddrs.size + remoteFiles.size +
        remoteFolders.size + remotePks.size + remoteOtp.size

    SyncResult(updated.coerceAtLeast(0), inserted.coerceAtLeast(0), 0)
}
