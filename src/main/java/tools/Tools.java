package tools;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tools {

    /**
     * Writes dest as the OBJ file src without its point-cloud data: each vertex that no face uses
     * is dropped, and the faces are renumbered to the vertices kept. Other lines are copied.
     */
    public static void CloudDataDelete(String src, String dest) {
        try {
            List<String> lines = Files.readAllLines(Paths.get(src));
            // Old vertex number to new, for the vertices that a face uses.
            Map<Integer, Integer> used = new HashMap<Integer, Integer>();
            for (String line : lines) {
                if (line.startsWith("f ")) {
                    String[] tokens = line.trim().split("\\s+");
                    for (int i = 1; i < tokens.length; i++) {
                        used.put(Integer.parseInt(tokens[i].split("/", 2)[0]), 0);
                    }
                }
            }

            BufferedWriter writer = new BufferedWriter(new FileWriter(dest));
            int vertex = 0, kept = 0;
            for (String line : lines) {
                if (line.startsWith("v ")) {
                    if (used.containsKey(++vertex)) {
                        used.put(vertex, ++kept);
                        writer.write(line + "\n");
                    }
                } else if (line.startsWith("f ")) {
                    String[] tokens = line.trim().split("\\s+");
                    StringBuilder face = new StringBuilder("f");
                    for (int i = 1; i < tokens.length; i++) {
                        String[] parts = tokens[i].split("/", 2);
                        face.append(' ').append(used.get(Integer.parseInt(parts[0])));
                        if (parts.length > 1) {
                            face.append('/').append(parts[1]);
                        }
                    }
                    writer.write(face + "\n");
                } else {
                    writer.write(line + "\n");
                }
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
