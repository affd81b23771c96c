/*
 * Backs a screen for creating or editing a group-buy product, holding every form field as Compose
 * state that the UI reads and writes through the public update methods. On creation the
 * constructor loads merchants, categories and car models; for an existing product it also pulls
 * the product detail JSON and maps its loosely shaped keys into the fields. Besides manual edits,
 * images can be uploaded from device URIs, or a pasted HTML page can be scraped with regexes and
 * its remote images re-uploaded to storage. Saving validates the required fields, flattens the
 * state into a string map with JSON-encoded lists, and sends it through AdminAPIManager. Each
 * load, upload, save and scrape runs in viewModelScope and reports failure through errorMessage or
 * NotificationManager.
 */
package com.dalrorel.ty.viewmodel

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.AdminAPIManager
import com.dalrorel.ty.data.api.AdminMerchantOption
import com.dalrorel.ty.data.api.GroupBuyCarModel
import com.dalrorel.ty.data.api.GroupBuyCategory
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.utils.NotificationManager
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The literal "new" as productId selects creation mode: init loads only lookup data, and
 * buildUpdateParams sends id "0".
 */
class GroupBuyEditViewModel(
    private val productId: String
) : ViewModel() {
    private val apiService = DalrorelApplication.apiService
    private val gson = Gson()

    /**
     * All fields are mutableStateOf delegates, so lists are replaced with new instances, never
     * mutated in place, to trigger recomposition.
     */
    var productName by mutableStateOf("")
    var mainImage by mutableStateOf("")
    var galleryImages by mutableStateOf<List<String>>(emptyList())
    var detailImages by mutableStateOf<List<String>>(emptyList())
    /**
     * originalPrice and groupPrice are the values saved; the matching Text fields hold what the
     * user typed, and the update methods keep each pair in step.
     */
    var originalPrice by mutableStateOf(0.0)
    var groupPrice by mutableStateOf(0.0)
    var originalPriceText by mutableStateOf("")
    var groupPriceText by mutableStateOf("")
    /**
     * stockNumber is sent on save but is not read back in loadProductDetail, so it keeps this
     * initial 999 in both modes unless the UI changes it.
     */
    var stockNumber by mutableStateOf(999)
    var limitCount by mutableStateOf(0)
    var validDays by mutableStateOf(90)
    var usageNotice by mutableStateOf("")
    var category by mutableStateOf("")
    /**
     * Set only by updateCategory and not sent on save; the category name in category is what
     * buildUpdateParams writes.
     */
    var selectedCategoryId by mutableStateOf<Int?>(null)
    var selectedCategoryName by mutableStateOf("")
    var selectedMerchantId by mutableStateOf("")
    /**
     * The initial status 2 is also the fallback getInt uses when the loaded product has no status
     * or prdstat key.
     */
    var productStatus by mutableStateOf(2)
    var sort by mutableStateOf(0)
    var allMerchants by mutableStateOf<List<AdminMerchantOption>>(emptyList())
    var categories by mutableStateOf<List<GroupBuyCategory>>(emptyList())
    /**
     * ProductNotice, GroupBuyProductItem and their ids come from outside this class; every edit
     * below finds entries by comparing id.
     */
    var productNotices by mutableStateOf<List<ProductNotice>>(emptyList())
    var productItems by mutableStateOf<List<GroupBuyProductItem>>(emptyList())
    var allCarModels by mutableStateOf<List<GroupBuyCarModel>>(emptyList())
    var selectedCarModels by mutableStateOf<List<GroupBuyCarModel>>(emptyList())
    var isLoading by mutableStateOf(false)
    var isSaving by mutableStateOf(false)
    var isCarModelsLoading by mutableStateOf(false)
    /**
     * Flipped to true only after a successful save that asked to dismiss; nothing here resets it.
     */
    var shouldDismiss by mutableStateOf(false)
    var errorMessage by mutableStateOf<String?>(null)
    var isAnalyzing by mutableStateOf(false)
    /**
     * Runs from 0 to 1 in fixed steps during analyzeHtml, each paired with a status line in
     * analyzeProgressText.
     */
    var analyzeProgress by mutableStateOf(0f)
    var analyzeProgressText by mutableStateOf("")
    var htmlInput by mutableStateOf("")
    /**
     * uploadingTarget and uploadingIndex mark the image slot being uploaded by uploadImage and are
     * cleared in its finally block.
     */
    var uploadingTarget by mutableStateOf<ImageTarget?>(null)
    var uploadingIndex by mutableStateOf<Int?>(null)

    init {
        viewModelScope.launch {
            // Both paths run inside one coroutine, and the loaders inside them run one after
            // another, not in parallel.
            if (productId == "new") {
                loadInitialData()
            } else {
                loadProduct()
            }
        }
    }

    /**
     * Merchants and car models swallow their own errors and become empty lists, so only a thrown
     * loadCategories reaches errorMessage here.
     */
    private suspend fun loadInitialData() {
        isLoading = true
        try {
            loadMerchants()
            loadCategories()
            loadCarModels()
        } catch (e: Exception) {
            errorMessage = e.message
        } finally {
            isLoading = false
        }
    }

    /**
     * Order matters: loadCarModels must finish before loadProductDetail, because parseCarModels
     * resolves saved ids against allCarModels, and ensureDefaultNotices runs last so it only fills
     * notices when the product had none.
     */
    private suspend fun loadProduct() {
        isLoading = true
        try {
            loadMerchants()
            loadCategories()
            loadCarModels()
            loadProductDetail()
            ensureDefaultNotices()
        } catch (e: Exception) {
            // A failure in loadProductDetail stops the sequence here, so ensureDefaultNotices is
            // skipped and fields loaded before the failure keep their values.
            errorMessage = e.message
        } finally {
            isLoading = false
        }
    }

    private suspend fun loadMerchants() {
        // Any exception from the call is turned into an empty list rather than propagated.
        allMerchants = runCatching { AdminAPIManager.getAdminGroupBuyMerchants() }.getOrDefault(emptyList())
    }

    private suspend fun loadCategories() {
        val response = apiService.getGroupBuyCategories()
        // On a non-success response or null data the previous categories list is kept unchanged.
        if (response.isSuccess && response.data != null) {
            categories = response.data
        }
    }

    private suspend fun loadCarModels() {
        isCarModelsLoading = true
        // isCarModelsLoading is reset right after, since runCatching never lets an exception skip
        // that line.
        allCarModels = runCatching { AdminAPIManager.getAdminCarModels() }.getOrDefault(emptyList())
        isCarModelsLoading = false
    }

    /**
     * Returns quietly, leaving every field at its default, when extractProductJson finds no object
     * with a name, gname or id key.
     */
    private suspend fun loadProductDetail() {
        val productJson = AdminAPIManager.getAdminGroupBuyDetail(productId)
        val product = extractProductJson(productJson) ?: return

        // Each getter tries its keys in order and takes the first present primitive, so the
        // camelCase name wins over the backend field name when both exist.
        productName = getString(product, listOf("name", "gname"))
        mainImage = getString(product, listOf("image", "imgsrc"))
        originalPrice = getDouble(product, listOf("originalPrice", "original_price"))
        groupPrice = getDouble(product, listOf("groupPrice", "group_price"))
        // Prices are also written into the text fields so the inputs show them; 0.0 shows as an
        // empty input.
        originalPriceText = formatPriceText(originalPrice)
        groupPriceText = formatPriceText(groupPrice)
        limitCount = getInt(product, listOf("limitCount", "limit_count", "purchaseLimit"), 0)
        // A product without either key gets 0 here, not the field's initial 90.
        validDays = getInt(product, listOf("validDays", "valid_days"), 0)
        usageNotice = getString(product, listOf("usageNotice", "usage_notice"))
        category = getString(product, listOf("category"))
        // Only the category name is known from the product; selectedCategoryId stays as it was.
        selectedCategoryName = category
        selectedMerchantId = getString(product, listOf("merchantId", "merchant_id", "mid"))
        productStatus = getInt(product, listOf("status", "prdstat"), 2)
        sort = getInt(product, listOf("sort"), 0)
        galleryImages = parseImageList(product["imgpack"])
        // Detail images come from detailImages when that key exists, otherwise from content, the
        // key buildUpdateParams writes them under.
        detailImages = parseImageList(product["detailImages"] ?: product["content"])
        productNotices = parseNotices(product["notices"])
        productItems = parseItems(product["items"])
        // Yields only models present in allCarModels, which is why car models are loaded first.
        selectedCarModels = parseCarModels(product["carModels"])
    }

    fun updateCategory(selection: CategorySelection) {
        selectedCategoryId = selection.id
        selectedCategoryName = selection.name
        category = selection.name
    }

    fun updateMerchantId(value: String) {
        selectedMerchantId = value
    }

    fun updateOriginalPriceText(value: String) {
        originalPriceText = filterNumber(value)
        originalPrice = originalPriceText.toDoubleOrNull() ?: 0.0
    }

    fun updateGroupPriceText(value: String) {
        groupPriceText = filterNumber(value)
        groupPrice = groupPriceText.toDoubleOrNull() ?: 0.0
    }

    fun addGalleryImage(url: String) {
        galleryImages = galleryImages + url
    }

    /**
     * An index outside the list leaves it unchanged, but a new list is still assigned.
     */
    fun replaceGalleryImage(index: Int, url: String) {
        val updated = galleryImages.toMutableList()
        if (index in updated.indices) {
            updated[index] = url
        }
        galleryImages = updated
    }

    /**
     * Same bounds rule as replaceGalleryImage: an invalid index is ignored.
     */
    fun removeGalleryImage(index: Int) {
        val updated = galleryImages.toMutableList()
        if (index in updated.indices) {
            updated.removeAt(index)
        }
        galleryImages = updated
    }

    fun addDetailImage(url: String) {
        detailImages = detailImages + url
    }

    fun replaceDetailImage(index: Int, url: String) {
        val updated = detailImages.toMutableList()
        if (index in updated.indices) {
            updated[index] = url
        }
        detailImages = updated
    }

    fun removeDetailImage(index: Int) {
        val updated = detailImages.toMutableList()
        if (index in updated.indices) {
            updated.removeAt(index)
        }
        detailImages = updated
    }

    fun addNotice(type: NoticeType) {
        // New notices sort after all existing ones: with sorts 50, 40, 30 the new one gets 60; on
        // an empty list it gets 10.
        val notice = ProductNotice(
            type = type,
            key = type.rawValue,
            value = type.defaultValue,
            sort = (productNotices.maxOfOrNull { it.sort } ?: 0) + 10
        )
        productNotices = productNotices + notice
    }

    /**
     * Removes every notice whose id equals the given one, using the current list rather than the
     * passed instance's contents.
     */
    fun removeNotice(notice: ProductNotice) {
        productNotices = productNotices.filterNot { it.id == notice.id }
    }

    fun updateNotice(notice: ProductNotice, value: String) {
        productNotices = productNotices.map { item ->
            if (item.id == notice.id) item.copy(value = value) else item
        }
    }

    fun addNoticeItem(notice: ProductNotice) {
        // Sub-items are only added to OTHER_RULES notices; any other type returns without change.
        if (notice.type != NoticeType.OTHER_RULES) return
        productNotices = productNotices.map { item ->
            if (item.id != notice.id) return@map item
            // The new item's sort is ten above the largest sort within that notice, or 10 if it
            // has no items yet.
            val newItem = NoticeItem(
                text = "",
                sort = (item.items.maxOfOrNull { it.sort } ?: 0) + 10
            )
            item.copy(items = item.items + newItem)
        }
    }

    /**
     * Rebuilds both levels: the matching notice gets a new items list in which only the matching
     * item's text changes.
     */
    fun updateNoticeItem(notice: ProductNotice, item: NoticeItem, text: String) {
        productNotices = productNotices.map { current ->
            if (current.id != notice.id) return@map current
            val items = current.items.map { existing ->
                if (existing.id == item.id) existing.copy(text = text) else existing
            }
            current.copy(items = items)
        }
    }

    fun removeNoticeItem(notice: ProductNotice, item: NoticeItem) {
        productNotices = productNotices.map { current ->
            if (current.id != notice.id) return@map current
            current.copy(items = current.items.filterNot { it.id == item.id })
        }
    }

    fun addItem() {
        // Items without other arguments get their defaults from GroupBuyProductItem; sort follows
        // the same max-plus-ten rule as notices.
        val item = GroupBuyProductItem(
            sort = (productItems.maxOfOrNull { it.sort } ?: 0) + 10
        )
        productItems = productItems + item
    }

    fun removeItem(item: GroupBuyProductItem) {
        productItems = productItems.filterNot { it.id == item.id }
    }

    /**
     * The updater receives the stored copy, not the passed one, so edits made since the UI
     * captured item are not lost.
     */
    fun updateItem(item: GroupBuyProductItem, updater: (GroupBuyProductItem) -> GroupBuyProductItem) {
        productItems = productItems.map { current ->
            if (current.id == item.id) updater(current) else current
        }
    }

    fun toggleCarModel(model: GroupBuyCarModel) {
        // Toggles by id: a model already selected is removed, otherwise appended.
        selectedCarModels = if (selectedCarModels.any { it.id == model.id }) {
            selectedCarModels.filterNot { it.id == model.id }
        } else {
            selectedCarModels + model
        }
    }

    fun uploadImage(
        context: Context,
        uri: Uri,
        target: ImageTarget,
        index: Int? = null
    ) {
        // Uploads run concurrently if started twice; each one resets uploadingTarget and
        // uploadingIndex in finally even if another is still running.
        viewModelScope.launch {
            uploadingTarget = target
            uploadingIndex = index
            try {
                // "groupbuy" is the folder-like prefix passed to the upload manager; the returned
                // key is then turned into a full URL.
                val key = QiniuUploadManager.uploadUri(context, uri, "groupbuy")
                val url = QiniuUploadManager.getFullFileURL(key)
                when (target) {
                    ImageTarget.MAIN -> mainImage = url
                    ImageTarget.GALLERY -> {
                        // A null index appends a new image; a given index replaces that slot
                        // through the bounds-checked replace methods.
                        if (index == null) addGalleryImage(url) else replaceGalleryImage(index, url)
                    }
                    ImageTarget.DETAIL -> {
                        if (index == null) addDetailImage(url) else replaceDetailImage(index, url)
                    }
                }
            } catch (e: Exception) {
                // Upload errors are shown as a notification, not stored in errorMessage.
                NotificationManager.showError("上传失败", e.message ?: "请稍后重试")
            } finally {
                uploadingTarget = null
                uploadingIndex = null
            }
        }
    }

    /**
     * The shouldDismiss parameter shadows the property of the same name, so the property is
     * reached through this@GroupBuyEditViewModel below.
     */
    fun saveProduct(shouldDismiss: Boolean = true, onSaved: (Int?) -> Unit) {
        // Checks run in order and stop at the first failure, which shows one error and returns
        // without launching anything.
        if (isSaving) return
        if (productName.isBlank()) {
            NotificationManager.showError("保存失败", "商品名称不能为空")
            return
        }
        if (selectedMerchantId.isBlank()) {
            NotificationManager.showError("保存失败", "请选择商家")
            return
        }
        if (mainImage.isBlank()) {
            NotificationManager.showError("保存失败", "请上传商品主图")
            return
        }
        // A zero group price passes; only negatives are rejected.
        if (groupPrice < 0) {
            NotificationManager.showError("保存失败", "团购价不能为负数")
            return
        }

        // isSaving is set before launch, on the caller's thread, so a second call arriving before
        // the coroutine starts is rejected by the guard above.
        isSaving = true
        viewModelScope.launch {
            try {
                val params = buildUpdateParams()
                val resp = AdminAPIManager.updateGroupBuyProduct(params)
                // newId is only set for responses carrying success and a data object with an id;
                // onSaved may therefore receive null even on success.
                val (success, message, newId) = parseSuccess(resp)
                if (success) {
                    NotificationManager.showSuccess("保存成功", message)
                    onSaved(newId)
                    if (shouldDismiss) {
                        this@GroupBuyEditViewModel.shouldDismiss = true
                    }
                } else {
                    NotificationManager.showError("保存失败", message)
                }
            } catch (e: Exception) {
                NotificationManager.showError("保存失败", e.message ?: "请稍后重试")
            } finally {
                isSaving = false
            }
        }
    }

    /**
     * Nothing happens for blank input; otherwise scraping, filling and uploading run in one
     * coroutine, and a thrown exception stops at whatever step it reached.
     */
    fun analyzeHtml(context: Context) {
        if (htmlInput.isBlank()) return
        viewModelScope.launch {
            isAnalyzing = true
            analyzeProgress = 0f
            analyzeProgressText = "开始解析HTML..."
            try {
                val parsed = parseHtmlContent(htmlInput)
                analyzeProgress = 0.3f
                analyzeProgressText = "解析完成，开始填充数据..."

                // Scraped values only overwrite fields when found; a null leaves the current
                // value.
                parsed.productName?.let { productName = it }
                parsed.originalPrice?.let {
                    originalPrice = it
                    originalPriceText = formatPriceText(it)
                }
                parsed.groupPrice?.let {
                    groupPrice = it
                    groupPriceText = formatPriceText(it)
                }

                if (parsed.mainImages.isNotEmpty()) {
                    analyzeProgress = 0.4f
                    analyzeProgressText = "上传主图..."
                    // Remote images are downloaded and re-uploaded one at a time; a failed one
                    // yields null and is dropped by mapNotNull, so with four found and one failing
                    // the gallery gets two or three entries.
                    val mainUrl = uploadRemoteImage(context, parsed.mainImages.first())
                    mainUrl?.let { mainImage = it }
                    // The gallery is replaced, not extended, with every main image after the
                    // first.
                    galleryImages = parsed.mainImages.drop(1).mapNotNull { uploadRemoteImage(context, it) }
                }

                if (parsed.detailImages.isNotEmpty()) {
                    analyzeProgress = 0.6f
                    analyzeProgressText = "上传详情图..."
                    // Detail images also replace the existing list whenever any were found.
                    detailImages = parsed.detailImages.mapNotNull { uploadRemoteImage(context, it) }
                }

                // Default notices must exist first, since updateNoticeValue only edits notices
                // already in the list and adds none.
                ensureDefaultNotices()
                parsed.validTime?.let { updateNoticeValue(NoticeType.VALID_TIME, it) }
                parsed.reservationRule?.let { updateNoticeValue(NoticeType.RESERVATION_RULE, it) }
                parsed.costDescription?.let { updateNoticeValue(NoticeType.COST_DESCRIPTION, it) }

                if (parsed.items.isNotEmpty()) {
                    // Scraped items replace the current list, with sorts 10, 20, 30 by position.
                    productItems = parsed.items.mapIndexed { index, item ->
                        GroupBuyProductItem(
                            itemName = item.name,
                            itemType = "",
                            itemContent = "",
                            itemDuration = 0,
                            itemPrice = item.price,
                            quantity = item.quantity,
                            sort = (index + 1) * 10
                        )
                    }
                }

                analyzeProgress = 1f
                analyzeProgressText = "完成"
            } catch (e: Exception) {
                NotificationManager.showError("数据采集失败", e.message ?: "解析失败")
            } finally {
                isAnalyzing = false
            }
        }
    }

    /**
     * Only fills an empty list, so notices loaded from the server or edited by the user are never
     * replaced.
     */
    private fun ensureDefaultNotices() {
        if (productNotices.isNotEmpty()) return
        // Sorts run from 50 down to 10 in the listed order of the five types.
        productNotices = listOf(
            ProductNotice(type = NoticeType.VALID_TIME, key = NoticeType.VALID_TIME.rawValue, value = NoticeType.VALID_TIME.defaultValue, sort = 50),
            ProductNotice(type = NoticeType.APPLICABLE_PERSONS, key = NoticeType.APPLICABLE_PERSONS.rawValue, value = limitCount.toString(), sort = 40),
            ProductNotice(type = NoticeType.RESERVATION_RULE, key = NoticeType.RESERVATION_RULE.rawValue, value = "", sort = 30),
            ProductNotice(type = NoticeType.COST_DESCRIPTION, key = NoticeType.COST_DESCRIPTION.rawValue, value = "", sort = 20),
            ProductNotice(type = NoticeType.OTHER_RULES, key = NoticeType.OTHER_RULES.rawValue, value = "", sort = 10, items = emptyList())
        )
    }

    /**
     * Changes the value of every notice with that type.
     */
    private fun updateNoticeValue(type: NoticeType, value: String) {
        productNotices = productNotices.map { notice ->
            if (notice.type == type) notice.copy(value = value) else notice
        }
    }

    private fun buildUpdateParams(): Map<String, String> {
        val params = mutableMapOf<String, String>()
        // Backend field names such as gname, imgsrc, mid and prdstat are the fallback keys
        // loadProductDetail reads, so saved data loads back the same way.
        params["id"] = if (productId == "new") "0" else productId
        params["gname"] = productName
        params["imgsrc"] = mainImage
        // Images are sent as a JSON array of {"src": url} objects, the shape parseImageElement
        // accepts on reload.
        params["imgpack"] = gson.toJson(galleryImages.map { mapOf("src" to it) })
        params["content"] = gson.toJson(detailImages.map { mapOf("src" to it) })
        params["original_price"] = originalPrice.toString()
        params["group_price"] = groupPrice.toString()
        params["stock_number"] = stockNumber.toString()
        params["limit_count"] = limitCount.toString()
        params["valid_days"] = validDays.toString()
        params["usage_notice"] = usageNotice
        params["category"] = category
        params["mid"] = selectedMerchantId
        params["prdstat"] = productStatus.toString()
        params["sort"] = sort.toString()
        // Each notice becomes a map of type, key, value and sort, encoded into one JSON string.
        params["notices"] = gson.toJson(productNotices.map { notice ->
            mutableMapOf<String, Any>(
                "type" to notice.type.rawValue,
                "key" to notice.key,
                "value" to notice.value,
                "sort" to notice.sort
            ).apply {
                // Sub-items are written only for OTHER_RULES notices that have any; items on other
                // notices are not sent.
                if (notice.type == NoticeType.OTHER_RULES && notice.items.isNotEmpty()) {
                    put("items", notice.items.map { mapOf("text" to it.text, "sort" to it.sort) })
                }
            }
        })
        // Items are sent by their camelCase names, which parseItems reads back unchanged.
        params["items"] = gson.toJson(productItems.map {
            mapOf(
                "itemName" to it.itemName,
                "itemType" to it.itemType,
                "itemContent" to it.itemContent,
                "itemDuration" to it.itemDuration,
                "itemPrice" to it.itemPrice,
                "quantity" to it.quantity,
                "sort" to it.sort
            )
        })
        // The same id is written under both id and modelId; parseCarModels reads id first and
        // modelId only as a fallback.
        params["carModels"] = gson.toJson(selectedCarModels.map { mapOf("id" to it.id, "modelId" to it.id) })
        return params
    }

    /**
     * Returns success, a message for the notification, and an optional new id; a response with
     * neither success nor status keys yields false with the default message.
     */
    private fun parseSuccess(response: JsonObject): Triple<Boolean, String, Int?> {
        var success = false
        var message = "操作完成"
        var newId: Int? = null
        when {
            // A success key takes precedence over status when both are present.
            response.has("success") -> {
                success = response.get("success").asBoolean
                if (response.has("message")) {
                    message = response.get("message").asString
                }
                // newId needs data to be an object with an id; any other data shape leaves it
                // null.
                if (response.has("data") && response.get("data").isJsonObject) {
                    val data = response.getAsJsonObject("data")
                    if (data.has("id")) newId = data.get("id").asInt
                }
            }
            response.has("status") -> {
                // In this shape success means a numeric status of exactly 200, and no id is read.
                success = response.get("status").asInt == 200
                if (response.has("message")) {
                    message = response.get("message").asString
                }
            }
        }
        return Triple(success, message, newId)
    }

    /**
     * Finds the product object in three possible wrappings, checked from most to least nested:
     * root.data.data, root.data, then root itself.
     */
    private fun extractProductJson(root: JsonObject): JsonObject? {
        if (root.has("data")) {
            val data = root.get("data")
            if (data.isJsonObject) {
                val dataObj = data.asJsonObject
                // The inner object is only accepted if it has one of the keys name, gname or id;
                // otherwise the outer data object is tested next.
                if (dataObj.has("data") && dataObj.get("data").isJsonObject) {
                    val inner = dataObj.getAsJsonObject("data")
                    if (inner.has("name") || inner.has("gname") || inner.has("id")) {
                        return inner
                    }
                }
                if (dataObj.has("name") || dataObj.has("gname") || dataObj.has("id")) {
                    return dataObj
                }
            }
        }
        // Null means no level had a recognised key, which makes loadProductDetail leave every
        // field unchanged.
        return if (root.has("name") || root.has("gname") || root.has("id")) root else null
    }

    /**
     * Non-primitive values such as objects or arrays are skipped and the next key tried; no match
     * gives an empty string.
     */
    private fun getString(json: JsonObject, keys: List<String>): String {
        for (key in keys) {
            if (json.has(key) && json.get(key).isJsonPrimitive) {
                return json.get(key).asString
            }
        }
        return ""
    }

    private fun getInt(json: JsonObject, keys: List<String>, defaultValue: Int = 0): Int {
        for (key in keys) {
            if (json.has(key) && json.get(key).isJsonPrimitive) {
                // The first present primitive key decides the result: if it does not convert, the
                // default is returned without trying later keys, so "limitCount": "abc" gives 0
                // even when limit_count is set.
                return runCatching { json.get(key).asInt }.getOrDefault(defaultValue)
            }
        }
        return defaultValue
    }

    /**
     * Same lookup rule as getInt, with 0.0 as the only fallback.
     */
    private fun getDouble(json: JsonObject, keys: List<String>): Double {
        for (key in keys) {
            if (json.has(key) && json.get(key).isJsonPrimitive) {
                return runCatching { json.get(key).asDouble }.getOrDefault(0.0)
            }
        }
        return 0.0
    }

    /**
     * Accepts a real JSON array or a string holding an encoded array, since the backend may return
     * either; anything else, or a string that fails to parse, gives an empty list.
     */
    private fun parseImageList(element: JsonElement?): List<String> {
        if (element == null || element.isJsonNull) return emptyList()
        return when {
            element.isJsonArray -> element.asJsonArray.mapNotNull { parseImageElement(it) }
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
                val raw = element.asString
                runCatching {
                    val json = JsonParser.parseString(raw)
                    if (json.isJsonArray) json.asJsonArray.mapNotNull { parseImageElement(it) } else emptyList()
                }.getOrDefault(emptyList())
            }
            else -> emptyList()
        }
    }

    private fun parseImageElement(element: JsonElement): String? {
        return when {
            // Objects without src and arrays inside the list are dropped; a primitive entry is
            // taken as a plain URL.
            element.isJsonObject && element.asJsonObject.has("src") -> element.asJsonObject.get("src").asString
            element.isJsonPrimitive -> element.asString
            else -> null
        }
    }

    /**
     * Like parseImageList, accepts an array or a JSON string holding one; malformed strings give
     * an empty list rather than an error.
     */
    private fun parseNotices(element: JsonElement?): List<ProductNotice> {
        if (element == null || element.isJsonNull) return emptyList()
        val array = when {
            element.isJsonArray -> element.asJsonArray
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
                runCatching { JsonParser.parseString(element.asString).asJsonArray }.getOrNull() ?: return emptyList()
            }
            else -> return emptyList()
        }
        return array.mapNotNull { item ->
            if (!item.isJsonObject) return@mapNotNull null
            val obj = item.asJsonObject
            // A notice without a type is treated as OTHER_RULES.
            val rawType = if (obj.has("type")) obj.get("type").asString else NoticeType.OTHER_RULES.rawValue
            val type = NoticeType.fromRaw(rawType)
            // When key is absent it falls back to the raw type string, which matches how addNotice
            // sets key.
            val key = if (obj.has("key")) obj.get("key").asString else rawType
            val value = if (obj.has("value")) obj.get("value").asString else ""
            val sort = if (obj.has("sort")) obj.get("sort").asInt else 0
            // Sub-items are read for any notice type that has an items array, not only
            // OTHER_RULES.
            val items = if (obj.has("items") && obj.get("items").isJsonArray) {
                obj.getAsJsonArray("items").mapNotNull { entry ->
                    if (!entry.isJsonObject) return@mapNotNull null
                    val itemObj = entry.asJsonObject
                    NoticeItem(
                        text = itemObj.get("text")?.asString ?: "",
                        sort = itemObj.get("sort")?.asInt ?: 0
                    )
                }
            } else emptyList()
            // Unlike parseItems, a notice entry missing fields is still kept, with empty value and
            // sort 0.
            ProductNotice(type = type, key = key, value = value, sort = sort, items = items)
        }
    }

    private fun parseItems(element: JsonElement?): List<GroupBuyProductItem> {
        if (element == null || element.isJsonNull) return emptyList()
        val array = when {
            element.isJsonArray -> element.asJsonArray
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
                // A string that does not parse, or parses to something other than an array, gives
                // an empty list.
                runCatching { JsonParser.parseString(element.asString).asJsonArray }.getOrNull() ?: return emptyList()
            }
            else -> return emptyList()
        }
        return array.mapNotNull { entry ->
            if (!entry.isJsonObject) return@mapNotNull null
            val obj = entry.asJsonObject
            // Entries without itemName are skipped entirely; missing quantity defaults to 1 and
            // other fields to empty or zero.
            GroupBuyProductItem(
                itemName = obj.get("itemName")?.asString ?: return@mapNotNull null,
                itemType = obj.get("itemType")?.asString ?: "",
                itemContent = obj.get("itemContent")?.asString ?: "",
                itemDuration = obj.get("itemDuration")?.asInt ?: 0,
                itemPrice = obj.get("itemPrice")?.asDouble ?: 0.0,
                quantity = obj.get("quantity")?.asInt ?: 1,
                sort = obj.get("sort")?.asInt ?: 0
            )
        }
    }

    private fun parseCarModels(element: JsonElement?): List<GroupBuyCarModel> {
        if (element == null || element.isJsonNull) return emptyList()
        val array = when {
            element.isJsonArray -> element.asJsonArray
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
                runCatching { JsonParser.parseString(element.asString).asJsonArray }.getOrNull() ?: return emptyList()
            }
            else -> return emptyList()
        }
        // Only ids are taken from the stored list; the model details come from allCarModels.
        val ids = array.mapNotNull { item ->
            if (!item.isJsonObject) return@mapNotNull null
            val obj = item.asJsonObject
            // An entry with neither id nor modelId is skipped.
            if (obj.has("id")) obj.get("id").asInt else if (obj.has("modelId")) obj.get("modelId").asInt else null
        }
        // Ids not present in allCarModels are dropped, so with an empty allCarModels the selection
        // is always empty.
        return if (ids.isEmpty()) emptyList() else allCarModels.filter { ids.contains(it.id) }
    }

    /**
     * Keeps digits and only the first dot: "12.3.4a" becomes "12.34", and "-5" becomes "5".
     */
    private fun filterNumber(input: String): String {
        val builder = StringBuilder()
        var hasDot = false
        input.forEach { char ->
            if (char.isDigit()) {
                builder.append(char)
            } else if (char == '.' && !hasDot) {
                builder.append(char)
                hasDot = true
            }
        }
        return builder.toString()
    }

    private fun formatPriceText(value: Double): String {
        // Zero shows as an empty string, so an unset price leaves the input blank.
        if (value == 0.0) return ""
        // Whole values drop the fraction: 99.0 gives "99", while 99.5 gives "99.50".
        return if (value == value.toInt().toDouble()) value.toInt().toString() else String.format("%.2f", value)
    }

    /**
     * Network and file work run on Dispatchers.IO, and any failure in download or upload returns
     * null instead of throwing.
     */
    private suspend fun uploadRemoteImage(context: Context, url: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val temp = downloadToTemp(context, url)
            val uri = Uri.fromFile(temp)
            val key = QiniuUploadManager.uploadUri(context, uri, "groupbuy")
            // The temporary file is deleted once the upload returns a key.
            temp.delete()
            QiniuUploadManager.getFullFileURL(key)
        }.getOrNull()
    }

    private fun downloadToTemp(context: Context, url: String): File {
        // The file goes into the app cache directory, named by the current time in milliseconds.
        val temp = File(context.cacheDir, "gb_edit_${System.currentTimeMillis()}.jpg")
        URL(url).openStream().use { input ->
            FileOutputStream(temp).use { output ->
                input.copyTo(output)
            }
        }
        return temp
    }

    /**
     * Every field is optional so each scraped value can be missing independently; lists default to
     * empty.
     */
    private data class ParsedHtmlData(
        val productName: String? = null,
        val originalPrice: Double? = null,
        val groupPrice: Double? = null,
        val mainImages: List<String> = emptyList(),
        val detailImages: List<String> = emptyList(),
        val validTime: String? = null,
        val reservationRule: String? = null,
        val costDescription: String? = null,
        val items: List<ParsedItem> = emptyList()
    )

    private data class ParsedItem(
        val name: String,
        val price: Double,
        val quantity: Int
    )

    /**
     * Extracts product data from a page's HTML using class-name and text anchors; each regex takes
     * its first match unless noted, and an absent anchor leaves that field null or empty.
     */
    private fun parseHtmlContent(html: String): ParsedHtmlData {
        val mainImages = mutableListOf<String>()
        val detailImages = mutableListOf<String>()

        /**
         * DOT_MATCHES_ALL lets the lazy .*? cross line breaks between the anchor and the first
         * span after it.
         */
        val title = Regex("class=\"info-title-opt\"[^>]*>.*?<span[^>]*>([^<]+)</span>", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.getOrNull(1)?.trim()

        /**
         * Only the digits right after ¥ are captured, so a price written as ¥128.50 gives 128.0.
         */
        val originalPrice = Regex("class=\"v2__origin-price\"[^>]*>.*?<span[^>]*>¥(\\d+)", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.getOrNull(1)?.toDoubleOrNull()

        val groupPrice = Regex("class=\"v2__current-price-value\"[^>]*>.*?<span[^>]*>(\\d+)", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.getOrNull(1)?.toDoubleOrNull()

        /**
         * The image in the active slide is added first so it becomes the main image.
         */
        Regex("swiper-slide-active[^>]*>.*?background-image:\\s*url\\(&quot;(https://.*?)&quot;", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.getOrNull(1)?.let { mainImages.add(cleanUrl(it)) }

        /**
         * This scan covers the whole page, so every background image, including those after the
         * detail marker, is also added to mainImages in order of appearance, skipping duplicates.
         */
        val imageRegex = Regex("background-image:\\s*url\\(&quot;(https://.*?)&quot;", RegexOption.DOT_MATCHES_ALL)
        for (match in imageRegex.findAll(html)) {
            val url = cleanUrl(match.groupValues[1])
            if (!mainImages.contains(url)) mainImages.add(url)
        }

        /**
         * Detail images are those found from the groupon-image-detail marker to the end of the
         * page; without the marker the list stays empty.
         */
        val detailStart = Regex("id=\"groupon-image-detail\"").find(html)?.range?.first ?: -1
        if (detailStart >= 0) {
            val detailHtml = html.substring(detailStart)
            for (match in imageRegex.findAll(detailHtml)) {
                val url = cleanUrl(match.groupValues[1])
                if (!detailImages.contains(url)) detailImages.add(url)
            }
        }

        /**
         * Each notice field is the first span after its Chinese label and class anchor.
         */
        val validTime = Regex("须知[^>]*>.*?class=\"service-info-text-one-line\"[^>]*>.*?<span[^>]*>([^<]+)</span>", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.getOrNull(1)?.trim()

        val reservationRule = Regex("方式[^>]*>.*?class=\"service—limit-info-text-one-line\"[^>]*>.*?<span[^>]*>([^<]+)</span>", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.getOrNull(1)?.trim()

        /**
         * Every match is checked, and the last one containing either character wins.
         */
        var costDescription: String? = null
        for (match in Regex("服务[^>]*>.*?class=\"service-info-text\"[^>]*>.*?<span[^>]*>([^<]+)</span>", RegexOption.DOT_MATCHES_ALL).findAll(html)) {
            val text = match.groupValues.getOrNull(1)?.trim().orEmpty()
            if (text.contains("退") || text.contains("过期")) costDescription = text
        }

        /**
         * Names, prices and quantities are collected as three separate lists and paired by
         * position below.
         */
        val names = Regex("class=\"name_opt_v2\"[^>]*>.*?<span[^>]*>([^<]+)</span>", RegexOption.DOT_MATCHES_ALL)
            .findAll(html).map { it.groupValues[1].trim() }.filter { it.isNotBlank() }.toList()
        val prices = Regex("class=\"price\"[^>]*>.*?<span[^>]*>(\\d+)", RegexOption.DOT_MATCHES_ALL)
            .findAll(html).mapNotNull { it.groupValues.getOrNull(1)?.toDoubleOrNull() }.toList()
        /**
         * Quantities are only captured when written as a number followed by 份 inside parentheses.
         */
        val quantities = Regex("class=\"count_opt\"[^>]*>.*?<span[^>]*>\\((\\d+)\\s*份\\)</span>", RegexOption.DOT_MATCHES_ALL)
            .findAll(html).mapNotNull { it.groupValues.getOrNull(1)?.toIntOrNull() }.toList()

        /**
         * Uses the longest list so no index is lost; with three names and two prices the third
         * item gets price 0.0.
         */
        val maxCount = maxOf(names.size, prices.size, quantities.size)
        val items = buildList {
            for (i in 0 until maxCount) {
                val name = names.getOrNull(i) ?: ""
                val price = prices.getOrNull(i) ?: 0.0
                val qty = quantities.getOrNull(i) ?: 1
                // Positions without a name produce no item, though their price and quantity still
                // occupy that position.
                if (name.isNotBlank()) add(ParsedItem(name, price, qty))
            }
        }

        return ParsedHtmlData(
            productName = title,
            originalPrice = originalPrice,
            groupPrice = groupPrice,
            mainImages = mainImages,
            detailImages = detailImages,
            validTime = validTime,
            reservationRule = reservationRule,
            costDescription = costDescription,
            items = items
        )
    }

    private fun cleanUrl(url: String): String {
        // The captured URLs are still HTML-escaped, so &amp; is turned back into & before the
        // download.
        return url.replace("&quot;", "").replace("&amp;", "&")
    }
}
