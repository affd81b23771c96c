/*
 * Loads a four-level region table (provinces, cities, districts, streets) from a bundled CSV asset
 * once per process and answers lookups over it. Construction reads and parses every row into a
 * flat list. organizeRegions then splits that list into a province list and three maps keyed by
 * parent id, which getCities, getDistricts and getStreets read directly. parseAddress walks those
 * maps top-down, narrowing each level by the previous match. All state is filled during the
 * constructor and only read afterwards.
 */
package com.dalrorel.ty.data.region

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader

class Region4LevelManager private constructor(context: Context) {
    
    companion object {
        @Volatile
        private var INSTANCE: Region4LevelManager? = null
        
        /**
         * Double-checked locking: the unlocked read serves the common case, and the second check
         * inside synchronized stops two first callers from both building and loading. The
         * application context is kept so the singleton holds no Activity.
         */
        fun getInstance(context: Context): Region4LevelManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Region4LevelManager(context.applicationContext).also { 
                    INSTANCE = it 
                }
            }
        }
    }
    
    // 原始数据
    private val allRegions: MutableList<Region4Level> = mutableListOf()
    
    // 分层数据
    private var provinces: List<Region4Level> = emptyList()
    /**
     * Keyed by the parent's id; each list keeps CSV row order.
     */
    private val citiesDict: MutableMap<Int, MutableList<Region4Level>> = mutableMapOf()
    private val districtsDict: MutableMap<Int, MutableList<Region4Level>> = mutableMapOf()
    private val streetsDict: MutableMap<Int, MutableList<Region4Level>> = mutableMapOf()
    
    // 常用城市名称
    val commonCityNames: List<String> = listOf(
        "", "", "", "", "", "", "", ""
    )
    
    /**
     * Loading runs synchronously, including asset I/O, on whichever thread first calls
     * getInstance.
     */
    init {
        loadRegionsFromCSV(context)
    }
    
    /// 获取所有省级
    fun getProvinces(): List<Region4Level> = provinces
    
    /// 从CSV加载数据
    private fun loadRegionsFromCSV(context: Context) {
        try {
            val inputStream = context.assets.open("ok_data_level4.csv")
            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            // The whole file is read into memory before parsing, and use closes the stream even if
            // reading throws.
            val lines = reader.use { it.readLines() }

            println("📍 [Region4LevelManager] 开始加载区域数据...")
            
            // 跳过表头行
            lines.drop(1).forEach { line ->
                if (line.isNotEmpty()) {
                    val parts = parseCSVLine(line)
                    // Rows with fewer than eight fields are skipped silently. Non-numeric integer
                    // fields become 0 rather than failing, so a row with a bad depth is taken as
                    // depth 0.
                    if (parts.size >= 8) {
                        val level = Region4Level(
                            parts[0].toIntOrNull() ?: 0,
                            parts[1].toIntOrNull() ?: 0,
                            parts[2].toIntOrNull() ?: 0,
                            parts[3].trim(),
                            parts[4].trim(),
                            parts[5].trim(),
                            parts[6].trim(),
                            parts[7].trim()
                        )
                        allRegions.add(level)
                    }
                }
            }
            
            // Runs only when loading succeeded; if the asset cannot be opened, the catch skips it
            // and every getter returns empty results.
            organizeRegions()
            println("✅ [Region4LevelManager] 成功加载 ${allRegions.size}")
            println("${provinces.size}${citiesDict.size}${districtsDict.size}${streetsDict.size}")
            
        } catch (error: Exception) {
            println("❌ [Region4LevelManager] 加载失败: ${error.message}")
            error.printStackTrace()
        }
    }
    
    /// 解析CSV行（处理引号内的逗号）
    private fun parseCSVLine(line: String): List<String> {
        val result = mutableListOf<String>()
        var current = StringBuilder()
        var inQuotes = false
        
        // A quote only toggles quoted mode and is never kept, so a,"b,c",d gives [a, b,c, d]; a
        // doubled quote toggles twice and vanishes.
        for (char in line) {
            when {
                char == '"' -> inQuotes = !inQuotes
                char == ',' && !inQuotes -> {
                    result.add(current.toString())
                    current = StringBuilder()
                }
                else -> current.append(char)
            }
        }
        // Adds the last field, so "a," yields ["a", ""].
        result.add(current.toString())
        return result
    }
    
    /// 组织区域数据
    private fun organizeRegions() {
        // Only depth-0 rows other than id 91 become provinces; grouping by depth then yields the
        // single key 0.
        val grouped = allRegions
                .filter { it.deep == 0 && it.id != 91 }
                .groupBy { it.deep }

        grouped[0]?.let { provinces = it }

        // id 91 及其下级不参与分层
        allRegions.forEach { region ->
            if (region.id != 91 && region.pid != 91) {
                // Rows whose id or parent id is 91 are left out, so that entry's direct children
                // appear in no dictionary; rows of other depths are ignored.
                when (region.deep) {
                    1 -> citiesDict.getOrPut(region.pid) { mutableListOf() }.add(region)
                    2 -> districtsDict.getOrPut(region.pid) { mutableListOf() }.add(region)
                    3 -> streetsDict.getOrPut(region.pid) { mutableListOf() }.add(region)
                }
            }
        }
    }
    
    /// 获取按首字母分组的省份
    fun getProvincesGroupedByFirstLetter(): List<Pair<String, List<Region4Level>>> {
        // Keys sort as strings, so letter groups come out alphabetically, with provinces in CSV
        // order within each group.
        return provinces
            .groupBy { it.firstLetter }
            .toList()
            .sortedBy { it.first }
    }
    
    /// 获取常用城市
    fun getCommonCities(): List<Region4Level> {
        // mapNotNull drops names with no depth-1 match, and firstOrNull takes the first matching
        // row in CSV order.
        return commonCityNames.mapNotNull { name ->
            allRegions.firstOrNull { 
                it.deep == 1 && (it.displayName == name || it.name == name) 
            }
        }
    }
    
    /// 获取某个省下的所有城市
    fun getCities(provinceId: Int): List<Region4Level> {
        // An unknown parent, including id 91, gives an empty list instead of null.
        return citiesDict[provinceId] ?: emptyList()
    }
    
    /// 获取某个市下的所有区县
    fun getDistricts(cityId: Int): List<Region4Level> {
        return districtsDict[cityId] ?: emptyList()
    }
    
    /// 获取某个区县下的所有街道
    fun getStreets(districtId: Int): List<Region4Level> {
        return streetsDict[districtId] ?: emptyList()
    }
    
    /// 检查省份是否支持（台湾、香港、澳门暂不支持）
    fun isProvinceSupported(province: Region4Level): Boolean {
        // These are the three ids that getUnsupportedMessage has dedicated messages for.
        return province.id !in listOf(81, 71, 82)
    }
    
    /// 获取不支持的提示信息
    fun getUnsupportedMessage(province: Region4Level): String {
        return when (province.id) {
            71 -> "台湾省暂不支持"
            81 -> "香港特别行政区暂不支持"
            82 -> "澳门特别行政区暂不支持"
            else -> "${province.displayName}"
        }
    }
    
    /// 解析地址文本，提取省市区街道
    fun parseAddress(addressText: String): ParsedAddress {
        // 省级解析
        val province = provinces.firstOrNull { addressText.contains(it.displayName) || addressText.contains(it.name) }
                ?: return ParsedAddress(null, null, null, null)

        // 市级解析
        val cities = getCities(province.id)
        // Matching is substring containment on displayName or name, taking the first hit in list
        // order. Text naming a province and one of its cities but no known district returns
        // (province, city, null, null); cities of other provinces are never considered.
        val city = cities.firstOrNull { addressText.contains(it.displayName) || addressText.contains(it.name) }
                ?: return ParsedAddress(province, null, null, null)

        // 区级解析
        val districts = getDistricts(city.id)
        val district = districts.firstOrNull { addressText.contains(it.displayName) || addressText.contains(it.name) }
                ?: return ParsedAddress(province, city, null, null)

        // 街道解析
        val streets = getStreets(district.id)
        val street = streets.firstOrNull { addressText.contains(it.displayName) || addressText.contains(it.name) }

        // street may be null while the upper three are set.
        return ParsedAddress(province, city, district, street)
    }

    /// 根据ID获取省份
    fun getProvinceById(id: Int): Region4Level? = provinces.firstOrNull { it.id == id }

    /// 根据ID获取城市
    fun getCityById(id: Int): Region4Level? {
        // These id lookups scan the flat list, so unlike getProvinceById they also find rows
        // excluded by organizeRegions, at linear cost per call.
        return allRegions.firstOrNull { it.deep == 1 && it.id == id }
    }

    /// 根据ID获取区县
    fun getDistrictById(id: Int): Region4Level? {
        return allRegions.firstOrNull { it.deep == 2 && it.id == id }
    }

    /// 根据ID获取街道
    fun getStreetById(id: Int): Region4Level? {
        return allRegions.firstOrNull { it.deep == 3 && it.id == id }
    }

    /// 获取所有区域数据（公开访问）
    fun getRegions(): List<Region4Level> = allRegions
}
