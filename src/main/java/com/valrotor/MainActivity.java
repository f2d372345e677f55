/*
 * Hosts the React Native UI under the component name box001. Each time it comes to the foreground,
 * it reapplies a window brightness stored in the VideoConfig preferences.
 */
package com.valrotor;

import android.content.SharedPreferences;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

public final class MainActivity extends ReactActivity {
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // Fabric is on or off as the default new-architecture entry point reports.
    return new DefaultReactActivityDelegate(
        this,
        getMainComponentName(),
        DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }


  @Override
  protected String getMainComponentName() {
    return "box001";
  }

  @Override
  protected void onResume() {
    super.onResume();
    SharedPreferences prefs = getSharedPreferences("VideoConfig", MODE_PRIVATE);
    // A value of -1 marks that nothing was saved; any value at or above zero, including 0, is
    // applied.
    float savedBrightness = prefs.getFloat("last_brightness", -1.0f);
    if (savedBrightness >= 0) {
      WindowManager.LayoutParams params = getWindow().getAttributes();
      params.screenBrightness = savedBrightness;
      // The changed params only reach the window once they are set back.
      getWindow().setAttributes(params);
    }
  }
}
