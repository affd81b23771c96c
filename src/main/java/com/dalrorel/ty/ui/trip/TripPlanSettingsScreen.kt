/*
 * Shows a plan's settings page, and through one remembered destination value swaps the whole
 * screen for version history, a version preview or member management; each of those returns by
 * setting that value back. On the main page the name and cover are edited locally. The name field
 * keeps at most 30 characters. The cover comes from an image pick handed to uploadCover in a
 * coroutine, along with a flag that disables the cover and save buttons. Saving passes a copy of
 * the plan with the new title and cover URL to the caller and then leaves. Deleting is offered
 * only to the owner, behind a confirmation dialog.
 */
package com.dalrorel.ty.ui.trip

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.TripPlanDetail
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import kotlinx.coroutines.launch

/**
 * Short alias for the object whose lambdas fill the app bar title, the back icon, the name
 * placeholder, the empty-name counter and the delete dialog texts.
 */
private val settingsSingletons = ComposableSingletonsTripPlanSettingsScreenKt

/**
 * Settings of a plan: its name and cover, the entries to its version history and members, and
 * deleting it. Version history leads to the preview of one version, which can restore it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripPlanSettingsScreen(
    detail: TripPlanDetail,
    showVersionHistoryEntry: Boolean,
    onBack: () -> Unit,
    onSave: (TripPlanDetail) -> Unit,
    onDeleteTrip: suspend () -> Boolean,
    onVersionRestored: (TripPlanDetail) -> Unit
) {
    // Which page is shown. It starts at Main and is not keyed, so it lives only while this
    // composable stays in composition; leaving the settings screen and coming back starts at Main
    // again.
    var destination by remember { mutableStateOf<TripPlanSettingsDestination>(TripPlanSettingsDestination.Main) }
    // `current` captures the value so the VersionPreview branch can smart-cast it and read
    // versionId. Each non-Main branch draws its sub-screen and returns before any main-page state
    // below is created.
    when (val current = destination) {
        TripPlanSettingsDestination.VersionHistory -> {
            TripPlanVersionHistoryScreen(
                tripId = detail.id,
                onBack = { destination = TripPlanSettingsDestination.Main },
                onSelectVersion = { destination = TripPlanSettingsDestination.VersionPreview(it) }
            )
            // Returning here skips the remember calls below, so their slots leave composition;
            // when the user comes back to Main they start over from the plan, and unsaved edits to
            // name or cover are gone.
            return
        }
        is TripPlanSettingsDestination.VersionPreview -> {
            TripPlanVersionPreviewScreen(
                versionId = current.versionId,
                onBack = { destination = TripPlanSettingsDestination.VersionHistory },
                onVersionRestored = onVersionRestored
            )
            return
        }
        TripPlanSettingsDestination.MemberManagement -> {
            TripPlanMemberManagementScreen(
                tripId = detail.id,
                uid = detail.uid ?: 0L,
                onBack = { destination = TripPlanSettingsDestination.Main }
            )
            return
        }
        // Main falls through and builds the settings page below.
        TripPlanSettingsDestination.Main -> Unit
    }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the plan id: a different plan resets the field to its title, while recompositions
    // with the same plan keep what the user typed.
    var name by remember(detail.id) { mutableStateOf(detail.title) }
    // Keyed like the name; it is passed to uploadCover together with the preview holder, and its
    // value is what Save writes into the plan.
    val coverUrl = remember(detail.id) { mutableStateOf(detail.coverImageUrl) }
    // A local image to show in the cover box; while it is non-null it takes priority over
    // coverUrl, and it starts null so the stored cover shows first.
    val coverPreviewUri = remember { mutableStateOf<Uri?>(null) }
    // Handed to uploadCover; while it is true both the cover button and Save are disabled.
    val isUploadingCover = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val isDeletingTrip = remember { mutableStateOf(false) }
    // Ownership is a plain id comparison. With no current user the id is taken as 0L, so the
    // delete entry then shows only if detail.uid is also 0L.
    val isOwner = (UserSession.currentUserId ?: 0L) == detail.uid
    // The picker gives null when the user cancels, and then nothing happens. A chosen image starts
    // uploadCover on the screen's coroutine scope, which is cancelled when this page leaves
    // composition.
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { uploadCover(isUploadingCover, context, uri, coverPreviewUri, coverUrl) }
    }
    // System back leaves through the same onBack as the toolbar arrow, without calling onSave.
    BackHandler(onBack = onBack)

    Column(modifier = Modifier.fillMaxSize().background(ThemeColor.shopBg)) {
        TopAppBar(
            title = settingsSingletons.settingsTitleLambda,
            navigationIcon = { IconButton(onClick = onBack, content = settingsSingletons.settingsBackArrowLambda) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Input beyond 30 characters is cut, so a pasted 40-character name keeps its first 30.
            // The counter below uses zeroLambda when empty, otherwise the current length, e.g. 12
            // for a 12-character name.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(30) },
                label = { Text("行程名称") },
                placeholder = settingsSingletons.nameHintLambda,
                supportingText = if (name.isEmpty()) settingsSingletons.zeroLambda else ({ Text("${name.length}", color = ThemeColor.fontt) }),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = themeFieldColors()
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(modifier = Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)).background(ThemeColor.bgs)) {
                    // The picked local image wins over the stored URL. A blank URL counts as no
                    // cover, which leaves the box as an empty rounded tile.
                    val model: Any? = coverPreviewUri.value ?: coverUrl.value.takeIf { it.isNotBlank() }
                    if (model != null) AsyncImage(model = model, contentDescription = null, modifier = Modifier.size(72.dp), contentScale = ContentScale.Crop)
                }
                TextButton(
                    onClick = { pickCover.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    enabled = !isUploadingCover.value
                ) { Text(if (isUploadingCover.value) "上传中…" else "更换封面") }
            }
            // Save trims the name and keeps the old title when the result is blank, so a name of
            // only spaces saves the previous title. It then calls onBack itself, so the caller
            // gets onSave followed at once by onBack.
            Button(
                onClick = { onSave(detail.copy(title = name.trim().ifBlank { detail.title }, coverImageUrl = coverUrl.value)); onBack() },
                enabled = !isUploadingCover.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text("保存") }
            // The history entry depends only on the caller's flag, not on ownership.
            if (showVersionHistoryEntry) {
                SettingsEntry("历史版本") { destination = TripPlanSettingsDestination.VersionHistory }
            }
            SettingsEntry("成员管理") { destination = TripPlanSettingsDestination.MemberManagement }
            // Only the owner sees the delete entry. Tapping it only opens the confirmation dialog.
            if (isOwner) {
                SettingsEntry("删除行程", Color(0xFFE53935)) { showDeleteConfirm.value = true }
            }
        }
    }

    // Confirming runs deleteTrip with the in-flight flag, the caller's suspend delete and the
    // dialog flag. The confirm button stays disabled while isDeletingTrip is true, so a second tap
    // cannot start another call meanwhile.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = settingsSingletons.deleteConfirmTextLambda,
            text = settingsSingletons.deleteWarningLambda,
            confirmButton = {
                TextButton(
                    onClick = { scope.launch { deleteTrip(isDeletingTrip, onDeleteTrip, showDeleteConfirm) } },
                    enabled = !isDeletingTrip.value
                ) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }) { Text("取消") } }
        )
    }
}

/**
 * A full-width tappable row. The 22dp height is applied inside the 14dp vertical padding, so each
 * row is 50dp tall. The colour defaults to the theme font and is overridden for the delete entry.
 */
@Composable
private fun SettingsEntry(title: String, color: Color = ThemeColor.font, onClick: () -> Unit) {
    Text(
        text = title,
        color = color,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(ThemeColor.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .height(22.dp)
    )
}
