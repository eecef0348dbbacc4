/*
 * Registers one native module with React Native. The info provider advertises it under
 * NativeOpusSpec.NAME, and getModule builds it when that name is asked for.
 */
package com.cylalin;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.Collections;

public final class CylaLinPackage extends BaseReactPackage {
  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // Any other name yields null, and each matching call builds a new module instance.
    return NativeOpusSpec.NAME.equals(name) ? new CylaLinModule(reactContext) : null;
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    // The flags, in order, mean: no override of an existing module, no eager init, not a C++
    // module, and a TurboModule (the test checks the last one through isTurboModule).
    return () -> Collections.singletonMap(
      NativeOpusSpec.NAME,
      new ReactModuleInfo(
        NativeOpusSpec.NAME,
        CylaLinModule.class.getName(),
        false,
        false,
        false,
        true
      )
    );
  }
}
