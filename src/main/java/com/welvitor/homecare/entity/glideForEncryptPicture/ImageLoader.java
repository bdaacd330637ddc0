package com.welvitor.homecare.entity.glideForEncryptPicture;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lib.zte.base.utils.UnsafeOkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Glide loader of a Picture: fetches its URL and, when it is encrypted, decrypts the bytes with its
 * key (AES/ECB/PKCS5Padding) before Glide decodes them.
 */
public class ImageLoader implements ModelLoader<Picture, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull Picture picture, int width, int height, @NonNull Options options) {
        return new LoadData<>(new ObjectKey(picture), new Fetcher(picture));
    }

    @Override
    public boolean handles(@NonNull Picture picture) {
        return true;
    }

    private static class Fetcher implements DataFetcher<InputStream> {
        private final Picture picture;
        private volatile Call call;

        Fetcher(Picture picture) {
            this.picture = picture;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            call = UnsafeOkHttpClient.getUnsafeOkHttpClient().newCall(new Request.Builder().url(picture.getUrl()).build());
            try (Response response = call.execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new java.io.IOException("HTTP " + response.code());
                }
                byte[] bytes = response.body().bytes();
                if (picture.getEncryptMethod() != 0) {
                    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(picture.getKey(), "AES"));
                    bytes = cipher.doFinal(bytes);
                }
                callback.onDataReady(new ByteArrayInputStream(bytes));
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
            Call c = call;
            if (c != null) {
                c.cancel();
            }
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }

    public static class Factory implements ModelLoaderFactory<Picture, InputStream> {
        @NonNull
        @Override
        public ModelLoader<Picture, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new ImageLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
