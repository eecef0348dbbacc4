/*
 * Runs the module under Robolectric and checks the promise results it resolves. A helper captures
 * each resolved value synchronously, and failures are expected to resolve as maps with success
 * false and an error message rather than to reject. The tests cover package registration, the
 * sample calls, the fixed-error calls, a decoded packet stream whose frames must be audible,
 * libopus errors, and how destroy and invalidate affect decoder IDs.
 */
package com.cylalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.model.ReactModuleInfo;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class CylaLinModuleTest {
  private final CylaLinPackage reactPackage = new CylaLinPackage();
  private ReactApplicationContext context;
  private NativeOpusSpec module;

  @Before
  public void setUp() {
    // Robolectric supplies the Application, and setUp gives each test a new context and module, so
    // decoder IDs never carry over between tests.
    context = new BridgeReactContext(RuntimeEnvironment.getApplication());
    module = (NativeOpusSpec) reactPackage.getModule(NativeOpusSpec.NAME, context);
  }

  /**
   * Runs the call with a promise that stores the resolved value in a one-slot array and fails the
   * test on rejection. It returns null if nothing resolves during the call. The cast to T is
   * unchecked, so a wrong type shows up as a ClassCastException at the caller.
   */
  @SuppressWarnings("unchecked")
  private static <T> T resolved(Consumer<Promise> call) {
    final Object[] value = new Object[1];
    call.accept(new PromiseImpl(args -> value[0] = args[0], args -> fail("rejected")));
    return (T) value[0];
  }

  private static void assertFailure(String error, ReadableMap result) {
    assertFalse(result.getBoolean("success"));
    assertEquals(error, result.getString("error"));
  }

  /**
   * Checks the TurboModule flag set by CylaLinPackage, and that an unknown name gets null.
   */
  @Test
  public void packageRegistersTheTurboModule() {
    final ReactModuleInfo info =
      reactPackage.getReactModuleInfoProvider().getReactModuleInfos().get("CylaLin");
    assertTrue(info.isTurboModule());
    assertEquals(CylaLinModule.class.getName(), info.className());
    assertEquals("CylaLin", module.getName());
    assertNull(reactPackage.getModule("Other", context));
  }

  @Test
  public void sampleCallsAnswerWhatTheModuleWrites() {
    assertEquals("olleh", module.reverseString("hello"));
    assertEquals("Decoded: abc", module.decodeOpus("abc"));
    final ReadableArray numbers = module.getNumbers();
    assertEquals(10, numbers.size());
    assertEquals(9, numbers.getInt(9));
    assertEquals("success", module.getOBject().getString("result"));
    // The explicit <Double> gives resolved a concrete type, so the result unboxes for the double
    // assertEquals; a delta of 0 demands exactly 4.5.
    assertEquals(4.5, this.<Double>resolved(promise -> module.promiseNumber(4.5, promise)), 0);
    final boolean[] called = new boolean[1];
    // called is checked right after the call, so onSuccess must run before callMeLater returns.
    module.callMeLater(args -> called[0] = true, args -> fail("onFailure"));
    assertTrue(called[0]);
  }

  /**
   * These three methods resolve with fixed error messages instead of doing any work.
   */
  @Test
  public void unusedCallsAnswerTheirOwnErrors() {
    assertFailure("File decoding is not used by Nabz.",
      resolved(promise -> module.decodeOpusFile("a.opus", 48000, 1, promise)));
    assertFailure("Multi-packet decoding is not used by Nabz.",
      resolved(promise -> module.decodeOpusData("AA==", 48000, 1, promise)));
    assertFailure("Nabz creates the reviewed WAV in its shared application layer.",
      resolved(promise -> module.saveDecodedDataAsWav("id", "out.wav", 48000, 1, promise)));
  }

  /**
   * Numbers cross the bridge as doubles, so the ID is kept as a double.
   */
  private double createDecoder(int sampleRate, int channels) {
    final ReadableMap created =
      resolved(promise -> module.createOpusDecoder(sampleRate, channels, promise));
    assertTrue(created.getBoolean("success"));
    return created.getDouble("decoderId");
  }

  @Test
  public void decodesAStreamOfPackets() throws Exception {
    final double decoderId = createDecoder(48000, 1);
    final String packets;
    // The resource holds one packet per line, and an empty line stands for a lost packet.
    try (InputStream in = getClass().getResourceAsStream("/tone-packets.txt")) {
      packets = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
    }
    for (String packet : packets.split("\n")) {
      final ReadableMap decoded = resolved(promise -> {
        if (packet.isEmpty()) {
          // 960 samples is one 20 ms frame at 48000 Hz, the same count every decoded packet must
          // report below.
          module.decodeOpusLoss(decoderId, 960, promise);
        } else {
          module.decodeOpusPacket(packet, decoderId, promise);
        }
      });
      assertTrue(decoded.getBoolean("success"));
      assertEquals(960, decoded.getInt("samplesDecoded"));
      // The samples come as 16-bit little-endian PCM; flags 0 is Base64.DEFAULT.
      final ShortBuffer pcm = ByteBuffer.wrap(Base64.decode(decoded.getString("decodedDataBase64"), 0))
        .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
      int peak = 0;
      while (pcm.hasRemaining()) {
        peak = Math.max(peak, Math.abs(pcm.get()));
      }
      // A peak above 1000 out of 32767 rules out silence, so concealed frames must also carry
      // audible sound.
      assertTrue("silence from packet " + packet, peak > 1000);
    }
    assertTrue(this.<ReadableMap>resolved(promise -> module.destroyOpusDecoder(decoderId, promise))
      .getBoolean("success"));
    // After destroy, the same ID is answered as unknown.
    assertFailure("Invalid decoder ID",
      resolved(promise -> module.decodeOpusPacket(packets.split("\n")[0], decoderId, promise)));
  }

  @Test
  public void decoderErrorsAnswerFailure() {
    // libopus accepts only 8, 12, 16, 24 or 48 kHz, so 44100 fails the decoder configuration.
    assertFailure("libopus rejected the decoder configuration",
      resolved(promise -> module.createOpusDecoder(44100, 1, promise)));
    final double decoderId = createDecoder(48000, 2);
    assertFailure("libopus could not decode the packet",
      resolved(promise -> module.decodeOpusPacket("Aw==", decoderId, promise)));
    // At 48 kHz, concealment needs a multiple of a 2.5 ms frame (120 samples). 100 fails, while
    // 480 (10 ms) below succeeds.
    assertFailure("libopus packet-loss concealment failed",
      resolved(promise -> module.decodeOpusLoss(decoderId, 100, promise)));
    // Destroying an ID that was never created still answers success, and decoderId stays usable,
    // as the next concealment shows.
    assertTrue(this.<ReadableMap>resolved(promise -> module.destroyOpusDecoder(decoderId + 1, promise))
      .getBoolean("success"));
    final ReadableMap concealed = resolved(promise -> module.decodeOpusLoss(decoderId, 480, promise));
    assertEquals(480, concealed.getInt("samplesDecoded"));
    // After invalidate, the earlier ID is answered as invalid.
    module.invalidate();
    assertFailure("Invalid decoder ID",
      resolved(promise -> module.decodeOpusLoss(decoderId, 480, promise)));
  }
}
