/*
 * Bridges JavaScript calls to a native Opus decoding library through JNI, and also holds a few
 * simple sample methods. createOpusDecoder gets a decoder id from native code and records its
 * channel count in decoderChannels. decodeOpusPacket and decodeOpusLoss use that map both to
 * accept the id and to turn output bytes into a sample count. destroyOpusDecoder and invalidate
 * free the native decoders and drop their entries. Every promise-based method resolves with a map
 * whose "success" flag reports the outcome, and never rejects, so callers must check that flag.
 */
package com.cylalin;

import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@ReactModule(name = NativeOpusSpec.NAME)
public final class CylaLinModule extends NativeOpusSpec {
  static {
    // Runs once when the class is initialised, before any native method can be called; if the
    // library cannot be loaded, class initialisation fails.
    System.loadLibrary("react-native-opus-jni");
  }

  /**
   * Maps each live native decoder id to the channel count it was created with. ConcurrentHashMap
   * lets bridge calls and invalidate read and change it from different threads without extra
   * locking.
   */
  private final Map<Long, Integer> decoderChannels = new ConcurrentHashMap<>();

  public CylaLinModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String reverseString(String input) {
    return new StringBuilder(input).reverse().toString();
  }

  @Override
  public WritableArray getNumbers() {
    final WritableArray numbers = Arguments.createArray();
    for (int index = 0; index < 10; ++index) {
      numbers.pushInt(index);
    }
    return numbers;
  }

  @Override
  public WritableMap getOBject() {
    final WritableMap value = Arguments.createMap();
    value.putString("result", "success");
    return value;
  }

  @Override
  public void promiseNumber(double input, Promise promise) {
    promise.resolve(input);
  }

  @Override
  public void callMeLater(Callback onSuccess, Callback onFailure) {
    onSuccess.invoke();
  }

  @Override
  public String decodeOpus(String encodedData) {
    return "Decoded: " + encodedData;
  }

  @Override
  public void createOpusDecoder(
    double requestedSampleRate,
    double requestedChannels,
    Promise promise
  ) {
    // JavaScript numbers arrive as doubles, and the casts truncate toward zero: 48000.0 becomes
    // 48000 and 1.9 becomes 1.
    final int channels = (int) requestedChannels;
    final int sampleRate = (int) requestedSampleRate;
    try {
      final long decoderId = nativeCreateDecoder(sampleRate, channels);
      // A zero or negative id from native code is treated as a rejected configuration.
      if (decoderId <= 0L) {
        throw new IllegalStateException("libopus rejected the decoder configuration");
      }
      // The channel count is kept so later decodes can work out samples per channel.
      decoderChannels.put(decoderId, channels);

      final WritableMap result = Arguments.createMap();
      result.putBoolean("success", true);
      // The id goes back to JavaScript as a number and is cast back to long when it returns in
      // later calls.
      result.putDouble("decoderId", decoderId);
      promise.resolve(result);
    } catch (Throwable error) {
      // Catching Throwable also turns native linkage errors into a failure result instead of an
      // exception across the bridge.
      promise.resolve(failure(error));
    }
  }

  @Override
  public void decodeOpusPacket(
    String base64PacketData,
    double requestedDecoderId,
    Promise promise
  ) {
    final long decoderId = (long) requestedDecoderId;
    try {
      // An unknown or already destroyed id fails here, before native code is reached.
      final Integer channels = decoderChannels.get(decoderId);
      if (channels == null) {
        throw new IllegalStateException("Invalid decoder ID");
      }

      // A malformed Base64 string throws IllegalArgumentException, which the catch below turns
      // into a failure result.
      final byte[] packet = Base64.decode(base64PacketData, Base64.DEFAULT);
      final byte[] decoded = nativeDecodePacket(packet, decoderId);
      if (decoded == null || decoded.length == 0) {
        throw new IllegalStateException("libopus could not decode the packet");
      }

      final WritableMap result = Arguments.createMap();
      result.putBoolean("success", true);
      result.putString("decodedDataBase64", Base64.encodeToString(decoded, Base64.NO_WRAP));
      // The output is read as 16-bit interleaved PCM, so samples per channel are bytes / (channels
      // × 2); for example, 1920 bytes of stereo gives 1920 / 4 = 480.
      result.putInt("samplesDecoded", decoded.length / (channels * Short.BYTES));
      promise.resolve(result);
    } catch (Throwable error) {
      promise.resolve(failure(error));
    }
  }

  @Override
  public void decodeOpusLoss(
    double requestedDecoderId,
    double requestedFrameSize,
    Promise promise
  ) {
    final long decoderId = (long) requestedDecoderId;
    final int frameSize = (int) requestedFrameSize;
    try {
      final Integer channels = decoderChannels.get(decoderId);
      if (channels == null) {
        throw new IllegalStateException("Invalid decoder ID");
      }

      // Asks native code to generate frameSize samples of concealment audio in place of a lost
      // packet.
      final byte[] decoded = nativeDecodeLoss(frameSize, decoderId);
      if (decoded == null || decoded.length == 0) {
        throw new IllegalStateException("libopus packet-loss concealment failed");
      }

      final WritableMap result = Arguments.createMap();
      result.putBoolean("success", true);
      result.putString("decodedDataBase64", Base64.encodeToString(decoded, Base64.NO_WRAP));
      result.putInt("samplesDecoded", decoded.length / (channels * Short.BYTES));
      promise.resolve(result);
    } catch (Throwable error) {
      promise.resolve(failure(error));
    }
  }

  @Override
  public void destroyOpusDecoder(double requestedDecoderId, Promise promise) {
    final long decoderId = (long) requestedDecoderId;
    try {
      // No map check happens here, so any id reaches native code. If the native call throws, the
      // map entry is kept and a failure result is returned.
      nativeDestroyDecoder(decoderId);
      decoderChannels.remove(decoderId);
      final WritableMap result = Arguments.createMap();
      result.putBoolean("success", true);
      promise.resolve(result);
    } catch (Throwable error) {
      promise.resolve(failure(error));
    }
  }

  @Override
  public void decodeOpusFile(
    String filePath,
    double originalSampleRate,
    double originalChannels,
    Promise promise
  ) {
    // Resolves with success false and a fixed message instead of rejecting.
    promise.resolve(unsupported("File decoding is not used by Nabz."));
  }

  @Override
  public void decodeOpusData(
    String base64EncodedData,
    double originalSampleRate,
    double originalChannels,
    Promise promise
  ) {
    promise.resolve(unsupported("Multi-packet decoding is not used by Nabz."));
  }

  @Override
  public void saveDecodedDataAsWav(
    String pcmId,
    String outputPath,
    double sampleRate,
    double channels,
    Promise promise
  ) {
    promise.resolve(unsupported("Nabz creates the reviewed WAV in its shared application layer."));
  }

  @Override
  public void invalidate() {
    // Frees every decoder still registered, then clears the map, so ids from before this call are
    // no longer accepted.
    for (Long decoderId : decoderChannels.keySet()) {
      nativeDestroyDecoder(decoderId);
    }
    decoderChannels.clear();
    super.invalidate();
  }

  /**
   * When the error has no message, its simple class name is used instead, e.g.
   * "NullPointerException".
   */
  private static WritableMap failure(Throwable error) {
    final WritableMap result = Arguments.createMap();
    result.putBoolean("success", false);
    result.putString(
      "error",
      error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName()
    );
    return result;
  }

  private static WritableMap unsupported(String message) {
    final WritableMap result = Arguments.createMap();
    result.putBoolean("success", false);
    result.putString("error", message);
    return result;
  }

  /**
   * These four static methods are implemented in the library loaded above; decoders are identified
   * only by the long id.
   */
  private static native long nativeCreateDecoder(int sampleRate, int channels);

  private static native byte[] nativeDecodePacket(byte[] packet, long decoderId);

  private static native byte[] nativeDecodeLoss(int frameSize, long decoderId);

  private static native void nativeDestroyDecoder(long decoderId);
}
