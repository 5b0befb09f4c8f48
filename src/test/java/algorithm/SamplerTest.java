/*
 * Runs ScalarRandomSampler on small raw files in a temporary directory and checks the level files
 * it writes. Each test lowers the static Hilbert.DEPTH so only a few levels are written, and
 * resetDepth puts it back to 20 after each test so others see the default.
 */
package algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SamplerTest {

    @TempDir
    Path dir;

    @AfterEach
    void resetDepth() {
        Hilbert.DEPTH = 20;
    }

    private List<String> level(int level) throws IOException {
        return Files.readAllLines(dir.resolve("level-" + level + ".data"));
    }

    @Test
    void plainSamplingKeepsLinesAndTakesAnEighthPerLevel() throws IOException {
        List<String> raw = new ArrayList<String>();
        for (int i = 0; i < 600; i++) {
            raw.add(i + ",2.5,3");
        }
        Path src = Files.write(dir.resolve("raw.txt"), raw);
        Hilbert.DEPTH = 5;

        ISample sample = new ScalarRandomSampler();
        sample.fileToFile(src.toString(), dir.toString());

        assertEquals(raw, level(5));
        // 600 lines: levels 4, 3 and 2 are sampled, with 75, 9 and 1 lines.
        int[] sizes = { 75, 9, 1 };
        // Integer eighths: 600 / 8 = 75, 75 / 8 = 9, 9 / 8 = 1.
        for (int l = 4; l >= 2; l--) {
            List<String> lines = level(l);
            assertEquals(sizes[4 - l], lines.size());
            // No line appears twice, and each level is a subset of the level above it.
            assertEquals(lines.size(), new HashSet<String>(lines).size());
            assertTrue(level(l + 1).containsAll(lines));
        }
        // Once one line is left, the lower levels repeat it.
        assertEquals(level(2), level(1));
        assertEquals(level(2), level(0));
    }

    @Test
    void offsetSamplingShiftsRawLinesOnce() throws IOException {
        List<String> raw = new ArrayList<String>();
        for (int i = 0; i < 8; i++) {
            raw.add(i + ".5 2.25 3 10 20 " + i);
        }
        Path src = Files.write(dir.resolve("raw.txt"), raw);
        Hilbert.DEPTH = 2;
        BitSet dumy = new BitSet();
        dumy.set(3);

        new ScalarRandomSampler(500000, 500000, 1000, dumy).fileToFile(src.toString(), dir.toString());

        List<String> deepest = level(2);
        assertEquals(8, deepest.size());
        // Traced: 3.5 + 500000, 2.25 + 500000 and 3 + 1000, printed with six decimals and joined
        // by commas, then 1 and the remaining fields 10, 20 and 3.
        assertEquals("500003.500000,500002.250000,1003.000000,1,10,20,3", deepest.get(3));
        assertEquals(1, level(1).size());
        assertTrue(deepest.containsAll(level(1)));
        assertEquals(level(1), level(0));
    }
}
