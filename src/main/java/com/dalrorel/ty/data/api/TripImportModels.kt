/*
 * Turns pasted trip text, often a shared note with a link, into a draft trip with places grouped
 * by day, and converts drafts to and from the backend's parameter and JSON forms.
 * buildQuickImportDraft picks a title and URL. parseQuickImportPlaces either cuts the text at day
 * headers or walks sentences while tracking the current day. extractQuickImportPlaceNames gathers
 * candidates, canonicalizes them and filters them through the word lists and regexes declared
 * first. The merge helpers overlay backend details on a local parse, toCreateParams flattens a
 * draft, and parseImportDraft reads a payload back. The only shared state is immutable regexes,
 * lists and one Gson.
 */
package com.dalrorel.ty.data.api

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dalrorel.ty.utils.MediaUrlHelper

/**
 * Sorted longest first, so extractStrictQuickImportCandidates emits matches for longer endings
 * before those for shorter ones. Because later dedupe keeps the first spelling, this order decides
 * which form survives. For looksLikeQuickImportPlace the order does not change the result, since
 * any matching ending returns true.
 */
private val tripImportPlaceSuffixes = listOf(
    "世界地质公园",
    "国家地质公园",
    "风景名胜区",
    "旅游景区",
    "风景区",
    "观景台",
    "索道站",
    "接驳车站",
    "高铁站",
    "火车站",
    "动车站",
    "地铁站",
    "公交站",
    "客运站",
    "航站楼",
    "机场",
    "服务区",
    "停车场",
    "停车楼",
    "码头",
    "渡口",
    "酒店",
    "客栈",
    "民宿",
    "旅舍",
    "青旅",
    "山庄",
    "驿站",
    "餐厅",
    "饭店",
    "酒楼",
    "食府",
    "面馆",
    "小馆",
    "景区",
    "景点",
    "公园",
    "古镇",
    "古城",
    "博物馆",
    "展览馆",
    "禅寺",
    "道观",
    "栈道",
    "步道",
    "天梯",
    "铁索",
    "入口",
    "门口",
    "广场",
    "湿地",
    "乐园",
    "遗址",
    "山",
    "湖",
    "江",
    "河",
    "湾",
    "岛",
    "亭",
    "台",
    "峰",
    "谷",
    "峡",
    "石",
    "寺",
    "庙",
    "塔",
    "桥",
    "街",
    "巷",
    "斋"
).sortedByDescending { it.length }

/**
 * Group 1 holds the digits of a case-insensitive "day N" header (one or two digits). Group 2 holds
 * the token of a "第…天" header (up to three digits or numerals). parseImportDayNumber reads
 * whichever group is present.
 */
private val tripImportDayHeaderRegex = Regex(
    pattern = """(?i)\bday\s*([0-9]{1,2})\b|第\s*([0-9一二三四五六七八九十两]{1,3})\s*天"""
)

// 支持 http/https 普通 URL
private val tripImportUrlRegex = Regex(pattern = """https?://[^\s]+""", option = RegexOption.IGNORE_CASE)

/**
 * The Han run is greedy, so a match can include leading verbs such as a "return to" prefix;
 * sanitizeTripImportCityCandidate strips those afterwards.
 */
private val tripImportCityHintRegex = Regex(
    pattern = """([\p{sc=Han}]{2,12}(?:市|州|盟|区|县))"""
)

/**
 * Anchored at both ends, so it rejects a token only when the whole token is one of these words.
 * tripImportStopWords, by contrast, rejects any token that contains a listed word.
 */
private val tripImportLooseStopRegex = Regex(
    pattern = """^(?:来源|标题|内容|原文|核心信息|攻略|行程|路线|俯瞰|顶后|登顶后|短暂|沉浸式|视野|光线|返回|回到|继续|结束|出发|抵达|到达|步行|登山|上山|下山|误走|排队|刷脸|直达|途经|经过|正式|建议|安排|注意)$"""
)

/**
 * Matches clock times such as 8:30 and numbers followed by a duration, distance, count or price
 * unit. It is used both to blank those spans out of a line and to reject segments that contain
 * them.
 */
private val tripImportTimeInfoRegex = Regex(
    pattern = """\d{1,2}:\d{2}|\d+\s*(?:分钟|小时|公里|km|m|天|晚|人|车|元)"""
)

/**
 * These separators split a line into list segments: enumeration comma, full- and half-width comma
 * and semicolon, both bars, slash and newline.
 */
private val tripImportStrongDelimiterRegex = Regex(
    pattern = """[、，,；;｜|/\n]"""
)

/**
 * Matched as substrings, so a longer name that merely contains one of these words, such as a
 * climbing verb, is dropped as well.
 */
private val tripImportStopWords = listOf(
    "来源","标题","内容","原文","攻略","行程","路线","门票","建议","这个","我们","你们","今天","明天","周末","上午","下午","晚上","核心信息","最佳时间","耗时","分钟","小时","保险","自驾","刷脸入园","结束当天行程","返回广州","打卡成功",
    "爬山","登山","上山","下山","步行","取车","放下行李","补充能量","占好机位","等待日出","退房","返程","回程","俯瞰","视野","光线","超出片","沉浸式","登顶后","顶后","短暂逗留","群山","之一"
)

/**
 * Exact-match rejects. Many entries are also place suffixes, so a bare generic word such as a lone
 * station name is refused even though it ends in a suffix.
 */
private val tripImportHardStopNames = setOf(
    "景区","景区内","景区门口","门口","入口","山脚","公路","广州","附近酒店","景区附近酒店","最后一站","日出","晚霞","核心信息","返回景区","景区门口取车","放下行李","结束当天行程","车站","索道站","接驳车站","停车场","停车楼","服务区","码头","渡口","航站楼","高铁站","火车站","动车站","地铁站","公交站","客运站","机场","俯瞰群山","顶后","登顶后","群山"
)

/**
 * One instance serves every place list, schedule metadata block and day-notes map that
 * toCreateParams serializes.
 */
private val gson = Gson()

/**
 * Removes one of three fixed site labels when it trails a dash, bar or underscore. The Latin label
 * is matched case-insensitively.
 */
fun sanitizeImportedTripTitle(raw: String): String {
    val cleaned = raw.trim()
        .replace(Regex("""\s*[-|_]\s*小红书\s*$"""), "")
        .replace(Regex("""\s*[-|_]\s*xiaohongshu\s*$""", RegexOption.IGNORE_CASE), "")
        .replace(Regex("""\s*[-|_]\s*微博\s*$"""), "")
        .trim()
    // An input that is blank after cleaning, such as nothing but a site label, gets the default
    // title. Every result is capped at 120 characters.
    return cleaned.ifBlank { "新行程" }.take(120)
}

fun extractTripImportSourceUrl(raw: String): String {
    // The URL runs up to the next whitespace, so punctuation stuck to the link stays in the value.
    // Text without a link yields an empty string.
    return tripImportUrlRegex.find(raw)?.value.orEmpty()
}

/**
 * Each city-like match on every line adds a score to its candidate, and the totals accumulate
 * across lines.
 */
fun extractTripImportCityHint(raw: String): String {
    val normalized = raw.replace("\r\n", "\n").replace('\r', '\n')
    val scores = linkedMapOf<String, Int>()

    normalized.lineSequence().forEach { line ->
        val text = line.trim()
        if (text.isBlank()) return@forEach
        tripImportCityHintRegex.findAll(text).forEach { match ->
            val candidate = sanitizeTripImportCityCandidate(match.groupValues.getOrNull(1).orEmpty())
            if (candidate.isBlank()) return@forEach
            // Skips names whose final 区 belongs to a scenic-area, park, housing-estate or campus
            // word rather than to an administrative district.
            if (candidate.endsWith("景区") || candidate.endsWith("园区") || candidate.endsWith("小区") || candidate.endsWith("校区")) {
                return@forEach
            }
            // Worked scores: a city on a line containing a guide word scores 20+8=28. The same
            // city on a departure line scores 20-18=2. A district on a plain line scores 13.
            var score = if (candidate.endsWith("市") || candidate.endsWith("州") || candidate.endsWith("盟") || candidate.endsWith("县")) {
                20
            } else if (candidate.endsWith("区")) {
                13
            } else {
                10
            }
            if (text.contains("攻略") || text.contains("游") || text.contains("行程") || text.contains("路线") || text.contains("景区")) {
                score += 8
            }
            if (text.contains("出发") || text.contains("返程") || text.contains("回程") || text.contains("回到") ||
                text.contains("返回") || text.contains("离开") || text.contains("取车") || text.contains("抵达") || text.contains("到达")
            ) {
                score -= 18
            }
            if (text.contains("附近") || text.contains("周边") || text.contains("门口") || text.contains("入口")) {
                score -= 6
            }
            scores[candidate] = (scores[candidate] ?: 0) + score
        }
    }

    // Ties are ordered by highest total, then non-district before district, then shorter name. The
    // 12 threshold lets one plain district mention (13) qualify but rejects a city seen only on a
    // departure line (2).
    return scores.entries
        .sortedWith(
            compareByDescending<Map.Entry<String, Int>> { it.value }
                .thenBy { if (it.key.endsWith("区")) 1 else 0 }
                .thenBy { it.key.length }
        )
        .firstOrNull { it.value >= 12 }
        ?.key
        .orEmpty()
}

fun buildQuickImportDraft(rawInput: String, preferredSourceUrl: String = ""): TripPlanShareDraft {
    val cleanedInput = rawInput.trim()
    // An explicit URL from the caller wins over the first link found in the text.
    val sourceUrl = preferredSourceUrl.ifBlank { extractTripImportSourceUrl(cleanedInput) }
    // When a URL is known, the title is derived from the URL itself, not from the text. Otherwise
    // it comes from the first line of the text.
    val titleSeed = when {
        sourceUrl.isNotBlank() -> sourceUrl
        cleanedInput.isNotBlank() -> cleanedInput.lineSequence().firstOrNull().orEmpty()
        else -> "新建行程"
    }
    val defaultTitle = sanitizeImportedTripTitle(titleSeed.take(60))
    // Sort orders are renumbered over the whole list, across days. With no places found in the
    // text, the title is mined instead, which only finds names when the title came from the text's
    // first line.
    val places = parseQuickImportPlaces(cleanedInput).mapIndexed { index, place ->
        place.copy(sortOrder = index).normalized()
    }.ifEmpty {
        fallbackQuickImportPlaces(defaultTitle).mapIndexed { index, place ->
            place.copy(sortOrder = index).normalized()
        }
    }
    // Uses the largest day any place is on, for example 3 for places on days 1 and 3. With no
    // places the default is 2.
    val dayCount = places.maxOfOrNull { it.day }?.coerceAtLeast(1) ?: 2
    return TripPlanShareDraft(
        title = defaultTitle,
        sourceUrl = sourceUrl,
        rawText = cleanedInput,
        importModel = "android_fast_parser",
        importModelVersion = "v1",
        importConfidence = if (places.isEmpty()) 0.32 else 0.58,
        scheduleMode = "days",
        scheduleDayCount = dayCount,
        places = places
    ).normalized()
}

private fun parseQuickImportPlaces(text: String): List<TripPlanSharePlace> {
    if (text.isBlank()) return emptyList()

    val places = mutableListOf<TripPlanSharePlace>()

    // 首先尝试按天数分组（Day1, Day2 或 第一天, 第二天 等格式）
    val daySections = splitQuickImportDaySections(text)
    // In section mode each section is parsed on its own. A name is skipped only if its normalized
    // form already exists on the same day, so one place can appear on several days.
    if (daySections.isNotEmpty()) {
        // The id counter runs across all sections, so ids stay unique. Each new place's sortOrder
        // is its index in the combined list.
        var placeId = 1
        daySections.forEach { section ->
            val names = extractQuickImportPlacesFromContent(section.content)
            names.forEach { name ->
                if (places.none {
                        normalizeQuickImportName(it.name) == normalizeQuickImportName(name) &&
                                it.day == section.day
                    }
                ) {
                    places += TripPlanSharePlace(
                        id = "quick-${placeId++}",
                        name = name,
                        originalName = name,
                        address = "",
                        category = inferQuickImportCategory(name),
                        day = section.day,
                        sortOrder = places.size
                    )
                }
            }
        }
    } else {
        // 回退到逐句解析，支持 day 标题
        var currentDay = 1
        var placeId = 1
        val sentences = splitQuickImportSentences(text)

        sentences.forEach { sentence ->
            // 检查是否是新的一天标题
            val dayMatch = tripImportDayHeaderRegex.find(sentence)
            // A header inside a sentence changes the day before that sentence's names are
            // extracted, so names in that sentence go to the new day. An unreadable numeral leaves
            // currentDay unchanged.
            if (dayMatch != null) {
                val dayToken = parseImportDayNumber(dayMatch.groupValues.getOrNull(1), dayMatch.groupValues.getOrNull(2))
                if (dayToken != null) {
                    // A "Day 0" header maps to day 1.
                    currentDay = dayToken.coerceAtLeast(1)
                }
            }

            // 提取该句子中的地点名称
            extractQuickImportPlaceNames(sentence).forEach { name ->
                val existingInSameDay = places.any {
                    normalizeQuickImportName(it.name) == normalizeQuickImportName(name) &&
                            it.day == currentDay
                }
                // Dedupe uses the normalized name per day, so the same spot with different spacing
                // or punctuation is added only once for that day.
                if (!existingInSameDay) {
                    places += TripPlanSharePlace(
                        id = "quick-${placeId++}",
                        name = name,
                        originalName = name,
                        address = "",
                        category = inferQuickImportCategory(name),
                        day = currentDay,
                        sortOrder = places.size
                    )
                }
            }
        }
    }

    return places
}

private fun splitQuickImportDaySections(text: String): List<QuickImportDaySection> {
    val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
    val matches = tripImportDayHeaderRegex.findAll(normalized).toList()
    if (matches.isEmpty()) return emptyList()

    val sections = mutableListOf<QuickImportDaySection>()
    // A header whose number cannot be read makes no section. Its text is not merged into the
    // previous section either, because that section already ended at this header.
    matches.forEachIndexed { index, match ->
        val day = parseImportDayNumber(match.groupValues.getOrNull(1), match.groupValues.getOrNull(2)) ?: return@forEachIndexed
        // Each section runs from just after its header to the next header or the end of the text.
        // Text before the first header belongs to no section and is ignored.
        val start = match.range.last + 1
        val end = if (index < matches.lastIndex) matches[index + 1].range.first else normalized.length
        // Back-to-back headers give an empty range and are skipped. Repeated day numbers give
        // separate sections with the same day.
        if (end > start) {
            sections += QuickImportDaySection(
                day = day.coerceAtLeast(1),
                content = normalized.substring(start, end)
            )
        }
    }
    return sections
}

/**
 * Splits at line breaks, the full-width full stop, and semicolons and exclamation marks in both
 * widths. Commas and question marks are not split points, so a comma list stays in one sentence
 * for the delimiter logic.
 */
private fun splitQuickImportSentences(text: String): List<String> {
    return text.replace("\r\n", "\n")
        .replace('\r', '\n')
        .replace("。", "\n")
        .replace("；", "\n")
        .replace(";", "\n")
        .replace("！", "\n")
        .replace("!", "\n")
        .lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .toList()
}

/**
 * Dedupes across all sentences of a section by normalized name, keeping the first spelling and
 * order.
 */
private fun extractQuickImportPlacesFromContent(content: String): List<String> {
    val seen = linkedSetOf<String>()
    val result = mutableListOf<String>()
    splitQuickImportSentences(content).forEach { sentence ->
        extractQuickImportPlaceNames(sentence).forEach { name ->
            val normalized = normalizeQuickImportName(name)
            if (normalized.isNotBlank() && seen.add(normalized)) {
                result += name
            }
        }
    }
    return result
}

private fun extractQuickImportPlaceNames(line: String): List<String> {
    if (line.isBlank()) return emptyList()
    val sanitized = sanitizeQuickImportLine(line)
    if (sanitized.isBlank()) return emptyList()
    // 移除时间信息、day 标记等
    val cleaned = sanitized
        .replace(tripImportTimeInfoRegex, " ")
        .replace(Regex("""(?i)day\s*[0-9]{1,2}"""), " ")
        .replace(Regex("""第\s*[0-9一二三四五六七八九十两]{1,3}\s*天"""), " ")

    val candidates = mutableListOf<String>()
    // Delimited tokens are added first, then suffix matches, then loose segments. Because the
    // final dedupe keeps the first occurrence, the order of a written list wins over later
    // variants.
    if (tripImportStrongDelimiterRegex.containsMatchIn(cleaned)) {
        candidates += extractOrderedDelimitedQuickImportCandidates(cleaned)
    }
    candidates += extractStrictQuickImportCandidates(cleaned)
    candidates += extractLooseQuickImportCandidates(cleaned)

    val seen = linkedSetOf<String>()
    // Every candidate is canonicalized again and must pass the suffix test or the loose test
    // before dedupe.
    return candidates
        .map { canonicalizeQuickImportPlaceName(it.trim()) }
        .filter { shouldKeepQuickImportPlaceCandidate(it) }
        .filter { candidate ->
            val normalized = normalizeQuickImportName(candidate)
            normalized.isNotBlank() && seen.add(normalized)
        }
}

private fun extractOrderedDelimitedQuickImportCandidates(line: String): List<String> {
    val rawTokens = tripImportStrongDelimiterRegex
        .split(line)
        .map { canonicalizeQuickImportPlaceName(it.trim()) }
        .filter { it.isNotBlank() }
    // When the line reads as a list, segments are accepted without needing a place suffix.
    val allowDelimitedList = isStrongDelimitedQuickImportList(line)

    val seen = linkedSetOf<String>()
    val result = mutableListOf<String>()
    rawTokens.forEach { token ->
        val candidates = when {
            allowDelimitedList && shouldKeepDelimitedQuickImportSegment(token) -> listOf(token)
            shouldKeepQuickImportPlaceCandidate(token) -> listOf(token)
            else -> extractStrictQuickImportCandidates(token)
        }
        candidates.forEach { candidate ->
            val normalized = normalizeQuickImportName(candidate)
            if (normalized.isNotBlank() && seen.add(normalized)) {
                result += candidate
            }
        }
    }
    return result
}

private fun isStrongDelimitedQuickImportList(line: String): Boolean {
    if (!tripImportStrongDelimiterRegex.containsMatchIn(line)) return false
    val parts = tripImportStrongDelimiterRegex.split(line)
        .map { canonicalizeQuickImportPlaceName(it.trim()) }
        .filter { it.isNotBlank() }
    if (parts.size < 2) return false
    val keptCount = parts.count { shouldKeepDelimitedQuickImportSegment(it) }
    // Worked example: three segments with two accepted gives 2 >= max(2, 2), which is true. Four
    // segments need three accepted, and two segments need both.
    return keptCount >= maxOf(2, parts.size - 1)
}

private fun shouldKeepDelimitedQuickImportSegment(token: String): Boolean {
    val text = token.trim()
    // A segment must be 2 to 40 characters with some Han text. It must contain no link, hashtag or
    // mention marker, no sentence punctuation or colon, no time info and no stop word.
    if (text.isBlank() || text.length !in 2..40) return false
    if (!Regex("""[\p{sc=Han}]""").containsMatchIn(text)) return false
    if (Regex("""http|www\.|#|@""").containsMatchIn(text)) return false
    if (Regex("""[。！？!?:：]""").containsMatchIn(text)) return false
    if (tripImportTimeInfoRegex.containsMatchIn(text)) return false
    if (text in tripImportHardStopNames) return false
    if (tripImportStopWords.any { text.contains(it) }) return false
    if (tripImportLooseStopRegex.containsMatchIn(text)) return false
    return true
}

private fun extractStrictQuickImportCandidates(line: String): List<String> {
    val result = mutableListOf<String>()
    tripImportPlaceSuffixes.forEach { suffix ->
        val regex = Regex("""([\p{sc=Han}A-Za-z0-9]{2,40}${Regex.escape(suffix)})""")
        regex.findAll(line).forEach { match ->
            result += canonicalizeQuickImportPlaceName(match.groupValues[1])
        }
    }
    return result
}

private fun extractLooseQuickImportCandidates(line: String): List<String> {
    // Only delimited lines are split. Each segment of 2 to 24 clean characters is kept even
    // without a place suffix.
    if (!tripImportStrongDelimiterRegex.containsMatchIn(line)) return emptyList()
    return tripImportStrongDelimiterRegex
        .split(line)
        .map { canonicalizeQuickImportPlaceName(it.trim()) }
        .filter { looksLikeLooseQuickImportCandidate(it) }
}

private fun sanitizeQuickImportLine(raw: String): String {
    var text = raw.replace('\u00A0', ' ')
        .trim()
    // Only label prefixes with an ASCII colon are removed, and each one only once, in list order.
    listOf(
        "来源:",
        "标题:",
        "内容:",
        "原文:"
    ).forEach { prefix ->
        if (text.startsWith(prefix)) {
            text = text.removePrefix(prefix).trim()
        }
    }
    // URLs are removed so their characters cannot form candidates.
    if (text.contains("http://") || text.contains("https://")) {
        text = text.replace(tripImportUrlRegex, "").trim()
    }
    return text
}

private fun canonicalizeQuickImportPlaceName(raw: String): String {
    var text = raw.trim()
    // Canonicalization order, worked through "2.然后前往白云山入口". The numbering goes first
    // ("然后前往白云山入口"). Then the connective goes ("前往白云山入口"), then the movement verb ("白云山入口").
    // Finally the entrance suffix goes, leaving "白云山".
    text = text.replace(Regex("^[\\s\\-–—•·]+"), "")
    text = text.replace(Regex("[\\s\\-–—•·]+$"), "")
    text = text.replace(Regex("^[0-9]+[\\.、\\)]"), "")
    text = text.replace(Regex("""(?i)^day\s*[0-9]+"""), "")
    text = text.replace(Regex("""^第\s*[0-9一二三四五六七八九十两]+\s*天"""), "")
        .trim()
    text = text.replace(Regex("""^(?:然后|随后|接着|再|并|并且|且)\s*"""), "")
    // Alternation takes the first alternative that matches, so the longer forms (继续往 before 继续
    // before 往) are listed first. Only one verb is removed per call.
    text = text.replace(Regex("""^(?:抵达|到达|前往|前去|去往|途经|经过|返回|回到|继续往|继续|往|到|去|从|在|于|向|直达|直奔|赶往|赶到|驶向|开往|自驾到|下到|上到|爬|登|徒步|开始|结束)"""), "")
        .trim()
    // Gate, entrance and exit of a scenic area collapse to the area itself. These lines run before
    // the generic gate and entrance removal below, so "…景区入口" keeps its 景区.
    text = text.replace(Regex("""景区门口$"""), "景区")
    text = text.replace(Regex("""(?:景区入口|景区出口)$"""), "景区")
    if (!text.endsWith("景区")) {
        text = text.replace(Regex("""门口$"""), "")
    }
    text = text.replace(Regex("""入口$"""), "")
    text = text.replace(Regex("""(?:取车|返程|回程)$"""), "")
    text = text.replace(Regex("""(?:放下行李|补充能量|结束当天行程|打卡即可|无需久留|占好机位|等待日出)$"""), "")
    return text.replace(Regex("""(?:方向|区域|周边|附近)$"""), "").trim()
}

/**
 * Lowercases and then drops everything except Han, a–z and 0–9. As a result "白云山 " and "白云山！"
 * compare equal. All dedupe and backend matching go through this.
 */
private fun normalizeQuickImportName(name: String): String {
    return name.lowercase().replace(Regex("[^\\p{sc=Han}a-z0-9]"), "")
}

/**
 * Strict test: after the rejects, the token must end in one of tripImportPlaceSuffixes.
 */
private fun looksLikeQuickImportPlace(token: String): Boolean {
    if (token.isBlank()) return false
    if (token.length !in 2..40) return false
    if (token.contains("http")) return false
    if (token in tripImportHardStopNames) return false
    if (tripImportStopWords.any { token.contains(it) }) return false
    if (tripImportLooseStopRegex.containsMatchIn(token)) return false
    if (!Regex("[\\p{sc=Han}]").containsMatchIn(token)) return false
    // 以地点后缀结尾即视为地点
    tripImportPlaceSuffixes.forEach { suffix ->
        if (token.endsWith(suffix)) {
            return true
        }
    }
    return false
}

/**
 * Loose test: same rejects plus time info and punctuation, with a 24-character cap and no suffix
 * requirement.
 */
private fun looksLikeLooseQuickImportCandidate(token: String): Boolean {
    val text = token.trim()
    if (text.isBlank() || text.length !in 2..24) return false
    if (!Regex("[\\p{sc=Han}]").containsMatchIn(text)) return false
    if (Regex("""http|www\.""").containsMatchIn(text)) return false
    if (tripImportTimeInfoRegex.containsMatchIn(text)) return false
    if (Regex("""[。！？!?:：]""").containsMatchIn(text)) return false
    if (text in tripImportHardStopNames) return false
    if (tripImportStopWords.any { text.contains(it) }) return false
    if (tripImportLooseStopRegex.containsMatchIn(text)) return false
    return true
}

private fun shouldKeepQuickImportPlaceCandidate(token: String): Boolean {
    // Because the loose test needs no suffix, any short, clean Han token passes even if it does
    // not end like a place.
    return looksLikeQuickImportPlace(token) || looksLikeLooseQuickImportCandidate(token)
}

private fun inferQuickImportCategory(name: String): String {
    // Checks run in this order, so a name containing both a lodging word and a station word is
    // classed as lodging. Anything unmatched falls to the sight category.
    return when {
        name.contains("酒店") || name.contains("客栈") || name.contains("民宿") || name.contains("旅舍") || name.contains("青旅") -> "住宿"
        name.contains("餐厅") || name.contains("饭店") || name.contains("小馆") -> "美食"
        name.contains("高铁站") || name.contains("火车站") || name.contains("动车站") || name.contains("机场") || name.contains("地铁站") || name.contains("码头") -> "交通"
        else -> "景点"
    }
}

/**
 * Fallback places all go on day 1, with ids prefixed "quick-fallback-" and numbered from 0.
 */
private fun fallbackQuickImportPlaces(title: String): List<TripPlanSharePlace> {
    val names = extractQuickImportPlaceNames(title)
    if (names.isEmpty()) return emptyList()
    return names.mapIndexed { index, name ->
        TripPlanSharePlace(
            id = "quick-fallback-$index",
            name = name,
            originalName = name,
            address = "",
            category = inferQuickImportCategory(name),
            day = 1,
            sortOrder = index
        )
    }
}

private fun parseImportDayNumber(arabic: String?, chinese: String?): Int? {
    // Arabic digits win when present. The numeral table covers single numerals only, so 十一 or 二十
    // return null and the caller ignores that header.
    val fromArabic = arabic?.trim()?.toIntOrNull()
    if (fromArabic != null) return fromArabic
    return when (chinese?.trim()) {
        "一" -> 1
        "二", "两" -> 2
        "三" -> 3
        "四" -> 4
        "五" -> 5
        "六" -> 6
        "七" -> 7
        "八" -> 8
        "九" -> 9
        "十" -> 10
        else -> null
    }
}

fun shouldPreferLocalDelimitedDraft(local: TripPlanShareDraft, backend: TripPlanShareDraft): Boolean {
    // Local is preferred only when the raw text reads as a delimited list and local found at least
    // two places. Backend must have found fewer, for example local 4 against backend 3.
    if (!isStrongDelimitedQuickImportList(local.rawText.trim())) return false
    if (local.places.size < 2) return false
    return backend.places.size < local.places.size
}

fun mergeLocalDelimitedDraft(local: TripPlanShareDraft, backend: TripPlanShareDraft): TripPlanShareDraft {
    // Keeps local order and local days. Each local place takes the first backend place with the
    // same normalized name as its base, so backend-only fields such as ids survive. Non-blank
    // backend values win, with local values as fallback. Backend places with no local counterpart
    // are dropped.
    if (local.places.isEmpty()) return backend
    val mergedPlaces = local.places.mapIndexed { index, localPlace ->
        val backendMatch = backend.places.firstOrNull {
            normalizeQuickImportName(it.name) == normalizeQuickImportName(localPlace.name)
        }
        (backendMatch ?: localPlace).copy(
            name = backendMatch?.name?.ifBlank { localPlace.name } ?: localPlace.name,
            originalName = backendMatch?.originalName?.ifBlank { localPlace.originalName } ?: localPlace.originalName,
            category = backendMatch?.category?.ifBlank { localPlace.category } ?: localPlace.category,
            imageUrl = backendMatch?.imageUrl.orEmpty().ifBlank { localPlace.imageUrl },
            imageUrls = backendMatch?.imageUrls?.ifEmpty { localPlace.imageUrls } ?: localPlace.imageUrls,
            address = backendMatch?.address.orEmpty().ifBlank { localPlace.address },
            detailAddress = backendMatch?.detailAddress.orEmpty().ifBlank { localPlace.detailAddress },
            distanceText = backendMatch?.distanceText.orEmpty().ifBlank { localPlace.distanceText },
            latitude = backendMatch?.latitude ?: localPlace.latitude,
            longitude = backendMatch?.longitude ?: localPlace.longitude,
            day = localPlace.day.coerceAtLeast(1),
            note = backendMatch?.note.orEmpty().ifBlank { localPlace.note },
            sortOrder = index
        ).normalized()
    }

    return backend.copy(
        title = backend.title.ifBlank { local.title },
        sourceUrl = backend.sourceUrl.ifBlank { local.sourceUrl },
        coverImageUrl = backend.coverImageUrl.ifBlank { local.coverImageUrl },
        rawText = backend.rawText.ifBlank { local.rawText },
        scheduleMode = backend.scheduleMode.ifBlank { local.scheduleMode },
        scheduleDayCount = maxOf(backend.scheduleDayCount ?: 0, local.scheduleDayCount ?: 0).takeIf { it > 0 },
        places = mergedPlaces
    ).normalized()
}

private fun sanitizeTripImportCityCandidate(raw: String): String {
    // The "+" lets several stacked verbs go at once, for example 回到广州市 becomes 广州市. Longer
    // alternatives such as 自驾回 come before 自驾 so the whole word is removed.
    val cleaned = raw.trim()
        .replace(Regex("""^(?:自驾回|自驾返程|返回到|回到|返回|抵达|到达|前往|去往|去|往|从|由|在|于|向|离开|进入|出发|返程|自驾|驾车|开车|打车|步行|骑行|乘车|乘坐|搭乘|坐)+"""), "")
        .replace(Regex("""(?:附近|周边|景区|园区|门口|入口|出口)$"""), "")
        .trim()
    // Returns empty unless the cleaned text still ends in an administrative suffix.
    return if (Regex("""(?:市|州|盟|区|县)$""").containsMatchIn(cleaned)) cleaned else ""
}

fun TripPlanShareDraft.toCreateParams(): Map<String, String> {
    val normalized = normalized()
    // Places become snake_case maps. is_selected is always 1 and the AI intro and feature fields
    // are blank. Image URLs are made relative through MediaUrlHelper, and day is at least 1.
    val placesJson = gson.toJson(
        normalized.places.map { place ->
            mapOf(
                "name" to place.name,
                "original_name" to place.originalName,
                "address" to place.address,
                "category" to place.category,
                "image_url" to MediaUrlHelper.toRelativeUrl(place.imageUrl),
                "distance_text" to place.distanceText,
                "day" to place.day.coerceAtLeast(1),
                "note" to place.note,
                "is_selected" to 1,
                "sort_order" to place.sortOrder,
                "poi_id" to place.poiId,
                "poi_code" to place.poiCode,
                "amap_poi_id" to place.amapPoiId,
                "match_confidence" to place.matchConfidence,
                "match_status" to place.matchStatus,
                "source_line" to place.sourceLine,
                "ai_intro_snapshot" to "",
                "ai_intro_model" to "",
                "feature_code" to "",
                "image_urls" to MediaUrlHelper.toRelativeUrls(place.imageUrls),
                "detail_address" to place.detailAddress,
                "phone" to place.phone,
                "business_hours" to place.businessHours,
                "rating" to place.rating,
                "intro_source" to place.introSource,
                "transport_mode" to place.transportMode,
                "note_time" to place.noteTime,
                "note_images_json" to MediaUrlHelper.toRelativeUrls(place.noteImageDataUrls),
                "latitude" to place.latitude,
                "longitude" to place.longitude
            )
        }
    )
    // Day keys below 1 become "1". If both 0 and 1 exist, mapKeys keeps whichever comes later.
    // Blank notes are dropped.
    val dayNotesMap = normalized.dayNotes
        .mapKeys { (day, _) -> day.coerceAtLeast(1).toString() }
        .filterValues { it.trim().isNotBlank() }
        .toMutableMap()
    // Uses the explicit count, else the largest place day, else 1.
    val dayCount = normalized.scheduleDayCount ?: normalized.places.maxOfOrNull { it.day } ?: 1
    val scheduleMeta = gson.toJson(
        linkedMapOf(
            "schedule_mode" to normalized.scheduleMode,
            "schedule_day_count" to dayCount.coerceAtLeast(1),
            "schedule_start_date" to normalized.scheduleStartDate.trim(),
            "schedule_end_date" to normalized.scheduleEndDate.trim()
        )
    )
    // Schedule metadata is stored inside the day notes under a reserved text key and also under
    // Int.MAX_VALUE as a string. parseImportDraft's toIntOrNull reads only the numeric one, as a
    // day note.
    dayNotesMap["__trip_meta__"] = scheduleMeta
    dayNotesMap[Int.MAX_VALUE.toString()] = scheduleMeta

    return mapOf(
        "title" to sanitizeImportedTripTitle(normalized.title),
        "source_url" to normalized.sourceUrl,
        "cover_image_url" to MediaUrlHelper.toRelativeUrl(normalized.coverImageUrl),
        "raw_text" to normalized.rawText,
        "import_model" to normalized.importModel,
        "import_model_version" to normalized.importModelVersion,
        "import_confidence" to String.format("%.2f", normalized.importConfidence),
        "visibility" to normalized.visibility.coerceIn(0, 2).toString(),
        "is_recommended" to "0",
        "recommend_weight" to "0",
        "preferred_long_transport_mode" to normalized.preferredLongTransportMode,
        "preferred_short_transport_mode" to normalized.preferredShortTransportMode,
        "auto_map_start_point" to if (normalized.autoMapStartPoint) "1" else "0",
        "schedule_mode" to normalized.scheduleMode,
        "schedule_day_count" to dayCount.coerceAtLeast(1).toString(),
        "schedule_start_date" to normalized.scheduleStartDate.trim(),
        "schedule_end_date" to normalized.scheduleEndDate.trim(),
        "day_notes_json" to gson.toJson(dayNotesMap),
        "places_json" to placesJson
    )
}

fun parseImportDraft(data: JsonElement?, fallback: TripPlanShareDraft): TripPlanShareDraft {
    // A null or non-object payload returns the fallback draft, normalized.
    val payload = data?.asJsonObjectOrNull() ?: return fallback.normalized()
    val places = payload.get("places")?.asJsonArrayOrNull()?.mapIndexed { index, element ->
        val item = element.asJsonObjectOrNull() ?: JsonObject()
        // Images from four keys are merged, deduped and made absolute, and the first becomes the
        // main image.
        val imageUrls = uniqueOrderedStrings(
            listOf(item.stringValue("image_url")) + item.stringList("image_urls") + item.stringList("images") + item.stringList("gallery")
        )
        val noteImageUrls = uniqueOrderedStrings(
            item.stringList("note_images_json") +
                item.stringList("note_images") +
                item.stringList("noteImageDataURLs")
        )
        TripPlanSharePlace(
            id = item.stringValue("id").ifBlank { (index + 1).toString() },
            name = item.stringValue("name"),
            originalName = item.stringValue("original_name"),
            address = item.stringValue("address"),
            category = item.stringValue("category"),
            imageUrl = imageUrls.firstOrNull().orEmpty(),
            imageUrls = imageUrls,
            latitude = item.doubleValue("latitude"),
            longitude = item.doubleValue("longitude"),
            distanceText = item.stringValue("distance_text"),
            day = (item.intValue("day") ?: 1).coerceAtLeast(1),
            note = item.stringValue("note"),
            sortOrder = item.intValue("sort_order") ?: index,
            detailAddress = item.stringValue("detail_address"),
            phone = item.stringValue("phone"),
            businessHours = item.stringValue("business_hours"),
            rating = item.doubleValue("rating"),
            introSource = item.stringValue("intro_source"),
            transportMode = item.stringValue("transport_mode"),
            noteTime = item.stringValue("note_time"),
            noteImageDataUrls = noteImageUrls
        ).normalized()
    }.orEmpty()

    // Both note keys are read, and the second wins for the same day. Non-numeric keys are skipped,
    // and day 0 folds into day 1.
    val dayNotes = mutableMapOf<Int, String>().apply {
        payload.get("day_notes_json")?.asJsonObjectOrNull()?.entrySet()?.forEach { (key, value) ->
            key.toIntOrNull()?.let { dayIndex ->
                val text = value.asStringOrBlank().trim()
                if (text.isNotBlank()) {
                    put(dayIndex.coerceAtLeast(1), text)
                }
            }
        }
        payload.get("day_notes")?.asJsonObjectOrNull()?.entrySet()?.forEach { (key, value) ->
            key.toIntOrNull()?.let { dayIndex ->
                val text = value.asStringOrBlank().trim()
                if (text.isNotBlank()) {
                    put(dayIndex.coerceAtLeast(1), text)
                }
            }
        }
    }

    // Each field uses the payload value when non-blank and otherwise the fallback. The import
    // model, version and confidence take the payload value with no fallback, so they become blank
    // or 0.0 when absent.
    return fallback.copy(
        title = sanitizeImportedTripTitle(payload.stringValue("title").ifBlank { fallback.title }),
        sourceUrl = payload.stringValue("source_url").ifBlank { fallback.sourceUrl },
        coverImageUrl = MediaUrlHelper.toAbsoluteUrl(
            payload.stringValue("cover_image_url"),
            baseUrl = payload.stringValue("base_url")
        ).ifBlank { fallback.coverImageUrl },
        rawText = payload.stringValue("raw_text").ifBlank { fallback.rawText },
        dayNotes = dayNotes.ifEmpty { fallback.dayNotes },
        importModel = payload.stringValue("import_model"),
        importModelVersion = payload.stringValue("import_model_version"),
        importConfidence = payload.doubleValue("import_confidence") ?: 0.0,
        scheduleMode = payload.stringValue("schedule_mode").ifBlank { fallback.scheduleMode }
            .let { value -> if (value == "dates") "dates" else "days" },
        scheduleDayCount = payload.intValue("schedule_day_count")?.coerceAtLeast(1) ?: fallback.scheduleDayCount,
        scheduleStartDate = payload.stringValue("schedule_start_date").ifBlank { fallback.scheduleStartDate },
        scheduleEndDate = payload.stringValue("schedule_end_date").ifBlank { fallback.scheduleEndDate },
        places = places.ifEmpty { fallback.places }
    ).normalized()
}

/**
 * Trims, skips blanks and makes each URL absolute before deduping. Two spellings that resolve to
 * the same absolute URL therefore count once, and first-seen order is kept.
 */
private fun uniqueOrderedStrings(values: List<String>): List<String> {
    val seen = linkedSetOf<String>()
    values.forEach { value ->
        val text = value.trim()
        if (text.isNotBlank()) {
            seen += MediaUrlHelper.toAbsoluteUrl(text)
        }
    }
    return seen.toList()
}

/**
 * Gson throws when the element is another JSON type; runCatching turns that into null.
 */
private fun JsonElement.asJsonObjectOrNull(): JsonObject? = runCatching { asJsonObject }.getOrNull()

private fun JsonElement.asJsonArrayOrNull(): JsonArray? = runCatching { asJsonArray }.getOrNull()

/**
 * Null, JSON null, or any element whose asString throws all give "". Other values are trimmed.
 */
private fun JsonElement?.asStringOrBlank(): String {
    if (this == null || isJsonNull) return ""
    return runCatching { asString }.getOrNull()?.trim().orEmpty()
}

private fun JsonObject.stringValue(key: String): String = get(key).asStringOrBlank()

/**
 * Numbers and numeric strings both work, and a numeric 3.7 truncates to 3. A JSON null or
 * non-numeric text gives null.
 */
private fun JsonObject.intValue(key: String): Int? {
    val element = get(key) ?: return null
    return runCatching { element.asInt }.getOrElse {
        element.asStringOrBlank().toIntOrNull()
    }
}

private fun JsonObject.doubleValue(key: String): Double? {
    val element = get(key) ?: return null
    return runCatching { element.asDouble }.getOrElse {
        element.asStringOrBlank().toDoubleOrNull()
    }
}

/**
 * Accepts a JSON array of strings, or a string that itself holds a JSON array. Blank entries are
 * dropped, and text that does not parse as an array yields an empty list.
 */
private fun JsonObject.stringList(key: String): List<String> {
    val element = get(key) ?: return emptyList()
    return when {
        element.isJsonArray -> element.asJsonArray.mapNotNull { node ->
            node.asStringOrBlank().takeIf { it.isNotBlank() }
        }

        else -> {
            val raw = element.asStringOrBlank()
            if (raw.isBlank()) emptyList() else {
                runCatching {
                    JsonParser.parseString(raw).asJsonArray.mapNotNull { node ->
                        node.asStringOrBlank().takeIf { it.isNotBlank() }
                    }
                }.getOrDefault(emptyList())
            }
        }
    }
}
