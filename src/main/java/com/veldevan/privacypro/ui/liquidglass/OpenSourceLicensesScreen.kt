/*
 * Lists the libraries the app ships with their licences, one glass card each, taken from a fixed
 * list. Each card's two buttons pass a project or licence address to a local opener that starts an
 * ACTION_VIEW activity in a new task. Any failure to start that activity is dropped without
 * notice.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.R

/**
 * Shared by every entry under that licence, so its name and text address change in one place.
 */
private const val APACHE_2 = "Apache License 2.0"
private const val APACHE_2_URL = "https://www.apache.org/licenses/LICENSE-2.0"

/** The libraries the app ships (the pom's android.dependencies) with their licences. */
private val OpenSourceLicenses = listOf(
    OpenSourceLicenseItem("Kotlin standard library", "org.jetbrains.kotlin:kotlin-stdlib", APACHE_2, "https://kotlinlang.org", APACHE_2_URL),
    OpenSourceLicenseItem("Kotlin coroutines", "org.jetbrains.kotlinx:kotlinx-coroutines-android", APACHE_2, "https://github.com/Kotlin/kotlinx.coroutines", APACHE_2_URL),
    OpenSourceLicenseItem("AndroidX Core, AppCompat, Activity", "androidx.core / androidx.appcompat / androidx.activity", APACHE_2, "https://developer.android.com/jetpack/androidx", APACHE_2_URL),
    OpenSourceLicenseItem("Jetpack Compose", "androidx.compose.foundation / material3 / material-icons-extended", APACHE_2, "https://developer.android.com/jetpack/compose", APACHE_2_URL),
    OpenSourceLicenseItem("Navigation Compose", "androidx.navigation:navigation-compose", APACHE_2, "https://developer.android.com/jetpack/androidx/releases/navigation", APACHE_2_URL),
    OpenSourceLicenseItem("Lifecycle", "androidx.lifecycle:lifecycle-runtime-compose", APACHE_2, "https://developer.android.com/jetpack/androidx/releases/lifecycle", APACHE_2_URL),
    OpenSourceLicenseItem("Security Crypto", "androidx.security:security-crypto", APACHE_2, "https://developer.android.com/jetpack/androidx/releases/security", APACHE_2_URL),
    OpenSourceLicenseItem("Biometric", "androidx.biometric:biometric", APACHE_2, "https://developer.android.com/jetpack/androidx/releases/biometric", APACHE_2_URL),
    OpenSourceLicenseItem("Stripe Android SDK", "com.stripe:stripe-android", "MIT License", "https://github.com/stripe/stripe-android", "https://github.com/stripe/stripe-android/blob/master/LICENSE"),
    OpenSourceLicenseItem("Facebook Android SDK", "com.facebook.android:facebook-login", "Facebook Platform License", "https://github.com/facebook/facebook-android-sdk", "https://github.com/facebook/facebook-android-sdk/blob/main/LICENSE.txt"),
)

/** Open-source licences: one card per library with links to its project and licence text. */
@Composable
fun OpenSourceLicensesScreen(modifier: Modifier = Modifier, onBack: () -> Unit) {
    val context = LocalContext.current
    // runCatching drops the error when no app can view the address, so the tap just does nothing;
    // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an activity.
    val open: (String) -> Unit = { url ->
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
    // GlassPage supplies the title, subtitle and back action; the note and the cards below are its
    // content.
    GlassPage(title = stringResource(R.string.screen_open_source_licenses), subtitle = stringResource(R.string.screen_open_source_licenses_subtitle), onBack = onBack, modifier = modifier) {
        // A note above the cards, dimmed to 0.6 alpha.
        Text(stringResource(R.string.screen_open_source_licenses_note), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        // Cards follow the list's order, and the list is fixed, so its entries never change while
        // the screen is shown.
        OpenSourceLicenses.forEach { item ->
            GlassSurface(Modifier.fillMaxWidth(), RoundedCornerShape(22.dp), PaddingValues(14.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Name, artifact coordinates and licence name stack with 2dp gaps; the licence
                    // line takes the accent colour.
                    Text(item.name, color = Color.White.copy(alpha = 0.92f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(item.artifact, color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
                    Text(item.license, color = GlassAccent.copy(alpha = 0.9f), fontSize = 12.sp)
                    Row {
                        // Opens the project's page; the button beside it opens the licence text,
                        // both through open.
                        TextButton(onClick = { open(item.projectUrl) }) { Text(stringResource(R.string.open_source_project_link), fontSize = 12.sp) }
                        TextButton(onClick = { open(item.licenseUrl) }) { Text(stringResource(R.string.open_source_license_link), fontSize = 12.sp) }
                    }
                }
            }
        }
    }
}
