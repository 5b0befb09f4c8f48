package algorithm;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import storage.Code;
import storage.Point;
import storage.Range;

/**
 * Keys points by a 3-D Hilbert curve. At level L the cube is cut into 2^L cells along each axis,
 * and the cells are numbered along the curve, so consecutive codes are cells that share a face.
 */
public class Hilbert {

    /**
     * The deepest level that the samplers write. Set it before ISample.fileToFile.
     */
    public static int DEPTH = 20;
    public static final Point CENTER = new Point(500000, 500000, 500000);
    private static final double HALF_SIDE = 500000.0;

    private final double[] min;
    private final double side;

    /**
     * The cube has the given center and half side. getCode takes its level on each call.
     */
    public Hilbert(Point center, double halfSide, int level) {
        min = new double[] { center.getX() - halfSide, center.getY() - halfSide, center.getZ() - halfSide };
        side = 2 * halfSide;
    }

    /**
     * The code of the cell that holds p. A point on or outside the cube's border goes to the
     * nearest cell.
     */
    public Code getCode(Point p, int level) {
        long max = (1L << level) - 1;
        double[] v = { p.getX(), p.getY(), p.getZ() };
        long[] cell = new long[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = Math.min(max, Math.max(0, cell(v[i], i, level)));
        }
        return new Code(code(cell, level));
    }

    private long cell(double v, int axis, int level) {
        return (long) Math.floor((v - min[axis]) / side * (1L << level));
    }

    /**
     * Skilling's transform of the cell to the transposed Hilbert index, whose bits are then read
     * level by level, x before y before z, below a leading 1.
     */
    private static BigInteger code(long[] cell, int level) {
        long[] x = cell.clone();
        for (long q = (1L << level) >> 1; q > 1; q >>= 1) {
            long p = q - 1;
            for (int i = 0; i < 3; i++) {
                if ((x[i] & q) != 0) {
                    x[0] ^= p;
                } else {
                    long t = (x[0] ^ x[i]) & p;
                    x[0] ^= t;
                    x[i] ^= t;
                }
            }
        }
        x[1] ^= x[0];
        x[2] ^= x[1];
        long t = 0;
        for (long q = (1L << level) >> 1; q > 1; q >>= 1) {
            if ((x[2] & q) != 0) {
                t ^= q - 1;
            }
        }
        long high = 0, low = 1;
        for (int j = level - 1; j >= 0; j--) {
            for (int i = 0; i < 3; i++) {
                high = high << 1 | low >>> 62;
                low = (low << 1 & Long.MAX_VALUE) | ((x[i] ^ t) >>> j & 1);
            }
        }
        return BigInteger.valueOf(high).shiftLeft(63).or(BigInteger.valueOf(low));
    }

    /**
     * The sorted, disjoint ranges of codes that cover exactly the cells of the level that the box
     * touches, in the cube of CENTER and half side 500000.
     */
    public static List<Range> getRange(int level, Point leftBottom, Point rightTop) {
        Hilbert hilbert = new Hilbert(CENTER, HALF_SIDE, level);
        long max = (1L << level) - 1;
        double[] a = { leftBottom.getX(), leftBottom.getY(), leftBottom.getZ() };
        double[] b = { rightTop.getX(), rightTop.getY(), rightTop.getZ() };
        long[] lo = new long[3], hi = new long[3];
        List<BigInteger[]> spans = new ArrayList<BigInteger[]>();
        for (int i = 0; i < 3; i++) {
            lo[i] = Math.max(0, hilbert.cell(a[i], i, level));
            hi[i] = Math.min(max, hilbert.cell(b[i], i, level));
            if (lo[i] > hi[i]) {
                return new ArrayList<Range>();
            }
        }
        descend(new long[3], level, level, lo, hi, spans);
        spans.sort((s, t) -> s[0].compareTo(t[0]));

        List<Range> ranges = new ArrayList<Range>();
        BigInteger begin = null, end = null;
        for (BigInteger[] span : spans) {
            if (end != null && end.add(BigInteger.ONE).equals(span[0])) {
                end = span[1];
                continue;
            }
            add(ranges, begin, end);
            begin = span[0];
            end = span[1];
        }
        add(ranges, begin, end);
        return ranges;
    }

    /**
     * Adds the span of the octree node whose lowest corner is corner, 2^bits cells a side, where
     * it lies inside the box lo..hi, and descends into its eight children where it only overlaps.
     */
    private static void descend(long[] corner, int bits, int level, long[] lo, long[] hi, List<BigInteger[]> spans) {
        long size = 1L << bits;
        boolean inside = true;
        for (int i = 0; i < 3; i++) {
            if (corner[i] > hi[i] || corner[i] + size - 1 < lo[i]) {
                return;
            }
            inside &= corner[i] >= lo[i] && corner[i] + size - 1 <= hi[i];
        }
        if (inside) {
            BigInteger begin = code(corner, level).shiftRight(3 * bits).shiftLeft(3 * bits);
            spans.add(new BigInteger[] { begin, begin.add(BigInteger.ONE.shiftLeft(3 * bits)).subtract(BigInteger.ONE) });
            return;
        }
        long half = size >> 1;
        for (int child = 0; child < 8; child++) {
            long[] c = { corner[0] + (child & 1) * half, corner[1] + (child >> 1 & 1) * half,
                    corner[2] + (child >> 2 & 1) * half };
            descend(c, bits - 1, level, lo, hi, spans);
        }
    }

    private static void add(List<Range> ranges, BigInteger begin, BigInteger end) {
        if (begin != null) {
            ranges.add(new Range(new Code(begin), new Code(end)));
        }
    }
}
