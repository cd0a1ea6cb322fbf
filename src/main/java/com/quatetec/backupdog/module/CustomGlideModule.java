/*
 * Configures Glide so its disk cache sits in the app's external cache directory, in a folder named
 * "Glide", capped at CACHE_SIZE bytes.
 */
package com.quatetec.backupdog.module;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

public class CustomGlideModule implements GlideModule {

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, the cap passed to the cache factory.
     */
    private static int CACHE_SIZE = 100 * 1024 * 1024; // 100MB

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // custom the cache size
        builder.setDiskCache(new ExternalCacheDiskCacheFactory(context, "Glide", CACHE_SIZE));
    }
}
