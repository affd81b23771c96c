/*
 * Loads one join order by its id and shows its state, spec, count, amount and use code. The effect
 * keyed on the id runs two separate requests: the order info, then any existing use code. A
 * failure of the second request never hides the order. For a paid order that has no code yet, a
 * button asks the server to create one and stores the result in the same use-code state, so the
 * view switches from the button to the code. Errors from the order request and the generate
 * request go to one message slot, and the latest one replaces the earlier.
 */
package com.dalrorel.ty.ui.active

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ActiveJoinInfoResponse
import com.dalrorel.ty.data.api.ActiveJoinUseCodeInfo
import com.dalrorel.ty.ui.theme.ThemeColor

/** One join order of an activity: its spec, count, amount and state, and the use code of a paid order. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActiveJoinOrderDetailScreen(jid: String, onBack: () -> Unit) {
    // The service comes from the application object, so every screen uses the same client.
    val apiService = DalrorelApplication.apiService
    val scope = rememberCoroutineScope()
    // Stays null until the order loads; until then only the error line below can show.
    val order = remember { mutableStateOf<ActiveJoinInfoResponse?>(null) }
    val useCode = remember { mutableStateOf<ActiveJoinUseCodeInfo?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Keyed on jid, so a different order id cancels this load and starts a new one. Each info
    // request carries the current time in milliseconds as a string.
    LaunchedEffect(jid) {
        // An exception sets the error text from the exception's message. A response the server
        // marks unsuccessful sets it from the response message instead, and the order stays null.
        runCatching { apiService.getActiveJoinInfo(jid, System.currentTimeMillis().toString()) }
            .onSuccess { response -> if (response.isSuccess) order.value = response.data else errorMessage.value = response.message }
            .onFailure { errorMessage.value = it.message }
        // A code generated before is shown again; a missing one is generated on request.
        runCatching { apiService.getActiveJoinUseCodeStatus(jid) }.getOrNull()?.takeIf { it.isSuccess }?.data?.let { useCode.value = it }
    }
    // System back goes through the same callback as the navigation icon.
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsActiveJoinOrderDetailScreen.`lambda$150547645`,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsActiveJoinOrderDetailScreen.`lambda$173452444`) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColor.shopBg, titleContentColor = ThemeColor.font)
            )
        },
        containerColor = ThemeColor.shopBg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).background(ThemeColor.shopBg).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only the error text shows when the order failed to load, because every row of the
            // order depends on it.
            order.value?.let { info ->
                Text(text = info.joinstatTxt.orEmpty(), color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The spec row is left out when the spec title is blank.
                info.displaySpecTitle.takeIf { it.isNotBlank() }?.let { Text(text = "规格：$it", color = ThemeColor.font, fontSize = 14.sp) }
                // A missing count shows 0 and a missing amount shows 0.0, so these rows always
                // appear.
                Text(text = "数量：${info.qty ?: 0}", color = ThemeColor.font, fontSize = 14.sp)
                Text(text = "金额：¥${info.payamt ?: 0.0}", color = ThemeColor.font, fontSize = 14.sp)
                val code = useCode.value
                // A known code always wins over the button. An order whose paystat is not 1 and
                // that has no code shows neither.
                when {
                    code != null -> Text(text = "核销码：${code.code}", color = ThemeColor.font, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    info.paystat == 1 -> Button(
                        onClick = {
                            scope.launch {
                                // A successful answer fills useCode, and the next recomposition
                                // replaces the button with the code. A refused answer shows the
                                // server's message.
                                runCatching { apiService.generateActiveJoinUseCode(jid) }
                                    .onSuccess { response -> if (response.isSuccess) useCode.value = response.data else errorMessage.value = response.message }
                                    .onFailure { errorMessage.value = it.message }
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.accent, contentColor = ThemeColor.fonts)
                    ) { Text(text = "生成核销码") }
                }
            }
            // Drawn under the order rows, or alone when the order never loaded.
            errorMessage.value?.let { Text(text = it, color = ThemeColor.fontt, fontSize = 13.sp) }
        }
    }
}
