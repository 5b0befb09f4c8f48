/*
 * Checks Hilbert in the cube from 0 to 1000000 on each axis, where a level-L cell is 1000000 / 2^L
 * wide. Points sit at cell centers so each lands in a known cell, and codes are compared as
 * numbers parsed from Code's text.
 */
package algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import storage.Code;
import storage.Point;
import storage.Range;

class HilbertTest {

    /**
     * 62500, the width of a level-4 cell.
     */
    private static final double CELL4 = 1000000.0 / 16;

    private static BigInteger value(Code code) {
        return new BigInteger(code.toString());
    }

    /**
     * True when some range holds the code, both ends included.
     */
    private static boolean covered(List<Range> ranges, Code code) {
        return ranges.stream().anyMatch(r -> value(r.getBegin()).compareTo(value(code)) <= 0
                && value(code).compareTo(value(r.getEnd())) <= 0);
    }

    /**
     * A cell's center, half a cell from each border, so flooring in getCode gives back (x, y, z);
     * with 62500, cell 1 gives 93750.
     */
    private static Point cellCenter(int x, int y, int z, double cell) {
        return new Point((x + 0.5) * cell, (y + 0.5) * cell, (z + 0.5) * cell);
    }

    @Test
    void rangesCoverExactlyTheCellsTheBoxTouches() {
        // At level 4 the box touches x cells 1..2, y cell 0 and z cells 8..11.
        List<Range> ranges = Hilbert.getRange(4, new Point(70000, 0, 500000), new Point(130000, 62499, 690000));
        Hilbert hilbert = new Hilbert(Hilbert.CENTER, 500000.0, 4);

        BigInteger total = BigInteger.ZERO;
        for (int i = 0; i < ranges.size(); i++) {
            BigInteger begin = value(ranges.get(i).getBegin()), end = value(ranges.get(i).getEnd());
            assertTrue(begin.compareTo(end) <= 0);
            if (i > 0) {
                // Ranges are sorted with a gap of at least one code between them, so adjacent
                // spans were merged.
                assertTrue(value(ranges.get(i - 1).getEnd()).add(BigInteger.ONE).compareTo(begin) < 0);
            }
            total = total.add(end.subtract(begin).add(BigInteger.ONE));
        }
        // 2 x 1 x 4 = 8 cells, so no range holds an extra code.
        assertEquals(BigInteger.valueOf(8), total);
        // One cell past the box on each side of x and z must be left out.
        for (int x = 0; x <= 3; x++) {
            for (int z = 7; z <= 12; z++) {
                boolean inside = x >= 1 && x <= 2 && z >= 8 && z <= 11;
                assertEquals(inside, covered(ranges, hilbert.getCode(cellCenter(x, 0, z, CELL4), 4)));
            }
        }
        assertFalse(covered(ranges, hilbert.getCode(new Point(900000, 900000, 900000), 4)));
        // Left x above right x gives lo > hi on that axis, so there are no ranges.
        assertTrue(Hilbert.getRange(4, new Point(130000, 0, 0), new Point(70000, 1, 1)).isEmpty());
    }

    @Test
    void consecutiveCodesAreNeighbouringCells() {
        int level = 3, side = 8;
        Hilbert hilbert = new Hilbert(Hilbert.CENTER, 500000.0, level);
        TreeMap<BigInteger, int[]> cells = new TreeMap<BigInteger, int[]>();
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                for (int z = 0; z < side; z++) {
                    cells.put(value(hilbert.getCode(cellCenter(x, y, z, 1000000.0 / side), level)), new int[] { x, y, z });
                }
            }
        }
        // All 8^3 cells got distinct codes, a leading 1 over 9 bits: 512 to 1023.
        assertEquals(512, cells.size());
        assertEquals(BigInteger.valueOf(512), cells.firstKey());
        assertEquals(BigInteger.valueOf(1023), cells.lastKey());
        int[] previous = null;
        for (int[] cell : cells.values()) {
            if (previous != null) {
                int distance = 0;
                for (int i = 0; i < 3; i++) {
                    distance += Math.abs(cell[i] - previous[i]);
                }
                assertEquals(1, distance);
            }
            previous = cell;
        }
    }

    @Test
    void levelsGiveOnePointDifferentCodes() {
        Hilbert hilbert = new Hilbert(Hilbert.CENTER, 500000.0, 1);
        Point p = new Point(1, 1, 1);
        // A leading 1 over 3 bits gives 8..15 at level 1, and over 6 bits gives 64..127 at level
        // 2, so the codes cannot meet.
        assertNotEquals(hilbert.getCode(p, 1), hilbert.getCode(p, 2));
    }
}
