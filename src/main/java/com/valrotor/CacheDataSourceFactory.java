package com.valrotor;

import P.g_2;

import Q.c_2;
import Q.h_2;
import Q.r_2;

import android.content.Context;

import player.CachedDataSource;

public final class CacheDataSourceFactory implements g_2.a_2 {
    private final Context context;
    private final g_2.a_2 networkFactory;
    private final h_2 cacheKeyFactory;

    public CacheDataSourceFactory(Context context, g_2.a_2 networkFactory, h_2 cacheKeyFactory) {
        this.context = context;
        this.networkFactory = networkFactory;
        this.cacheKeyFactory = cacheKeyFactory;
    }

    @Override
    public g_2 a() {
        r_2 cache = MoviePlayer.Companion.getCache(this.context);
        c_2 cacheSource = new c_2.c_3().d(cache).f(this.networkFactory).e(this.cacheKeyFactory).a();
        g_2 upstreamSource = this.networkFactory.a();
        return new CachedDataSource(cacheSource, upstreamSource);
    }
}
