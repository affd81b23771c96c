/*
 * Keeps an ordered, duplicate-free list of project codes as a JSON array in private shared
 * preferences, and normalizes each code before storing it. load parses the stored JSON, cleans the
 * codes and falls back to one default code when nothing usable remains. It then writes the cleaned
 * list back whenever it differs from what was stored. add and remove both start from load, so they
 * always work on that cleaned list.
 */
package com.dalrorel.ty.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalrorel.ty.DalrorelApplication

/**
 * 项目列表本地缓存，列表为空时使用默认项目。
 */
object SimplifiedModeProjectStore {
    private const val PREF_NAME = "simplified_mode_projects"
    private const val KEY_PROJECT_CODES = "project_codes"
    private val gson = Gson()

    fun load(): List<String> {
        val prefs = prefs()
        val rawJson = prefs.getString(KEY_PROJECT_CODES, null)
        val parsed = if (rawJson.isNullOrBlank()) {
            emptyList()
        } else {
            runCatching {
                val type = object : TypeToken<List<String>>() {}.type
                gson.fromJson<List<String>>(rawJson, type)
            }.getOrNull() ?: emptyList()
        }
        val projects = parsed
            .map { normalizeProjectCode(it) }
            .filter { it.isNotBlank() }
            .distinct()
            .toMutableList()
        if (projects.isEmpty()) {
            val defaultProject = "OPPO"
            projects += normalizeProjectCode(defaultProject).ifBlank { "DEFAULT" }
        }
        // Comparing the raw JSON means a stored ["ab","AB"] is rewritten as ["AB"], and an absent
        // key gets the default saved.
        if (rawJson != gson.toJson(projects)) {
            save(projects)
        }
        return projects
    }

    fun add(projectCode: String): List<String> {
        val normalized = normalizeProjectCode(projectCode)
        if (normalized.isBlank()) return load()
        val projects = load().toMutableList()
        projects.remove(normalized)
        // Re-adding an existing code moves it to the front: [A, B] plus "b" gives [B, A].
        projects.add(0, normalized)
        save(projects)
        return projects
    }

    fun remove(projectCode: String): List<String> {
        val normalized = normalizeProjectCode(projectCode)
        // Removing the last code saves an empty list, and the next load restores the default.
        val projects = load().filterNot { it == normalized }
        save(projects)
        return projects
    }

    fun normalizeProjectCode(code: String?): String {
        // Example: " ab.c " trims and upper-cases to "AB.C", then the dot becomes "_", giving
        // "AB_C"; results are cut to 32 characters.
        val normalized = code.orEmpty()
            .trim()
            .uppercase()
            .replace(Regex("[^A-Z0-9_-]"), "_")
        if (normalized.isBlank()) return ""
        return normalized.take(32)
    }

    private fun save(projects: List<String>) {
        prefs().edit().putString(KEY_PROJECT_CODES, gson.toJson(projects)).apply()
    }

    private fun prefs(): SharedPreferences {
        return DalrorelApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
}
