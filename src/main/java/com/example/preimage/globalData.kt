/*
 * Holds the shared photo list, the current index and the chosen source for the viewer. queryImages
 * fills dataPhotos from MediaManager for the local source, or else by scanning
 * Downloads/nas/upload, where collectMediaFiles turns each image or video into a map with id,
 * name, data path and mimeType. The scan also launches background coroutines that cache Base64
 * thumbnails in nasDataImageMap, keyed by file path, so the list is ready before its thumbnails
 * are. setBackIndex and setNextIndex move showPhotosIndex through dataPhotos with wraparound.
 */
package com.example.preimage

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.util.Base64
import android.util.Log
import com.example.media.MediaManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections
import java.util.LinkedHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object globalData {
    val animTime = 4000L;
    var dataPhotos = emptyList<Map<String, Any>>()
    var showPhotosIndex: Int = 0;
    var clickImageItem: Boolean = false;

    var dataSource = "nas"; //是否使用mediaStore 还是nas

    //图片map 与 缩略图 (written by the scan's background coroutines, so synchronized)
    var nasDataImageMap: MutableMap<String?, String?> = Collections.synchronizedMap(mutableMapOf())

    fun scanMediaFiles(path: String): List<Map<String, Any>> {
        val mediaFiles = mutableListOf<Map<String, Any>>()
        collectMediaFiles(File(path), mediaFiles)
        return mediaFiles
    }

    fun isImageFile(file: File) =
        listOf("jpg", "jpeg", "png").contains(file.extension.lowercase())

    fun isVideoFile(file: File) =
        listOf("mp4", "avi", "mov", "mkv").contains(file.extension.lowercase())

    /**
     * Any value other than local selects nas.
     */
    fun changeSource(source: String) {
        if (source == "local") {
            dataSource = "local";
        } else {
            dataSource = "nas";
        }
    }

    //将图片地址转换为缩略图base64
    fun compressImageToBase64(imagePath: String, quality: Int = 10): String? {
        var bitmap: Bitmap? = null
        try {
            // Load the bitmap from file
            val options = BitmapFactory.Options()
            // The first decode only reads the dimensions into options; the second decodes a sample
            // whose longer side is at most 1024 pixels, not the full-size image.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imagePath, options)
            options.inJustDecodeBounds = false
            // Example: a 4000x3000 photo gives 4000/512 = 7, which the decoder rounds down to the
            // power of two 4, so a 1000x750 bitmap is decoded; a 400-pixel image gives 0, which
            // maxOf raises to 1.
            options.inSampleSize = maxOf(1, maxOf(options.outWidth, options.outHeight) / 512)
            bitmap = BitmapFactory.decodeFile(imagePath, options)

            // Compress the bitmap into a byte array with the given quality
            val outputStream = ByteArrayOutputStream()
            // If decoding fails, the stream stays empty and an empty byte array is encoded, so the
            // caller still gets a string; null comes only from an exception.
            if (bitmap != null) {
                bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    quality,
                    outputStream
                ) // 可以替换为 PNG 格式
            }

            val byteArray = outputStream.toByteArray()

            // Encode the byte array to base64
            return Base64.encodeToString(byteArray, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            // Recycle the bitmap to avoid memory leaks
            if (bitmap != null) {
                bitmap.recycle()
            }
        }
    }


    fun collectMediaFiles(
        dir: File,
        mediaFiles: MutableList<Map<String, Any>>
    ) {
        // listFiles returns null for a missing or unreadable directory, which leaves mediaFiles
        // unchanged, and subdirectories are not entered. The id is the position in the full
        // listing, so for a.jpg, b.txt, c.mp4 the ids are 0 and 2.
        dir.listFiles()?.forEachIndexed { index, file ->

            val mimeType: String?
            // 根据不同文件类型设置 MIME Type
            when {
                isImageFile(file) -> {
                    mimeType = "image"
                    // The thumbnail is built off the caller's thread, so scanMediaFiles returns
                    // before it exists. The check and the put are separate steps, and a null
                    // result is stored, so a later scan tries that file again.
                    GlobalScope.launch {
//                        缓存
                        if (nasDataImageMap[file.path] == null) {
                            nasDataImageMap[file.path] = compressImageToBase64(file.path)
                        }
                    }
                }

                isVideoFile(file) -> {
                    mimeType = "video"
                    GlobalScope.launch {
                        if (nasDataImageMap[file.path] == null) {
                            nasDataImageMap[file.path] =
                                getVideoThumbnailAsBase64(file.path)
                        }
                    }

                }

                else -> {
                    // 不支持的文件类型
                    mimeType = null
                }
            }

            if (mimeType != null) {

                mediaFiles.add(
                    mapOf(
                        "id" to (index.toString()), // 使用索引作为唯一 id
                        "name" to file.name,  // 文件名
                        "data" to file.path, // Direct file path
                        "mimeType" to "$mimeType/${file.extension.lowercase()}" // 设置 MIME 类型
                    )
                )
            }

        }
    }


    fun getVideoThumbnailAsBase64(videoPath: String): String? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)
            // 获取视频的第一帧作为缩略图
            val bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

            // 将缩略图转换为 Base64 字符串
            val byteArrayOutputStream = ByteArrayOutputStream()
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            } // 也可以用 Bitmap.CompressFormat.PNG
            val byteArray = byteArrayOutputStream.toByteArray()
            return Base64.encodeToString(byteArray, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            // 确保释放资源
            retriever.release()
        }
    }


    fun queryImages(context: Activity, source: String) {
        //source nas local这样赋值导入不同的图片列表
        if (source == dataSource) {
            // A repeated call for the same source reuses the loaded list; a different source or an
            // empty list triggers a reload.
            if (dataPhotos.size > 0) return;
        }
        dataSource = source;
        val data: List<Map<String, Any>>;
        if (source == "local") {
            MediaManager.init(context)
            // Only the List part of this cast is checked at runtime; the element types are erased.
            data = MediaManager.getPhotos("ALL", LinkedHashMap()) as List<Map<String, Any>>
        } else {
            val path =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
            val directory = "$path/nas/upload/"

            data = scanMediaFiles(directory)
        }
        Log.w("jh-queryImages", data.toString());
        dataPhotos = data;

    }

    /**
     * With five photos, index 0 becomes 4; any other index drops by one.
     */
    fun setBackIndex() {
        showPhotosIndex =
            if (showPhotosIndex == 0) dataPhotos.size - 1 else--showPhotosIndex
    }

    /**
     * With five photos, index 4 becomes 0; any other index rises by one.
     */
    fun setNextIndex() {
        showPhotosIndex =
            if (showPhotosIndex == dataPhotos.size - 1) 0 else ++showPhotosIndex
    }


    /**
     * Inside this object, this member extension is what isImageFile and isVideoFile use. It
     * returns the text after the last dot, or an empty string when there is no dot, so clip.MP4
     * gives MP4.
     */
    val File.extension: String get() = this.name.substringAfterLast('.', "")
}
