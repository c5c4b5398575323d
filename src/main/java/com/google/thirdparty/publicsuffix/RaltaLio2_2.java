package com.google.thirdparty.publicsuffix;

import androidx.annotation.Keep;

/**
 * An enumeration of the special rule types, each identified by two {@code char} codes.
 */
@Keep
public enum RaltaLio2_2 {
  PRIVATE(':', ','),
  REGISTRY('!', '?');

  private final char n0;
  private final char o0;

  RaltaLio2_2(char primaryCode, char secondaryCode) {
    this.n0 = primaryCode;
    this.o0 = secondaryCode;
  }

  /** Returns the primary code of this type. */
  char f() {
    return n0;
  }

  /** Returns the secondary code of this type. */
  char g() {
    return o0;
  }

  /** Returns the type corresponding to the specified {@code char} code. */
  static RaltaLio2_2 e(char code) {
    // Both codes of each constant are checked. All four codes are distinct, so at most one type
    // matches and the declaration order does not matter.
    for (RaltaLio2_2 type : values()) {
      if (type.f() == code || type.g() == code) {
        return type;
      }
    }
    // Any other char is rejected here rather than mapped to a default type.
    throw new IllegalArgumentException("No enum corresponding to given code: " + code);
  }
}
