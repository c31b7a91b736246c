/*
 * Hashes strings to lowercase hex, builds Uris with optional query parameters, and URL-encodes or
 * decodes as UTF-8, giving an empty string when encoding or decoding throws.
 */
package io.fenteno.common

import android.net.Uri

import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Extension functions for String operations.
 */

// Hash functions using MessageDigest
private fun String.hashString(algorithm: String): String {
    val digest = MessageDigest.getInstance(algorithm).digest(this.toByteArray())
    // Each byte becomes two lowercase hex digits, so SHA-256 yields 64 characters.
    return digest.fold("") { hex, byte -> hex + "%02x".format(byte) }
}

fun String.md5(): String = hashString("MD5")

fun String.sha1(): String = hashString("SHA-1")

fun String.sha256(): String = hashString("SHA-256")

fun String.sha512(): String = hashString("SHA-512")

// URL parsing; only non-blank parameter values are appended
fun String?.toUri(vararg params: Pair<String, String?>): Uri? {
    // Null, empty or whitespace-only input gives null rather than an empty Uri.
    if (this.isNullOrBlank()) return null
    return Uri.parse(this)?.let { uri ->
        if (params.isEmpty()) return uri
        val builder = uri.buildUpon()
        params.forEach { (name, value) ->
            if (!value.isNullOrBlank()) {
                // Pairs whose value is null or blank are skipped, so ("q", " ") adds nothing.
                builder.appendQueryParameter(name, value)
            }
        }
        builder.build()
    }
}

fun String.urlDecode(): String = runCatching {
    URLDecoder.decode(this, Charsets.UTF_8.name())
}.getOrDefault("")

fun String?.urlEncode(): String = runCatching {
    URLEncoder.encode(this, Charsets.UTF_8.name())
}.getOrDefault("")
