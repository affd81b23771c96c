// Stand-in for the app's backend: the upload host of QiniuUploadManager. GET /pub/qiniu hands out an upload token
// and the domain files are served from; the multipart POST (token, key, file) stores the file in memory and answers
// {"key": ..}; GET files/<key> serves the bytes back.
package com.dalrorel.ty.stubs.server

import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

fun Router.uploadRoutes() {
    get("pub/qiniu") { call ->
        val token = call.state.randomToken().also { call.state.uploadTokens += it }
        mapOf("token" to token, "domian" to call.state.fileUrl)
    }

    post("upload") { call ->
        val fields = mutableMapOf<String, String>()
        var file: ByteArray? = null
        val contentType = call.request.getHeader("Content-Type") ?: ""
        if (contentType.startsWith("multipart/")) {
            val reader = MultipartReader(call.body.toResponseBody(contentType.toMediaType()))
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("\\bname=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")?.groupValues?.get(1)
                if (name == "file") file = part.body.readByteArray() else if (name != null) fields[name] = part.body.readUtf8()
            }
        }
        val key = fields["key"]?.takeIf { it.isNotBlank() }
        when {
            // Only membership among the tokens handed out by pub/qiniu is checked; Qiniu instead
            // verifies a signed upload policy.
            fields["token"] !in call.state.uploadTokens -> qiniuReply(401, JsonObject().apply { addProperty("error", "bad token") })
            file == null || key == null -> qiniuReply(400, JsonObject().apply { addProperty("error", "file or key not specified") })
            else -> {
                call.state.files[key] = BackendState.StoredFile(file, call.state.contentTypeOf(key))
                // Qiniu's form upload also returns the file's hash; this stub answers with the key
                // alone.
                qiniuReply(200, JsonObject().apply { addProperty("key", key) })
            }
        }
    }

    get("files/{key...}") { call ->
        val stored = call.state.files[call.param("key")]
        if (stored == null) MockResponse().setResponseCode(404)
        else MockResponse().setHeader("Content-Type", stored.contentType).setBody(Buffer().write(stored.bytes))
    }
}

private fun qiniuReply(code: Int, body: JsonObject) =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
