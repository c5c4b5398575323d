package com.google.thirdparty.publicsuffix;

import androidx.annotation.Keep;

/**
 * An enumeration of the special rule types, each identified by two {@code char} codes.
 */
@Keep
public enum PublicSuffixType {
  PRIVATE(':', ','),
  REGISTRY('!', '?');

  private final char innerNodeCode;
  private final char leafNodeCode;

  PublicSuffixType(char innerNodeCode, char leafNodeCode) {
    this.innerNodeCode = innerNodeCode;
    this.leafNodeCode = leafNodeCode;
  }

  /** Returns the code of this type's inner nodes. */
  char getInnerNodeCode() {
    return innerNodeCode;
  }

  /** Returns the code of this type's leaf nodes. */
  char getLeafNodeCode() {
    return leafNodeCode;
  }

  /** Returns the type corresponding to the specified {@code char} code. */
  static PublicSuffixType fromCode(char code) {
    // Both codes of each constant are checked. All four codes are distinct, so at most one type
    // matches and the declaration order does not matter.
    for (PublicSuffixType type : values()) {
      if (type.getInnerNodeCode() == code || type.getLeafNodeCode() == code) {
        return type;
      }
    }
    // Any other char is rejected here rather than mapped to a default type.
    throw new IllegalArgumentException("No enum corresponding to given code: " + code);
  }
}
