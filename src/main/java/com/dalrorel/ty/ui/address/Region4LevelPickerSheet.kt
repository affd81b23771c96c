/*
 * Runs a four-level region picker from a path of chosen regions held in state. The length of the
 * path decides which list the manager supplies: provinces when empty, otherwise the children of
 * the last chosen entry. A tap either pushes the region when the manager has a lower level for it,
 * or ends the pick by joining the names. The header's back button pops one level. At province
 * level only, regions the manager does not support are greyed out and open a dialog with the
 * manager's message.
 */
package com.dalrorel.ty.ui.address

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.data.region.Region4Level
import com.dalrorel.ty.data.region.Region4LevelManager
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * 省 → 市 → 区县 → 街道 四级选择；选到最后一级（没有下一级）时以空格连接各级名称回传。
 * 台湾、香港、澳门暂不支持，点选时提示。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Region4LevelPickerSheet(
    initialText: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // The manager is looked up on every recomposition, and the list below is queried again each
    // time the path changes.
    val manager = Region4LevelManager.getInstance(LocalContext.current)
    // Always starts empty; initialText only fills the header and preselects nothing.
    var path by remember { mutableStateOf<List<Region4Level>>(emptyList()) }
    var unsupportedMessage by remember { mutableStateOf<String?>(null) }
    // A path of three or more lists streets of path[2]. The path never reaches four entries,
    // because a street pick finds no next level and confirms instead.
    val options = when (path.size) {
        0 -> manager.getProvinces()
        1 -> manager.getCities(path[0].id)
        2 -> manager.getDistricts(path[1].id)
        else -> manager.getStreets(path[2].id)
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = ThemeColor.bg) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Pops the last level, for example [province, city] back to [province], which lists
            // cities again.
            if (path.isNotEmpty()) TextButton(onClick = { path = path.dropLast(1) }) { Text("上一级", color = ThemeColor.font) }
            // Shows the chosen levels by displayName. When nothing is chosen it falls back to
            // initialText, and when that is empty too, to a fixed prompt.
            Text(
                path.joinToString(" ") { it.displayName }.ifEmpty { initialText.ifEmpty { "选择地区" } },
                color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f).padding(8.dp)
            )
            IconButton(onClick = onDismiss, content = ComposableSingletonsRegion4LevelPickerSheet.lambda_774908046)
        }
        // Caps the list at 70% of the available height, so long levels scroll inside the sheet.
        LazyColumn(Modifier.fillMaxWidth().fillMaxHeight(0.7f)) {
            // The key is the region id, so ids must be unique within one level.
            items(options, key = { it.id }) { region ->
                val supported = path.isNotEmpty() || manager.isProvinceSupported(region)
                // Support is checked only for provinces; once a path exists, every child row
                // counts as supported.
                Row(
                    Modifier.fillMaxWidth().clickable {
                        when {
                            !supported -> unsupportedMessage = manager.getUnsupportedMessage(region)
                            else -> {
                                // hasChildren asks about the level below the tapped region. For
                                // example, with a district tapped at path size 2, next.size is 3
                                // and the check is whether that district has streets.
                                val next = path + region
                                val hasChildren = when (next.size) {
                                    1 -> manager.getCities(region.id).isNotEmpty()
                                    2 -> manager.getDistricts(region.id).isNotEmpty()
                                    3 -> manager.getStreets(region.id).isNotEmpty()
                                    else -> false
                                }
                                // Either descends or confirms with a space-joined list of name
                                // (not displayName), such as three names when a district has no
                                // streets. The picker does not close itself; closing is left to
                                // onConfirm's owner.
                                if (hasChildren) path = next else onConfirm(next.joinToString(" ") { it.name })
                            }
                        }
                    }.padding(horizontal = 20.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Unsupported provinces stay tappable but use the secondary font colour.
                    Text(region.name, color = if (supported) ThemeColor.font else ThemeColor.fontSecondary, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    // The trailing marker is drawn only on unsupported rows, after a spacer that
                    // pushes it to the end.
                    if (!supported) ComposableSingletonsRegion4LevelPickerSheet.lambda_793887041()
                }
            }
        }
    }
    // Shown while a message is held. Both dismissal paths clear it and leave the path unchanged.
    unsupportedMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { unsupportedMessage = null },
            title = ComposableSingletonsRegion4LevelPickerSheet.lambda_136147034,
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { unsupportedMessage = null }, content = ComposableSingletonsRegion4LevelPickerSheet.lambda_2098421869) }
        )
    }
}
