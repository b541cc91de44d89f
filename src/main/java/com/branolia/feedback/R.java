package com.branolia.feedback;

public final class R {
  private R() {}
}
