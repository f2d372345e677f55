/*
 * Builds each data source the player asks for from two readers. One reads through the shared
 * SimpleCache, uses the given key factory for cache keys, and falls back to the network factory on
 * a miss. The other is a plain network reader. Both readers are handed to a CachedDataSource.
 */
package com.valrotor;

import androidx.media3.datasource.DataSource;

import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.SimpleCache;

import android.content.Context;

import player.CachedDataSource;

public final class CacheDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final DataSource.Factory networkFactory;
    private final CacheKeyFactory cacheKeyFactory;

    public CacheDataSourceFactory(Context context, DataSource.Factory networkFactory, CacheKeyFactory cacheKeyFactory) {
        this.context = context;
        this.networkFactory = networkFactory;
        this.cacheKeyFactory = cacheKeyFactory;
    }

    @Override
    public DataSource createDataSource() {
        // The cache is fetched from MoviePlayer on every call rather than being held in a field.
        SimpleCache cache = MoviePlayer.Companion.getCache(this.context);
        CacheDataSource cacheSource = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(this.networkFactory).setCacheKeyFactory(this.cacheKeyFactory).createDataSource();
        // This is a separate call to the network factory, apart from the upstream that
        // CacheDataSource builds for itself.
        DataSource upstreamSource = this.networkFactory.createDataSource();
        return new CachedDataSource(cacheSource, upstreamSource);
    }
}
