package com.google.zxing.qrcode.a;

/**
 * Cell grid where 0 and 1 print as digits in toString and any other value prints as a blank.
 */
public final class b_2 {

  // Cells, indexed as [y][x].
  private final byte[][] a;
  // Width in cells.
  private final int b;
  // Height in cells.
  private final int c;

  public b_2(int width, int height) {
    // Rows are allocated first, so every accessor takes (x, y) but indexes [y][x].
    a = new byte[height][width];
    this.b = width;
    this.c = height;
  }

  // Returns the height.
  public int a() {
    return c;
  }

  // Returns the width.
  public int b() {
    return b;
  }

  public byte a(int x, int y) {
    return a[y][x];
  }

  /**
   * Returns the backing array itself, so writes through it change this matrix.
   */
  public byte[][] c() {
    return a;
  }

  public void a(byte value) {
    for (int y = 0; y < c; ++y) {
      for (int x = 0; x < b; ++x) {
        a[y][x] = value;
      }
    }
  }

  public void a(int x, int y, byte value) {
    a[y][x] = value;
  }

  public void a(int x, int y, int value) {
    a[y][x] = (byte) value;
  }

  public void a(int x, int y, boolean value) {
    a[y][x] = (byte) (value ? 1 : 0);
  }

  @Override
  public String toString() {
    // Two characters per cell plus a newline per row; the capacity is only an initial size hint.
    StringBuilder result = new StringBuilder(2 * b * c + 2);
    for (int y = 0; y < c; ++y) {
      for (int x = 0; x < b; ++x) {
        switch (a[y][x]) {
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
