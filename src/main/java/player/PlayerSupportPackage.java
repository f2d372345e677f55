/*
 * Like PlayerPackage, returns one new module per call, here ChannelModule, and no view managers;
 * AppStartTest expects ChannelModule to be the last module name the host's packages yield.
 */
package player;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.valrotor.ChannelModule;

import java.util.Collections;
import java.util.List;

/** Gives JS the modules beside the player: ChannelModule. */
public final class PlayerSupportPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new ChannelModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
