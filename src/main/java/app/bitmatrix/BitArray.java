package app.bitmatrix;

import java.util.Arrays;

/**
 * A simple, fast array of bits, represented compactly by an array of ints internally.
 */
public final class BitArray implements Cloneable {

    /**
     * Bit i sits in bits[i / 32] at position i & 31. Words past size are spare capacity and start
     * at zero.
     */
    public int[] bits;
    public int size;

    public BitArray() {
        this.size = 0;
        this.bits = EMPTY;
    }

    /**
     * Leaves the fields unset; used by {@link #clone()}.
     */
    public BitArray(int ignored) {}

    /**
     * Appends the given bit.
     *
     * @param bit bit to append
     */
    public final void appendBit(boolean bit) {
        ensureCapacity(size + 1);
        if (bit) {
            // This only ORs the bit in, so it relies on spare words being zero. For example, size
            // 37 sets word 1, bit 5.
            bits[size / 32] |= 1 << (size & 0x1F);
        }
        size++;
    }

    /**
     * Appends the least-significant bits, from value, in order from most-significant to
     * least-significant. For example, appending 6 bits from 0x000001E will append the bits
     * 0, 1, 1, 1, 1, 0 in that order.
     *
     * @param value {@code int} containing bits to append
     * @param numBits bits from value to append
     */
    public final void appendBits(int value, int numBits) {
        if (numBits < 0 || numBits > 32) {
            throw new IllegalArgumentException("Num bits must be between 0 and 32");
        }
        int nextSize = size;
        ensureCapacity(nextSize + numBits);
        for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--) {
            // Reads bit numBitsLeft - 1, so the highest of the numBits bits goes first. Value 6
            // with numBits 3 appends 1, 1, 0.
            if ((value & (1 << (numBitsLeft - 1))) != 0) {
                bits[nextSize / 32] |= 1 << (nextSize & 0x1F);
            }
            nextSize++;
        }
        size = nextSize;
    }

    public final void ensureCapacity(int size) {
        if (size > bits.length * 32) {
            // Grows to about a third more than needed, in whole words. For size 33, ceil(33 /
            // 0.75) = 44 bits, and (44 + 31) / 32 = 2 words.
            int newSize = ((int) Math.ceil(size / 0.75f) + 31) / 32;
            int[] newBits = new int[newSize];
            System.arraycopy(bits, 0, newBits, 0, bits.length);
            bits = newBits;
        }
    }

    /**
     * @param i bit to get
     * @return true iff bit i is set
     */
    public final boolean get(int i) {
        return (bits[i / 32] & (1 << (i & 0x1F))) != 0;
    }

    public final int getSizeInBytes() {
        return (size + 7) / 8;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof BitArray)) {
            return false;
        }
        BitArray other = (BitArray) o;
        return this.size == other.size && Arrays.equals(this.bits, other.bits);
    }

    @Override
    public final int hashCode() {
        return 31 * size + Arrays.hashCode(bits);
    }


    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder(size / 8 + size + 1);
        for (int i = 0; i < size; i++) {
            if ((i & 0x07) == 0) {
                result.append(' ');
            }
            result.append(get(i) ? 'X' : '.');
        }
        return result.toString();
    }

    @Override
    public final Object clone() {
        BitArray copy = new BitArray(0);
        copy.bits = bits.clone();
        copy.size = size;
        return copy;
    }

    /**
     * Shared by every empty array and never written here, since any append first grows past its
     * zero length.
     */
    public static final int[] EMPTY = new int[0];
}
