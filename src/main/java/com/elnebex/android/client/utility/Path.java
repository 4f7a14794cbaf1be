package com.elnebex.android.client.utility;

/**
 * A slash-separated file path; getName is its last segment.
 */
public class Path {
  private final String path;

  public Path(String path) {
    this.path = path;
  }

  public String getName() {
    return path.substring(path.lastIndexOf('/') + 1);
  }
}
