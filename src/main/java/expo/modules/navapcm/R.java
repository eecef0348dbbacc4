package expo.modules.navapcm;

public final class R {
  private R() {
  }

}
