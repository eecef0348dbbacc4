/*
 * Declares the set of methods JavaScript can call on the module named "CylaLin", and leaves the
 * work to a subclass. Methods marked isBlockingSynchronousMethod return their value straight to
 * the JavaScript caller. The others deliver results through a Promise or Callback. All numeric
 * parameters are doubles because JavaScript passes numbers that way.
 */
package com.cylalin;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeOpusSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "CylaLin";

  public NativeOpusSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void callMeLater(Callback onSuccess, Callback onFailure);

  /**
   * A blocking synchronous method makes the JavaScript caller wait until it returns.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray getNumbers();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getOBject();

  @ReactMethod
  public abstract void promiseNumber(double input, Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String reverseString(String input);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String decodeOpus(String encodedData);

  /**
   * Completes asynchronously; the implementation resolves the promise with a success map carrying
   * the decoder id.
   */
  @ReactMethod
  public abstract void createOpusDecoder(double sampleRate, double channels, Promise promise);

  @ReactMethod
  public abstract void decodeOpusPacket(String base64PacketData, double decoderId, Promise promise);

  /**
   * frameSizeForPlc is the number of concealment samples to generate for one lost packet.
   */
  @ReactMethod
  public abstract void decodeOpusLoss(double decoderId, double frameSizeForPlc, Promise promise);

  @ReactMethod
  public abstract void destroyOpusDecoder(double decoderId, Promise promise);

  @ReactMethod
  public abstract void decodeOpusFile(String filePath, double originalSampleRate, double originalChannels, Promise promise);

  @ReactMethod
  public abstract void decodeOpusData(String base64EncodedData, double originalSampleRate, double originalChannels, Promise promise);

  @ReactMethod
  public abstract void saveDecodedDataAsWav(String pcmId, String outputPath, double sampleRate, double channels, Promise promise);
}
