/*
 * Builds the share sheet for an activity and the two sheets it can open. A tap on "send" raises a
 * flag that brings up the contact picker. A tap on "poster" generates a bitmap in a coroutine and,
 * when one comes back, shows the poster share sheet. Any other choice calls onDelete. The picker
 * loads contacts once on an IO dispatcher and filters them by tab and search text on every
 * recomposition. It sends to one contact at a time: sendingUserId disables every send button while
 * it is non-null.
 */
package com.dalrorel.ty.ui.active

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.R
import com.dalrorel.ty.data.ChatCardMessageCodec
import com.dalrorel.ty.data.api.ActiveDetailData
import com.dalrorel.ty.data.api.MessageContact
import com.dalrorel.ty.share.ActivityPosterGenerator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.ui.trip.sendChatCard
import com.dalrorel.ty.utils.NotificationManager

/** Sends the activity to the contact as an activity card. */
internal suspend fun sendActivityMessage(activity: ActiveDetailData, contact: MessageContact): Boolean =
    sendChatCard(ChatCardMessageCodec.activityContent(activity.aid.toInt()), contact)

/** Share choices of an activity: send it to a chat contact, its poster, and for its owner deleting it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ActivityShareSheet(activity: ActiveDetailData, isOwner: Boolean, onDismiss: () -> Unit, onDelete: () -> Unit) {
    // Coroutines launched from a tap run in this scope, so a poster generation still running is
    // cancelled if the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // While true, the picker stays in composition. The picker's own dismissal only resets this
    // flag, so the share sheet remains underneath.
    val showPicker = remember { mutableStateOf(false) }
    // Holds the generated bitmap and also decides whether the poster sheet is shown. Dismissing
    // that sheet sets it back to null, and a failed generation never sets it.
    val poster = remember { mutableStateOf<Bitmap?>(null) }
    // listOfNotNull drops the delete entry for non-owners, so they get two choices and owners get
    // three.
    val options = listOfNotNull(
        ActivityShareOption(ActivityShareOptionKind.SendMessage, "发送给好友", R.drawable.ic_share_dm),
        ActivityShareOption(ActivityShareOptionKind.GeneratePoster, "生成海报", R.drawable.ic_share_poster),
        if (isOwner) ActivityShareOption(ActivityShareOptionKind.Delete, "删除活动", R.drawable.ic_share) else null,
    )
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ThemeColor.bg) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            options.forEach { option ->
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.clickable {
                        // Because the list only ever holds these three kinds, the else branch is
                        // reached only by Delete.
                        when (option.kind) {
                            ActivityShareOptionKind.SendMessage -> showPicker.value = true
                            // Each tap starts its own generation, and whichever result arrives is
                            // written over the previous value.
                            ActivityShareOptionKind.GeneratePoster -> scope.launch {
                                poster.value = ActivityPosterGenerator.generateActivityPoster(activity)
                                // The state is read back right after the assignment, so a null
                                // result shows the error notice and leaves no poster sheet open.
                                if (poster.value == null) NotificationManager.showError("海报生成失败", "请稍后重试")
                            }
                            else -> onDelete()
                        }
                    }
                ) {
                    // The icon has no content description; the Text below it carries the label for
                    // the choice.
                    Icon(painter = painterResource(option.iconRes), contentDescription = null, tint = ThemeColor.font, modifier = Modifier.size(36.dp))
                    Text(text = option.title, color = ThemeColor.font, fontSize = 12.sp)
                }
            }
        }
    }
    // The picker gets the same activity. Closing it clears only its flag and does not dismiss the
    // share sheet.
    if (showPicker.value) ActivityMessagePickerSheet(activity, onDismiss = { showPicker.value = false })
    // The sheet exists only while a bitmap is held, and its dismissal drops that bitmap.
    poster.value?.let { bitmap -> ActivityPosterShareSheet(poster = bitmap, onDismiss = { poster.value = null }) }
}

/** The chat contacts by tab, searchable by name; a contact's button sends the activity card. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ActivityMessagePickerSheet(activity: ActiveDetailData, onDismiss: () -> Unit) {
    // Send coroutines run in this scope and are cancelled if the picker leaves composition.
    val scope = rememberCoroutineScope()
    // Starts empty, so the list shows no rows until the load returns. A null response keeps it
    // empty through orEmpty.
    val contacts = remember { mutableStateOf<List<MessageContact>>(emptyList()) }
    val selectedTab = remember { mutableStateOf(ActivityContactTab.Recent) }
    val searchText = remember { mutableStateOf("") }
    // Id of the contact being sent to. It is set before the send launches, and the state object
    // itself is handed to the send helper.
    val sendingUserId = remember { mutableStateOf<Long?>(null) }
    // Keyed on Unit, so the load runs once each time the picker enters composition; reopening the
    // picker loads again.
    LaunchedEffect(Unit) {
        // Loaded off the main thread; the list is set back on the sheet's own thread.
        contacts.value = withContext(Dispatchers.IO) { ActivityMessagePickerSheetResult(DalrorelApplication.apiService)() }?.data.orEmpty()
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ThemeColor.bg) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            OutlinedTextField(
                value = searchText.value,
                onValueChange = { searchText.value = it },
                placeholder = ComposableSingletonsActivityShareSheet.`lambda$1741674775`,
                leadingIcon = ComposableSingletonsActivityShareSheet.`lambda$_214472138`,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = themeFieldColors()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(vertical = 8.dp)) {
                // Tabs appear in the declaration order of the enum entries, and a tap only swaps
                // the filter; nothing is reloaded.
                ActivityContactTab.entries.forEach { tab ->
                    Text(
                        text = tab.title,
                        color = if (tab == selectedTab.value) ThemeColor.accent else ThemeColor.fontt,
                        modifier = Modifier.clickable { selectedTab.value = tab }
                    )
                }
            }
            // The search text is trimmed and matched case-sensitively. A blank search matches
            // every name because contains("") is true, so only the tab's matcher filters.
            val shown = contacts.value.filter { selectedTab.value.matcher(it) && it.name.contains(searchText.value.trim()) }
            LazyColumn {
                // The key joins type and id, for example type 1 with id 5 gives "1_5". The same id
                // under two types therefore stays two rows, but type and id together must be
                // unique in the list.
                items(shown, key = { "${it.type}_${it.id}" }) { contact ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(text = contact.name, color = ThemeColor.font, modifier = Modifier.weight(1f))
                        // The click records the contact id before launching the send, so every
                        // row's button is disabled from the next frame onward.
                        Button(
                            onClick = {
                                sendingUserId.value = contact.id
                                scope.launch { ActivityMessagePickerSheetSend(activity, contact, onDismiss, sendingUserId)() }
                            },
                            enabled = sendingUserId.value == null
                        ) { Text(text = "发送") }
                    }
                }
            }
        }
    }
}
