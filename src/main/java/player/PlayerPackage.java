/*
 * Builds a new VideoBridgeModule for every React context it is given and registers no view
 * managers; AppStartTest looks this module up by the name VideoBridge.
 */
package player;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.valrotor.VideoBridgeModule;

import java.util.Collections;
import java.util.List;

/** Gives JS the player bridge (VideoBridge). */
public final class PlayerPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new VideoBridgeModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
