/*
 * Gives JavaScript two calls under the name VideoBridge, both taking a video url. The first asks
 * the shared MoviePlayer to preload the url. The second preloads it and then opens
 * FullscreenVideoActivity, passing the url, orientation flag and sprite config as extras. Both do
 * their work on the UI thread and return nothing to the caller.
 */
package com.valrotor;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public final class VideoBridgeModule extends ReactContextBaseJavaModule {
    public VideoBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "VideoBridge";
    }

    @ReactMethod
    public final void prefetch(final String url) {
        // A null or blank url is dropped silently; the JS caller gets no error.
        if (url == null || StringsKt.isBlank(url)) {
            return;
        }
        // MoviePlayer is only touched on the UI thread, and the JS call does not wait for the
        // preload.
        UiThreadUtil.runOnUiThread(() -> {
            MoviePlayer.Companion.getInstance(getReactApplicationContext()).preload(url);
        });
    }

    @ReactMethod
    public final void startFullscreen(final String url, final boolean isVertical, final String spriteConfig) {
        if (url == null || StringsKt.isBlank(url)) {
            return;
        }
        UiThreadUtil.runOnUiThread(() -> {
            Context reactApplicationContext = getReactApplicationContext();
            // The url is preloaded first, so loading begins before the activity is created.
            MoviePlayer.Companion.getInstance(reactApplicationContext).preload(url);
            Intent intent = new Intent(reactApplicationContext, FullscreenVideoActivity.class);
            intent.putExtra("VIDEO_URL", url);
            intent.putExtra("IS_VERTICAL", isVertical);
            // spriteConfig is passed through unchecked and may be null.
            intent.putExtra("SPRITE_CONFIG", spriteConfig);
            // NEW_TASK is needed because the application context starts the activity, not an
            // activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactApplicationContext.startActivity(intent);
        });
    }
}
