/*
 * Holds a grid of bits stored row by row in one int array, rowSize ints per row, where bit 0 of
 * each int is the leftmost of its 32 columns. Callers set the public fields directly. clone,
 * equals and hashCode each cover all four fields, including the whole array.
 */
package app.bitmatrix;

import java.util.Arrays;

/**
 * Represents a 2D matrix of bits. x is the column position, and y is the row position.
 */
public final class BitMatrix implements Cloneable {

    public int width;
    public int height;
    public int rowSize;
    public int[] bits;

    /**
     * Example: with rowSize 3, (x=37, y=2) reads int 2*3 + 37/32 = 7, bit 37 & 31 = 5. Only the
     * array's own bounds are checked.
     */
    public final boolean get(int x, int y) {
        int offset = y * rowSize + (x / 32);
        return ((bits[offset] >>> (x & 0x1f)) & 1) != 0;
    }

    /**
     * @return a deep clone of this matrix
     */
    @Override
    public final Object clone() {
        BitMatrix copy = new BitMatrix();
        copy.width = width;
        copy.height = height;
        copy.rowSize = rowSize;
        copy.bits = bits.clone();
        return copy;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof BitMatrix)) {
            return false;
        }
        BitMatrix other = (BitMatrix) o;
        return width == other.width && height == other.height && rowSize == other.rowSize &&
                Arrays.equals(bits, other.bits);
    }

    @Override
    public final int hashCode() {
        int hash = width;
        hash = 31 * hash + width;
        hash = 31 * hash + height;
        hash = 31 * hash + rowSize;
        hash = 31 * hash + Arrays.hashCode(bits);
        return hash;
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder(height * (width + 1));
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result.append(get(x, y) ? "X " : "  ");
            }
            result.append("\n");
        }
        return result.toString();
    }
}
