/*
 * Renders post text with mentions and hashtags styled and made tappable. Tokens are parsed from
 * the raw text and turned into styled ranges that carry string annotations. A tap is mapped to a
 * character offset through the most recent text layout, and that offset is used to find the
 * annotation that was hit. Mentions are resolved to a user id asynchronously, first by matching
 * the post author and then by a user search on the IO dispatcher. Hashtags go to the hashtag
 * callback or the search coordinator, and all other taps go to the plain-text callback.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.navigation.SearchNavigationCoordinator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun InteractivePostText(
    text: String,
    post: Post,
    modifier: Modifier = Modifier,
    color: Color = ThemeColor.font,
    linkColor: Color = ThemeColor.primary,
    fontSize: TextUnit = 15.sp,
    lineHeight: TextUnit = 24.sp,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onPlainTextClick: (() -> Unit)? = null,
    onUserClick: ((Long) -> Unit)? = null,
    onHashtagClick: ((String) -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    // These wrappers let the pointerInput block, which is keyed only on the annotated text and
    // post id, always call the latest callbacks without restarting tap detection.
    val currentPlainTextClick by rememberUpdatedState(onPlainTextClick)
    val currentUserClick by rememberUpdatedState(onUserClick)
    val currentHashtagClick by rememberUpdatedState(onHashtagClick)
    // Rebuilt only when the text or link colour changes, because the other style parameters do not
    // affect the annotations.
    val annotated = remember(text, linkColor) {
        buildPostAnnotatedString(text = text, linkColor = linkColor)
    }
    // Filled by onTextLayout after each layout. It stays null until the first layout, so early
    // taps cannot be mapped to an offset.
    val layoutResult = remember {
        mutableStateOf<TextLayoutResult?>(null)
    }
    // Keying on annotated and post.id restarts the detector when either changes, so the onTap
    // closure never reads a stale annotated string or post.
    val gestureModifier = modifier.pointerInput(annotated, post.id) {
        detectTapGestures(
            onTap = { tapOffset ->
                val rawIndex = layoutResult.value?.getOffsetForPosition(tapOffset)
                if (rawIndex == null) {
                    // With no layout there is no offset to look up, so the tap is treated as a
                    // plain-text tap.
                    currentPlainTextClick?.invoke()
                    return@detectTapGestures
                }
                val mention = stringAnnotationAt(
                    text = annotated,
                    tag = MentionAnnotation,
                    offset = rawIndex
                )
                val hashtag = if (mention == null) {
                    stringAnnotationAt(
                        text = annotated,
                        tag = HashtagAnnotation,
                        offset = rawIndex
                    )
                } else {
                    null
                }
                when {
                    mention != null -> {
                        // The mention lookup may suspend on a network search, so it runs in the
                        // composition's scope and is cancelled if this composable leaves the
                        // composition.
                        scope.launch {
                            resolveAndOpenMention(
                                rawName = mention.item,
                                post = post,
                                onUserClick = currentUserClick
                            )
                        }
                    }

                    hashtag != null -> {
                        // The hashtag annotation already carries the '#' prefix, so tapping
                        // "#kotlin" passes "#kotlin" and not "kotlin".
                        val keyword = hashtag.item.trim()
                        if (keyword.isNotBlank()) {
                            val hashtagClick = currentHashtagClick
                            if (hashtagClick != null) {
                                hashtagClick(keyword)
                            } else {
                                SearchNavigationCoordinator.open(keyword)
                            }
                        }
                    }

                    else -> currentPlainTextClick?.invoke()
                }
            }
        )
    }
    BasicText(
        text = annotated,
        modifier = gestureModifier,
        style = TextStyle(
            color = color,
            fontSize = fontSize,
            lineHeight = lineHeight,
            fontWeight = fontWeight
        ),
        onTextLayout = { layoutResult.value = it },
        maxLines = maxLines,
        overflow = overflow
    )
}

// Finds an annotation at the offset, falling back to the characters right after and before it.
private fun stringAnnotationAt(
    text: AnnotatedString,
    tag: String,
    offset: Int
): AnnotatedString.Range<String>? {
    // The lookup tries the exact point first, then the character after it, then the character
    // before it. For "@bob" at range 0..4, a tap that resolves to offset 4 misses the first two
    // checks and is caught by the 3..4 check.
    val safeOffset = offset.coerceIn(0, text.length)
    text.getStringAnnotations(tag, safeOffset, safeOffset).firstOrNull()?.let { return it }
    if (safeOffset < text.length) {
        text.getStringAnnotations(tag, safeOffset, safeOffset + 1).firstOrNull()?.let { return it }
    }
    if (safeOffset > 0) {
        text.getStringAnnotations(tag, safeOffset - 1, safeOffset).firstOrNull()?.let { return it }
    }
    return null
}

private fun buildPostAnnotatedString(text: String, linkColor: Color): AnnotatedString {
    val tokens = parsePostTextTokens(text)
    return buildAnnotatedString {
        // The text is appended unchanged, so token start and end positions index the annotated
        // string directly.
        append(text)
        tokens.forEach { token ->
            val annotationTag = when (token.kind) {
                PostTokenKind.Mention -> MentionAnnotation
                PostTokenKind.Hashtag -> HashtagAnnotation
            }
            val annotationValue = when (token.kind) {
                PostTokenKind.Mention -> token.value
                // Mentions store the bare name, while hashtags store the name with a '#' prefix.
                PostTokenKind.Hashtag -> "#" + token.value.trimStart()
            }
            addStyle(
                style = SpanStyle(
                    color = linkColor,
                    fontWeight = FontWeight.SemiBold
                ),
                start = token.start,
                end = token.end
            )
            addStringAnnotation(
                tag = annotationTag,
                annotation = annotationValue,
                start = token.start,
                end = token.end
            )
        }
    }
}

private fun parsePostTextTokens(text: String): List<PostTextToken> {
    if (text.isBlank()) return emptyList()
    val tokens = mutableListOf<PostTextToken>()
    var index = 0
    while (index < text.length) {
        val current = text[index]
        val kind = when (current) {
            '@', '＠' -> PostTokenKind.Mention
            '#', '＃' -> PostTokenKind.Hashtag
            else -> null
        }
        // A marker counts only at the start of the text or after a non-body character. For
        // example, the '@' in "mail@host" follows 'l' and is skipped.
        if (kind == null || !hasTokenBoundaryBefore(text, index)) {
            index += 1
            continue
        }

        val valueStart = index + 1
        var valueEnd = valueStart
        // The body extends over letters, digits, '_', '-' and '.'. For "@ann.lee, hi", the token
        // covers 0..8 with the value "ann.lee". A trailing dot is kept, so "@bob." gives "bob.".
        while (valueEnd < text.length && isTokenBodyChar(text[valueEnd])) {
            valueEnd += 1
        }
        // A marker with no body, such as "# ", produces no token.
        if (valueEnd <= valueStart) {
            index += 1
            continue
        }

        tokens += PostTextToken(
            start = index,
            end = valueEnd,
            kind = kind,
            value = text.substring(valueStart, valueEnd)
        )
        // Scanning resumes after the token, so its body characters are never re-examined as
        // markers.
        index = valueEnd
    }
    return tokens
}

private fun hasTokenBoundaryBefore(text: String, index: Int): Boolean {
    if (index <= 0) return true
    val previous = text[index - 1]
    return !isTokenBodyChar(previous)
}

private fun isTokenBodyChar(char: Char): Boolean {
    // isLetterOrDigit is Unicode-aware, so names in non-Latin scripts count as token bodies.
    return char.isLetterOrDigit() || char == '_' || char == '-' || char == '.'
}

private suspend fun resolveAndOpenMention(
    rawName: String,
    post: Post,
    onUserClick: ((Long) -> Unit)?
) {
    val mentionName = normalizeMentionName(rawName)
    if (mentionName.isBlank()) return

    val authorName = normalizeMentionName(post.authorName)
    // A mention of the post's own author resolves without a network call.
    if (authorName == mentionName) {
        onUserClick?.invoke(post.authorId)
        return
    }

    val matchedUserId = withContext(Dispatchers.IO) {
        try {
            // Only the first page of up to 10 results is searched. The first user whose username
            // or tyid normalizes to the mention wins, and any exception is turned into "not
            // found".
            val users = DalrorelApplication.apiService
                .searchUsers(word = rawName.trim(), page = 1, perpage = 10)
                .data
                .orEmpty()
            users.firstOrNull { user ->
                normalizeMentionName(user.username) == mentionName ||
                    normalizeMentionName(user.tyid.orEmpty()) == mentionName
            }?.uid
        } catch (_: Throwable) {
            null
        }
    }

    // A missing or non-positive id counts as unresolved and shows a warning containing the raw
    // mention text, even when onUserClick is null.
    if (matchedUserId != null && matchedUserId > 0L) {
        onUserClick?.invoke(matchedUserId)
    } else {
        NotificationManager.showWarning(
            title = "",
            message = ""+rawName
        )
    }
}

private fun normalizeMentionName(value: String): String {
    // Lowercasing with Locale.ROOT keeps matching independent of the device locale, so "Bob" and
    // "BOB" both become "bob".
    return value.trim().trimStart().lowercase(Locale.ROOT)
}

/**
 * The builder and the tap lookup must use the same tags, or tapped ranges will not be recognised.
 */
private const val MentionAnnotation = "post_mention"
private const val HashtagAnnotation = "post_hashtag"
