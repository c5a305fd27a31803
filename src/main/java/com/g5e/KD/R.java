package com.g5e.KD;

import androidx.annotation.XmlRes;

public final class R {

  private R() {}

  public static final class xml {
    public static @XmlRes int backup = 2131820544;
    private xml() {}
  }
}
