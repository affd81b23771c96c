/*
 * Captures the generic List<WrapModel> type so that Gson can deserialize JSON arrays into it.
 */
package com.dalrorel.ty.viewmodel

import com.google.gson.reflect.TypeToken
import com.dalrorel.ty.data.api.WrapModel

internal class WrapModelListType : TypeToken<List<WrapModel>>()
