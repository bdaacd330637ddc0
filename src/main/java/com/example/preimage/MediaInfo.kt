/*
 * Holds one media record: a numeric id, a data string and a MIME type.
 */
package com.example.preimage

data class MediaInfo(
    val id: Long,
    val data: String,
    val mimeType: String
)
