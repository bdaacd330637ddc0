package com.example.media

import java.io.IOException

/**
 * Media is exchanged as string-keyed maps, not typed objects. mediaType may be null for albums,
 * photos and thumbnails but is required for metadata and originals.
 */
interface IMediaStore {

    /**
     * Kinds and media types are strings, and the MEDIA_TYPE_* values are the ones meant for the
     * mediaType parameters.
     */
    companion object {
        const val METADATA_KEY_LOCATION = "LOCATION"
        const val METADATA_KEY_DIMENSION = "DIMENSION"
        //整个屏幕大小的分辨率
        const val FULL_SCREEN_KIND="2"

        //小的分辨率
        const val MINI_KIND="1"
        /**
         * Kind values do not follow size order: FULL_SCREEN_KIND is "2" while MICRO_KIND is "3".
         */
        const val MICRO_KIND="3"

        //文件类型为图像
        const val MEDIA_TYPE_IMAGE ="IMAGE"
        //文件类型为视频
        const val MEDIA_TYPE_VIDEO ="VIDEO"
        //文件类型为所有
        const val MEDIA_TYPE_ALL ="ALL"
    }

    /**
     * Each change arrives as a map of string keys, each mapping to its own field map, or to null
     * when the item is gone.
     */
    interface PhotoListener {
        fun onChange(change: Map<String, Map<String, Any?>?>)
    }

    /**
     * 获取图片相册列表
     */
    fun getAlbums(mediaType: String?): List<Map<String, Any?>>

    /**
     * 获取图片列表
     */
    fun getPhotos(mediaType: String?, option: Map<String, Any>? = null): MutableList<Map<String, Any?>>

    /**
     * 获取图片的缩略图
     *
     * @param mediaType 媒体类型，可根据不同的媒体类型获取对应的缩略图
     * @param id 图片的唯一标识符，用于确定要获取缩略图的图片
     * @param option 可选的配置参数
     */
    fun getThumbnail(mediaType: String?, id: String, option: Map<String, Any?>? = null): Map<String,Any?>

    /**
     * 获取媒体文件的元数据
     * 例如 媒体类型为 image mediaItem = xx 表示根据传入的mediaItem对应的媒体文件来获取其相关元数据。
     *
     * @param mediaType 媒体类型，如"image"等，指定要获取元数据的媒体文件类型
     *@param id 图片的唯一标识符，用于确定要获取元数据的图片
     * @param query 元数据配置参数，用于指定要获取的元数据信息
     * @return 包含元数据键值对的映射，其中键为元数据类型，值为对应的元数据值
     *
     */
    fun getMetadata(mediaType: String,id: String, query: List<String>): Map<String,Any?>

    /**
     * 获取图片原文件
     *
     * @param mediaType 媒体类型，可根据不同的媒体类型获取原文件
     * @param id 图片的唯一标识符，用于确定要获取原文件的图片
     */
    @Throws(IOException::class)
    fun getOriginal(mediaType: String,id: String): Map<String,Any?>

    fun save2Album()

    /**
     * 根据ID删除图片，以传入的参数作为自定义id进行多张图片的移除
     */
    fun deletePhotos(idList: List<String>): Int

    /**
     * 注册Listener
     *
     * @param key 唯一标识符，防止出现重复注册
     * @param listener 图片状态变化的监听器
     */
    fun addPhotoListener(key: String, listener: PhotoListener)
    /**
     * 取消注册Listener
     *
     * @param key 唯一标识符，与注册时保持一致
     */
    fun removePhotoListener(key: String)

}
