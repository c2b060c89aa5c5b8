/*
 * Shows the in-app notification inbox and keeps it current. refreshNow reads the stored list on
 * the IO dispatcher and writes it into one state list; the screen calls it once on entry and again
 * whenever OnNotificationReceived hears the in-app broadcast. Each header and card action launches
 * in the screen's coroutine scope and hands that scope and the same state list to a helper, so the
 * cards, the counts and the enabled buttons are all derived from that one state.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.notifications.AppNotification
import com.veldevan.privacypro.service.PrivacyProMessagingService
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Reloads the notification list into [items] off the main thread, in [scope]. */
fun refreshNow(scope: CoroutineScope, context: Context, items: MutableState<List<AppNotification>>) {
    // The load runs in the caller's scope, so leaving the screen cancels a load still in flight.
    scope.launch {
        // withContext returns to the launching dispatcher before the assignment, so the state is
        // written where the scope runs, not on the IO thread.
        items.value = withContext(Dispatchers.IO) { loadAppNotifications(context) }
    }
}

/**
 * Calls [onReceived] while composed whenever a push message lands in the inbox
 * (PrivacyProMessagingService broadcasts ACTION_NOTIF_RECEIVED inside the app).
 */
@Composable
internal fun OnNotificationReceived(onReceived: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the context: a new context unregisters the old receiver and registers a fresh one,
    // so one receiver is live at a time.
    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            // The intent and its extras are not read; any matching broadcast just triggers the
            // callback.
            override fun onReceive(c: Context?, intent: Intent?) = onReceived()
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this receiver,
        // and the filter admits only the messaging service's action.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(PrivacyProMessagingService.ACTION_NOTIF_RECEIVED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Unregistering on dispose pairs each registration, so the receiver does not outlive the
        // composable or keep holding the context.
        onDispose { context.unregisterReceiver(receiver) }
    }
}

/**
 * The in-app notification inbox: tap marks one read, the cross deletes it, and the header marks
 * all read or clears the list.
 */
@Composable
fun NotificationsScreen(modifier: Modifier = Modifier, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty, so the empty-inbox card shows until the first load lands.
    val items = remember { mutableStateOf<List<AppNotification>>(emptyList()) }
    // Runs once per entry into composition; later loads come from broadcasts and from the actions
    // below.
    LaunchedEffect(Unit) { refreshNow(scope, context, items) }
    // Each broadcast reloads the whole list rather than inserting the new item.
    OnNotificationReceived { refreshNow(scope, context, items) }
    // Recounted on each recomposition, so it follows every refresh; with 5 items of which 2 are
    // read it is 3.
    val unread = items.value.count { !it.isRead }

    GlassPage(
        title = stringResource(R.string.screen_notifications),
        subtitle = stringResource(R.string.notifications_subtitle),
        onBack = onBack,
        modifier = modifier,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Total and unread counts each fill a string resource's number argument and are joined
            // by a middle dot.
            Text(
                stringResource(R.string.notifications_total, items.value.size) + "  ·  " +
                    stringResource(R.string.notifications_unread, unread),
                modifier = Modifier.weight(1f),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp,
            )
            // Enabled only when at least one item is unread.
            TextButton(
                onClick = { scope.launch { markAllReadAndRefresh(scope, context, items) } },
                enabled = unread > 0,
            ) {
                Icon(Icons.Rounded.DoneAll, contentDescription = null, tint = GlassAccent, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.notifications_mark_all_read), color = GlassAccent, fontSize = 12.sp)
            }
            // Enabled only while the list has items; the red label sets it apart from the
            // accent-coloured mark-all button.
            TextButton(
                onClick = { scope.launch { clearAndRefresh(scope, context, items) } },
                enabled = items.value.isNotEmpty(),
            ) {
                Text(stringResource(R.string.notifications_clear), color = Color(0xFFFF6B6B), fontSize = 12.sp)
            }
        }
        // Shown for an empty list, whether nothing is stored or the first load has not finished
        // yet.
        if (items.value.isEmpty()) {
            EmptyInboxCard(
                title = stringResource(R.string.notifications_empty_title),
                subtitle = stringResource(R.string.notifications_empty_subtitle),
            )
        }
        // Each card's callbacks close over their own notification n, so a tap acts on that item
        // even after the list is reloaded.
        items.value.forEach { n ->
            NotificationCard(
                notification = n,
                onOpen = { scope.launch { markReadAndRefresh(scope, context, n, items) } },
                onDelete = { scope.launch { deleteAndRefresh(scope, context, n, items) } },
            )
        }
    }
}

/** One notification: unread ones carry the accent dot and a bolder title. */
@Composable
private fun NotificationCard(notification: AppNotification, onOpen: () -> Unit, onDelete: () -> Unit) {
    // A tap anywhere on the card runs onOpen, which marks that notification read.
    GlassSurface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(22.dp),
        contentPadding = PaddingValues(14.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The icon tint dims once the item is read, so read state shows beyond the title's
            // weight.
            Icon(
                Icons.Rounded.NotificationsNone,
                contentDescription = null,
                tint = if (notification.isRead) Color.White.copy(alpha = 0.4f) else GlassAccent,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Read titles drop to normal weight at 0.7 alpha; unread ones stay semibold at
                // 0.95.
                Text(
                    notification.title,
                    color = Color.White.copy(alpha = if (notification.isRead) 0.7f else 0.95f),
                    fontSize = 14.sp,
                    fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.SemiBold,
                )
                // A blank body is left out so no empty line appears under the title.
                if (notification.body.isNotBlank()) {
                    Text(notification.body, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, lineHeight = 16.sp)
                }
                // timestampMs is read as epoch milliseconds and shown as a medium date with a
                // short time in the device locale.
                Text(
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(notification.timestampMs)),
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 11.sp,
                )
            }
            // A separate tap target inside the clickable card; its icon carries the remove
            // description for accessibility.
            GlassIconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.action_remove), tint = Color.White.copy(alpha = 0.6f))
            }
        }
    }
}

/** The empty inbox: a title and a hint in one glass card. */
@Composable
internal fun EmptyInboxCard(title: String, subtitle: String) {
    // Internal, so other screens in the module can show the same empty-state card with their own
    // title and hint.
    GlassSurface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        contentPadding = PaddingValues(24.dp),
    ) {
        // Centres the title and hint within the full card width.
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = Color.White.copy(alpha = 0.92f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.size(6.dp))
            Text(subtitle, color = Color.White.copy(alpha = 0.62f), fontSize = 13.sp)
        }
    }
}
