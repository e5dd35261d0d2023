package com.google.zxing.qrcode.a;

/**
 * Cell grid where 0 and 1 print as digits in toString and any other value prints as a blank.
 */
public final class ByteMatrix {

  // Cells, indexed as [y][x].
  private final byte[][] bytes;
  // Width in cells.
  private final int width;
  // Height in cells.
  private final int height;

  public ByteMatrix(int width, int height) {
    // Rows are allocated first, so every accessor takes (x, y) but indexes [y][x].
    bytes = new byte[height][width];
    this.width = width;
    this.height = height;
  }

  // Returns the height.
  public int getHeight() {
    return height;
  }

  // Returns the width.
  public int getWidth() {
    return width;
  }

  public byte get(int x, int y) {
    return bytes[y][x];
  }

  /**
   * Returns the backing array itself, so writes through it change this matrix.
   */
  public byte[][] getArray() {
    return bytes;
  }

  public void clear(byte value) {
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        bytes[y][x] = value;
      }
    }
  }

  public void set(int x, int y, byte value) {
    bytes[y][x] = value;
  }

  public void set(int x, int y, int value) {
    bytes[y][x] = (byte) value;
  }

  public void set(int x, int y, boolean value) {
    bytes[y][x] = (byte) (value ? 1 : 0);
  }

  @Override
  public String toString() {
    // Two characters per cell plus a newline per row; the capacity is only an initial size hint.
    StringBuilder result = new StringBuilder(2 * width * height + 2);
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        switch (bytes[y][x]) {
          case 0:
            result.append(" 0");
            break;
          case 1:
            result.append(" 1");
            break;
          default:
            result.append("  ");
            break;
        }
      }
      result.append('\n');
    }
    return result.toString();
  }

}
