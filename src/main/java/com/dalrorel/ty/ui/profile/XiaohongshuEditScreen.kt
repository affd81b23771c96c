/*
 * Lets the user paste or type a share link, takes the first web address out of the text and
 * derives a profile user ID from it, following short-link redirects over the network when needed.
 * Text from the field or the paste chip goes through extractUrlFromText into sourceUrl. Short
 * links are then handed to resolveShortUrl on a coroutine, whose callback fills resolvedUrl and
 * userId, while other links are parsed directly by extractXiaohongshuUserId. A resolveGeneration
 * counter shared by every path lets only the most recently started resolution write its result.
 * Save passes the resolved address, or the source address when none exists, and the user ID to
 * onSave.
 */
package com.dalrorel.ty.ui.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 小红书链接编辑页面
// 支持粘贴小红书分享链接，自动识别用户ID

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun XiaohongshuEditScreen(
    initialUrl: String = "",
    initialUserId: String = "",
    onBack: () -> Unit,
    onSave: (String, String) -> Unit
) {
    // Used for the clipboard in both the paste chip and the copy action of the ID card.
    val context = LocalContext.current
    // Scope bound to this composition, so short-link resolutions launched from the paste chip or
    // the text field are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Raw text shown in the field; sourceUrl holds only the address extracted from it.
    var inputText by remember { mutableStateOf(initialUrl) }
    var sourceUrl by remember { mutableStateOf(initialUrl) }
    // Starts empty for a short link, so Save falls back to sourceUrl, the unresolved short link,
    // until resolution completes; any other initial URL counts as already resolved.
    var resolvedUrl by remember { mutableStateOf(if (initialUrl.contains("xhslink.com")) "" else initialUrl) }
    var userId by remember { mutableStateOf(initialUserId) }
    // Together with a non-empty sourceUrl, this gates the whole recognition status block below.
    var hasInput by remember { mutableStateOf(initialUrl.isNotEmpty()) }
    var isResolving by remember { mutableStateOf(false) }
    // Nothing in this screen assigns a non-empty value, so UserIdCard's nickname row stays hidden;
    // only the clear action writes it.
    var nickname by remember { mutableStateOf("") }
    // Token of the latest resolution request; every path that starts, replaces or abandons a
    // resolution increments it, and a callback applies its result only if its captured value still
    // equals this one.
    var resolveGeneration by remember { mutableStateOf(0) }

    // Runs on first composition and again whenever initialUrl changes; resolveShortUrl is
    // suspending, so here it runs directly in the effect's coroutine rather than through
    // scope.launch.
    LaunchedEffect(initialUrl) {
        if (initialUrl.contains("xhslink.com")) {
            isResolving = true
            // Capturing the incremented value means a later paste or edit, which bumps the counter
            // again, makes this callback discard its result. Example: the effect captures 1, a
            // paste captures 2, so the effect's late callback sees 1 != 2 and returns.
            val generation = ++resolveGeneration
            resolveShortUrl(initialUrl) { resolved ->
                if (generation != resolveGeneration) return@resolveShortUrl
                resolvedUrl = resolved
                isResolving = false
                extractXiaohongshuUserId(resolved)?.let { userId = it }
            }
        } else if (initialUrl.isNotEmpty()) {
            // A full profile URL needs no network call; if no ID matches, userId keeps
            // initialUserId.
            extractXiaohongshuUserId(initialUrl)?.let { userId = it }
        }
    }

    val shopBg = ThemeColor.shopBg

    Scaffold(
        containerColor = shopBg,
        topBar = {
            TopAppBar(
                title = { XiaohongshuEditScreenTitle() },
                navigationIcon = {
                    TextButton(onClick = onBack) {
                        // Goes back through onBack without saving any edits.
                        BackLabel()
                    }
                },
                actions = {
                    TextButton(onClick = {
                        val finalUrl = resolvedUrl.ifEmpty { sourceUrl }
                        onSave(finalUrl, userId)
                    }) {
                        // The save action prefers resolvedUrl and uses sourceUrl only when
                        // resolvedUrl is empty, for example while an initial short link is still
                        // unresolved.
                        SaveLabel()
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ThemeColor.shopBg
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // 输入区域
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ThemeColor.surface, RoundedCornerShape(12.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // 标题和操作按钮
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "小红书链接",
                        fontSize = 16.sp,
                        color = ThemeColor.font,
                        fontWeight = FontWeight.SemiBold
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Reads the first clipboard item, replaces the field text with it and then
                        // runs the same extraction and resolution steps as typing.
                        ActionChip(Icons.Default.ContentPaste, "粘贴") {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = clipboard.primaryClip
                            // A missing clip or an empty one shows an error and leaves every state
                            // value unchanged.
                            if (clip != null && clip.itemCount > 0) {
                                // A non-text item yields "", which the extractor turns into an
                                // empty sourceUrl and hasInput = false.
                                val text = clip.getItemAt(0).text?.toString() ?: ""
                                inputText = text
                                // extractUrlFromText calls back synchronously, so these state
                                // writes happen within this click.
                                extractUrlFromText(text) { extracted ->
                                    sourceUrl = extracted
                                    hasInput = extracted.isNotEmpty()
                                    if (extracted.contains("xhslink.com")) {
                                        isResolving = true
                                        // The new token makes any resolution still in flight drop
                                        // its result when it finishes.
                                        val generation = ++resolveGeneration
                                        scope.launch {
                                            resolveShortUrl(extracted) { resolved ->
                                                if (generation != resolveGeneration) return@resolveShortUrl
                                                resolvedUrl = resolved
                                                isResolving = false
                                                extractXiaohongshuUserId(resolved)?.let { userId = it }
                                            }
                                        }
                                    } else {
                                        // Bumped even though nothing is launched, so a pending
                                        // short-link callback cannot overwrite the plain URL set
                                        // below.
                                        resolveGeneration++
                                        isResolving = false
                                        // Pasting text without a URL also clears resolvedUrl
                                        // to "".
                                        resolvedUrl = extracted
                                        extractXiaohongshuUserId(extracted)?.let { userId = it }
                                    }
                                }
                            } else {
                                // Shown only for an absent or empty clip, not for a clip whose
                                // text contains no URL.
                                NotificationManager.showError("粘贴失败", "剪贴板中没有内容")
                            }
                        }
                        // The clear chip appears only while the field has text.
                        if (inputText.isNotEmpty()) {
                            ActionChip(Icons.Default.Close, "清空", isDanger = true) {
                                inputText = ""
                                sourceUrl = ""
                                // Invalidates any in-flight resolution, so its callback cannot
                                // refill the fields just cleared.
                                resolveGeneration++
                                isResolving = false
                                resolvedUrl = ""
                                userId = ""
                                hasInput = false
                                nickname = ""
                            }
                        }
                    }
                }

                // 输入框
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .background(ThemeColor.bgf, RoundedCornerShape(12.dp))
                        .padding(12.dp)
                ) {
                    // Each keystroke reruns extraction, and a short link present after an edit
                    // launches a network resolution for that edit.
                    BasicTextField(
                        value = inputText,
                        onValueChange = { newValue ->
                            inputText = newValue
                            extractUrlFromText(newValue) { extracted ->
                                sourceUrl = extracted
                                // False when the text contains no http or https address, which
                                // hides the status block.
                                hasInput = extracted.isNotEmpty()
                                // Every edit that still contains a short link starts a new
                                // resolution. Only the latest one's callback overwrites
                                // resolvedUrl and clears isResolving when it completes.
                                if (extracted.contains("xhslink.com")) {
                                    isResolving = true
                                    // Example: typing two characters after a short link starts
                                    // requests with tokens 5 and 6; only the callback holding 6
                                    // writes resolvedUrl and clears isResolving.
                                    val generation = ++resolveGeneration
                                    scope.launch {
                                        resolveShortUrl(extracted) { resolved ->
                                            if (generation != resolveGeneration) return@resolveShortUrl
                                            resolvedUrl = resolved
                                            isResolving = false
                                            extractXiaohongshuUserId(resolved)?.let { userId = it }
                                        }
                                    }
                                } else {
                                    // Cancels the effect of any pending short-link resolution
                                    // before the plain URL is applied directly.
                                    resolveGeneration++
                                    isResolving = false
                                    // Once the address is removed from the text the old ID is
                                    // dropped; a plain URL with no matching ID leaves userId as it
                                    // was.
                                    if (extracted.isEmpty()) userId = ""
                                    resolvedUrl = extracted
                                    extractXiaohongshuUserId(extracted)?.let { userId = it }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        readOnly = false,
                        textStyle = TextStyle(color = ThemeColor.font, fontSize = 14.sp),
                        decorationBox = { innerTextField ->
                            if (inputText.isEmpty()) {
                                // Placeholder drawn under the inner field only while the text is
                                // empty.
                                Text("粘贴小红书分享链接...", color = ThemeColor.fontSecondary, fontSize = 14.sp)
                            }
                            innerTextField()
                        }
                    )
                }

                // 识别状态
                if (hasInput && sourceUrl.isNotEmpty()) {
                    // The ID shown comes from userId, or otherwise from the resolved or source URL
                    // parsed on the spot.
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Default.CheckCircle,
                                contentDescription = null,
                                tint = ThemeColor.accent,
                                modifier = Modifier.size(16.dp)
                            )
                            // While isResolving is true this label and the spinner show even
                            // though the check icon is already drawn.
                            Text(
                                text = if (isResolving) "解析中..." else "已识别小红书账号",
                                color = ThemeColor.font,
                                fontSize = 13.sp
                            )
                            if (isResolving) {
                                TyLoadingIndicator(
                                    modifier = Modifier.size(14.dp),
                                    color = ThemeColor.accent,
                                    strokeWidth = 2.dp
                                )
                            }
                        }

                        // 用户ID显示
                        val displayUserId = userId.ifEmpty { resolvedUrl.ifEmpty { sourceUrl } }

                        // 如果没有userId，尝试从displayUserId提取
                        val finalUserId = if (userId.isNotEmpty()) {
                            // An ID set by resolution, parsing or initialUserId wins over parsing
                            // the display text again.
                            userId
                        } else {
                            // Returns null when the fallback text holds no profile path, which
                            // leads to the branches below.
                            extractXiaohongshuUserId(displayUserId)
                        }

                        // Null and "" both skip the card.
                        if (!finalUserId.isNullOrEmpty()) {
                            UserIdCard(userId = finalUserId, nickname = nickname) {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                // Copies finalUserId, which may be the ID parsed on the spot here
                                // rather than the stored userId.
                                clipboard.setPrimaryClip(ClipData.newPlainText("userId", finalUserId))
                                NotificationManager.showSuccess("已复制", "用户ID已复制到剪贴板")
                            }
                        } else if (!isResolving && sourceUrl.contains("xhslink.com")) {
                            // Reached when resolution has ended without yielding an ID while the
                            // source is still a short link, for example after resolveShortUrl fell
                            // back to returning the short link itself.
                            Text(
                                text = "已识别短链接，正在解析...",
                                color = ThemeColor.fontSecondary,
                                fontSize = 13.sp
                            )
                        } else if (!isResolving) {
                            // Any other address, such as an unrelated site or a profile path whose
                            // ID is not 24 or 25 hex characters, ends here with a warning.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    Icons.Default.Warning,
                                    contentDescription = null,
                                    tint = Color(0xFFFF9800),
                                    modifier = Modifier.size(16.dp)
                                )
                                Text(
                                    text = "无法识别用户ID，请确认链接格式正确",
                                    color = Color(0xFFFF9800),
                                    fontSize = 13.sp
                                )
                            }
                        }
                    }
                }
            }

            // 使用说明
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ThemeColor.surface, RoundedCornerShape(12.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "使用说明",
                    fontSize = 16.sp,
                    color = ThemeColor.font,
                    fontWeight = FontWeight.SemiBold
                )
                // Static usage steps, each drawn with a bullet by InstructionItem.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    InstructionItem("在小红书App中打开个人主页")
                    InstructionItem("点击右上角分享按钮")
                    InstructionItem("选择\"复制链接\"")
                    InstructionItem("返回此处，粘贴到上方输入框")
                    InstructionItem("系统会自动识别链接")
                }
            }
        }
    }
}

// ---------- Helper Composables ----------

@Composable
private fun ActionChip(
    icon: ImageVector,
    label: String,
    isDanger: Boolean = false,
    onClick: () -> Unit
) {
    // isDanger switches both the tinted background and the icon and text color from the accent to
    // red.
    val bgColor = if (isDanger) Color.Red.copy(alpha = 0.1f) else ThemeColor.accent.copy(alpha = 0.1f)
    val tintColor = if (isDanger) Color.Red else ThemeColor.accent
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(bgColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = tintColor, modifier = Modifier.size(14.dp))
        Text(text = label, color = tintColor, fontSize = 12.sp)
    }
}

@Composable
private fun UserIdCard(
    userId: String,
    nickname: String,
    onCopy: () -> Unit
) {
    // Card with an optional nickname row above the ID and its copy button; onCopy is the only
    // interaction.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColor.font.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
            .border(1.dp, ThemeColor.font.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // 昵称（如果有）
        if (nickname.isNotEmpty()) {
            // Rendered only for a non-empty nickname.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    tint = ThemeColor.accent,
                    modifier = Modifier.size(12.dp)
                )
                Text(
                    text = nickname,
                    color = ThemeColor.font,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // 用户ID
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.Top) {
                Text(
                    text = "小红书用户ID",
                    color = ThemeColor.fontSecondary,
                    fontSize = 11.sp
                )
                // Monospace keeps the hex ID's characters evenly spaced.
                Text(
                    text = userId,
                    color = ThemeColor.font,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
            // Whole pill is clickable and forwards to onCopy.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(ThemeColor.accent.copy(alpha = 0.1f))
                    .clickable(onClick = onCopy)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Default.ContentCopy,
                    contentDescription = null,
                    tint = ThemeColor.accent,
                    modifier = Modifier.size(12.dp)
                )
                Text(text = "复制", color = ThemeColor.accent, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun InstructionItem(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 4 dp filled circle used as the bullet.
        Box(
            modifier = Modifier
                .size(4.dp)
                .background(ThemeColor.fontSecondary, CircleShape)
        )
        Text(text = text, color = ThemeColor.fontSecondary, fontSize = 14.sp)
    }
}

// ---------- Top-Level Functions ----------

private fun extractUrlFromText(text: String, callback: (String) -> Unit) {
    val urlPattern = Regex("(https?://[^\\s]+)")
    val match = urlPattern.find(text)
    match?.let {
        // Only trailing punctuation is stripped. Example: an address at the end of a sentence
        // loses its final period, while inner dots stay.
        val url = it.value.trimEnd(',', '.', ';', ':', '"', '\'')
        Log.d("XiaohongshuEdit", "提取到链接: $url")
        // The callback runs synchronously exactly once: with the cleaned address, or with "" when
        // there is no match.
        callback(url)
    } ?: callback("")
}

internal fun extractXiaohongshuUserId(url: String): String? {
    // Empty input skips the regex and yields null.
    if (url.isEmpty()) return null

    // The match is case-insensitive and requires the profile path followed by 24 or 25 hex
    // characters; a greedy quantifier takes 25 when 25 are present, and the ID keeps the case it
    // has in the input.
    val patterns = listOf(
        Regex("xiaohongshu\\.com/user/profile/([a-f0-9]{24,25})", RegexOption.IGNORE_CASE)
    )

    for (pattern in patterns) {
        val match = pattern.find(url)
        match?.let { result ->
            if (result.groupValues.size > 1) {
                // Group 1 is only the hex ID, without the path before it.
                val id = result.groupValues[1]
                Log.d("XiaohongshuEdit", "提取用户ID: $id")
                return id
            }
        }
    }
    return null
}

internal suspend fun resolveShortUrl(shortUrl: String, callback: (String) -> Unit) {
    // All network work runs on the IO dispatcher, and the callback is always delivered on the Main
    // dispatcher, so callers can write Compose state in it directly.
    withContext(Dispatchers.IO) {
        try {
            Log.d("XiaohongshuEdit", "开始解析短链接: $shortUrl")

            val url = java.net.URL(shortUrl)
            val connection = url.openConnection() as HttpURLConnection
            // Redirects are not followed automatically, so the Location header of each hop can be
            // inspected.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148"
            )
            // Connect and read each time out after 10000 ms, and a timeout ends in the catch
            // block, which returns the original short link.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            val responseCode = connection.responseCode
            Log.d("XiaohongshuEdit", "响应码: $responseCode")

            // Any 3xx status counts as a redirect; any other status returns the short link
            // unchanged.
            if (responseCode in 300..399) {
                // 重定向
                val location = connection.getHeaderField("Location")
                Log.d("XiaohongshuEdit", "重定向URL: $location")

                location?.let {
                    // A hop that points to another short link is resolved recursively on the IO
                    // context, and the final callback comes from the innermost call.
                    if (it.contains("xhslink.com")) {
                        // 还是短链接，继续解析
                        resolveShortUrl(it, callback)
                    } else {
                        // The first Location that is not a short link is the result. Example: a
                        // 302 whose Location is a profile page passes that page's URL to the
                        // callback.
                        withContext(Dispatchers.Main) { callback(it) }
                    }
                } ?: withContext(Dispatchers.Main) { callback(shortUrl) }
            } else {
                // Also covers a 2xx reply, so callers then see the short link itself as the
                // resolved URL.
                withContext(Dispatchers.Main) { callback(shortUrl) }
            }

            // Runs after the callback has been dispatched; any exception skips it and goes to the
            // catch block.
            connection.disconnect()
        } catch (e: Exception) {
            Log.e("XiaohongshuEdit", "解析短链接失败: ${e.message}")
            // Any exception, such as a malformed URL, an I/O error or a timeout, falls back to the
            // original short link instead of propagating.
            withContext(Dispatchers.Main) { callback(shortUrl) }
        }
    }
}

@Composable
private fun XiaohongshuEditScreenTitle() {
    // Fixed title text for the top bar.
    Text("小红书主页", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun BackLabel() {
    // Label for the navigation button that calls onBack.
    Text("返回", color = ThemeColor.fontSecondary)
}

@Composable
private fun SaveLabel() {
    // Accent-colored label for the save action.
    Text("保存", color = ThemeColor.accent)
}
