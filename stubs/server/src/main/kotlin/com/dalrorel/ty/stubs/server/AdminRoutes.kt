// Stand-in for the app's backend: the administrators' consoles: launch screens and their switch, app
// versions, simplified mode per project, custom content components and slots, vehicle tools, home module
// switches, car-tab banners, and the group-buy search of the navigation target picker. Only an account with
// isAdmin 1 may use them. The records are the ones the app's public endpoints read (BackendState's launch screens,
// versions and simplified modes, the home area's tools, switches and slots, the car area's banners), so what an
// administrator saves shows in the app.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The component library (CustomContentComponent's JSON names), first made from the components that the home
 * area's slots hold, and the slot catalogue from the seed's "admin"."slots" (slot_key -> slot_title,
 * slot_description, supports_multiple).
 */
class AdminState(seed: JsonElement?, home: HomeState) {
    /**
     * Serves the administrators' console as JSON. Every handler first calls adminOnly, which
     * refuses with 403 unless the caller's user record has isAdmin 1. Launch screens, versions and
     * simplified modes live in the backend state; tools, switches and slots in the home area;
     * banners in their own state part. The component library and slot catalogue live in
     * AdminState, reached through state.part("admin") and built with the home area. Slots hold
     * deep copies of library components, so each component save or delete ends with syncSlots to
     * refresh them. The catalogue is the seed's "slots" object, or empty without one.
     */
    val catalogue: JsonObject = seed?.asJsonObject?.getAsJsonObject("slots") ?: JsonObject()
    /**
     * Made from every component the home slots hold, keeping the first of each id as a deep copy,
     * so library records and slot contents are separate objects.
     */
    val components = home.slots.values.flatMap { slot -> slot.getAsJsonArray("components")?.map { it.asJsonObject }.orEmpty() }
        .distinctBy { it.int("id") }.map { it.deepCopy() }.toMutableList()
}

/**
 * The admin part is built with the home area, whose slots seed the library.
 */
private val Call.admin: AdminState get() = state.part("admin") { AdminState(it, state.home()) }

/**
 * Seeded from the "vehicle_control_banners" array, or an empty list when the seed has none.
 */
private val Call.banners: MutableList<JsonObject>
    get() = state.part("vehicle_control_banners") { seed -> seed?.asJsonArray?.map { it.asJsonObject }?.toMutableList() ?: mutableListOf<JsonObject>() }

/** Refuses anyone but an administrator. */
private fun Call.adminOnly() {
    // A caller with no user record, or with isAdmin other than 1, is refused.
    if (state.users[uid()]?.int("isAdmin") != 1) throw ApiError(403, "无权限")
}

/**
 * A missing or unparseable page gives 1, and values below 1 become 1. size works the same with its
 * default.
 */
private fun Call.page(): Int = query("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1

private fun Call.size(default: Int): Int = query("size")?.toIntOrNull()?.coerceAtLeast(1) ?: default

/**
 * Page 3 of size 20 skips 40 items and takes up to 20; a page past the end is empty.
 */
private fun <T> List<T>.pageOf(page: Int, size: Int) = drop((page - 1) * size).take(size)

/** The record with this "id" in [list], or a refusal. */
private fun List<JsonObject>.byId(id: Long?, what: String): JsonObject = firstOrNull { it.long("id") == id } ?: throw ApiError(404, "${what}不存在")

/** "2.8.2" -> 2802, the version codes the update check compares. */
private fun versionCode(version: String): Int {
    // Three zeros are appended so short versions still have parts 0 to 2, and a part that does not
    // parse counts as 0: "3.1" gives 3100 and "abc" gives 0.
    val parts = version.trim().split('.').map { it.toIntOrNull() ?: 0 } + listOf(0, 0, 0)
    return parts[0] * 1000 + parts[1] * 100 + parts[2]
}

/**
 * Fields stored as numbers. A non-numeric value for one throws NumberFormatException.
 */
private val versionInts = setOf("is_force", "is_enabled", "android_silent", "rollout_percent", "min_version_code", "android_patch_base_code")
private val versionLongs = setOf("android_apk_size", "android_patch_size")

/** The form fields of a version create or edit written into [record] with their JSON types. */
private fun applyVersionForm(record: JsonObject, form: Map<String, String>) {
    // id is skipped so a form cannot change it, and update_items is parsed as JSON. Every other
    // field outside the number sets is stored as a string.
    for ((key, value) in form) when (key) {
        "id" -> Unit
        "update_items" -> record.add(key, JsonParser.parseString(value))
        in versionInts -> record.addProperty(key, value.toInt())
        in versionLongs -> record.addProperty(key, value.toLong())
        else -> record.addProperty(key, value)
    }
    // version_code is recomputed after the form is written, so an edit that changes version
    // changes it too.
    record.str("version")?.let { record.addProperty("version_code", versionCode(it)) }
}

/** SimplifiedModeProjectConfig of [project]: the base switch, its rules and what applies to platform and version. */
private fun simplifiedConfig(call: Call, project: String): JsonObject {
    // The first call for a project creates it, switched off with no rules. The save and delete
    // routes call this function first so that getValue then finds the entry.
    val mode = call.state.simplifiedModes.getOrPut(project) { JsonObject().apply { addProperty("base_enabled", 0); add("rules", JsonArray()) } }
    val rules = mode.getAsJsonArray("rules") ?: JsonArray().also { mode.add("rules", it) }
    val platform = call.query("platform")
    val version = call.query("app_version")
    // Picks the first rule whose platform ("all" when missing) is "all" or the queried platform,
    // and whose version equals app_version exactly.
    val matched = rules.map { it.asJsonObject }.firstOrNull {
        (it.str("platform") ?: "all") in listOf("all", platform) && it.str("version") == version
    }
    return JsonObject().apply {
        addProperty("success", true)
        addProperty("project_code", project)
        addProperty("base_enabled", mode.int("base_enabled") ?: 0)
        // The matched rule's switch wins over the base switch. Example: base 0 plus an android
        // rule for 3.1 with enabled 1 gives 1 for android 3.1 and 0 for ios.
        addProperty("enabled", matched?.int("enabled") ?: mode.int("base_enabled") ?: 0)
        addProperty("current_version", version)
        addProperty("current_platform", platform)
        matched?.let { add("matched_rule", it) }
        add("rules", rules)
    }
}

/** A slot as the console lists it: its catalogue entry, switch and components. */
private fun slotPayload(call: Call, key: String): JsonObject {
    val slot = call.state.home().slots[key]
    // Catalogue fields come first, then the slot's own fields overwrite any of the same name.
    // component_id is the first component's id.
    return (call.admin.catalogue.getAsJsonObject(key)?.deepCopy() ?: JsonObject()).apply {
        addProperty("slot_key", key)
        slot?.entrySet()?.forEach { (name, value) -> add(name, value) }
        val components = slot?.getAsJsonArray("components")
        components?.firstOrNull()?.let { addProperty("component_id", it.asJsonObject.int("id")) }
    }
}

/** After a component changed or went: the slots hold the library's current copy of each of their components. */
private fun syncSlots(call: Call) {
    // Components are matched by int id. Ids no longer in the library are dropped, and the rest get
    // fresh copies in their old order.
    val library = call.admin.components.associateBy { it.int("id") }
    for (slot in call.state.home().slots.values) {
        val ids = slot.getAsJsonArray("components")?.map { it.asJsonObject.int("id") }.orEmpty()
        slot.add("components", JsonArray().apply { ids.mapNotNull { library[it] }.forEach { add(it.deepCopy()) } })
    }
}

private val toolInts = setOf("priority", "is_enabled")

fun Router.adminRoutes() {
    // ---------- launch screens ----------
    get("api/v1/admin/system/launch-configs") { call ->
        call.adminOnly()
        // Each filter applies only when its query is given. Results sort by priority, highest
        // first, with a missing priority as 0.
        val all = call.state.launchConfigs.filter { config ->
            call.query("enabled")?.let { config.int("enabled") == it.toInt() } ?: true &&
                call.query("is_ad")?.let { config.int("is_ad") == it.toInt() } ?: true
        }.sortedByDescending { it.int("priority") ?: 0 }
        val page = call.page()
        val size = call.size(20)
        // total_pages rounds up: 45 records at size 20 give (45 + 19) / 20 = 3.
        mapOf(
            "success" to true, "data" to all.pageOf(page, size), "total" to all.size, "current_page" to page,
            "page_size" to size, "total_pages" to (all.size + size - 1) / size
        )
    }

    post("api/v1/admin/system/launch-config-create") { call ->
        call.adminOnly()
        val config = call.json().asJsonObject
        // A blank or missing media_url is refused.
        if (config.str("media_url").isNullOrBlank()) throw ApiError(400, "媒体 URL 不能为空")
        val id = call.state.nextId()
        // The new id overwrites any id the body carried.
        config.addProperty("id", id)
        call.state.launchConfigs += config
        mapOf("success" to true, "id" to id)
    }

    post("api/v1/admin/system/launch-config-update") { call ->
        call.adminOnly()
        val update = call.json().asJsonObject
        val config = call.state.launchConfigs.byId(update.long("id"), "启动画面配置")
        // Each field in the body is written over the stored one; fields not sent are kept.
        update.entrySet().forEach { (key, value) -> config.add(key, value) }
        mapOf("success" to true)
    }

    // soft 1 switches the configuration off; soft 0 removes it.
    post("api/v1/admin/system/launch-config-delete") { call ->
        call.adminOnly()
        val config = call.state.launchConfigs.byId(call.need("id").toLong(), "启动画面配置")
        // Only soft "0" removes the record. Any other value, or none, sets enabled to 0.
        if (call.form("soft") == "0") call.state.launchConfigs.remove(config) else config.addProperty("enabled", 0)
        mapOf("success" to true)
    }

    get("api/v1/admin/system/launch-screen-enabled") { call ->
        call.adminOnly()
        mapOf("success" to true, "enabled" to call.state.launchScreenEnabled)
    }

    post("api/v1/admin/system/launch-screen-enabled") { call ->
        call.adminOnly()
        call.state.launchScreenEnabled = call.json().asJsonObject.int("enabled") ?: throw ApiError(400, "缺少参数: enabled")
        mapOf("success" to true, "enabled" to call.state.launchScreenEnabled)
    }

    // ---------- app versions ----------
    get("api/v1/admin/system/app-version-updates") { call ->
        call.adminOnly()
        // Optional platform and is_enabled filters, then the highest version_code first.
        val all = call.state.appVersions.filter { version ->
            call.query("platform")?.let { version.str("platform") == it } ?: true &&
                call.query("is_enabled")?.let { version.int("is_enabled") == it.toInt() } ?: true
        }.sortedByDescending { it.int("version_code") ?: 0 }
        // The data is paged, but only the filtered total comes back with it.
        mapOf("success" to true, "data" to all.pageOf(call.page(), call.size(20)), "total" to all.size)
    }

    post("api/v1/admin/system/app-version-update-create") { call ->
        call.adminOnly()
        // Create needs a version, from which applyVersionForm derives version_code.
        if (call.form("version").isNullOrBlank()) throw ApiError(400, "版本号不能为空")
        val id = call.state.nextId()
        val record = JsonObject().apply { addProperty("id", id) }
        applyVersionForm(record, call.forms())
        call.state.appVersions += record
        mapOf("success" to true, "id" to id)
    }

    post("api/v1/admin/system/app-version-update-edit") { call ->
        call.adminOnly()
        applyVersionForm(call.state.appVersions.byId(call.need("id").toLong(), "版本记录"), call.forms())
        mapOf("success" to true)
    }

    post("api/v1/admin/system/app-version-update-delete") { call ->
        call.adminOnly()
        call.state.appVersions.remove(call.state.appVersions.byId(call.need("id").toLong(), "版本记录"))
        mapOf("success" to true)
    }

    // ---------- simplified mode ----------
    get("api/v1/admin/system/simplified-mode-enabled") { call ->
        call.adminOnly()
        // Without project_code, a fixed default project code is used.
        val project = call.query("project_code") ?: "OPPO"
        mapOf("success" to true, "enabled" to (simplifiedConfig(call, project).int("base_enabled") ?: 0), "project_code" to project)
    }

    post("api/v1/admin/system/simplified-mode-enabled") { call ->
        call.adminOnly()
        val body = call.json().asJsonObject
        val project = body.str("project_code") ?: "OPPO"
        val enabled = body.int("enabled") ?: throw ApiError(400, "缺少参数: enabled")
        simplifiedConfig(call, project)
        // Only the base switch changes; the rules stay.
        call.state.simplifiedModes.getValue(project).addProperty("base_enabled", enabled)
        mapOf("success" to true, "enabled" to enabled, "project_code" to project)
    }

    get("api/v1/admin/system/simplified-mode-config") { call ->
        call.adminOnly()
        simplifiedConfig(call, call.query("project_code") ?: "OPPO")
    }

    // A rule with an id replaces that rule; without one it is added.
    post("api/v1/admin/system/simplified-mode-rule-save") { call ->
        call.adminOnly()
        val project = call.need("project_code")
        val version = call.need("version")
        simplifiedConfig(call, project)
        val rules = call.state.simplifiedModes.getValue(project).getAsJsonArray("rules")
        val now = System.currentTimeMillis() / 1000
        // With an id, the rule must exist in this project, else 404. Without one, a new rule gets
        // an id and created_at and is appended.
        val id = call.form("id")?.toLong()
        val rule = if (id != null) rules.map { it.asJsonObject }.byId(id, "规则")
        else JsonObject().apply { addProperty("id", call.state.nextId()); addProperty("created_at", now); rules.add(this) }
        rule.addProperty("project_code", project)
        // platform defaults to all and match_type to exact, while enabled is required.
        rule.addProperty("platform", call.form("platform") ?: "all")
        rule.addProperty("match_type", call.form("match_type") ?: "exact")
        rule.addProperty("version", version)
        rule.addProperty("enabled", call.need("enabled").toInt())
        rule.addProperty("note", call.form("note"))
        rule.addProperty("updated_at", now)
        // Returns the project's configuration as it stands after the save.
        simplifiedConfig(call, project)
    }

    post("api/v1/admin/system/simplified-mode-rule-delete") { call ->
        call.adminOnly()
        val project = call.need("project_code")
        simplifiedConfig(call, project)
        val rules = call.state.simplifiedModes.getValue(project).getAsJsonArray("rules")
        // An id not among this project's rules gives 404.
        rules.remove(rules.map { it.asJsonObject }.byId(call.need("id").toLong(), "规则"))
        simplifiedConfig(call, project)
    }

    // ---------- custom content ----------
    get("api/v1/admin/system/custom-content-slots") { call ->
        call.adminOnly()
        // Catalogue keys come first, then any slot missing from the catalogue, each key once.
        val keys = (call.admin.catalogue.keySet() + call.state.home().slots.keys).distinct()
        mapOf("success" to true, "data" to keys.map { slotPayload(call, it) })
    }

    post("api/v1/admin/system/custom-content-slot-save") { call ->
        call.adminOnly()
        val body = call.json().asJsonObject
        val key = body.str("slot_key")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "缺少参数: slot_key")
        // component_ids wins over a single component_id; with neither, the slot has no components.
        val ids = body.getAsJsonArray("component_ids")?.map { it.asInt } ?: listOfNotNull(body.int("component_id"))
        val library = call.admin.components
        // An unknown key creates the slot.
        val slot = call.state.home().slots.getOrPut(key) { JsonObject() }
        call.admin.catalogue.getAsJsonObject(key)?.str("slot_title")?.let { slot.addProperty("slot_title", it) }
        slot.addProperty("is_enabled", body.int("is_enabled") ?: 1)
        // The components list is replaced in full, each entry a copy taken from the library by id.
        slot.add("components", JsonArray().apply { ids.forEach { id -> add(library.byId(id.toLong(), "组件").deepCopy()) } })
        mapOf("success" to true, "data" to slotPayload(call, key))
    }

    get("api/v1/admin/system/custom-content-components") { call ->
        call.adminOnly()
        // Highest priority first, with a missing priority as 100; page size defaults to 100.
        val all = call.admin.components.sortedByDescending { it.int("priority") ?: 100 }
        val page = call.page()
        val size = call.size(100)
        // Page 2 of size 100 with 250 components gives 200 < 250, so has_more is true.
        mapOf("success" to true, "data" to all.pageOf(page, size), "total" to all.size, "page" to page, "size" to size, "has_more" to (page * size < all.size))
    }

    get("api/v1/admin/system/custom-content-component-detail") { call ->
        call.adminOnly()
        mapOf("success" to true, "data" to call.admin.components.byId(call.need("id").toLong(), "组件"))
    }

    // A component without an id is added; one with an id replaces that component, in the library and the slots.
    post("api/v1/admin/system/custom-content-component-save") { call ->
        call.adminOnly()
        val component = call.json().asJsonObject
        val now = System.currentTimeMillis() / 1000
        val library = call.admin.components
        // A missing id, or one of 0 or below, adds a new component.
        val id = component.long("id")?.takeIf { it > 0 }
        if (id == null) {
            component.addProperty("id", call.state.nextId())
            component.addProperty("created_at", now)
            library += component
        } else {
            val old = library.byId(id, "组件")
            // The replacement keeps the old created_at and takes the old record's place in the
            // library.
            component.add("created_at", old["created_at"])
            library[library.indexOf(old)] = component
        }
        // item_count is the length of items, or 0 when absent.
        component.addProperty("item_count", component.getAsJsonArray("items")?.size() ?: 0)
        component.addProperty("updated_at", now)
        // Puts the new copy into every slot that holds this id.
        syncSlots(call)
        mapOf("success" to true, "data" to component)
    }

    post("api/v1/admin/system/custom-content-component-delete") { call ->
        call.adminOnly()
        call.admin.components.remove(call.admin.components.byId(call.need("id").toLong(), "组件"))
        // Drops the deleted component from every slot.
        syncSlots(call)
        mapOf("success" to true)
    }

    // ---------- home modules: switches and vehicle tools ----------
    post("api/v1/admin/system/home-module-display-config-update") { call ->
        call.adminOnly()
        val config = call.state.home().displayConfig
        // Each form field becomes a boolean switch, true only for "1".
        call.forms().forEach { (key, value) -> config.addProperty(key, value == "1") }
        JsonObject()
    }

    get("api/v1/admin/system/home-vehicle-tools") { call ->
        call.adminOnly()
        // Highest priority first, paged, and returned as a bare list.
        call.state.home().vehicleTools.sortedByDescending { it.int("priority") ?: 0 }.pageOf(call.page(), call.size(20))
    }

    post("api/v1/admin/system/home-vehicle-tool-add") { call ->
        call.adminOnly()
        // A new tool starts enabled with a generated id. priority and is_enabled are parsed as
        // ints, and every other field is stored as a string.
        val tool = JsonObject().apply { addProperty("id", call.state.nextId()); addProperty("is_enabled", 1) }
        call.need("tool_name")
        call.forms().forEach { (key, value) -> if (key in toolInts) tool.addProperty(key, value.toInt()) else tool.addProperty(key, value) }
        call.state.home().vehicleTools += tool
        JsonObject()
    }

    post("api/v1/admin/system/home-vehicle-tool-update") { call ->
        call.adminOnly()
        val tool = call.state.home().vehicleTools.byId(call.need("id").toLong(), "工具")
        // id is left out so the stored id stays.
        call.forms().filterKeys { it != "id" }.forEach { (key, value) -> if (key in toolInts) tool.addProperty(key, value.toInt()) else tool.addProperty(key, value) }
        JsonObject()
    }

    post("api/v1/admin/system/home-vehicle-tool-delete") { call ->
        call.adminOnly()
        call.state.home().vehicleTools.remove(call.state.home().vehicleTools.byId(call.need("id").toLong(), "工具"))
        JsonObject()
    }

    // ---------- car-tab banners ----------
    get("api/v1/admin/system/home-vehicle-control-banners") { call ->
        call.adminOnly()
        // Highest priority first, with a missing priority as 100; page size defaults to 50.
        val all = call.banners.sortedByDescending { it.int("priority") ?: 100 }
        val page = call.page()
        val size = call.size(50)
        mapOf("success" to true, "data" to all.pageOf(page, size), "total" to all.size, "page" to page, "size" to size, "has_more" to (page * size < all.size))
    }

    post("api/v1/admin/system/home-vehicle-control-banner-save") { call ->
        call.adminOnly()
        val banner = call.json().asJsonObject
        // A banner needs both a title and a cover image.
        if (banner.str("title").isNullOrBlank() || banner.str("cover_image").isNullOrBlank()) throw ApiError(400, "请填写标题并上传封面")
        val now = System.currentTimeMillis() / 1000
        // A missing id, or one of 0 or below, adds a banner. An existing one keeps its created_at
        // and its place in the list, and an unknown id gives 404.
        val id = banner.long("id")?.takeIf { it > 0 }
        if (id == null) {
            banner.addProperty("id", call.state.nextId())
            banner.addProperty("created_at", now)
            call.banners += banner
        } else {
            val old = call.banners.byId(id, "横幅")
            banner.add("created_at", old["created_at"])
            call.banners[call.banners.indexOf(old)] = banner
        }
        banner.addProperty("updated_at", now)
        mapOf("success" to true, "data" to banner)
    }

    post("api/v1/admin/system/home-vehicle-control-banner-delete") { call ->
        call.adminOnly()
        call.banners.remove(call.banners.byId(call.need("id").toLong(), "横幅"))
        mapOf("success" to true)
    }

    // ---------- group buys for the navigation target picker ----------
    get("api/v1/admin/groupbuy/groupbuy-list") { call ->
        call.adminOnly()
        val word = call.query("search").orEmpty().trim()
        // An empty search keeps every group buy; otherwise gname must contain the word, ignoring
        // case. Results run highest gpid first, and image is the first imgpack entry's src, or the
        // entry itself when it is a string, else empty.
        val products = call.publish.groupBuys.filter { word.isEmpty() || (it.str("gname") ?: "").contains(word, ignoreCase = true) }
            .sortedByDescending { it.int("gpid") ?: 0 }
            .pageOf(call.page(), call.size(20))
            .map { product ->
                mapOf(
                    "id" to product.int("gpid"), "name" to product.str("gname"), "merchantName" to product.str("mname"),
                    "image" to (product.getAsJsonArray("imgpack")?.firstOrNull()?.let { if (it.isJsonObject) it.asJsonObject.str("src") else it.asString } ?: "")
                )
            }
        mapOf("success" to true, "products" to products)
    }
}
