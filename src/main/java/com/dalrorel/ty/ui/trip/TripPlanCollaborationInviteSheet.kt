/*
 * Creates a collaboration invite for one plan as soon as the sheet opens, then lets the user hand
 * it out. The invite link can be copied to the clipboard, and any listed contact can be sent a
 * chat card that carries the invite token. One effect per planId loads the invite first and the
 * contacts second, so the contacts appear even when the invite failed. On every recomposition the
 * contact list is filtered by the chosen tab and the search text. Contacts whose card was sent are
 * kept in a set that lives only as long as the sheet, which turns their rows inactive.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.ChatCardMessageCodec
import com.dalrorel.ty.data.api.MessageContact
import com.dalrorel.ty.data.api.TripPlanInvitePayload
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.launch

/**
 * Invites others to edit the plan: makes an invite, then sends its card to chat contacts or copies
 * its link. A contact who accepts the invite joins the plan's members.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripPlanCollaborationInviteSheet(planId: Long, onDismiss: () -> Unit) {
    // Sends launched from contact rows run in this scope, so a send still in flight is cancelled
    // when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Stays null until the server returns a usable invite; while it is null the copy row is hidden
    // and no contact row can be tapped.
    var invite by remember { mutableStateOf<TripPlanInvitePayload?>(null) }
    var contacts by remember { mutableStateOf<List<MessageContact>>(emptyList()) }
    var selectedTab by remember { mutableStateOf(TripInviteContactTab.Recent) }
    var searchText by remember { mutableStateOf("") }
    // Ids of contacts whose card send returned true. Each success assigns a new set, which is what
    // makes Compose notice the change and redraw the row as "已邀请".
    var sentIds by remember { mutableStateOf<Set<Long>>(emptySet()) }
    LaunchedEffect(planId) {
        // A thrown request becomes null instead of ending the effect, and the next lines then
        // treat it like a failed response.
        val response = runCatching { DalrorelApplication.apiService.createTripCollaborationInvite(planId) }.getOrNull()
        // Both conditions are needed: the response must report success and the token must be
        // non-blank. A successful response with a blank token still leaves invite null.
        invite = response?.data?.takeIf { response.isSuccess && it.token.isNotBlank() }
        // The error text is the server's message, or "请稍后重试" when there is no response or its
        // message is blank.
        if (invite == null) NotificationManager.showError("邀请创建失败", response?.message?.ifBlank { null } ?: "请稍后重试")
        // Runs whether or not the invite succeeded. After a failed invite the contacts are still
        // listed, but their rows stay disabled because invite is null.
        contacts = fetchMessageContacts(DalrorelApplication.apiService)?.data.orEmpty()
    }
    // The tab is mapped by enum name: the TripInviteContactTab name is looked up with
    // ContactTab.valueOf, so each TripInviteContactTab entry needs a ContactTab entry with the
    // same name or this line throws. A blank search keeps every contact of the tab; otherwise the
    // name must contain the text, ignoring case.
    val filtered = contacts.filter { it.type == contactTypeOf(ContactTab.valueOf(selectedTab.name)) }
        .filter { searchText.isBlank() || it.name.contains(searchText, ignoreCase = true) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ThemeColor.shopBg) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("邀请共同编辑", color = ThemeColor.font, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The member count and the copy-link button appear only once an invite exists.
            invite?.let { payload ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("成员 ${payload.memberCount}/${payload.maxMembers}", color = ThemeColor.fontt, modifier = Modifier.weight(1f))
                    TextButton(onClick = {
                        clipboard.setText(AnnotatedString(payload.inviteUrl))
                        NotificationManager.showSuccess("复制成功", "邀请链接已复制")
                    }) { Text("复制邀请链接") }
                }
            }
            OutlinedTextField(
                value = searchText,
                onValueChange = { searchText = it },
                leadingIcon = searchContactIcon,
                placeholder = searchContactPlaceholderText,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = themeFieldColors()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TripInviteContactTab.entries.forEach { tab ->
                    FilterChip(selected = tab == selectedTab, onClick = { selectedTab = tab }, label = { Text(tab.title) })
                }
            }
            // The same message covers three cases: no contacts at all, none of the chosen tab, or
            // none matching the search.
            if (filtered.isEmpty()) Text("暂无联系人", color = ThemeColor.fontt)
            filtered.forEach { contact ->
                val sent = contact.id in sentIds
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(enabled = invite != null && !sent) {
                        // The token is read when the row is tapped. If the invite is null at that
                        // moment, the handler returns without sending.
                        val token = invite?.token ?: return@clickable
                        scope.launch {
                            // Only a true result marks the contact as sent. A failed send leaves
                            // the row active so it can be tapped again.
                            if (sendChatCard(ChatCardMessageCodec.tripInviteContent(token), contact)) sentIds = sentIds + contact.id
                        }
                    }.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(contact.name, color = ThemeColor.font, modifier = Modifier.weight(1f))
                    Text(if (sent) "已邀请" else "邀请", color = if (sent) ThemeColor.fontt else ThemeColor.accent)
                }
            }
        }
    }
}
