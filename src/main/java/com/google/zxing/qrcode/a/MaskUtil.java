/*
 * Scores a module matrix with four penalty rules used to pick a QR data mask, and getDataMaskBit
 * tells, for mask patterns 0 to 7, whether a cell at x, y is masked. Every rule reads the byte
 * array as [y][x], and rules 3 and 4 treat a value of 1 as dark. A higher score means more
 * same-colour runs, 2x2 blocks, finder-like patterns or dark-light imbalance. All members are
 * static and the private constructor blocks instances.
 */
package com.google.zxing.qrcode.a;

final class MaskUtil {

  /**
   * Weights for rules 1 to 4 in order: 3 for each run, 3 for each block, 40 for each pattern and
   * 10 for each 5% step.
   */
  private static final int N1 = 3;
  private static final int N2 = 3;
  private static final int N3 = 40;
  private static final int N4 = 10;

  private MaskUtil() {
  }

  /**
   * Adds the row pass and the column pass, so a cell can count in one horizontal and one vertical
   * run.
   */
  static int applyMaskPenaltyRule1(ByteMatrix matrix) {
    return applyMaskPenaltyRule1Internal(matrix, true) + applyMaskPenaltyRule1Internal(matrix, false);
  }

  /**
   * Penalizes runs of five or more cells of the same color in each row or column.
   */
  private static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean isHorizontal) {
    int numRuns = 0;

    // In the vertical pass i walks columns and j walks rows, which is why the cell read below
    // swaps its indices.
    int iLimit = isHorizontal ? matrix.getHeight() : matrix.getWidth();
    int jLimit = isHorizontal ? matrix.getWidth() : matrix.getHeight();
    byte[][] array = matrix.getArray();

    for (int i = 0; i < iLimit; i++) {
      // Starting at -1 makes the first cell of each line open a run of length one in either
      // branch.
      byte prevBit = -1;
      int numSameBitCells = 0;
      for (int j = 0; j < jLimit; j++) {
        byte bit = isHorizontal ? array[i][j] : array[j][i];
        if (bit == prevBit) {
          numSameBitCells += 1;
        } else {
          if (numSameBitCells >= 5) {
            // A finished run of 5 or more costs 3 plus the cells beyond five, e.g. 7 equal cells
            // cost 3 + 2 = 5.
            numRuns += N1 + (numSameBitCells - 5);
          }
          numSameBitCells = 1;  // Include the cell itself.
          prevBit = bit;
        }
      }
      // A run that reaches the end of the line is never closed by a colour change, so it is scored
      // here.
      if (numSameBitCells >= 5) {
        numRuns += N1 + (numSameBitCells - 5);
      }
    }
    return numRuns;
  }

  /**
   * For example, pattern 2 at x = 3 gives 3 % 3 = 0 and returns true, while x = 4 gives 1 and
   * returns false.
   */
  static boolean getDataMaskBit(int maskPattern, int x, int y) {
    int intermediate;
    switch (maskPattern) {
      case 0:
        intermediate = (y + x) & 0x1;
        break;
      case 1:
        intermediate = y & 0x1;
        break;
      case 2:
        intermediate = x % 3;
        break;
      case 3:
        intermediate = (y + x) % 3;
        break;
      case 4:
        intermediate = ((y / 2) + (x / 3)) & 0x1;
        break;
      case 5:
        intermediate = (y * x) % 3 + ((y * x) & 0x1);
        break;
      case 6:
        intermediate = ((y * x) % 3 + ((y * x) & 0x1)) & 0x1;
        break;
      case 7:
        intermediate = ((y * x) % 3 + ((y + x) & 0x1)) & 0x1;
        break;
      default:
        // Any pattern outside 0 to 7 throws instead of returning a bit.
        throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
    }
    return intermediate == 0;
  }

  /**
   * Indices outside the array are skipped and so count as light; a pattern at the edge passes this
   * check on its outer side.
   */
  private static boolean isWhiteHorizontal(byte[] bits,int startPosition,int endPosition) {
      for (int i = startPosition; i < endPosition; i++) {
          if (i >= 0 && i < bits.length && bits[i]==1) {
              return false;
          }
      }
      return true;
  }
  private static boolean isWhiteVertical(byte[][] priorBits, int x, int startPosition,int
          endPosition) {
      for (int i = startPosition; i < endPosition; i++) {
          if (i >= 0 && i < priorBits.length && priorBits[i][x]==1) {
              return false;
          }
      }
      return true;
  }

    /**
     * Counts 1:1:3:1:1 finder-like patterns with four light cells on at least one side.
     */
    static int applyMaskPenaltyRule3(ByteMatrix matrix)
    {
        byte[][] mat = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int numPatterns = 0;
        for (int y = 0; y < height; y++)
        {

            for (int x = 0; x < width; x++)
            {
                byte[] row = mat[y];
                // Matches dark, light, three dark, light, dark starting at x, and counts it when
                // the four cells before it or the four after it are light.
                if (x + 6 < width && row[x] == 1 && row[x+1] == 0 && row[x+2] == 1 && row[x+3] == 1 && row[x+4] == 1 && row[x+5] == 0 && row[x+6] == 1 &&
                        (isWhiteHorizontal(row,x-4,x) || isWhiteHorizontal(row,x+7, x + 11)))
                {
                    numPatterns++;
                }
                // The same test down column x; one cell can start both a horizontal and a vertical
                // match, adding 2 patterns.
                if (y + 6 < height && mat[y][x] == 1 && mat[y+1][x] == 0 && mat[y+2][x] == 1 && mat[y+3][x] == 1 && mat[y+4][x] == 1 && mat[y+5][x] == 0 && mat[y+6][x] == 1 &&
                        (isWhiteVertical(mat,x,y - 4,y) || isWhiteVertical(mat,x, y + 7, y + 11)))
                {
                    numPatterns++;
                }
      }
    }
    // Each match costs 40, e.g. three matches cost 120.
    return numPatterns * N3;
  }

  /**
   * Counts 2x2 blocks of the same color.
   */
  static int applyMaskPenaltyRule2(ByteMatrix matrix)
  {
      byte[][] matrixBytes = matrix.getArray();
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      int count = 0;

      // Detect 2*2 blocks.
      for (int y = 0; y < height - 1; y++)
      {
          for (int x = 0; x < width - 1; x++)
          {
              byte value = matrixBytes[y][x];
              // Blocks overlap, so a 3x3 area of one colour holds 4 blocks and costs 12.
              if (value == matrixBytes[y][x + 1] && value == matrixBytes[y + 1][x] && value == matrixBytes[y + 1][x + 1])
              {
                  count++;
              }
          }
      }

      return count * N2;
  }

  /**
   * Penalizes the deviation of the dark cell ratio from 50%, in 5% steps.
   */
  static int applyMaskPenaltyRule4(ByteMatrix matrix) {
      byte[][] matrixBytes = matrix.getArray();
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      int darkCount = 0;

      for (int y = 0; y < height; y++)
      {
          byte[] row = matrixBytes[y];

          for (int x = 0; x < width; x++)
          {
              if (row[x] == 1)
              {
                  darkCount++;
              }
          }
      }
      // Integer division counts whole 5% steps away from half dark, e.g. 250 dark of 441 cells
      // gives |500 - 441| * 10 / 441 = 1, a score of 10; under 5% off gives 0.
      int fivePercentVariances = Math.abs(darkCount * 2 - matrix.getHeight() * matrix.getWidth()) * 10 / (matrix.getHeight() * matrix.getWidth());
      return fivePercentVariances * N4;
  }

}
