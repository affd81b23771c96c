/*
 * Lists notice categories, each pairing a raw key, a display label and a default text. fromRaw
 * maps a stored key back to its category.
 */
package com.dalrorel.ty.viewmodel

enum class NoticeType(val rawValue: String, val displayName: String, val defaultValue: String) {
    VALID_TIME("valid_time", "可用时间", "商家营业时间可用"),
    APPLICABLE_PERSONS("applicable_persons", "适用人数", "1"),
    RESERVATION_RULE("reservation_rule", "预约规则", ""),
    COST_DESCRIPTION("cost_description", "费用说明", ""),
    OTHER_RULES("other_rules", "其他规则", "");

    companion object {
        // Unknown raw values fall back to OTHER_RULES
        fun fromRaw(raw: String): NoticeType {
            // The comparison is exact and case-sensitive, so a key that differs only in case also
            // falls back.
            return entries.firstOrNull { it.rawValue == raw } ?: OTHER_RULES
        }
    }
}
