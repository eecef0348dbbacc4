// Stand-in for React Native's C++ runtime, which exists only inside an Android app: a Robolectric
// shadow of Arguments whose maps and arrays are React Native's own plain-Java JavaOnlyMap and JavaOnlyArray.
package com.cylalin.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  protected static WritableArray createArray() {
    // Real React Native returns a WritableNativeArray here.
    return new JavaOnlyArray();
  }

  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
