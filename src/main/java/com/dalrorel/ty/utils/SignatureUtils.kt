/*
 * Builds a request signature from string parameters. It turns them into a sorted query string,
 * appends a key, and hashes the result with MD5 into uppercase hex.
 */
package com.dalrorel.ty.utils

import java.security.MessageDigest

object SignatureUtils {
    // Drops empty/"null"/"nil" values, sorts by key, appends the key and returns the upper-case MD5
    fun generateSignature(params: Map<String, String>): String {
        val filtered = params.filterValues { it.isNotEmpty() && it != "null" && it != "nil" }
        // Keys are sorted by String.compareTo, which is case-sensitive. For example, {b=2, a=1,
        // c=""} drops c and yields "a=1&b=2". Values are not URL-encoded.
        val queryString = filtered.keys.sorted().joinToString("&") { "${it}=${filtered[it]}" }
        val kykey = "YOUR_SIGN_KEY"
        val stringSign = "$queryString&key=$kykey"
        return md5(stringSign).uppercase()
    }

    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
        // Each of the 16 digest bytes, negative ones included, formats as two lowercase hex
        // digits. That gives 32 characters, which generateSignature then uppercases.
        return bytes.joinToString("") { String.format("%02x", it) }
    }
}
