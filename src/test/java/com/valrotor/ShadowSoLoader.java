/*
 * Replaces SoLoader.init under Robolectric: each call is counted in initCalls and switches
 * SoLoader to test mode, so the real init never runs.
 */
package com.valrotor;

import android.content.Context;

import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** React Native's native libraries can't load on the JVM: SoLoader runs in its own test mode. */
@Implements(SoLoader.class)
public class ShadowSoLoader {
  static int initCalls;

  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {
    initCalls++;
    SoLoader.setInTestMode();
  }
}
