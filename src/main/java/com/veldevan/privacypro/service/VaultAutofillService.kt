/*
 * Answers Android autofill fill and save requests from a local vault. A fill request walks each
 * window's view tree into FieldNode records. classify then sorts them into password, username,
 * card, address and one-time-code roles inside a FormAnalysis, and targetOf turns the package and
 * web domain into a FillTarget. The builders turn ranked vault items into Dataset rows on one
 * FillResponse, which may also carry a SaveInfo. A save request analyzes the contexts again, reads
 * the typed password and username, and either updates one matching vault login or appends a new
 * one. The only state kept between calls is the remembered username and its target key: the fill
 * path sets them and a persisted save clears them.
 */
package com.veldevan.privacypro.service

import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.app.assist.AssistStructure.ViewNode
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import com.veldevan.privacypro.MainActivity
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.otp.generateTotp
import com.veldevan.privacypro.data.otp.OtpAccount
import com.veldevan.privacypro.data.otp.loadOtpAccounts
import com.veldevan.privacypro.data.premium.vaultPasswordLimit
import com.veldevan.privacypro.data.vault.VaultAddressEntry
import com.veldevan.privacypro.data.vault.VaultBankCardEntry
import com.veldevan.privacypro.data.vault.VaultPasswordEntry
import com.veldevan.privacypro.data.vault.generateVaultPassword
import com.veldevan.privacypro.data.vault.loadVaultSnapshot
import com.veldevan.privacypro.data.vault.normalizeWebsiteToHost
import com.veldevan.privacypro.data.vault.registrableHostOf
import com.veldevan.privacypro.data.vault.saveVaultSnapshot
import com.veldevan.privacypro.data.vault.websiteDisplayName
import com.veldevan.privacypro.data.vault.websiteHosts
import java.util.UUID

/**
 * Android Autofill backed by the vault: analyzes the screen's view hierarchy with AssistStructure,
 * classifies every field with heuristics (autofill hints + input types + id/hint keywords), scores
 * vault logins against the host/app with host and token matching, and offers logins, cards
 * (up to 3), an address, an OTP code and, on sign-up forms, a generated password.
 */
class VaultAutofillService : AutofillService() {

    /** Username the user just typed on the current login screen (captured during fill). */
    private var rememberedUsername: String = ""
    /**
     * Target key (FillTarget.key) under which rememberedUsername was captured. onSaveRequest
     * reuses the username only when the save target gives the same key, and both fields are reset
     * together after a persisted save.
     */
    private var rememberedUsernameKey: String = ""

    /**
     * Builds the response in a fixed order: generated password, ranked logins, cards, address,
     * OTP, and then the open-app gateway only when none of those produced a row. Any throwable is
     * logged and answered with onSuccess(null), so the framework always gets exactly one callback
     * and the screen simply shows no suggestions.
     */
    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback,
    ) {
        try {
            cancellationSignal.setOnCancelListener { }

            // Null when every context belongs to this app or none had a structure. An analysis
            // with zero editable fields is also treated as nothing to offer.
            val analysis = bestAnalysis(request.fillContexts)
            if (analysis == null || analysis.fields.isEmpty()) {
                callback.onSuccess(null); return
            }

            // Skip system device-credential prompts (Bluetooth / Wi-Fi dialogs).
            if (isDeviceCredentialDialog(analysis)) {
                if (debugLogs) {
                    Log.d(TAG, "onFill skipped device dialog pkg=${analysis.packageName} act=${analysis.activityName}")
                }
                callback.onSuccess(null); return
            }

            // The target is built before the username is remembered so that the stored key matches
            // the one onSaveRequest computes for the same package or web host.
            val target = targetOf(analysis)
            // A failed vault load leaves snapshot null. The orEmpty calls below then give no
            // login, card or address rows, while the generated-password, OTP and gateway rows can
            // still appear.
            val snapshot = runCatching { loadVaultSnapshot(this) }.getOrNull()

            // Remember what the user typed so we can save it once submitted.
            analysis.usernameField?.let { field ->
                val typed = readValue(field).trim()
                // Only a non-blank typed value overwrites the memory, so an empty username field
                // on a later request keeps the earlier value.
                if (typed.isNotEmpty()) {
                    rememberedUsername = typed
                    rememberedUsernameKey = target.key()
                }
            }

            // passwordId is the primary password because classify puts the field that is not
            // marked as new first in passwordFields.
            val datasets = mutableListOf<Dataset>()
            val passwordId = analysis.passwordId
            val usernameId = analysis.usernameId

            // Sign-up screens: offer to generate a strong password.
            if (analysis.isSignUpForm) {
                // An error while generating or building is swallowed so that the remaining kinds
                // of datasets are still offered.
                runCatching { buildGeneratedPasswordDataset(analysis, target) }
                    .getOrNull()
                    ?.let { datasets.add(it) }
            }

            // Login filling (ranked saved logins)
            if (passwordId != null || usernameId != null) {
                // matchedLogins has already dropped entries under the minimum score and sorted the
                // rest. buildLoginDataset can still return null for an entry with nothing to fill,
                // for example a blank password on a password-only screen.
                matchedLogins(snapshot?.passwords.orEmpty(), target).forEach { entry ->
                    buildLoginDataset(entry, usernameId, passwordId, target)?.let { datasets.add(it) }
                }
            }

            // Card filling (up to 3 best-scored cards)
            datasets.addAll(buildCardDatasets(analysis, snapshot?.bankCards.orEmpty(), target))

            // Address filling
            buildAddressDataset(analysis, snapshot?.addresses.orEmpty())?.let { datasets.add(it) }

            // OTP autofill (TOTP code into detected one-time-code field)
            buildOtpDataset(analysis, target)?.let { datasets.add(it) }

            // Nothing matched on a credential-like screen: offer opening the app instead.
            if (datasets.isEmpty() && (analysis.isCredentialForm)) {
                // Reached only when no other row came back, for example a login screen whose site
                // has no vault entry scoring at least 70, or a card form while the vault holds no
                // card with a number.
                buildGatewayDataset(analysis, target)?.let { datasets.add(it) }
            }

            // SaveInfo does not depend on the datasets. A detected password field alone is enough
            // to ask the framework for a later save, even when no suggestion is shown.
            val saveInfo = saveInfoFor(analysis)
            if (debugLogs) {
                Log.d(
                    TAG,
                    "onFill pkg=${analysis.packageName} web=${analysis.webDomain} title=${analysis.pageTitle} " +
                        "fields=${analysis.fieldCount} pass=${analysis.passwordFields.size} " +
                        "user=${analysis.usernameField != null} vault=${snapshot?.passwords?.size} " +
                        "target=${target.hosts} datasets=${datasets.size} saveInfo=${saveInfo != null}",
                )
            }

            // Passing null instead of an empty response tells the framework that this service has
            // nothing for the screen.
            if (datasets.isEmpty() && saveInfo == null) {
                callback.onSuccess(null)
            } else {
                val response = FillResponse.Builder().apply {
                    datasets.forEach { addDataset(it) }
                    saveInfo?.let { setSaveInfo(it) }
                }.build()
                callback.onSuccess(response)
            }
        } catch (error: Throwable) {
            Log.w(TAG, "onFillRequest failed", error)
            callback.onSuccess(null)
        }
    }

    /**
     * Writes submitted credentials into the vault. At most one login whose host matches, and whose
     * username is equal or blank, is updated in place. Otherwise a new entry is appended while the
     * vault is under its password limit. A missing or blank password ends in onSuccess with
     * nothing stored. A failure to build the snapshot, or any thrown error, reports onFailure with
     * the same message.
     */
    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        try {
            var analysis = bestAnalysis(request.fillContexts)
            // The first pass keeps visible fields only. If it finds no password, for example
            // because the form was hidden after submit, a second pass also includes hidden nodes.
            if (analysis?.passwordFields.isNullOrEmpty()) {
                analysis = bestAnalysis(request.fillContexts, includeHidden = true)
            }
            // A field marked as new (a change of password) holds what to keep, else the primary password field.
            val passwordField = analysis?.newPasswordFields?.firstOrNull() ?: analysis?.passwordFields?.firstOrNull()

            if (debugLogs) {
                Log.d(
                    TAG,
                    "onSave pkg=${analysis?.packageName} web=${analysis?.webDomain} fields=${analysis?.fieldCount} " +
                        "pass=${analysis?.passwordFields?.size} user=${analysis?.usernameField != null}",
                )
            }

            // Without a password field nothing is stored, but success is still reported, so the
            // framework shows no error.
            if (analysis == null || passwordField == null) { callback.onSuccess(); return }

            // The password is stored exactly as typed, without trimming, unlike the username.
            val password = readValue(passwordField)
            if (password.isBlank()) {
                if (debugLogs) Log.d(TAG, "onSave aborted: blank password")
                callback.onSuccess(); return
            }

            val target = targetOf(analysis)
            // When the chosen analysis has no username, a pass that includes hidden nodes may
            // still find one on the same contexts.
            val usernameField = analysis.usernameField
                ?: bestAnalysis(request.fillContexts, includeHidden = true)?.usernameField
            // The remembered username is used only when it was captured for the same target key,
            // so a name typed in one app never attaches to another app's password.
            val rememberedForTarget =
                if (rememberedUsernameKey.isNotEmpty() && rememberedUsernameKey == target.key()) rememberedUsername else ""
            // The value read from the field wins over the remembered one. When both are blank the
            // username is empty and the save still goes ahead.
            val username = sequenceOf(readValue(usernameField), rememberedForTarget)
                .map { it.trim() }
                .firstOrNull { it.isNotEmpty() }
                .orEmpty()

            val website = target.websiteValue()
            // host and registrable drive the matching against existing entries. A blank host
            // disables matching entirely, so every such save appends a new entry.
            val host = normalizeWebsiteToHost(website)?.lowercase().orEmpty()
            val registrable = runCatching { registrableHostOf(host) }.getOrNull()
            // The title falls back in this order: the website's display name, the page title, the
            // app label, the host, the username, and finally this app's name.
            val derivedTitle = websiteDisplayName(website)
                ?: target.pageTitle?.ifBlank { null }
                ?: target.appLabel?.ifBlank { null }
                ?: host.ifBlank { username.ifBlank { getString(R.string.app_name) } }
            val now = System.currentTimeMillis()
            // Lowercased and trimmed so that "Alice@X" and "alice@x " count as the same user when
            // compared with stored usernames.
            val usernameKey = username.trim().lowercase()

            val updatedSnapshot = runCatching {
                val snapshot = loadVaultSnapshot(this)
                val currentPasswords = snapshot.passwords
                var replaced = false
                val updated = currentPasswords.map { entry ->
                    val hostMatch = !replaced && host.isNotBlank() && entryMatchesHost(entry.website, host, registrable)
                    val entryUser = entry.username.trim().lowercase()
                    when {
                        // An entry is kept as it is when its host differs, or when its stored
                        // username is non-blank and differs from the typed one. An entry with a
                        // blank username matches any username, so a password-only entry for a site
                        // receives the typed username on the next save.
                        !hostMatch || (entryUser != usernameKey && entryUser.isNotBlank()) -> entry
                        else -> {
                            replaced = true
                            // A blank typed username keeps the stored one instead of erasing it.
                            val newUsername = if (usernameKey.isNotBlank()) username else entry.username
                            // Unchanged credentials keep the old entry and its updatedAtMs
                            // untouched, so resubmitting the same login does not reorder anything
                            // by time.
                            if (entry.password != password || entry.username != newUsername) {
                                entry.copy(
                                    username = newUsername,
                                    password = password,
                                    updatedAtMs = now,
                                )
                            } else {
                                entry
                            }
                        }
                    }
                }.toMutableList()
                if (!replaced) {
                    // The count checked is the vault before this save. At or above the limit the
                    // credential is dropped, yet the call still ends in onSuccess.
                    val limit = vaultPasswordLimit(this)
                    if (currentPasswords.size < limit) {
                        // Respect the vault password limit.
                        updated.add(
                            VaultPasswordEntry(
                                id = UUID.randomUUID().toString(),
                                title = derivedTitle.take(120),
                                username = username,
                                password = password,
                                website = website.take(500),
                                updatedAtMs = now,
                            ),
                        )
                    } else if (debugLogs) {
                        Log.d(TAG, "onSave skipped: vault password limit reached")
                    }
                }
                // Only the password list changes; cards, addresses and the rest of the snapshot
                // are copied as loaded.
                snapshot.copy(passwords = updated)
            }.getOrNull()

            // updatedSnapshot is null when loading the vault or building the list threw.
            // saveVaultSnapshot runs outside that runCatching, so a failure there reaches the
            // outer catch instead.
            if (updatedSnapshot == null) {
                if (debugLogs) Log.d(TAG, "onSave failed to persist entry")
                callback.onFailure(getString(R.string.vault_autofill_save_failed)); return
            } else {
                saveVaultSnapshot(this, updatedSnapshot)
                // Clearing after a persisted save stops a later save on the same target from
                // reusing this username.
                rememberedUsername = ""
                rememberedUsernameKey = ""
                if (debugLogs) Log.d(TAG, "onSave stored host=$host user=$username site=$website")
            }
            callback.onSuccess()
        } catch (error: Throwable) {
            Log.w(TAG, "onSaveRequest failed", error)
            callback.onFailure(getString(R.string.vault_autofill_save_failed))
        }
    }

    /**
     * Picks the context most likely to carry the real form fields: the first one with a password
     * field, otherwise the one with the most fields.
     */
    private fun bestAnalysis(contexts: List<FillContext>?, includeHidden: Boolean = false): FormAnalysis? {
        // Contexts are analyzed in request order. The first analysis with a password field wins;
        // otherwise the one with the most fields wins, with ties going to the earlier context, as
        // maxByOrNull keeps the first maximum.
        val all = contexts.orEmpty()
            .mapNotNull { ctx -> ctx.structure?.let { analyzeStructure(it, includeHidden) } }
        // Drop contexts belonging to this app itself.
        val analyses = all.filter { it.packageName != packageName }
        if (analyses.isEmpty()) return null
        return analyses.firstOrNull { it.passwordFields.isNotEmpty() }
            ?: analyses.maxByOrNull { it.fieldCount }
    }

    /**
     * Walks each window's tree with an explicit stack, giving a pre-order traversal in which
     * fieldOrder follows the children's order. parentKey is the traversal index of the parent
     * node, so fields under one parent share a bucket. The first non-blank web domain and the
     * first short h1, h2 or title text are taken for the whole structure. includeHidden lets the
     * save path keep fields whose visibility is not VISIBLE.
     */
    private fun analyzeStructure(structure: AssistStructure, includeHidden: Boolean = false): FormAnalysis {
        val fields = mutableListOf<FieldNode>()
        var pageWebDomain: String? = null
        var pageTitle: String? = null
        var fieldOrder = 0
        // nodeIndex counts every visited node, while fieldOrder counts only kept fields. parentKey
        // and order are therefore separate numbering spaces and are never compared with each
        // other.
        var nodeIndex = 0

        // DFS keeping reading order + parent bucket (used to associate username with its password)
        val stack = ArrayDeque<Pair<ViewNode, Int>>()
        for (w in 0 until structure.windowNodeCount) {
            val root = structure.getWindowNodeAt(w)?.rootViewNode ?: continue
            // Each window root starts with parent key -1.
            stack.addLast(root to -1)
            while (stack.isNotEmpty()) {
                val (node, parentKey) = stack.removeLast()
                val index = nodeIndex++
                val inputType = runCatching { node.inputType }.getOrDefault(0)
                val autofillId = runCatching { node.autofillId }.getOrNull()
                // A field needs an autofill id to be filled later, so an editable node without one
                // is skipped. Its children are still visited.
                if (autofillId != null && isEditable(node, inputType) && (includeHidden || isVisible(node))) {
                    fields.add(
                        FieldNode(
                            id = autofillId,
                            node = node,
                            order = fieldOrder,
                            parentKey = parentKey,
                            focused = runCatching { node.isFocused }.getOrDefault(false),
                            inputType = inputType,
                            autofillHints = runCatching { node.autofillHints?.toList() }
                                .getOrNull().orEmpty(),
                            attrs = htmlAttributesOf(node),
                            idEntry = runCatching { node.idEntry }.getOrNull()?.trim()?.ifBlank { null },
                            hintText = runCatching { node.hint }.getOrNull()?.trim()?.ifBlank { null },
                            className = runCatching { node.className }.getOrNull()?.trim()?.ifBlank { null },
                            text = runCatching { node.text?.toString() }.getOrNull().orEmpty(),
                        ),
                    )
                    fieldOrder++
                }
                // The first non-blank web domain wins, and no later node in the walk can replace
                // it.
                if (pageWebDomain.isNullOrBlank()) {
                    runCatching { node.webDomain }.getOrNull()?.let { if (it.isNotBlank()) pageWebDomain = it }
                }
                // Only the web domain the browser reports counts: a canonical link or form action is
                // what the page says of itself.
                runCatching { node.htmlInfo }.getOrNull()?.let { html ->
                    if (pageTitle.isNullOrBlank()) {
                        val tag = runCatching { html.tag }.getOrNull()?.lowercase()
                        if (tag == "h1" || tag == "h2" || tag == "title") {
                            val t = runCatching { node.text?.toString() }.getOrNull()?.trim()
                            // The 80-character cap skips long heading text. The title only feeds
                            // target tokens and the saved entry's title.
                            if (!t.isNullOrBlank() && t.length <= 80) pageTitle = t
                        }
                    }
                }
                val childCount = node.childCount
                // Children are pushed in reverse so the first child pops first. For children A, B,
                // C the stack holds C, B, A, and A is visited next.
                for (i in childCount - 1 downTo 0) {
                    node.getChildAt(i)?.let { stack.addLast(it to index) }
                }
            }
        }

        // classify receives the fields in walk order; that order decides every first-match choice
        // it makes.
        return classify(structure, fields, pageWebDomain, pageTitle)
    }

    /**
     * Each field gets at most one role, because the when stops at the first matching predicate, so
     * branch order matters. A field that looks like both a password and a card code counts only as
     * a password. A "security code" field with card tokens becomes the CVV before the
     * one-time-code test is reached. Every password-like field is collected, while each other role
     * keeps only its first match.
     */
    private fun classify(
        structure: AssistStructure,
        fields: List<FieldNode>,
        webDomain: String?,
        pageTitle: String?,
    ): FormAnalysis {
        val passwords = mutableListOf<FieldNode>()
        val newPasswords = mutableListOf<FieldNode>()
        var cardNumber: FieldNode? = null
        var cardExpiry: FieldNode? = null
        var cardExpiryMonth: FieldNode? = null
        var cardExpiryYear: FieldNode? = null
        var cardCvv: FieldNode? = null
        var otp: FieldNode? = null
        var street1: FieldNode? = null
        var postal: FieldNode? = null
        var city: FieldNode? = null
        var state: FieldNode? = null
        var country: FieldNode? = null

        for (field in fields) {
            when {
                field.looksPassword() -> {
                    passwords.add(field)
                    if (field.looksNewPasswordMarkedAsNew()) newPasswords.add(field)
                }
                cardNumber == null && field.looksCardNumber() -> cardNumber = field
                cardCvv == null && field.looksCardCvv() -> cardCvv = field
                cardExpiryMonth == null && field.looksCardExpiryMonth() -> cardExpiryMonth = field
                cardExpiryYear == null && field.looksCardExpiryYear() -> cardExpiryYear = field
                cardExpiry == null && field.looksCardExpiry() -> cardExpiry = field
                otp == null && field.looksOneTimeCode() -> otp = field
                street1 == null && field.looksStreetAddress() -> street1 = field
                postal == null && field.looksPostalCode() -> postal = field
                city == null && field.looksCity() -> city = field
                state == null && field.looksState() -> state = field
                country == null && field.looksCountry() -> country = field
            }
        }

        // Address line 2 only counts when another address field exists.
        val street2 = if (city == null && postal == null && street1 == null && country == null && state == null) {
            null
        } else {
            fields.firstOrNull { it !== street1 && it.looksStreetAddressLine2() }
        }

        val hasCard = cardNumber != null || cardCvv != null || cardExpiry != null ||
            cardExpiryMonth != null || cardExpiryYear != null

        val cardHolder = if (hasCard) {
            val cardFields = setOfNotNull(cardNumber, cardCvv, cardExpiry, cardExpiryMonth, cardExpiryYear)
            // The holder is the last field that matches a holder name and is not one of the
            // detected card fields. Without any card field it is never looked for.
            fields.lastOrNull { it !in cardFields && it.looksCardHolderName() }
        } else {
            null
        }

        val usernameField = resolveUsernameField(fields, passwords)
        // On a change-password form with current, new and confirm fields, where only the last two
        // are marked as new, the current field is primary. When every password field is marked as
        // new, the first one is used.
        val primaryPassword = passwords.firstOrNull { it !in newPasswords } ?: passwords.firstOrNull()

        // Put the primary (not marked as new) password first so it is the password target.
        val orderedPasswords = if (primaryPassword != null) {
            listOf(primaryPassword) + passwords.filter { it !== primaryPassword }
        } else {
            passwords
        }

        val activity = structure.activityComponent
        return FormAnalysis(
            fields = fields,
            packageName = activity?.packageName,
            activityName = activity?.className,
            webDomain = webDomain,
            pageTitle = pageTitle,
            passwordFields = orderedPasswords,
            newPasswordFields = newPasswords.toList(),
            usernameField = usernameField,
            otpField = otp,
            cardNumber = cardNumber,
            cardExpiry = cardExpiry,
            cardExpiryMonth = cardExpiryMonth,
            cardExpiryYear = cardExpiryYear,
            cardCvv = cardCvv,
            cardHolder = cardHolder,
            street1 = street1,
            street2 = street2,
            city = city,
            state = state,
            postal = postal,
            country = country,
        )
    }

    /**
     * Best username/email field: prefer a real username-signal, then plain text fields placed
     * before the password, then the focused plain field, then a weak username signal.
     */
    private fun resolveUsernameField(
        fields: List<FieldNode>,
        passwordFields: List<FieldNode>,
    ): FieldNode? {
        // Only the first password field, in screen order, anchors the search, because classify
        // passes the list here before reordering it.
        val password = passwordFields.firstOrNull()
        if (password == null) {
            // No password on screen: only fill when there is a strong username signal.
            return fields.firstOrNull { it.looksUsernameStrong() }
        }

        // 1) explicit username-signal anywhere on the screen
        fields.firstOrNull { it !== password && it.looksUsernameStrong() }?.let { return it }

        // Plain text fields: no password, card number, one-time code or card holder
        val candidates = fields.filter {
            // Candidates exclude every password-like field, card numbers, one-time codes and
            // card-holder fields, but not CVV, expiry or address fields.
            it !== password && !it.looksPassword() && !it.looksCardNumber() && !it.looksOneTimeCode() && !it.looksCardHolderName()
        }

        // 2) plain text before the password in the same parent bucket
        val sameBucketBefore = candidates.filter {
            // Equal parentKey means the same direct parent view, for example a username and a
            // password that are both children of one form container. The closest such field before
            // the password wins.
            it.parentKey == password.parentKey && it.order < password.order
        }.maxByOrNull { it.order }
        if (sameBucketBefore != null) return sameBucketBefore

        // 3) nearest plain text before the password (screen wide), within a few fields
        val nearestBefore = candidates.filter {
            // A window of 4 means that a password at order 7 accepts candidates at orders 3 to 6,
            // with the nearest one preferred.
            it.order < password.order && (password.order - it.order) <= 4
        }.maxByOrNull { it.order }
        if (nearestBefore != null) return nearestBefore

        // 4) focused plain field
        candidates.firstOrNull { it.focused }
            ?.let { return it }

        // 5) any plain field that appears before the password
        candidates.filter { it.order < password.order }
            .maxByOrNull { it.order }
            ?.let { return it }

        // 6) weak username signal
        return fields.firstOrNull { it.looksUsernameWeak() }
    }

    /** Requires the primary password and attaches the username field as optional. */
    private fun saveInfoFor(analysis: FormAnalysis): SaveInfo? {
        // Without a password field no SaveInfo is built. With the reordering in classify, the
        // required id is the primary password, not a new-password field.
        val primary = analysis.passwordId ?: return null
        val optional = listOfNotNull(analysis.usernameId)
        return runCatching {
            val type = if (optional.isNotEmpty()) {
                // The username type is added only when an optional username id exists.
                SaveInfo.SAVE_DATA_TYPE_PASSWORD or SaveInfo.SAVE_DATA_TYPE_USERNAME
            } else {
                SaveInfo.SAVE_DATA_TYPE_PASSWORD
            }
            val builder = SaveInfo.Builder(type, arrayOf(primary))
            if (optional.isNotEmpty()) builder.setOptionalIds(optional.toTypedArray())
            // This flag also triggers the save when every tracked view becomes invisible, for
            // example when the form is replaced by the next screen without an explicit commit.
            builder.setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE)
            builder.build()
        }.getOrNull()
    }

    /**
     * True when a system device-credential dialog (Bluetooth / Wi-Fi prompts, etc.) hit the
     * autofill service: no web domain, no username, at least one password field, and either
     * bluetooth/wifi/wlan/ssid vocabulary or a small settings/systemui form.
     */
    private fun isDeviceCredentialDialog(analysis: FormAnalysis): Boolean {
        // A reported web domain rules out a device dialog at once. So does a detected username,
        // and so does the absence of any password field.
        if (!analysis.webDomain.isNullOrBlank()) return false
        if (analysis.usernameField != null) return false
        if (analysis.passwordFields.isEmpty()) return false

        // Normalising "wi-fi" to "wifi" lets a single substring test cover both spellings.
        val ctx = normalizeDeviceWords(
            "${analysis.packageName.orEmpty()} ${analysis.activityName.orEmpty()}",
        )
        val fieldDump = normalizeDeviceWords(
            analysis.fields.joinToString(" ") {
                "${it.idEntry.orEmpty()} ${it.hintText.orEmpty()} ${it.autofillHints.joinToString(" ")}"
            },
        )

        // Plain substring checks, so combined ids such as "wifipassword" also hit.
        val hitsBluetoothOrWifi = listOf(ctx, fieldDump).any { s ->
            s.contains("bluetooth") || s.contains("wifi") || s.contains("wlan") || s.contains("ssid")
        }
        if (hitsBluetoothOrWifi) return true

        // Settings / SystemUI context with at most two fields.
        return ("settings" in ctx || "systemui" in ctx) && analysis.fields.size <= 2
    }

    private fun normalizeDeviceWords(raw: String): String =
        raw.lowercase().replace("wi-fi", "wifi")

    // ---------- Target / host extraction ----------

    private fun targetOf(analysis: FormAnalysis): FillTarget {
        // The label lookup fails for packages this app cannot see. The label then stays null, and
        // only the host and package feed the target.
        val pkg = analysis.packageName
        val appLabel = pkg?.let {
            runCatching {
                val info = packageManager.getApplicationInfo(it, 0)
                packageManager.getApplicationLabel(info).toString()
            }.getOrNull()
        }
        return FillTarget(
            webHost = normalizeWebsiteToHost(analysis.webDomain.orEmpty()),
            packageName = pkg,
            appLabel = appLabel,
            activityName = analysis.activityName,
            pageTitle = analysis.pageTitle,
        )
    }

    // ---------- Ranking ----------

    private fun matchedLogins(
        passwords: List<VaultPasswordEntry>,
        target: FillTarget,
    ): List<VaultPasswordEntry> {
        // Scores each entry and keeps those scoring at least MIN_LOGIN_SCORE (70). An exact web
        // host scores 100 and a shared registrable host 85. A known package host lifts a lower
        // score to 70. A token-only host overlap gives 30, and title or username overlap adds up
        // to 18, plus 1 for a non-blank username. A token-only entry therefore peaks at 30+18+1=49
        // and is never offered.
        if (passwords.isEmpty()) return emptyList()
        val pageHost = target.webHost?.lowercase()
        val pageRegistrable = pageHost?.let { runCatching { registrableHostOf(it) }.getOrNull() }
        // Only the host a known app package maps to: a name the app or page gives itself proves no site.
        val derivedHosts = listOfNotNull(target.packageName?.let { knownPackageHosts[it] })

        return passwords.map { entry ->
            val entryHosts = websiteHosts(entry.website).map { it.lowercase() }
            val entryRegistrables = entryHosts.mapNotNull { runCatching { registrableHostOf(it) }.getOrNull() }.toSet()

            var score = 0

            // Host signals
            if (pageHost != null) {
                when {
                    entryHosts.contains(pageHost) -> score += SCORE_WEB_EXACT
                    pageRegistrable != null && entryRegistrables.contains(pageRegistrable) -> score += SCORE_WEB_SUFFIX
                }
            }
            // Raises rather than adds: an entry already at 85 or 100 keeps its web score. A native
            // app with a known package gives matching entries exactly 70 before the token bonus.
            if (score < SCORE_DERIVED_HOST && derivedHosts.any { entryHosts.contains(it) }) {
                score = SCORE_DERIVED_HOST
            }

            // Token signals (only when no trusted host already); they rank but alone stay under the minimum
            if (score == 0) {
                val entryRegistrablesAll = entryRegistrables
                // hostTokensOverlap compares only the label before the first dot of each
                // registrable host with the target's tokens.
                val anyRegistrableMatch = entryRegistrablesAll.any { hostTokensOverlap(it, target.tokens) }
                if (anyRegistrableMatch) score = SCORE_TOKEN_ONLY
            }

            // Title / username token overlap
            val entryTokens = tokenize(entry.title, entry.username) - genericTokens
            // Only tokens of length 3 or more count. Generic words were already removed from both
            // sides.
            val overlap = entryTokens.count { it.length >= 3 && target.tokens.contains(it) }
            // The overlap bonus is capped at three tokens: two shared tokens add 12 and five add
            // 18. An exact host match with two shared tokens and a username totals 100+12+1=113.
            score += minOf(overlap * 6, 18)
            if (entry.username.isNotBlank()) score += 1

            Ranked(entry, score)
        }
            .filter { it.score >= MIN_LOGIN_SCORE }
            .sortedWith(RankedScoreComparator())
            .map { it.entry }
    }

    /**
     * Used by the save path. It is true for an exact host match, or for any entry host whose
     * registrable host equals the given one. A null registrable allows exact matches only.
     */
    private fun entryMatchesHost(website: String, host: String, registrable: String?): Boolean {
        val entryHosts = websiteHosts(website).map { it.lowercase() }
        if (entryHosts.contains(host)) return true
        if (registrable == null) return false
        return entryHosts.any { runCatching { registrableHostOf(it) }.getOrNull() == registrable }
    }

    // ---------- Builders ----------

    private fun buildLoginDataset(
        entry: VaultPasswordEntry,
        usernameId: AutofillId?,
        passwordId: AutofillId?,
        target: FillTarget,
    ): Dataset? {
        if (usernameId == null && passwordId == null) return null
        val host = normalizeWebsiteToHost(entry.website).orEmpty()
        // The row title falls back in this order: the website's display name, the entry title
        // unless it is the literal "Password", the host, the username, the app label, then this
        // app's name.
        val siteName = websiteDisplayName(entry.website)?.takeIf { it.isNotBlank() }
            ?: entry.title.takeIf { it.isNotBlank() && !it.equals("Password", ignoreCase = true) }
            ?: host.takeIf { it.isNotBlank() }
            ?: entry.username.takeIf { it.isNotBlank() }
            ?: target.appLabel
            ?: getString(R.string.app_name)
        // The subtitle shows the username, or else the host when it differs from the title, so a
        // title that is itself the host is not repeated underneath.
        val secondary = when {
            entry.username.isNotBlank() -> entry.username
            host.isNotBlank() && !host.equals(siteName, ignoreCase = true) -> host
            else -> ""
        }

        val presentation = suggestionViews(
            title = siteName,
            subtitle = secondary,
        )
        val builder = Dataset.Builder(presentation)
        var hasValue = false
        // Only non-blank values are set. If neither a username nor a password value lands,
        // hasValue stays false and the entry produces no row.
        usernameId?.let { id ->
            if (entry.username.isNotBlank()) {
                runCatching {
                    builder.setValue(id, AutofillValue.forText(entry.username))
                    hasValue = true
                }
            }
        }
        passwordId?.let { id ->
            if (entry.password.isNotBlank()) {
                runCatching { builder.setValue(id, AutofillValue.forText(entry.password)); hasValue = true }
            }
        }
        if (!hasValue) return null
        builder.setId(entry.id)
        return runCatching { builder.build() }.getOrNull()
    }

    private fun buildGeneratedPasswordDataset(analysis: FormAnalysis, target: FillTarget): Dataset? {
        // The targets are the new-password fields, or both fields of a two-password form, or else
        // the primary password. The same password goes into every target, so a confirmation field
        // matches the first field.
        val targets = analysis.generatedPasswordTargets
        if (targets.isEmpty()) return null

        // The generated password is 16 characters long; the boolean arguments are passed
        // positionally to generateVaultPassword.
        val password = generateVaultPassword(16, true, true, true, true, false)
        if (password.isBlank()) return null

        val host = target.webHost.orEmpty()
        // The subtitle names the web host's display name, else the host, else the app label, else
        // this app's name.
        val siteName = websiteDisplayName(host)?.takeIf { it.isNotBlank() }
            ?: host.ifBlank { target.appLabel ?: getString(R.string.app_name) }

        val presentation = suggestionViews(
            title = password,
            subtitle = getString(R.string.vault_autofill_generate_subtitle, siteName),
            highlightTitle = true,
        )
        val builder = Dataset.Builder(presentation)
        targets.forEach { id ->
            runCatching { builder.setValue(id, AutofillValue.forText(password)) }
        }
        builder.setId(GENERATED_DATASET_ID)
        return runCatching { builder.build() }.getOrNull()
    }

    private fun buildCardDatasets(
        analysis: FormAnalysis,
        cards: List<VaultBankCardEntry>,
        target: FillTarget,
    ): List<Dataset> {
        // Cards are offered only when some card field was detected and at least one stored card
        // has a number.
        if (!analysis.hasCardField) return emptyList()
        val usable = cards.filter { it.number.isNotBlank() }
        if (usable.isEmpty()) return emptyList()

        // Cards are ordered by BankCardRelevanceComparator for this target, and at most
        // MAX_ITEMS_PER_KIND (3) of them become rows.
        return usable
            .sortedWith(BankCardRelevanceComparator(target))
            .take(MAX_ITEMS_PER_KIND)
            .mapNotNull { card ->
                val expiry = parseExpiry(card.expiry)
                val holder = card.holderName.takeIf { it.isNotBlank() }
                val subtitle = listOfNotNull(
                    holder,
                    card.last4.takeIf { it.isNotBlank() }?.let { "•••• $it" },
                ).joinToString(" · ")

                val presentation = suggestionViews(
                    title = card.label.ifBlank { getString(R.string.vault_autofill_card_title, card.last4) },
                    subtitle = subtitle,
                )
                val builder = Dataset.Builder(presentation)
                var hasValue = false
                // Every usable card has a number, so any form with a number field yields a row for
                // each of the top cards.
                analysis.cardNumber?.let {
                    runCatching { builder.setValue(it.id, AutofillValue.forText(card.number)); hasValue = true }
                }
                analysis.cardCvv?.let {
                    if (card.cvv.isNotBlank()) runCatching { builder.setValue(it.id, AutofillValue.forText(card.cvv)); hasValue = true }
                }
                analysis.cardHolder?.let { id ->
                    holder?.let { runCatching { builder.setValue(id.id, AutofillValue.forText(it)); hasValue = true } }
                }
                // An expiry that does not parse skips all three expiry fields. A combined field
                // receives MM/YY, while separate month and year fields receive the two parts.
                expiry?.let { exp ->
                    analysis.cardExpiry?.let { runCatching { builder.setValue(it.id, AutofillValue.forText(exp.display)); hasValue = true } }
                    analysis.cardExpiryMonth?.let { runCatching { builder.setValue(it.id, AutofillValue.forText(exp.month)); hasValue = true } }
                    analysis.cardExpiryYear?.let { runCatching { builder.setValue(it.id, AutofillValue.forText(exp.year)); hasValue = true } }
                }
                if (!hasValue) return@mapNotNull null
                // The prefix keeps card dataset ids apart from login ids, which are the raw vault
                // entry ids.
                builder.setId(CARD_DATASET_PREFIX + card.id)
                runCatching { builder.build() }.getOrNull()
            }
    }

    private fun buildAddressDataset(analysis: FormAnalysis, addresses: List<VaultAddressEntry>): Dataset? {
        if (!analysis.hasAddressField) return null
        // Only the first stored address with a street line or a postal code is offered; any later
        // addresses never appear.
        val address = addresses.firstOrNull { it.street1.isNotBlank() || it.postal.isNotBlank() } ?: return null

        val subtitle = listOf(address.street1, address.city, address.postal)
            .filter { it.isNotBlank() }
            .joinToString(", ")
        val presentation = suggestionViews(
            title = address.label.ifBlank { getString(R.string.vault_autofill_address_title) },
            subtitle = subtitle,
        )
        val builder = Dataset.Builder(presentation)
        var hasValue = false
        // put skips absent fields and blank values, and it marks hasValue only after setValue
        // succeeded.
        fun put(node: FieldNode?, value: String) {
            if (node == null || value.isBlank()) return
            runCatching { builder.setValue(node.id, AutofillValue.forText(value)); hasValue = true }
        }
        put(analysis.street1, address.street1)
        put(analysis.street2, address.street2)
        put(analysis.city, address.city)
        put(analysis.state, address.state)
        put(analysis.postal, address.postal)
        put(analysis.country, address.country)
        if (!hasValue) return null
        builder.setId(ADDRESS_DATASET_PREFIX + address.id)
        return runCatching { builder.build() }.getOrNull()
    }

    private fun buildOtpDataset(analysis: FormAnalysis, target: FillTarget): Dataset? {
        val otpField = analysis.otpField ?: return null
        val accounts = runCatching { loadOtpAccounts(this) }.getOrDefault(emptyList())
        if (accounts.isEmpty()) return null
        // An account's score is the number of its issuer and label tokens, of length 3 or more,
        // that also appear in the target's tokens. Issuer "Acme Mail" against target tokens {acme,
        // login} scores 1.
        fun score(account: OtpAccount) =
            tokenize(account.issuer, account.label).count { it.length >= 3 && target.tokens.contains(it) }
        // An account that shares no token with the screen is never offered.
        val account = accounts.filter { score(it) > 0 }.maxByOrNull(::score) ?: return null
        // The code is computed from the clock at the moment the response is built. Ties in score
        // go to the first account in stored order.
        val code = runCatching { generateTotp(account, System.currentTimeMillis()) }.getOrNull() ?: return null
        if (code.isBlank()) return null

        // Blank parts and the literal label "Account" are left out. When nothing remains, the
        // generic OTP title is shown.
        val subtitle = listOf(account.issuer, account.label)
            .filter { it.isNotBlank() && it != "Account" }
            .joinToString(" · ")
        val presentation = suggestionViews(
            title = code,
            subtitle = subtitle.ifBlank { getString(R.string.vault_autofill_otp_title) },
            highlightTitle = true,
        )
        val builder = Dataset.Builder(presentation)
        runCatching { builder.setValue(otpField.id, AutofillValue.forText(code)) }
        builder.setId(OTP_DATASET_PREFIX + account.id)
        return runCatching { builder.build() }.getOrNull()
    }

    /**
     * Fallback shown on a credential-like screen we could not auto-match:
     * opens the app (MainActivity) behind dataset authentication.
     */
    private fun buildGatewayDataset(analysis: FormAnalysis, target: FillTarget): Dataset? {
        // The row needs a field to attach to: the username, else the first password field. With
        // neither there is no gateway row.
        val usernameField = analysis.usernameField ?: analysis.passwordFields.firstOrNull() ?: return null

        val launch = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val sender = runCatching {
            // With request code 0 and FLAG_UPDATE_CURRENT, every gateway row shares one
            // PendingIntent, updated with the latest launch intent.
            PendingIntent.getActivity(
                this,
                0,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ).intentSender
        }.getOrNull() ?: run {
            if (debugLogs) Log.d(TAG, "gateway: no intent sender")
            return null
        }

        val presentation = suggestionViews(
            title = getString(R.string.vault_autofill_open_app),
            subtitle = target.appLabel ?: target.webHost.orEmpty(),
        )
        val builder = Dataset.Builder(presentation)
        // Current field values as placeholders; the dataset is locked behind authentication.
        builder.setValue(usernameField.id, AutofillValue.forText(readValue(usernameField)))
        // The password value is set separately only when it is a different field from the anchor,
        // so no id gets two values.
        analysis.passwordFields.firstOrNull()?.takeIf { it.id != usernameField.id }?.let {
            builder.setValue(it.id, AutofillValue.forText(readValue(it)))
        }
        // With authentication set, choosing the row launches the intent sender instead of filling
        // the placeholder values.
        builder.setAuthentication(sender)
        builder.setId(GATEWAY_DATASET_ID)
        return runCatching { builder.build() }
            .onFailure { if (debugLogs) Log.d(TAG, "gateway build failed", it) }
            .getOrNull()
    }

    /**
     * Builds a suggestion row; [highlightTitle] is for the generated-password and OTP rows.
     */
    private fun suggestionViews(
        title: String,
        subtitle: String?,
        highlightTitle: Boolean = false,
    ): RemoteViews {
        // Every row uses this app's layout. A null or blank subtitle hides the subtitle view, so
        // the row shows a single line.
        val views = RemoteViews(packageName, R.layout.autofill_suggestion_row)
        views.setTextViewText(R.id.autofill_row_title, title)
        if (!subtitle.isNullOrBlank()) {
            views.setTextViewText(R.id.autofill_row_subtitle, subtitle)
        } else {
            views.setViewVisibility(R.id.autofill_row_subtitle, View.GONE)
        }
        // Text colours are best-effort; failures keep the layout defaults.
        runCatching {
            views.setInt(R.id.autofill_row_title, "setTextColor",
                if (highlightTitle) Color.parseColor("#FF49FF88") else Color.WHITE)
            views.setInt(R.id.autofill_row_subtitle, "setTextColor",
                Color.argb(180, 255, 255, 255))
        }
        return views
    }

    // ---------- Structure helpers ----------

    /**
     * A node is a data-entry field when its input type says so, or, for views reporting no input
     * type, when its class name, HTML tag or autofill hints mark it as a text-entry field.
     */
    private fun isEditable(node: ViewNode, inputType: Int): Boolean {
        // Text, number and phone classes count as fields; other classes, such as date and time,
        // return false here without checking the fallbacks below.
        if (inputType != 0) {
            val cls = inputType and InputType.TYPE_MASK_CLASS
            return cls == InputType.TYPE_CLASS_TEXT ||
                cls == InputType.TYPE_CLASS_NUMBER ||
                cls == InputType.TYPE_CLASS_PHONE
        }
        // Fallback for WebView / custom views that report TYPE_NULL but declare themselves
        // as text-entry widgets.
        val className = runCatching { node.className }.getOrNull().orEmpty().lowercase()
        if (className.contains("edittext") ||
            className.contains("textfield") ||
            className.contains("autocomplete") ||
            className.contains("searchview")
        ) return true
        val html = htmlTagOf(node)
        if (html == "input") {
            // An input with no type attribute gives an empty string. That is not in the non-text
            // set, so the input counts as text entry.
            val type = htmlAttributesOf(node)["type"].orEmpty()
            return type !in NON_TEXT_INPUT_TYPES
        }
        if (html == "textarea") return true
        // Any other HTML tag, for example a div or a button, is rejected before autofill hints are
        // consulted.
        if (html.isNotEmpty()) return false // known non-text tag
        // Last resort: a node that advertises an autofill hint is a real field.
        val hints = runCatching { node.autofillHints }.getOrNull().orEmpty()
        return hints.isNotEmpty()
    }

    private fun htmlTagOf(node: ViewNode): String =
        runCatching { node.htmlInfo?.tag }.getOrNull().orEmpty().trim().lowercase()

    /** Visible nodes only; a failed lookup counts as visible. */
    private fun isVisible(node: ViewNode): Boolean =
        runCatching { node.visibility }.getOrDefault(View.VISIBLE) == View.VISIBLE

    /**
     * Nodes without HTML info give an empty map, so native views never carry attributes. Keys and
     * values are trimmed and lowercased. For a repeated attribute name, the first value wins.
     */
    private fun htmlAttributesOf(node: ViewNode): Map<String, String> {
        val info = runCatching { node.htmlInfo }.getOrNull() ?: return emptyMap()
        val attrs = runCatching { info.attributes }.getOrNull() ?: return emptyMap()
        if (attrs.isEmpty()) return emptyMap()
        val map = HashMap<String, String>(attrs.size * 2)
        attrs.forEach { pair ->
            val key = pair.first?.toString()?.trim()?.lowercase().orEmpty()
            if (key.isNotBlank() && key !in map) {
                map[key] = pair.second?.toString()?.trim()?.lowercase().orEmpty()
            }
        }
        return map
    }

    /**
     * Prefers the node's autofill value when it is text. A null value or a non-text value falls
     * back to the node's text, and a null field gives an empty string.
     */
    private fun readValue(field: FieldNode?): String {
        if (field == null) return ""
        val value = runCatching { field.node.autofillValue }.getOrNull()
        if (value != null && value.isText) return value.textValue?.toString().orEmpty()
        return runCatching { field.node.text?.toString() }.getOrNull().orEmpty()
    }

    // ---------- Models ----------

    internal class FillTarget(
        val webHost: String?,
        val packageName: String?,
        val appLabel: String?,
        val activityName: String?,
        val pageTitle: String?,
    ) {
        /**
         * Order matters because websiteValue takes the first host: the web host, the known package
         * host, the .com guesses from the app label and from the package, then the registrable
         * host of the web host. distinct keeps the first copy of each. Package "com.acme.mail"
         * with no web host gives "acme.com".
         */
        val hosts: List<String> by lazy {
            buildList {
                webHost?.let { add(it) }
                // Known app packages first (strong intent), then safe derivations.
                packageName?.let { knownPackageHosts[it]?.let(::add) }
                appLabel?.let { hostFromName(it)?.let(::add) }
                packageName?.let { hostFromName(it)?.let(::add) }
                webHost?.let { runCatching { registrableHostOf(it) }.getOrNull()?.let(::add) }
            }.distinct()
        }

        /**
         * Computed once per target. Generic words such as "com" or "android" are removed, so
         * common package prefixes never create a match.
         */
        val tokens: Set<String> by lazy {
            tokenize(webHost, appLabel, pageTitle, packageName, activityName) - genericTokens
        }

        /**
         * When no host can be derived, the raw package name is stored as the entry's website.
         */
        fun websiteValue(): String = hosts.firstOrNull().orEmpty().ifBlank { packageName.orEmpty() }

        /**
         * Lowercased web host when present, else the package, else the label. The same screen
         * gives the same key on fill and on save, which ties the remembered username to its save.
         */
        fun key(): String = (webHost ?: packageName ?: appLabel.orEmpty()).lowercase()
    }

    class FieldNode(
        val id: AutofillId,
        val node: ViewNode,
        val order: Int,
        val parentKey: Int,
        val focused: Boolean,
        val inputType: Int,
        val autofillHints: List<String>,
        val attrs: Map<String, String>,
        val idEntry: String?,
        val hintText: String?,
        val className: String?,
        val text: String,
    ) {
        /**
         * Tokens come from the id, hint, class name, autofill hints and every HTML attribute name
         * and value. The field's text is not included, so typed content never affects
         * classification.
         */
        val tokens: Set<String> = tokenize(
            idEntry,
            hintText,
            className,
            autofillHints.joinToString(" "),
            attrs.entries.joinToString(" ") { "${it.key} ${it.value}" },
        )

        fun attr(name: String): String = attrs[name].orEmpty()

        private val inputClass: Int get() = inputType and InputType.TYPE_MASK_CLASS
        private val inputVariation: Int get() = inputType and InputType.TYPE_MASK_VARIATION

        /**
         * True for the text password, visible password and web password variations and for the
         * numeric password variation; every other class is false.
         */
        fun isPasswordInputType(): Boolean = when (inputClass) {
            InputType.TYPE_CLASS_TEXT ->
                inputVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    inputVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    inputVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            InputType.TYPE_CLASS_NUMBER -> inputVariation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
    }

    private class FormAnalysis(
        val fields: List<FieldNode>,
        val packageName: String?,
        val activityName: String?,
        val webDomain: String?,
        val pageTitle: String?,
        val passwordFields: List<FieldNode>,
        val newPasswordFields: List<FieldNode>,
        val usernameField: FieldNode?,
        val otpField: FieldNode?,
        val cardNumber: FieldNode?,
        val cardExpiry: FieldNode?,
        val cardExpiryMonth: FieldNode?,
        val cardExpiryYear: FieldNode?,
        val cardCvv: FieldNode?,
        val cardHolder: FieldNode?,
        val street1: FieldNode?,
        val street2: FieldNode?,
        val city: FieldNode?,
        val state: FieldNode?,
        val postal: FieldNode?,
        val country: FieldNode?,
    ) {
        val fieldCount: Int get() = fields.size
        /**
         * This is the first of passwordFields, which classify orders primary-first.
         */
        val passwordId: AutofillId? get() = passwordFields.firstOrNull()?.id
        val usernameId: AutofillId? get() = usernameField?.id
        val hasCardField: Boolean
            get() = cardNumber != null || cardCvv != null || cardExpiry != null ||
                cardExpiryMonth != null || cardExpiryYear != null
        val hasAddressField: Boolean
            get() = street1 != null || street2 != null || postal != null || city != null || state != null || country != null

        /** True when any login, OTP, card or address field was detected. */
        val isCredentialForm: Boolean
            get() = passwordFields.isNotEmpty() ||
                usernameField != null ||
                otpField != null ||
                hasCardField ||
                hasAddressField

        /** True when the screen looks like account creation / change-password. */
        val isSignUpForm: Boolean get() = newPasswordFields.isNotEmpty() || passwordFields.size == 2
        /**
         * Two password fields with none marked as new still count as a sign-up form, for example a
         * password and a confirmation with neutral ids. Three or more unmarked fields give only
         * the primary as the target.
         */
        val generatedPasswordTargets: List<AutofillId>
            get() = when {
                newPasswordFields.isNotEmpty() -> newPasswordFields.map { it.id }
                passwordFields.size == 2 -> passwordFields.map { it.id }
                else -> listOfNotNull(passwordId)
            }
    }

    private companion object {
        const val TAG = "VaultAutofillService"
        /**
         * HTML input types that are not text entry. They are compared with the lowercased type
         * attribute.
         */
        val NON_TEXT_INPUT_TYPES = setOf(
            "hidden", "checkbox", "radio", "button", "submit", "reset", "image", "file", "range", "color",
        )
        // Login match scores and the minimum score to offer a login.
        const val SCORE_WEB_EXACT = 100
        const val SCORE_WEB_SUFFIX = 85
        const val SCORE_DERIVED_HOST = 70
        const val SCORE_TOKEN_ONLY = 30
        /**
         * The minimum equals the derived-host score, so a login is offered only on a web host
         * match or a known package host. Token overlap alone never reaches it.
         */
        const val MIN_LOGIN_SCORE = SCORE_DERIVED_HOST

        /**
         * This cap applies to card rows only.
         */
        const val MAX_ITEMS_PER_KIND = 3
        /**
         * The generated-password and gateway rows use fixed ids. Card, address and OTP rows append
         * the vault item id to their prefix.
         */
        const val GENERATED_DATASET_ID = "privacypro-generated-password"
        const val CARD_DATASET_PREFIX = "privacypro-card-"
        const val ADDRESS_DATASET_PREFIX = "privacypro-address-"
        const val OTP_DATASET_PREFIX = "privacypro-otp-"
        const val GATEWAY_DATASET_ID = "privacypro-open-app"
    }

    /** True only on debuggable builds; keeps release fill/save paths free of diagnostic logging. */
    private val debugLogs: Boolean
        get() = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}

/** True if our service is the user's currently-selected autofill provider. */
fun isVaultAutofillEnabled(context: android.content.Context): Boolean {
    // Reads the secure setting that holds the selected autofill service. It compares the setting
    // case-insensitively with both the full and the short flattened component names of this
    // service. A missing setting or a read failure gives false.
    val mySvc = android.content.ComponentName(context, VaultAutofillService::class.java)
    val selected = runCatching {
        android.provider.Settings.Secure.getString(
            context.contentResolver,
            "autofill_service",
        )
    }.getOrNull() ?: return false
    return selected.equals(mySvc.flattenToString(), ignoreCase = true) ||
        selected.equals(mySvc.flattenToShortString(), ignoreCase = true)
}

/**
 * Any single signal is enough: type=password, a password input type, a password-like token, an
 * autocomplete value containing "password" (so new-password and current-password both count), or a
 * hint containing it.
 */
private fun VaultAutofillService.FieldNode.looksPassword(): Boolean =
    attr("type") == "password" ||
        isPasswordInputType() ||
        ("password" in tokens) ||
        ("passwd" in tokens) ||
        ("pwd" in tokens) ||
        attr("autocomplete").contains("password") ||
        autofillHints.any { it.lowercase().contains("password") }

// A password field explicitly marked as a new one, or whose tokens point to a
// sign-up, confirmation, reset or change form.
private fun VaultAutofillService.FieldNode.looksNewPasswordMarkedAsNew(): Boolean {
    // Explicit markers win. Otherwise the field needs a "password" token plus a sign-up word:
    // "confirmPassword" tokenises to {confirm, password} and returns true. A confirmation field
    // whose only signal is a password input type, with no "password" token, returns false.
    if (attr("autocomplete") == "new-password") return true
    if (autofillHints.any { it.equals("newPassword", ignoreCase = true) }) return true
    val t = tokens
    if ("password" !in t) return false
    return "new" in t ||
        "confirm" in t || "repeat" in t || "verify" in t || "again" in t ||
        ("sign" in t && "up" in t) ||
        "register" in t || "registration" in t || "create" in t ||
        "reset" in t || "change" in t
}

// Strong: explicit `autocomplete=username`/`email` or a matching autofill hint.
// The consuming app declared the field carries a username.
private fun VaultAutofillService.FieldNode.looksUsernameStrong(): Boolean =
    attr("autocomplete") == "username" || attr("autocomplete") == "email" ||
        autofillHints.any {
            // Hints are compared exactly after lowercasing, so only these four spellings count as
            // strong.
            val h = it.lowercase()
            h == "username" || h == "emailaddress" || h == "email" || h == "userid"
        }

// Weak: tokens that suggest "username", "email", "login", "account".
private fun VaultAutofillService.FieldNode.looksUsernameWeak(): Boolean {
    // "user" and "name" must both be present, as in "user_name". "user" alone is not enough.
    val t = tokens
    return "username" in t || "userid" in t || "email" in t ||
        "emailaddress" in t || "login" in t || "loginid" in t ||
        "identifier" in t || "account" in t ||
        ("user" in t && "name" in t)
}

/**
 * Tokens that, if present in the field's tokens, VETO an OTP classification.
 * Without these, labels like "Zip code MFA", "Area code verification",
 * "Postal code auth", "Country code OTP" would be misread as a
 * verification-code field.
 */
private val nonOtpCodeTokens = setOf(
    "zip", "postal", "postcode",            // postal code
    "cvv", "cvc", "csc",                    // credit card verification code (handled separately)
    "area", "dial", "country",              // phone area / country calling code
    "currency",                             // "currency code"
)

/**
 * An explicit autocomplete value or hint is accepted before the veto applies. An id "zipCodeMfa"
 * tokenises to {zip, code, mfa} and is vetoed, while "mfaCode" gives {mfa, code} and is accepted.
 */
private fun VaultAutofillService.FieldNode.looksOneTimeCode(): Boolean {
    if (attr("autocomplete") == "one-time-code") return true
    if (autofillHints.any {
            val h = it.lowercase()
            h == "smsotpcode" || h == "onetimcode" || h == "otp"
        }) return true
    // Disqualify on tokens that signal a different numeric code, even
    // when "otp/auth/mfa" is also present.
    val t = tokens
    if (t.any { it in nonOtpCodeTokens }) return false
    return "otp" in t || "totp" in t || "2fa" in t || "mfa" in t ||
        ("one" in t && "time" in t && "code" in t) ||
        ("verification" in t && "code" in t) ||
        ("security" in t && "code" in t) ||
        ("two" in t && "factor" in t) ||
        ("auth" in t && "code" in t)
}

/**
 * "cardNumber" splits into {card, number} and matches by pair, while an all-lowercase "cardnumber"
 * stays one token and matches directly.
 */
private fun VaultAutofillService.FieldNode.looksCardNumber(): Boolean {
    if (attr("autocomplete") == "cc-number") return true
    if (autofillHints.any { it.lowercase() == "creditcardnumber" }) return true
    val t = tokens
    return "cardnumber" in t || "cardno" in t || "ccnum" in t || "ccnumber" in t ||
        ("card" in t && "number" in t) ||
        ("creditcard" in t && "number" in t)
}

/**
 * "card" plus "code" is enough. classify tests the card number first, so a "card number" field
 * never reaches this check.
 */
private fun VaultAutofillService.FieldNode.looksCardCvv(): Boolean {
    if (attr("autocomplete") == "cc-csc") return true
    if (autofillHints.any { it.lowercase() == "creditcardsecuritycode" }) return true
    val t = tokens
    return "cvv" in t || "cvc" in t || "csc" in t || "cvn" in t ||
        ("security" in t && "code" in t && ("card" in t || "credit" in t)) ||
        ("card" in t && "code" in t) ||
        ("verification" in t && "value" in t)
}

private fun VaultAutofillService.FieldNode.looksCardExpiry(): Boolean {
    if (attr("autocomplete") == "cc-exp") return true
    if (autofillHints.any { it.lowercase() == "creditcardexpirationdate" }) return true
    val t = tokens
    // Month or year tokens reject the combined role, so split fields are left to their own tests,
    // which classify also runs earlier.
    if ("month" in t || "year" in t) return false  // month/year handled separately
    return "exp" in t || "expiry" in t || "expiration" in t || "expires" in t
}

private fun VaultAutofillService.FieldNode.looksCardExpiryMonth(): Boolean {
    if (attr("autocomplete") == "cc-exp-month") return true
    val t = tokens
    // "month" must come with an expiry or card word, so a birth-month field is not taken as an
    // expiry.
    return "month" in t && ("exp" in t || "expiry" in t || "expiration" in t || "cc" in t || "card" in t)
}

private fun VaultAutofillService.FieldNode.looksCardExpiryYear(): Boolean {
    if (attr("autocomplete") == "cc-exp-year") return true
    val t = tokens
    return "year" in t && ("exp" in t || "expiry" in t || "expiration" in t || "cc" in t || "card" in t)
}

private fun VaultAutofillService.FieldNode.looksCardHolderName(): Boolean {
    if (attr("autocomplete") == "cc-name") return true
    if (autofillHints.any { it.lowercase() == "creditcardname" }) return true
    val t = tokens
    // "card" with "name" or "holder" is enough, so "nameOnCard" also matches through its {name,
    // on, card} tokens.
    return "cardholder" in t ||
        ("card" in t && ("name" in t || "holder" in t)) ||
        ("name" in t && "on" in t && "card" in t)
}

private fun VaultAutofillService.FieldNode.looksStreetAddress(): Boolean {
    val ac = attr("autocomplete")
    if (ac == "street-address" || ac == "address-line1") return true
    val t = tokens
    // Street-line-2 fields shouldn't classify as the primary street line.
    if ("line2" in t && "address" in t) return false
    if ("address" in t && "2" in t && "line1" !in t) return false
    return "address1" in t || "addr1" in t ||
        ("address" in t && "line1" in t) ||
        ("street" in t && "address" !in t) ||
        ("address" in t && ("email" in t || "ip" in t).not())
}

private fun VaultAutofillService.FieldNode.looksStreetAddressLine2(): Boolean {
    if (attr("autocomplete") == "address-line2") return true
    val t = tokens
    // Needs an explicit line-2 marker. A field tokenised to {address, 2} alone is rejected as
    // street1 but not accepted here.
    return "address2" in t || "addr2" in t ||
        ("address" in t && "line2" in t)
}

private fun VaultAutofillService.FieldNode.looksCity(): Boolean {
    val ac = attr("autocomplete")
    if (ac == "address-level2" || ac == "city" || ac == "locality") return true
    val t = tokens
    // Checked after the street and postal tests in classify, so a field whose tokens also match
    // those roles never becomes the city.
    return "city" in t || "town" in t || ("locality" in t) || "suburb" in t
}

private fun VaultAutofillService.FieldNode.looksState(): Boolean {
    val ac = attr("autocomplete")
    if (ac == "address-level1" || ac == "state" || ac == "region" || ac == "province") return true
    val t = tokens
    // "county" counts as state, so a county field fills with the stored state value.
    return "state" in t || "province" in t || "region" in t || "county" in t
}

private fun VaultAutofillService.FieldNode.looksPostalCode(): Boolean {
    val ac = attr("autocomplete")
    if (ac == "postal-code" || ac == "zip") return true
    val t = tokens
    // classify runs this before the city, state and country tests, so a "zip" field is claimed as
    // postal first.
    return "zip" in t || "zipcode" in t || "postal" in t ||
        "postcode" in t || "pincode" in t
}

private fun VaultAutofillService.FieldNode.looksCountry(): Boolean {
    val ac = attr("autocomplete")
    if (ac == "country" || ac == "country-name") return true
    // The country role takes the first field with a "country" token that no earlier role claimed.
    return "country" in tokens
}

/** Split a `YYYYMM`, `MM/YY` or `MM/YYYY` string into month and two-digit year.
 * Returns null if it doesn't look like a real expiry. */
private fun parseExpiry(raw: String): ExpiryParts? {
    // "202607" has six digits with a leading 2026 in range, giving month "07", year "26" and
    // "07/26". "12/2027" gives "122027", but "1220" is out of range, so the month is 12 and the
    // year "2027" becomes "27". "13/25" fails the month check and returns null.
    val digits = raw.filter { it.isDigit() }
    if (digits.length < 3) return null
    val (monthDigits, yearDigits) = when {
        digits.length == 6 && digits.substring(0, 4).toIntOrNull()?.let { it in 2000..2099 } == true ->
            digits.substring(4) to digits.substring(0, 4)
        else -> digits.substring(0, 2) to digits.substring(2)
    }
    val mInt = monthDigits.toIntOrNull() ?: return null
    if (mInt !in 1..12) return null
    val month = mInt.toString().padStart(2, '0')
    // A longer year keeps its last two digits, and a single digit is zero-padded.
    val year = if (yearDigits.length >= 2) yearDigits.takeLast(2) else yearDigits.padStart(2, '0')
    return ExpiryParts(month, year, "$month/$year")
}

// ---------------------------------------------------------------------------
// Tokeniser — splits values on non-alphanumerics and camelCase boundaries,
// lowercases. So `oldPassword_2` -> {old, password, 2}, `BAT_LOWERCASE_L` ->
// {bat, lowercase, l}, `RE_EMAIL_CONFIRM` -> {re, email, confirm}.
// ---------------------------------------------------------------------------

internal fun tokenize(vararg values: String?): Set<String> {
    // LinkedHashSet keeps tokens in first-seen order without duplicates. hostFromName relies on
    // that order when it picks the first usable token.
    val out = LinkedHashSet<String>()
    for (v in values) {
        if (v.isNullOrBlank()) continue
        // Insert spaces before camelCase boundaries before lowercasing.
        val spaced = v.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2").lowercase()
        for (raw in spaced.split(Regex("[^a-z0-9]+"))) {
            if (raw.isNotBlank()) out.add(raw)
        }
    }
    return out
}

/**
 * Exact package names mapped to hosts. Lookups need the exact package string, so every variant
 * package needs its own entry.
 */
private val knownPackageHosts: Map<String, String> = mapOf(
    // Social
    "com.instagram.android" to "instagram.com",
    "com.facebook.katana" to "facebook.com",
    "com.facebook.orca" to "messenger.com",
    "com.facebook.lite" to "facebook.com",
    // Google
    "com.google.android.gm" to "mail.google.com",
    "com.google.android.youtube" to "youtube.com",
    "com.google.android.apps.maps" to "google.com",
    "com.google.android.apps.photos" to "photos.google.com",
    "com.google.android.apps.docs" to "drive.google.com",
    "com.google.android.apps.tachyon" to "meet.google.com",
    "com.google.android.calendar" to "calendar.google.com",
    // Twitter / X
    "com.twitter.android" to "twitter.com",
    "com.x.android" to "x.com",
    // Snapchat
    "com.snapchat.android" to "snapchat.com",
    // WhatsApp
    "com.whatsapp" to "whatsapp.com",
    "com.whatsapp.w4b" to "whatsapp.com",
    // WeChat
    "com.tencent.mm" to "wechat.com",
    "com.tencent.mobileqq" to "im.qq.com",
    // Netflix / Spotify
    "com.netflix.mediaclient" to "netflix.com",
    "com.spotify.music" to "spotify.com",
    // Amazon
    "com.amazon.mShop.android.shopping" to "amazon.com",
    "com.amazon.avod.thirdpartyclient" to "primevideo.com",
    // eBay / LinkedIn / Reddit / Tumblr / Pinterest
    "com.ebay.mobile" to "ebay.com",
    "com.linkedin.android" to "linkedin.com",
    "com.reddit.frontpage" to "reddit.com",
    "com.tumblr" to "tumblr.com",
    "com.pinterest" to "pinterest.com",
    // Dating / Rides
    "com.tinder" to "tinder.com",
    "com.ubercab" to "uber.com",
    "com.ubercab.eats" to "ubereats.com",
    "com.lyft.android" to "lyft.com",
    // Communication / Collaboration
    "com.slack" to "slack.com",
    "com.discord" to "discord.com",
    "com.microsoft.office.outlook" to "outlook.live.com",
    "com.microsoft.skydrive" to "onedrive.live.com",
    "com.microsoft.emmx" to "microsoft.com",           // Edge
    "com.microsoft.office.officehubrow" to "microsoft.com",
    "com.dropbox.android" to "dropbox.com",
    // Encrypted / private messengers
    "ch.threema.app" to "threema.ch",
    "org.thoughtcrime.securesms" to "signal.org",      // Signal
    "org.telegram.messenger" to "telegram.org",
    // Browsers
    "org.mozilla.firefox" to "mozilla.org",
    "com.opera.browser" to "opera.com",
    "com.brave.browser" to "brave.com",
    // Health & Fitness
    "com.fitnesspal" to "myfitnesspal.com",
    "com.myfitnesspal.android" to "myfitnesspal.com",
    "com.myfitnesspal.mfp" to "myfitnesspal.com",
    // Finance / Crypto
    "com.paypal.android.p2pmobile" to "paypal.com",
    "com.coinbase.android" to "coinbase.com",
    "com.binance.dev" to "binance.com",
    // Video / streaming (extra coverage)
    "com.zhiliaoapp.musically" to "tiktok.com",
    "com.ss.android.ugc.trill" to "tiktok.com",
    // Shopping / Travel (extra)
    "com.alibaba.aliexpresshd" to "aliexpress.com",
    "com.shopee.app" to "shopee.com",
    "com.airbnb.android" to "airbnb.com",
    "com.booking" to "booking.com",
    "com.tripadvisor.tripadvisor" to "tripadvisor.com",
    // Music / audio
    "com.deezer.android.app" to "deezer.com",
    "com.tidal.android" to "tidal.com",
    "com.soundcloud.android" to "soundcloud.com",
    // Video (extra)
    "com.disney.disneyplus" to "disneyplus.com",
    "com.hbo.hbonow" to "hbomax.com",
    "com.twitch.android.app" to "twitch.tv",
    // Games (with unambiguous .com vendor domains)
    "com.steam.android" to "steampowered.com",
    "com.epicgames.portal" to "epicgames.com",
    "com.riotgames.mobile.leagueplay" to "riotgames.com",
    // Developer
    "com.github.android" to "github.com",
    "com.atlassian.android.jira.core" to "atlassian.com",
    "com.cloudflare.onedotonedotonedot" to "cloudflare.com",
    // Video conferencing
    "us.zoom.videomeetings" to "zoom.us",
    "com.skype.raider" to "skype.com",
    "com.viber.voip" to "viber.com",
    "com.linecorp.line" to "line.me",
    "jp.naver.line.android" to "line.me",
    "com.kakao.talk" to "kakao.com",
    // Productivity
    "com.evernote" to "evernote.com",
    "com.notion.id" to "notion.so",
    "com.duolingo" to "duolingo.com",
    "com.udemy.android" to "udemy.com",
    "com.coursera.android" to "coursera.org",
    "com.khanacademy.android" to "khanacademy.org",
    // Productivity / creative
    "com.canva.editor" to "canva.com",
    "com.adobe.reader" to "adobe.com",
    "com.grammarly.android.keyboard" to "grammarly.com",
    // Health / Fitness (extra)
    "com.strava" to "strava.com",
    "com.fitbit.FitbitMobile" to "fitbit.com",
    "com.garmin.android.apps.connectmobile" to "garmin.com",
    // Finance / banking apps (extra)
    "com.revolut.revolut" to "revolut.com",
    "com.venmo" to "venmo.com",
    "com.squareup.cash" to "cash.app",
    "com.chase.sig.android" to "chase.com",
    "com.infonow.bofa" to "bankofamerica.com",
    "com.wf.wellsfargomobile" to "wellsfargo.com",
    "com.americanexpress.android.acctsvcs.us" to "americanexpress.com",
    "com.citi.citimobile" to "citi.com",
    // Food delivery
    "com.dd.doordash" to "doordash.com",
    // Dating (extra)
    "com.grindrapp.android" to "grindr.com",
    "com.bumble.app" to "bumble.com",
    "com.match.android.matchmobile" to "match.com",
    // Regional super-apps
    "com.zhihu.android" to "zhihu.com",
    "com.baidu.searchbox" to "baidu.com",
    "com.sina.weibo" to "weibo.com",
    "com.netease.cloudmusic" to "music.163.com",
    "com.taobao.taobao" to "taobao.com",
    "com.jingdong.app.mall" to "jd.com",
    "com.xingin.xhs" to "xiaohongshu.com",
)

/**
 * Removed from target and entry tokens before matching, and skipped by hostFromName when it
 * chooses a candidate.
 */
internal val genericTokens = setOf(
    "com", "org", "net", "io", "co", "gov", "edu", "me", "app", "apps",
    "android", "mobile", "client", "beta", "alpha", "dev", "debug", "release",
    "production", "prod", "stage", "staging", "test", "testing",
    "inc", "llc", "ltd", "corp", "corporation", "limited",
    "the", "www", "online", "official", "hq",
    "group", "global", "support", "help", "service", "services", "application",
)

private fun hostTokensOverlap(registrableHost: String, tokens: Set<String>): Boolean {
    // Only the label before the first dot counts. "acmebank.com" gives "acmebank", which accepts
    // the token "acme" or "bank" by containment.
    val hostToken = registrableHost.substringBefore('.').lowercase()
    if (hostToken.length < 3) return false
    // Tokens shorter than 4 characters never match, so "bnk" is ignored. A host label under 3
    // characters, such as "ab", rejects every token.
    return tokens.any { token ->
        if (token.length < 4) return@any false
        // Exact match or containment in either direction; short tokens are ignored.
        hostToken == token || hostToken.contains(token) || token.contains(hostToken)
    }
}

/**
 * Guesses a .com host from the first token that is at least three characters long and not generic.
 * "com.acme.mail" gives "acme.com", and a name made only of short or generic tokens gives null.
 * The guess feeds only FillTarget.hosts, and so the website saved for a new entry.
 */
private fun hostFromName(name: String): String? {
    val tokens = tokenize(name)
    val candidate = tokens.firstOrNull { it.length >= 3 && it !in genericTokens }
        ?: return null
    return "$candidate.com"
}
