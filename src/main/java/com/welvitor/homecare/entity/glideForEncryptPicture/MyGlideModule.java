/*
 * Configures the app-wide Glide image loader. applyOptions sets up three things: a 200 MB internal
 * disk cache named "glide", a memory cache and a bitmap pool sized from the heap, and named
 * source, disk-cache and animation thread pools. registerComponents lets Picture models load as an
 * InputStream through ImageLoader ahead of the built-in loaders. It also routes GlideUrl requests
 * through an OkHttp-backed loader. Manifest parsing is turned off, so Glide does not scan the
 * manifest for older-style modules.
 */
package com.welvitor.homecare.entity.glideForEncryptPicture;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.tencent.mars.xlog.Log;

import java.io.InputStream;

import lib.zte.base.utils.UnsafeOkHttpClient;

/**
 * The annotation lets Glide's annotation processor find this module at build time; an app should
 * declare only one AppGlideModule.
 */
@GlideModule
public class MyGlideModule extends AppGlideModule {
    private String TAG = "MyGlideModule";
    private String DEFAULT_SOURCE_EXECUTOR_NAME = "zte-source";
    /**
     * Passed to setThreadTimeoutMillis, so this is a 30 ms thread timeout shared by all three
     * pools.
     */
    private Long DEFAULT_TIME_OUT =  30L;
    private String DEFAULT_DISK_CACHE_EXECUTOR_NAME = "disk-cache";
    private String DEFAULT_ANIMATION_EXECUTOR_NAME = "animation";
    private int DEFAULT_DISK_CACHE_EXECUTOR_THREADS = 1;

    // 定义的自定义大小的缓存目录
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        //设置本地缓存的路径和大小
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "glide", 200 * 1024 * 1024));
        //设置内存的大小
        int memoryCacheSizeBytes = (int) Runtime.getRuntime().maxMemory() / 8;
        // The memory cache and bitmap pool each get the same budget of one eighth of max heap. For
        // example, a 256 MB heap gives 32 MB apiece, up to a quarter of the heap together.
        builder.setMemoryCache(new LruResourceCache(memoryCacheSizeBytes));
        builder.setBitmapPool(new LruBitmapPool(memoryCacheSizeBytes));
        //设置glide线程池
        int bestThreadCount = GlideExecutor.calculateBestThreadCount();
        // This one computed count sizes both the source pool and the animation pool.
        Log.d(TAG, "applyOptions bestThreadCount="+bestThreadCount);
        builder.setSourceExecutor(
                GlideExecutor.newSourceBuilder()
                        .setThreadCount(bestThreadCount)
                        .setName(DEFAULT_SOURCE_EXECUTOR_NAME)
                        .setThreadTimeoutMillis(DEFAULT_TIME_OUT)
                        .build());
        // The disk cache pool uses DEFAULT_DISK_CACHE_EXECUTOR_THREADS, which is one thread, so
        // disk cache work runs one task at a time.
        builder.setDiskCacheExecutor(
                GlideExecutor.newDiskCacheBuilder()
                        .setThreadCount(DEFAULT_DISK_CACHE_EXECUTOR_THREADS)
                        .setName(DEFAULT_DISK_CACHE_EXECUTOR_NAME)
                        .setThreadTimeoutMillis(DEFAULT_TIME_OUT)
                        .build());
        builder.setAnimationExecutor(
                GlideExecutor.newAnimationBuilder()
                        .setThreadTimeoutMillis(DEFAULT_TIME_OUT)
                        .setName(DEFAULT_ANIMATION_EXECUTOR_NAME)
                        .setThreadCount(bestThreadCount).build()
        );
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // prepend places this loader before any existing Picture loaders, so it is tried first.
        registry.prepend(Picture.class, InputStream.class, new ImageLoader.Factory());
        //GlideUrl请求改由okHttp加载
        registry.replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(UnsafeOkHttpClient.getUnsafeOkHttpClient()));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
