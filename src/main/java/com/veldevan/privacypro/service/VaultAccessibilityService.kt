package com.veldevan.privacypro.service

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.TextView
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultPasswordEntry
import com.veldevan.privacypro.data.vault.loadVaultSnapshot
import com.veldevan.privacypro.data.vault.normalizeWebsiteToHost
import com.veldevan.privacypro.data.vault.registrableHostOf
import com.veldevan.privacypro.data.vault.websiteHosts

/**
 * Vault fill in Chrome, where the autofill service is not always asked: when a password field of a
 * page gets focus, a panel lists the vault's logins for the page's site, and tapping one types its
 * username and password into the page. Chrome's packages are set in
 * `res/xml/vault_accessibility_service_config.xml`.
 */
class VaultAccessibilityService : AccessibilityService() {

    /** The panel on screen, if any. */
    private var panel: View? = null

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_FOCUSED -> {
                val field = event.source
                if (field != null && field.isPassword) showPanel(field) else hidePanel()
            }
            // Another page or screen: the panel belonged to the one before.
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> hidePanel()
        }
    }

    override fun onInterrupt() = hidePanel()

    override fun onDestroy() {
        hidePanel()
        super.onDestroy()
    }

    private fun showPanel(passwordField: AccessibilityNodeInfo) {
        hidePanel()
        val root = rootInActiveWindow ?: return
        val host = pageHost(root) ?: return
        val logins = runCatching { loginsFor(host) }.getOrDefault(emptyList())
        if (logins.isEmpty()) return
        val usernameField = usernameFieldBefore(root, passwordField)

        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(PANEL_BACKGROUND)
            setPadding(0, PANEL_PADDING, 0, PANEL_PADDING)
        }
        list.addView(panelText(getString(R.string.vault_a11y_panel_title), Color.WHITE, 16f))
        list.addView(panelText(getString(R.string.vault_a11y_panel_subtitle), SUBTLE_TEXT, 13f))
        logins.forEach { entry ->
            // The same row the autofill service shows, so both fills look alike.
            val row = LayoutInflater.from(this).inflate(R.layout.autofill_suggestion_row, list, false)
            row.findViewById<TextView>(R.id.autofill_row_title)!!.text =
                entry.title.ifBlank { getString(R.string.vault_a11y_untitled) }
            row.findViewById<TextView>(R.id.autofill_row_subtitle)!!.text = entry.username
            row.setOnClickListener {
                setText(usernameField, entry.username)
                setText(passwordField, entry.password)
                hidePanel()
            }
            list.addView(row)
        }
        list.addView(panelText(getString(R.string.vault_a11y_panel_close), Color.WHITE, 14f).apply {
            setOnClickListener { hidePanel() }
        })

        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            // Not focusable, so the page keeps the keyboard and the focused field.
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.BOTTOM }
        runCatching { (getSystemService(WINDOW_SERVICE) as WindowManager).addView(list, params) }
            .onSuccess { panel = list }
    }

    private fun hidePanel() {
        val shown = panel ?: return
        panel = null
        runCatching { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(shown) }
    }

    private fun panelText(value: String, color: Int, sizeSp: Float) = TextView(this).apply {
        text = value
        setTextColor(color)
        textSize = sizeSp
        setPadding(PANEL_PADDING * 2, PANEL_PADDING / 2, PANEL_PADDING * 2, PANEL_PADDING / 2)
    }

    /** The site of the page: Chrome shows it in its address bar. */
    private fun pageHost(root: AccessibilityNodeInfo): String? {
        val bar = root.findAccessibilityNodeInfosByViewId("${root.packageName}:id/url_bar").firstOrNull()
        return bar?.text?.toString()?.let { normalizeWebsiteToHost(it) }?.lowercase()
    }

    /** The vault's logins whose website is the page's host or shares its registrable domain. */
    private fun loginsFor(host: String): List<VaultPasswordEntry> {
        val registrable = registrableHostOf(host)
        return loadVaultSnapshot(this).passwords.filter { entry ->
            websiteHosts(entry.website).any { it.equals(host, ignoreCase = true) || registrableHostOf(it.lowercase()) == registrable }
        }
    }

    /** The last editable, non-password field before the password field, in reading order. */
    private fun usernameFieldBefore(root: AccessibilityNodeInfo, password: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        var candidate: AccessibilityNodeInfo? = null
        fun walk(node: AccessibilityNodeInfo): Boolean {
            if (node == password) return true
            if (node.isEditable && !node.isPassword) candidate = node
            for (i in 0 until node.childCount) {
                val child = node.getChild(i) ?: continue
                if (walk(child)) return true
            }
            return false
        }
        walk(root)
        return candidate
    }

    private fun setText(field: AccessibilityNodeInfo?, value: String) {
        if (field == null || value.isEmpty()) return
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value)
        }
        field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    companion object {
        private const val PANEL_BACKGROUND = 0xFF1E1E2A.toInt()
        private const val SUBTLE_TEXT = 0xB4FFFFFF.toInt()
        private const val PANEL_PADDING = 16

        /** True when the user turned this service on in the system's accessibility settings. */
        fun isEnabled(context: Context): Boolean {
            val ours = ComponentName(context, VaultAccessibilityService::class.java)
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            // The setting lists flattened component names, full or short, separated by colons.
            return enabled.split(':').any { ComponentName.unflattenFromString(it.trim()) == ours }
        }
    }
}
