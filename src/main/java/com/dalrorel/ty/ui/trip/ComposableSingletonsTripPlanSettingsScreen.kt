/*
 * Supplies the static parts of the trip plan settings screen as shared lambda values. These are a
 * title, a back icon, an empty slot, the delete confirmation texts, a name-field hint and a "0"
 * label. Each takes no input and reads only string literals, a drawable resource and ThemeColor
 * values, so one instance serves every place that uses it.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

// Holds composable lambdas as shared singleton instances so they are not recreated on recomposition.
internal object ComposableSingletonsTripPlanSettingsScreenKt {
    /**
     * Unlike the notifications title, this title sets ThemeColor.font explicitly and uses 16sp
     * instead of 17sp.
     */
    internal val settingsTitleLambda: @Composable () -> kotlin.Unit =
        {
            Text("行程设置", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }

    /**
     * Shows the same 20dp back arrow as the notifications screen, and "返回" again serves as the
     * accessibility description.
     */
    internal val settingsBackArrowLambda: @Composable () -> kotlin.Unit =
        {
            Icon(
                painterResource(R.drawable.ic_back_arrow),
                "返回",
                Modifier.Companion.size(20.dp),
                tint = ThemeColor.font
            )
        }

    /**
     * Draws nothing and takes no space when invoked.
     */
    internal val emptyLambda: @Composable () -> kotlin.Unit =
        { }

    /**
     * Asks the user to confirm deleting the current trip, in the primary font color.
     */
    internal val deleteConfirmTextLambda: @Composable () -> kotlin.Unit =
        {
            Text("删除当前行程？", color = ThemeColor.font)
        }

    /**
     * Warns that deletion cannot be undone, using ThemeColor.fontSecondary so it reads as
     * secondary to the question.
     */
    internal val deleteWarningLambda: @Composable () -> kotlin.Unit =
        {
            Text("删除后无法恢复，请确认操作。", color = ThemeColor.fontSecondary)
        }

    /**
     * Shows the hint prompting the user to enter a trip name, in ThemeColor.fontt.
     */
    internal val nameHintLambda: @Composable () -> kotlin.Unit =
        {
            Text("请输入行程名称", color = ThemeColor.fontt)
        }

    /**
     * Shows the literal "0" in the same ThemeColor.fontt color as the name hint.
     */
    internal val zeroLambda: @Composable () -> kotlin.Unit =
        { Text("0", color = ThemeColor.fontt) }
}
