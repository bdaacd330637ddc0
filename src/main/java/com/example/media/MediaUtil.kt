package com.example.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object MediaUtil {
    /**
     * 将bitmap转为字符串(base64)
     * @param src
     * @param recycle 是否需要回收
     * @return base64字符串
     */
    @Throws(IOException::class)
    fun bitmapToBase64(
        src: Bitmap,
        recycle: Boolean = true
    ): String {
        val os = ByteArrayOutputStream()
        // JPEG has no alpha channel, so transparent pixels lose their transparency.
        src.compress(Bitmap.CompressFormat.JPEG, 100, os)
        // Base64.DEFAULT inserts line breaks; base64ToBitmap decodes with the same flag, so the
        // round trip holds.
        val base64 = Base64.encodeToString(os.toByteArray(), Base64.DEFAULT)
        os.flush()
        os.close()
        // With the default recycle = true, the caller must not touch src after this returns.
        if (recycle && !src.isRecycled) {
            src.recycle()
        }
        return base64
    }
    /**
     * 将字符串(base64)转为bitmap
     * @param base64String  base64字符串
     * @return bitmap
     */
    fun base64ToBitmap(base64String: String): Bitmap {
        val bytes: ByteArray = android.util.Base64.decode(base64String, android.util.Base64.DEFAULT)
        // Input that is not an image makes decodeByteArray return null, which fails the non-null
        // return type with an exception.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }


    /**
     * 缩放图片
     *
     * @param src       源图片
     * @param newWidth  新宽度
     * @param newHeight 新高度
     * @param recycle   是否回收
     * @return 缩放后的图片
     */
    fun compressByScale(
        src: Bitmap,
        newWidth: Int,
        newHeight: Int,
        recycle: Boolean = true
    ): Bitmap {
        val ret: Bitmap = Bitmap.createScaledBitmap(src, newWidth, newHeight, true)
        // createScaledBitmap may return src itself when the size is unchanged; recycling it then
        // would destroy the result.
        if (recycle && !src.isRecycled && ret != src) src.recycle()
        return ret
    }

    @Throws(NoSuchAlgorithmException::class)
    fun calculateStringSHA256(inputString: String): String {
        // 创建MessageDigest实例
        val digest = MessageDigest.getInstance("SHA-256")
        // 将字符串转换为字节数组
        val inputBytes = inputString.toByteArray(StandardCharsets.UTF_8)
        // 更新消息摘要的内容
        digest.update(inputBytes)
        // 计算摘要
        val hashBytes = digest.digest()
        // 将字节数组转换为十六进制字符串
        val hexString = StringBuilder()
        for (byteValue in hashBytes) {
            // A negative byte is formatted as unsigned, so every byte gives two lowercase hex
            // digits, 64 characters in total.
            hexString.append(String.format("%02x", byteValue))
        }
        // 返回计算得到的 SHA-256 值
        return hexString.toString()
    }

    /**
     * 保存图片到文件夹
     * @param context 上下文
     * @param bitmapImage 图片
     * @param imageName 图片名称
     * @return 是否已保存
     */
    fun save2FilesDir(context: Context, bitmapImage: Bitmap, imageName: String, recycle: Boolean = true): Boolean {
        // The media directory is created when missing. Returns false when the image was not written.
        val file = File("${context.filesDir}/media/", "${imageName}.jpg")
        try {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { fos ->
            // Use the compress method on the BitMap object to write image to the OutputStream
                if (!bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos)) return false
                fos.flush()
                // The bitmap is recycled only after a successful write.
                if (recycle && !bitmapImage.isRecycled) {
                    bitmapImage.recycle()
                }
            }
        } catch (e: Throwable) {
            return false
        }
        return true
    }

    /**
     * 获取文件夹中的图片
     * @param context 上下文
     * @param imageName 图片名称
     * @return 图片
     */
    fun getBitmapFromFilesDir(context: Context, imageName: String?) : Bitmap?{
        //判断文件是否存在
        val imageFile = File("${context.filesDir}/media/", "${imageName}.jpg")
        // A null imageName turns into the file name "null.jpg".
        var bitmap: Bitmap?
        if (!imageFile.exists()) return null
        try {
            // decodeFile returns null for data it cannot decode, so null means either missing or
            // unreadable.
            bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
        } catch (e: Throwable) {
            bitmap = null
        }
        return bitmap
    }

}
