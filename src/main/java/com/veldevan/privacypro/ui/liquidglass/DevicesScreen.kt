/*
 * Builds the account device screens. One lists every device signed in to the account with a usage
 * and discount summary; the other is a gate shown when this device is over the account limit.
 * DevicesScreen keeps its data in remembered Compose state, and reload fills that state: it
 * registers this device on the server, then fetches the device list. Removing a device marks it as
 * pending, which disables every delete button. It then calls the server off the main thread, posts
 * a notice and reloads on success. DeviceGateScreen uses a local view state to switch between its
 * limit page, DevicesScreen and UpgradeScreen, and hands retry and sign-out back to its caller.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.ReportProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.BuildConfig
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.device.DeviceIdentity
import com.veldevan.privacypro.data.premium.isPremiumActive
import com.veldevan.privacypro.data.supabase.AccountDevice
import com.veldevan.privacypro.data.supabase.DeviceRegistration
import com.veldevan.privacypro.data.supabase.fetchAccountDevices
import com.veldevan.privacypro.data.supabase.registerDeviceOnServer
import com.veldevan.privacypro.data.supabase.removeAccountDevice
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accent green used for the device icons, the discount text, the extra-slot label and the add
 * buttons.
 */
private val DeviceAccent = Color(0xFF49FF88)
/**
 * Orange used for the delete icon and for the warning badge on the limit page.
 */
private val DeviceWarn = Color(0xFFFFA633)

/**
 * Only the exact strings "windows" and "extension" get their own icons; any other platform value,
 * including unknown or differently cased ones, falls back to the phone icon.
 */
private fun deviceIcon(platform: String): ImageVector {
    return when (platform) {
        "windows" -> Icons.Rounded.Computer
        "extension" -> Icons.Rounded.Extension
        else -> Icons.Rounded.PhoneAndroid
    }
}

/**
 * Uses the same mapping as deviceIcon. The result names a device whose deviceName is null, and it
 * is always the first item of the detail line under each device.
 */
private fun devicePlatformLabel(platform: String): String {
    return when (platform) {
        "windows" -> "Windows PC"
        "extension" -> "Chrome extension"
        else -> "Android"
    }
}

/** Parses ISO timestamp from Supabase into a short local date string. */
private fun formatLastSeen(raw: String?): String? {
    // Null, empty or whitespace-only input returns null, so the caller leaves the last-seen part
    // out of the detail line.
    if (raw.isNullOrBlank()) return null
    // Any parse exception is caught here and turns into null instead of crashing the composition.
    return runCatching {
        // The pattern stops at seconds, and parse(String) does not need the whole input to match.
        // A value shaped like yyyy-MM-ddTHH:mm:ss.SSS+00:00 is read only up to the seconds, and
        // its fraction and offset are ignored.
        val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        // The text is always read as UTC, whatever offset follows the seconds, so a non-UTC offset
        // in the input would shift the shown time.
        input.timeZone = TimeZone.getTimeZone("UTC")
        // The lambda is inline, so this return exits formatLastSeen itself with null, not just the
        // lambda.
        val date = input.parse(raw) ?: return null
        // The output formatter has no zone set, so it uses the device's default zone and locale.
        // The result is a short month name, the day and a 24-hour time with no year.
        SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(Date(date.time))
    }.getOrNull()
}

/** Registers this device, then refreshes the account's device list (DevicesScreen and its removal). */
internal suspend fun reload(
    context: Context,
    deviceId: String,
    registration: MutableState<DeviceRegistration?>,
    devices: MutableState<List<AccountDevice>>,
    loading: MutableState<Boolean>,
) {
    // Registration runs on the IO dispatcher and finishes before the list is requested, so the
    // list is always fetched after this device has reported its platform, name, OS and app
    // version.
    val reg = withContext(Dispatchers.IO) {
        registerDeviceOnServer(
            context = context,
            deviceId = deviceId,
            platform = DeviceIdentity.platform(),
            deviceName = DeviceIdentity.deviceName(),
            osVersion = DeviceIdentity.osVersion(),
            appVersion = BuildConfig.VERSION_NAME,
        )
    }
    // The result supplies maxDevices and discountPercent for the summary card. It is written back
    // on the caller's dispatcher, outside the IO block.
    registration.value = reg
    // The device list is fetched only after registration has returned, which keeps the two calls
    // in a fixed order.
    val list = withContext(Dispatchers.IO) { fetchAccountDevices(context) }
    devices.value = list
    // Only this line sets loading to false, after both calls. If either call throws, it is never
    // reached. Nothing here sets loading back to true, so a later reload keeps showing the old
    // list until the new one arrives.
    loading.value = false
}

/**
 * Device management: shows signed-in devices, discount status, and lets the user
 * remove other devices. Calls [onBackClick] to return, [onUpgradeClick] to add a device/buy more.
 */
@Composable
fun DevicesScreen(
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit = {},
    onUpgradeClick: () -> Unit = {},
) {
    // The context is used for the server calls, the device id and the notice strings.
    val context = LocalContext.current
    // The scope is tied to this composition. Leaving the screen cancels any removal still running,
    // so its notice and reload are skipped.
    val scope = rememberCoroutineScope()
    // Read once for the life of this composition. Each listed device is compared with it to mark
    // the current device and to hide that device's delete button.
    val deviceId = remember { DeviceIdentity.deviceId(context) }

    // These states use remember, not rememberSaveable, so recreating the screen resets them and
    // runs reload again.
    val devices = remember { mutableStateOf<List<AccountDevice>>(emptyList()) }
    val registration = remember { mutableStateOf<DeviceRegistration?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Holds a device id while a removal is in flight. While it is non-null, every delete button is
    // disabled, not only the one tapped.
    val pendingRemoveId = remember { mutableStateOf<String?>(null) }
    // Holds the message from the last removal attempt. Nothing clears it; a later removal replaces
    // it.
    val notice = remember { mutableStateOf<String?>(null) }

    // With Unit as the key, this runs once when the screen enters composition and does not repeat
    // on recomposition.
    LaunchedEffect(Unit) {
        reload(context, deviceId, registration, devices, loading)
    }

    val scrollState = rememberScrollState()
    // The count comes from the fetched list, not from the registration result, so it reads 0 until
    // the list arrives.
    val deviceCount = devices.value.size
    // Before registration returns, or if it returned null, the summary falls back to a limit of 2
    // and no discount. For example, while loading it shows 0 devices used out of 2.
    val maxDevices = registration.value?.maxDevices ?: 2
    val discount = registration.value?.discountPercent ?: 0
    // Counts only devices whose slot is exactly "extra"; this number appears in the discount text.
    val extraCount = devices.value.count { it.slot == "extra" }

    LiquidGlassBackground(modifier = modifier) {
        // The scroll modifier comes before the status-bar inset padding, so the inset space
        // scrolls away with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The back button is the only control in the header that responds to taps.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.07f))
                        .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(12.dp))
                        .clickable(onClick = onBackClick)
                        .padding(6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White.copy(alpha = 0.88f),
                    )
                }
                // Weight 1f gives the title block all the width left between the two 34dp boxes.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.devices_title),
                        color = Color.White.copy(alpha = 0.94f),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = stringResource(R.string.devices_subtitle),
                        color = Color.White.copy(alpha = 0.52f),
                        fontSize = 11.sp,
                        lineHeight = 14.sp,
                    )
                }
                // A decorative badge with no click handler.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(DeviceAccent.copy(alpha = 0.14f))
                        .border(1.dp, DeviceAccent.copy(alpha = 0.38f), CircleShape)
                        .padding(6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Devices,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = DeviceAccent.copy(alpha = 0.98f),
                    )
                }
            }

            // Usage + discount summary
            GlassSurface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(26.dp),
                contentPadding = PaddingValues(16.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The format string receives the current list size and the account maximum, in
                    // that order.
                    Text(
                        text = stringResource(R.string.devices_used_fmt, deviceCount, maxDevices),
                        color = Color.White.copy(alpha = 0.94f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The discount line depends only on discountPercent. For example, a discount
                    // of 20 with one extra device uses the active format with 1 and 20, while a
                    // discount of 0 shows the hint.
                    if (discount > 0) {
                        Text(
                            text = stringResource(
                                R.string.devices_discount_active_fmt,
                                extraCount,
                                discount,
                            ),
                            color = DeviceAccent.copy(alpha = 0.92f),
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.devices_discount_hint),
                            color = DeviceAccent.copy(alpha = 0.92f),
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                        )
                    }
                    // Calls onUpgradeClick. When this screen is shown from DeviceGateScreen, that
                    // switches to UpgradeScreen.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(DeviceAccent.copy(alpha = 0.12f))
                            .border(1.dp, DeviceAccent.copy(alpha = 0.34f), RoundedCornerShape(14.dp))
                            .clickable(onClick = onUpgradeClick)
                            .padding(horizontal = 0.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(R.string.devices_add_cta),
                            color = DeviceAccent.copy(alpha = 0.98f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }

            // The header is uppercased using the device's default locale.
            Text(
                text = stringResource(R.string.devices_list_header).uppercase(Locale.getDefault()),
                color = Color.White.copy(alpha = 0.62f),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )

            // Loading is checked first, so an empty list shows the loading text until the first
            // reload has finished.
            when {
                loading.value -> Text(
                    text = stringResource(R.string.devices_loading),
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                )
                // The empty text appears only after loading has ended with a list of zero entries.
                devices.value.isEmpty() -> Text(
                    text = stringResource(R.string.devices_empty),
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                )
                else -> devices.value.forEach { device ->
                    val isThisDevice = device.deviceId == deviceId
                    // Only the entry whose id matches this device loses its delete button; every
                    // other device can be removed.
                    val canRemove = !isThisDevice
                    GlassSurface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(24.dp),
                        contentPadding = PaddingValues(14.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(42.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(DeviceAccent.copy(alpha = 0.10f))
                                    .border(1.dp, DeviceAccent.copy(alpha = 0.34f), RoundedCornerShape(14.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    imageVector = deviceIcon(device.platform),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = DeviceAccent.copy(alpha = 0.95f),
                                )
                            }
                            Spacer(Modifier.size(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    // Falls back to the platform label when the server sends no
                                    // device name.
                                    Text(
                                        text = device.deviceName ?: devicePlatformLabel(device.platform),
                                        color = Color.White.copy(alpha = 0.92f),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    // Marks the entry that matches this device's id.
                                    if (isThisDevice) {
                                        Text(
                                            text = stringResource(R.string.devices_this_device),
                                            color = DeviceAccent.copy(alpha = 0.95f),
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                    }
                                }
                                // listOfNotNull drops missing pieces. For example, platform
                                // "windows" with no OS version, an app version and a blank
                                // last-seen value gives two parts, "Windows PC" and "v" plus the
                                // version.
                                val parts = listOfNotNull(
                                    devicePlatformLabel(device.platform),
                                    device.osVersion,
                                    device.appVersion?.let { "v$it" },
                                    formatLastSeen(device.lastSeenAt)?.let { stringResource(R.string.devices_last_seen_fmt, it) },
                                )
                                Text(
                                    text = parts.joinToString(" · "),
                                    color = Color.White.copy(alpha = 0.58f),
                                    fontSize = 11.sp,
                                    lineHeight = 15.sp,
                                )
                                // Only the exact slot "base" shows the included label in muted
                                // white; any other slot value shows the extra label in accent
                                // green.
                                Text(
                                    text = if (device.slot == "base") {
                                        stringResource(R.string.devices_slot_included)
                                    } else {
                                        stringResource(R.string.devices_slot_extra)
                                    },
                                    color = if (device.slot == "base") {
                                        Color.White.copy(alpha = 0.62f)
                                    } else {
                                        DeviceAccent.copy(alpha = 0.92f)
                                    },
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            // This block is skipped for the current device, so that entry has no
                            // delete button.
                            if (canRemove) {
                                Box(
                                    modifier = Modifier
                                        .size(34.dp)
                                        .clip(CircleShape)
                                        .background(Color.White.copy(alpha = 0.05f))
                                        .border(1.dp, Color.White.copy(alpha = 0.14f), CircleShape)
                                        .clickable(enabled = pendingRemoveId.value == null) {
                                            // This is set before the coroutine starts, so a second
                                            // tap, on this entry or any other, is ignored until
                                            // the call returns.
                                            pendingRemoveId.value = device.deviceId
                                            scope.launch {
                                                // The removal runs on the IO dispatcher and returns
                                                // a Boolean result.
                                                val ok = withContext(Dispatchers.IO) {
                                                    removeAccountDevice(context, device.deviceId)
                                                }
                                                // Cleared whatever the result, which enables the
                                                // delete buttons again.
                                                pendingRemoveId.value = null
                                                // The message resource is chosen from the result and
                                                // resolved through the context, because this code
                                                // runs outside composition.
                                                notice.value = context.getString(
                                                    if (ok) R.string.devices_removed_fmt
                                                    else R.string.devices_remove_failed,
                                                )
                                                // Only a successful removal refreshes the list. That
                                                // reload also registers this device again and
                                                // updates the limit and discount.
                                                if (ok) {
                                                    reload(context, deviceId, registration, devices, loading)
                                                }
                                            }
                                        }
                                        .padding(7.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // Unlike the decorative icons, this one has a content
                                    // description, so screen readers can name the remove action.
                                    Icon(
                                        imageVector = Icons.Rounded.DeleteOutline,
                                        contentDescription = stringResource(R.string.devices_remove),
                                        modifier = Modifier.size(18.dp),
                                        tint = DeviceWarn.copy(alpha = 0.92f),
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The notice from the last removal attempt is shown below the list, when there is one.
            notice.value?.let { message ->
                Text(
                    text = message,
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                )
            }

            // Leaves space at the bottom so the last item is not pressed against the screen edge.
            Spacer(Modifier.height(18.dp))
        }
    }
}

/**
 * Shown when this device is over the account limit.
 * Lets the user add a device (buy more) or manage/free up a slot.
 */
@Composable
fun DeviceGateScreen(
    modifier: Modifier = Modifier,
    registration: DeviceRegistration,
    onRetry: () -> Unit,
    onSignOut: () -> Unit,
) {
    // The gate always opens on the limit page. This plain remembered state resets to Limit if the
    // screen is recreated.
    val view = remember { mutableStateOf(DeviceGateView.Limit) }
    val context = LocalContext.current
    val premiumActive = remember { isPremiumActive(context) }

    // Each branch replaces the whole screen. Its back action returns to Limit, even from the
    // upgrade page reached through the device list.
    when (view.value) {
        DeviceGateView.Upgrade -> UpgradeScreen(
            modifier = modifier,
            onBack = { view.value = DeviceGateView.Limit },
        )
        // Entering this branch composes a new DevicesScreen, which runs its own reload and
        // registers this device again.
        DeviceGateView.Devices -> DevicesScreen(
            modifier = modifier,
            onBackClick = { view.value = DeviceGateView.Limit },
            onUpgradeClick = { view.value = DeviceGateView.Upgrade },
        )
        // The limit page stacks a warning badge, a title, a body and four actions, centred
        // vertically.
        DeviceGateView.Limit -> LiquidGlassBackground(modifier = modifier) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 22.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The warning badge is decorative; it has no click handler and no content
                // description.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(DeviceWarn.copy(alpha = 0.14f))
                        .border(1.dp, DeviceWarn.copy(alpha = 0.42f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.ReportProblem,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = DeviceWarn.copy(alpha = 0.96f),
                    )
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.devices_limit_title),
                    color = Color.White.copy(alpha = 0.95f),
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
                // The counts come from the registration passed in and are not refreshed here.
                // Removing devices in the device list does not change them; onRetry hands the
                // re-check to the caller.
                Text(
                    text = stringResource(
                        R.string.devices_limit_body_fmt,
                        registration.deviceCount,
                        registration.maxDevices,
                    ),
                    color = Color.White.copy(alpha = 0.66f),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(22.dp))
                // The primary action opens UpgradeScreen inside this gate.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(DeviceAccent.copy(alpha = 0.16f))
                        .border(1.dp, DeviceAccent.copy(alpha = 0.44f), RoundedCornerShape(18.dp))
                        .clickable { view.value = DeviceGateView.Upgrade }
                        .padding(horizontal = 0.dp, vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.devices_limit_add),
                        color = DeviceAccent.copy(alpha = 0.98f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // Opens the device list inside this gate so the user can free a slot.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.White.copy(alpha = 0.06f))
                        .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(18.dp))
                        .clickable { view.value = DeviceGateView.Devices }
                        .padding(horizontal = 0.dp, vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.devices_limit_manage),
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // Retry has no fill or border, which gives it less weight than the two actions
                // above it. Its handling belongs to the caller.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .clickable(onClick = onRetry)
                        .padding(horizontal = 0.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.devices_limit_retry),
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // Sign-out is a plain clickable text whose 8dp padding enlarges the touch area. It
                // calls onSignOut directly.
                Text(
                    text = stringResource(R.string.devices_sign_out),
                    color = Color.White.copy(alpha = 0.52f),
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clickable(onClick = onSignOut)
                        .padding(8.dp),
                )
            }
        }
    }
}
