/*
 * Runs CloudDataDelete on a small OBJ file and compares the output line by line.
 */
package tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolsTest {

    @Test
    void cloudDataDeleteDropsLooseVerticesAndRenumbersFaces(@TempDir Path dir) throws IOException {
        Path src = Files.write(dir.resolve("in.obj"), List.of("# mesh", "v 0 0 0", "v 1 0 0", "vt 0.5 0.5",
                "v 0 1 0", "v 5 5 5", "v 0 0 1", "f 2 3/1 5//1", "f 2/1/1 5 3", "v 9 9 9"));
        Path dest = dir.resolve("out.obj");

        Tools.CloudDataDelete(src.toString(), dest.toString());

        // Of vertices 1 to 6, only 2, 3 and 5 are in faces; they become 1, 2 and 3, while the
        // comment, the vt line and the / suffixes stay.
        assertEquals(List.of("# mesh", "v 1 0 0", "vt 0.5 0.5", "v 0 1 0", "v 0 0 1", "f 1 2/1 3//1",
                "f 1/1/1 3 2"), Files.readAllLines(dest));
    }
}
