/*
 * Guesses whether a buffer holds text by decoding up to 16 UTF-8 code points from a copy of its
 * first 64 bytes, so the buffer itself is never consumed.
 */
package cn.com.talletia.framework.data.extension

import java.io.EOFException

import okio.Buffer

fun Buffer.probablyUtf8(): Boolean {
    try {
        val prefix = Buffer()
        val byteCount = size.coerceAtMost(64)
        this.copyTo(prefix, 0, byteCount)
        for (i in 0 until 16) {
            if (prefix.exhausted()) break
            val codePoint = prefix.readUtf8CodePoint()
            // Any control character other than whitespace marks the data as binary, while tab and
            // newline still pass.
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) return false
        }
        return true
    } catch (e: EOFException) {
        // 截断的 UTF-8 码点，视为非文本
        return false
    }
}
