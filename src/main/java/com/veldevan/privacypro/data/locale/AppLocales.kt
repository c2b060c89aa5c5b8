package com.veldevan.privacypro.data.locale

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/** All languages the app offers. The first entry is the fallback. */
val AllAppLanguages: List<AppLanguage> = listOf(
    AppLanguage("en", "English", "English", "🇺🇸"),
    AppLanguage("zh", "Mandarin Chinese", "中文", "🇨🇳"),
    AppLanguage("hi", "Hindi", "हिन्दी", "🇮🇳"),
    AppLanguage("es", "Spanish", "Español", "🇪🇸"),
    AppLanguage("ar", "Arabic", "العربية", "🇸🇦"),
    AppLanguage("fr", "French", "Français", "🇫🇷"),
    AppLanguage("bn", "Bengali", "বাংলা", "🇧🇩"),
    AppLanguage("pt", "Portuguese", "Português", "🇧🇷"),
    AppLanguage("ru", "Russian", "Русский", "🇷🇺"),
    AppLanguage("ur", "Urdu", "اردو", "🇵🇰"),
)

// ---------------------------------------------------------------------------
// Storage
// ---------------------------------------------------------------------------

/** Stored locale code (e.g. "en"); null if never explicitly set. */
fun getSavedLanguageCode(context: Context): String? =
    context.getSharedPreferences("privacypro_locale", Context.MODE_PRIVATE)
        .getString("language_code", null)

fun setSavedLanguageCode(context: Context, code: String) {
    // commit() writes synchronously, so wrapContextWithLocale can read the new code when AppCompat
    // recreates activities right after.
    context.getSharedPreferences("privacypro_locale", Context.MODE_PRIVATE)
        .edit().putString("language_code", code).commit()
}

/**
 * The app's currently-selected [AppLanguage]. Defaults to the device locale's language
 * (when it's one we support) or English if not.
 */
fun currentAppLanguage(context: Context): AppLanguage {
    val code = getSavedLanguageCode(context) ?: Locale.getDefault().language
    // A saved or device code not in the list, such as "de", falls back to English.
    return AllAppLanguages.firstOrNull { it.code == code } ?: AllAppLanguages.first()
}

// ---------------------------------------------------------------------------
// Apply
// ---------------------------------------------------------------------------

private fun localeForCode(code: String): Locale? {
    val lang = AllAppLanguages.find { it.code == code } ?: return null
    // Only bn, pt and zh get a region (bn-BD, pt-BR, zh-CN); the rest carry the language alone.
    return when (lang.code) {
        "bn" -> Locale.Builder().setLanguage("bn").setRegion("BD").build()
        "pt" -> Locale.Builder().setLanguage("pt").setRegion("BR").build()
        "zh" -> Locale.SIMPLIFIED_CHINESE
        else -> Locale.Builder().setLanguage(lang.code).build()
    }
}

/**
 * Apply a locale to [Locale.setDefault] and a [Configuration] — used by [wrapContextWithLocale]
 * and resource updates.
 */
private fun applyLocaleToConfiguration(baseConfig: Configuration, locale: Locale) {
    // This also changes the process-wide default, which affects formatting outside resources.
    Locale.setDefault(locale)
    baseConfig.setLocales(LocaleList(locale))
}

private fun applyLocaleToResources(context: Context, locale: Locale?) {
    locale ?: return
    // Copied so the live configuration isn't changed before updateConfiguration applies it.
    val config = Configuration(context.resources.configuration)
    applyLocaleToConfiguration(config, locale)
    context.resources.updateConfiguration(config, context.resources.displayMetrics)
}

/**
 * Switch the whole app to [code].
 * Persists the choice and updates resources + [Locale.getDefault].
 */
fun applyAppLocale(context: Context, code: String) {
    // Saved before it is checked, so an unknown code is still stored; later reads treat it as no
    // supported locale.
    setSavedLanguageCode(context, code)
    val locale = localeForCode(code) ?: return
    Locale.setDefault(locale)
    // Update the application and the given context's resources before handing the locale to AppCompat.
    applyLocaleToResources(context.applicationContext, locale)
    applyLocaleToResources(context, locale)
    AppCompatDelegate.setApplicationLocales(LocaleListCompat.create(locale))
}

/**
 * Reapply the persisted app locale at process start.
 */
fun applyAppLocaleOnStartup(app: Application) {
    // Without a saved code, the locale set by the system or AppCompat is left alone.
    val code = getSavedLanguageCode(app) ?: return
    val locale = localeForCode(code) ?: return
    Locale.setDefault(locale)
    applyLocaleToResources(app, locale)
    AppCompatDelegate.setApplicationLocales(LocaleListCompat.create(locale))
}

/**
 * Returns a [Context] whose resources use the saved in-app locale, or this context when no
 * supported locale is saved.
 */
fun Context.wrapContextWithLocale(baseConfig: Configuration? = null): Context {
    val code = getSavedLanguageCode(this) ?: return this
    val locale = localeForCode(code) ?: return this
    Locale.setDefault(locale)
    // The source is copied, so the caller's baseConfig is never modified.
    val src = baseConfig ?: resources.configuration
    val config = Configuration(src).apply { applyLocaleToConfiguration(this, locale) }
    return createConfigurationContext(config)
}

/**
 * Mutates [config] in place so it carries the saved in-app locale.
 */
fun Context.applyLocaleToOverrideConfiguration(config: Configuration) {
    // Leaves config unchanged when no supported code is saved; otherwise it also sets
    // Locale.getDefault.
    val code = getSavedLanguageCode(this) ?: return
    val locale = localeForCode(code) ?: return
    applyLocaleToConfiguration(config, locale)
}

/** True for right-to-left languages (Arabic, Urdu). */
fun AppLanguage.isRtl(): Boolean = code == "ar" || code == "ur"
