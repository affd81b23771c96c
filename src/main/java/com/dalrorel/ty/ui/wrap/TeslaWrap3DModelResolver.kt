/*
 * Chooses the 3D car model for a wrap model. One function finds the default Model 3 entry in a
 * list, another decides whether the 3D preview is offered at all, and a third probes the bundled
 * assets for the first candidate glTF file that opens. Name comparisons go through a normalizer,
 * so "Model-3", "model_3" and "Model 3" all reduce to the same key.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context
import com.dalrorel.ty.data.api.WrapModel
import java.util.Locale

object TeslaWrap3DModelResolver {
    fun defaultModel3(models: List<WrapModel>): WrapModel? {
        // The key is "model3". An exact match beats a prefix match, which beats a substring match,
        // so "Model 3 Highland" is picked only when no entry normalizes to exactly "model3".
        val key = normalizeModelName("Model 3")
        // 1) 精确匹配优先（Model 3）
        models.firstOrNull { normalizeModelName(it.name) == key }?.let { return it }
        // 2) 前缀兜底
        models.firstOrNull { normalizeModelName(it.name).startsWith(key) }?.let { return it }
        // 3) 包含兜底
        models.firstOrNull { normalizeModelName(it.name).contains(key) }?.let { return it }
        return null
    }

    /**
     * Returns false for 2024 Model 3 Performance, 2025 Model Y Performance and Model Y L, each
     * checked against the template path, the normalized name and the raw lowercased name.
     * Everything else returns true, including a model with no template.
     */
    fun supports3DPreview(model: WrapModel): Boolean {
        val name = model.name.lowercase(Locale.US)
        val tpl = (model.templateImage ?: "").lowercase(Locale.US)
        val normName = normalizeModelName(name)

        val isModel3Performance2024 =
            tpl.contains("model3_2024_performance") ||
                normName.contains("model32024performance") ||
                name.contains("model3-2024-performance")
        if (isModel3Performance2024) return false

        val isModelYPerformance2025 =
            tpl.contains("modely_2025_performance") ||
                normName.contains("modely2025performance") ||
                name.contains("modely-2025-performance")
        if (isModelYPerformance2025) return false

        // Tesla Model Y L：禁用 3D 入口
        val isModelYL =
            tpl.contains("modely_l") ||
                normName.contains("modelyl") ||
                name.contains("modely-l") ||
                name.contains("model y l")
        if (isModelYL) return false

        return true
    }

    /**
     * 返回 assets/wrap3d/models/ 下第一个存在的候选模型文件；
     * 均不存在时返回 null。
     */
    fun resolveFirstAvailableModelFile(context: Context, model: WrapModel): String? {
        val candidates = candidateModelFiles(model)
        return candidates.firstOrNull { fileName ->
            runCatching {
                // Opening and closing the stream at once tests whether the file exists. Any
                // exception counts as missing, and candidates are tried in list order.
                context.assets.open("wrap3d/models/$fileName").close()
            }.isSuccess
        }
    }

    /**
     * List order is priority: at most one preferred file from the when block, then name-based
     * families, then Model3_High.gltf as a last resort. distinct() keeps each file at its first
     * position. For example, name "Model Y" with template "modely_2025_x" gives BayberryE41.gltf,
     * ModelY_High.gltf, Model3_High.gltf.
     */
    private fun candidateModelFiles(model: WrapModel): List<String> {
        val name = model.name.lowercase(Locale.US)
        val tpl = (model.templateImage ?: "").lowercase(Locale.US)
        val out = mutableListOf<String>()

        // 按模板图与车型名选择首选模型文件
        when {
            tpl.contains("model3_2024") -> out.add("Poppyseed.gltf")
            name.contains("model 3") && (name.contains("2024") || name.contains("highland")) ->
                out.add("Poppyseed.gltf")
            tpl.contains("cybertruck") || name.contains("cybertruck") -> out.add("Cybertruck.gltf")
            // Only the first matching branch runs, so the premium test must stay above the broader
            // "modely_2025" test.
            tpl.contains("modely_2025_premium") -> out.add("Bayberry.gltf")
            tpl.contains("modely_2025") || tpl.contains("modely_2025_template") -> out.add("BayberryE41.gltf")
            tpl.contains("modely_template") -> out.add("ModelY_High.gltf")
            tpl.contains("model3_template") -> out.add("Model3_High.gltf")
        }

        if (name.contains("model y") && !out.contains("ModelY_High.gltf")) {
            out.add("ModelY_High.gltf")
        }
        if (name.contains("model 3") && !out.contains("Model3_High.gltf")) {
            out.add("Model3_High.gltf")
        }
        if (name.contains("cybertruck") && !out.contains("Cybertruck.gltf")) {
            out.add("Cybertruck.gltf")
        }

        out.add("Model3_High.gltf")
        return out.distinct()
    }

    private const val FALLBACK_MODEL_FILE = "Model3_High.gltf"

    /**
     * For example, "Model Y-L" becomes "modelyl".
     */
    private fun normalizeModelName(name: String): String {
        return name.lowercase(Locale.US)
            .replace(" ", "")
            .replace("-", "")
            .replace("_", "")
    }
}
