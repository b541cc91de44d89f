package com.branolia.pocket;

public final class R {
  private R() {}
}
