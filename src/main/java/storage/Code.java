package storage;

import java.math.BigInteger;

/**
 * One Hilbert code: a leading 1 bit, then 3 bits a level, so codes of different levels never
 * equal. It is stored in two columns, Hcode for the bits above the lowest 63 and Lcode for those
 * 63, so both are >= 0 and (Hcode, Lcode) sorts as the codes do.
 */
public class Code {
    private final BigInteger value;

    public Code(BigInteger value) {
        this.value = value;
    }

    /**
     * Reads back what toString wrote.
     */
    public static Code valueOf(String s) {
        return new Code(new BigInteger(s));
    }

    public long getHigh() {
        return value.shiftRight(63).longValue();
    }

    public long getLow() {
        return value.longValue() & Long.MAX_VALUE;
    }

    /**
     * The code modulo n, in [0, n).
     */
    public int mod(int n) {
        return value.mod(BigInteger.valueOf(n)).intValue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Code && value.equals(((Code) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
