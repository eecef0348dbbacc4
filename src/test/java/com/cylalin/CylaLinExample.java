/*
 * Acts as the app does: it takes the module name from the package's info map, builds the module,
 * calls each method once and prints every answer. Inputs come from the system properties text,
 * sampleRate, number, channels and packets. After the sample calls, it creates a decoder and reads
 * its ID from the last resolved value. It then feeds each line of the packets file to the packet
 * or loss call, and finally destroys the decoder and invalidates the module.
 */
package com.cylalin;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the app's side: finds "CylaLin" as React Native does and calls each method once. */
@RunWith(RobolectricTestRunner.class)
public final class CylaLinExample {
  /**
   * Holds the value of the most recently resolved promise. Reading it right after
   * createOpusDecoder only works if that promise resolves before the call returns.
   */
  private Object last;

  /**
   * Builds a promise that prints the resolved or rejected value, tagged with the method name, and
   * records resolved values in last.
   */
  private Promise print(String method) {
    return new PromiseImpl(
      args -> System.out.println(method + ": " + (last = args[0])),
      args -> System.out.println(method + " rejected: " + args[0])
    );
  }

  @Test
  public void run() throws Exception {
    final CylaLinPackage reactPackage = new CylaLinPackage();
    // The package registers a single name, so the first key is the module's name.
    final String name = reactPackage.getReactModuleInfoProvider().getReactModuleInfos().keySet().iterator().next();
    final NativeOpusSpec module = (NativeOpusSpec) reactPackage.getModule(
      name, new BridgeReactContext(RuntimeEnvironment.getApplication()));
    // Each input can be set as, for example, -DsampleRate=16000; text defaults to empty and the
    // sample rate to 48000.
    final String text = System.getProperty("text", "");
    final double sampleRate = Double.parseDouble(System.getProperty("sampleRate", "48000"));

    System.out.println("reverseString: " + module.reverseString(text));
    System.out.println("decodeOpus: " + module.decodeOpus(text));
    System.out.println("getNumbers: " + module.getNumbers());
    System.out.println("getOBject: " + module.getOBject());
    module.promiseNumber(Double.parseDouble(System.getProperty("number", "0")), print("promiseNumber"));
    module.callMeLater(
      args -> System.out.println("callMeLater: onSuccess"),
      args -> System.out.println("callMeLater: onFailure"));
    module.decodeOpusFile(System.getProperty("packets"), sampleRate, 1, print("decodeOpusFile"));
    module.decodeOpusData("", sampleRate, 1, print("decodeOpusData"));
    module.saveDecodedDataAsWav("", "out.wav", sampleRate, 1, print("saveDecodedDataAsWav"));

    module.createOpusDecoder(
      sampleRate, Double.parseDouble(System.getProperty("channels", "1")), print("createOpusDecoder"));
    // A failed create leaves decoderId at 0, and the loop still runs with that ID, printing
    // whatever the module answers.
    final double decoderId = ((ReadableMap) last).getBoolean("success") ? ((ReadableMap) last).getDouble("decoderId") : 0;
    for (String packet : Files.readAllLines(Paths.get(System.getProperty("packets")))) {
      // An empty line marks a lost packet. sampleRate / 50 is a 20 ms frame in samples: 48000 / 50
      // = 960.
      if (packet.isEmpty()) {
        // A lost packet: conceal one 20 ms frame.
        module.decodeOpusLoss(decoderId, sampleRate / 50, print("decodeOpusLoss"));
      } else {
        module.decodeOpusPacket(packet, decoderId, print("decodeOpusPacket"));
      }
    }
    // The decoder is destroyed before the module is invalidated, so each release is printed on its
    // own.
    module.destroyOpusDecoder(decoderId, print("destroyOpusDecoder"));
    module.invalidate();
  }
}
