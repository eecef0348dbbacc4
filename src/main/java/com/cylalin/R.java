package com.cylalin;

public final class R {
  private R() {
  }

}
