/*
 * Shows a modal that explains why a permission is being requested, driven by a controller that
 * holds the current spec. The host reads the controller's current spec on each composition and
 * renders the dialog only while one is present. The dialog's two buttons call the controller's
 * dismiss and approve. A back press or an outside tap does nothing, so one of those buttons must
 * be pressed.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

@Composable
fun rememberPermissionPurposeController(): PermissionPurposeController {
    // remember keeps the same controller instance across recompositions of the caller, so its
    // state survives until the caller leaves composition.
    return remember { PermissionPurposeController() }
}

@Composable
fun PermissionPurposeDialogHost(controller: PermissionPurposeController) {
    // A null spec means nothing is emitted; the early return skips the dialog entirely.
    val spec = controller.currentSpec ?: return

    // The buttons forward to the controller by method reference, so any clearing of the spec is
    // left to the controller.
    PermissionPurposeDialog(
        spec = spec,
        onDismiss = controller::dismiss,
        onApprove = controller::approve,
    )
}

@Composable
private fun PermissionPurposeDialog(
    spec: PermissionPurposeSpec,
    onDismiss: () -> Unit,
    onApprove: () -> Unit,
) {
    AlertDialog(
        // Only the explicit buttons close the dialog
        onDismissRequest = {},
        containerColor = ThemeColor.surface,
        shape = RoundedCornerShape(24.dp),
        title = {
            Text(
                text = "申请权限说明",
                color = ThemeColor.font,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Transparent),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The three labeled rows always appear first, then each detail line follows as a
                // bullet; an empty detail list leaves only the three rows.
                PermissionPurposeLine("申请权限", spec.permissionName)
                PermissionPurposeLine("服务功能", spec.featureName)
                PermissionPurposeLine("使用目的", spec.purposeDescription)
                spec.detailLines.forEach { detail ->
                    Text(
                        text = "• $detail",
                        color = ThemeColor.fontSecondary,
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onApprove) {
                Text(
                    text = spec.confirmText,
                    color = ThemeColor.accent,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    text = spec.dismissText,
                    color = ThemeColor.fontSecondary,
                    fontSize = 15.sp,
                )
            }
        },
    )
}

@Composable
private fun PermissionPurposeLine(label: String, value: String) {
    // Label and value sit side by side and are top-aligned, so a value that wraps over several
    // lines starts level with its label.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 1.dp top padding moves the smaller 13sp label down toward the first line of the 14sp
        // value.
        Text(
            text = label,
            color = ThemeColor.fontSecondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 1.dp),
        )
        // weight(1f) gives the value all the width left after the label, so long text wraps within
        // its own column instead of squeezing the label.
        Text(
            text = value,
            color = ThemeColor.font,
            fontSize = 14.sp,
            lineHeight = 21.sp,
            modifier = Modifier.weight(1f),
        )
    }
}
