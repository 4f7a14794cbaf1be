package com.elnebex.android.client.utility;

/**
 * The top-level part of a mime code ("image" of "image/jpeg").
 */
public enum MimeTypeFamily {
  APPLICATION, AUDIO, IMAGE, TEXT, VIDEO, OTHER;

  /**
   * Takes a full mime code; a code whose family isn't listed gives OTHER.
   */
  public static MimeTypeFamily fromString(String mimeCode) {
    String family = mimeCode.split("/")[0].toUpperCase(java.util.Locale.ENGLISH);
    for (MimeTypeFamily f : values()) {
      if (f.name().equals(family)) {
        return f;
      }
    }
    return OTHER;
  }
}
