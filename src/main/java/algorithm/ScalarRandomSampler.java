/*
 * Builds a pyramid of level files from one point file by repeated random sampling: each pass keeps
 * an eighth of the lines of the previous, finer level, and a final pass copies every source line
 * into the finest level. fileToFile counts the lines, draws sorted distinct line indices and hands
 * them to dumpSamples. dumpSamples streams the source in order, gathers the chosen lines into up
 * to 20 slots and has TranslationThread workers rewrite them in parallel before writing them out
 * in their original order. Lines are translated only when read from the source file, which
 * dumpSamples records in the shared fromRaw flag before it starts any worker.
 */
package algorithm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScalarRandomSampler implements ISample {

    /**
     * Number of workers started per flush; dumpSamples also keeps this many input slots.
     */
    private static final int PARALLEL_DEGREE = 20;
    /**
     * Lines per slot; once all 20 slots hold this many (10,000,000 lines), they are translated and
     * written before more lines are buffered.
     */
    protected static final int MIN_BATCH_SIZE = 500000;

    /**
     * Offsets added to x, y and z, applied only to lines read from the source file.
     */
    protected final double[] centerpoints;
    /**
     * Output column positions, from 3 up, that receive a constant 1 when source lines are
     * rewritten.
     */
    protected final BitSet dumyFields;

    /**
     * With useDumy false, workers copy every line unchanged; fromRaw is set by dumpSamples for
     * each pass and only read by workers, which start after it is set.
     */
    private boolean useDumy = true;
    private boolean fromRaw = false;

    public ScalarRandomSampler(double x, double y, double z, BitSet dumyFields) {
        centerpoints = new double[3];
        centerpoints[0] = x;
        centerpoints[1] = y;
        centerpoints[2] = z;
        this.dumyFields = dumyFields;
    }

    /**
     * Zero offsets and no constant columns, and useDumy false makes every level file hold source
     * lines as they are.
     */
    public ScalarRandomSampler() {
        this(0, 0, 0, new BitSet());
        useDumy = false;
    }

    /**
     * Each worker owns one input slot and one output list, so workers share only outer fields that
     * they read.
     */
    private class TranslationThread implements Runnable {
        private final List<String> input;
        private final List<String> output;

        public TranslationThread(List<String> input, List<String> output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public void run() {
            long begin = System.currentTimeMillis();
            for (String line : input) {
                // Lines taken from a finer level file were already translated when that level was
                // read from the source, so they are copied as they are and each line is translated
                // once.
                if (!useDumy || !fromRaw) {
                    output.add(line + "\n");
                    continue;
                }

                String tranLine = "";
                // Fields may be separated by a space or a comma; the first three are parsed as
                // coordinates.
                String[] fields = line.split(" |,");

                for (int i = 0; i < 3; ++i) {
                    double cord = Double.parseDouble(fields[i]);
                    cord += centerpoints[i];
                    tranLine += String.format("%.6f", cord);
                    tranLine += ",";
                }

                // shift counts the 1s inserted so far so later columns look past them; with only
                // bit 3 set, the cardinality of 1 limits i to 3..5: i = 3 writes "1," then field
                // 3, and fields 4 and 5 follow, giving x,y,z,1,f3,f4,f5 with no trailing comma.
                int shift = 0;
                for (int i = 3; i < 7 - dumyFields.cardinality(); ++i) {
                    if (dumyFields.get(i + shift)) {
                        tranLine += "1,";
                        ++shift;
                    }
                    tranLine += fields[i];
                    if (i < 6 - dumyFields.cardinality()) {
                        tranLine += ",";
                    }
                }
                tranLine = tranLine.trim();
                output.add(tranLine + "\n");
            }
            System.out.println("run " + input.size() + " by " + (System.currentTimeMillis() - begin) / 1000 + "s.");
        }
    }

    /**
     * Writes level-currentLevel.data from the chosen lines of its input, keeping those whose index
     * appears in randomNo, or every line when randomNo is null.
     */
    private void dumpSamples(BufferedReader reader, String src, String dest, int totalLevel, int currentLevel, int[] randomNo) throws  IOException{
                        
        // Other levels read the next finer level file, so each level is a subset of the one above
        // it.
        if (currentLevel >= totalLevel - 1) {      // the lowest level, read raw data file
                reader = new BufferedReader(new FileReader(src));
                fromRaw = true;
            } else {
                reader = new BufferedReader(new FileReader(dest + "/level-" + (currentLevel + 1) + ".data"));
                fromRaw = false;
            }

            BufferedWriter writer = new BufferedWriter(new FileWriter(dest + "/level-" + currentLevel + ".data"));

            String line = null;
            int pos = 0;
            int count = 0;

            //application multi-thread
            List<List<String>> inputs = new ArrayList<List<String>>();
            List<List<String>> outputs = new ArrayList<List<String>>();

            int listCursor = 0;

            Thread[] threads = new Thread[PARALLEL_DEGREE];

            // randomNo must be ascending and distinct: count is the index of the current line and
            // pos advances only on a match, so reading stops once the last index is taken.
            while ((line = reader.readLine()) != null && (randomNo == null || pos < randomNo.length)) {
                // All 20 slots are full: translate them in parallel, then write each slot's output
                // in slot order so the file keeps the input order.
                if (listCursor == PARALLEL_DEGREE) {
                    for (int i = 0; i < PARALLEL_DEGREE; ++i) {
                        threads[i] = new Thread(new TranslationThread(inputs.get(i),
                                outputs.get(i)));
                        threads[i].start();
                    }
                    
                    for (int i = 0; i < PARALLEL_DEGREE; ++i) {
                        try {
                            threads[i].join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            System.exit(-1);
                        }
                        for (String oline : outputs.get(i)) {
                            writer.write(oline);
                        }
                    }
                    inputs.clear();
                    outputs.clear();
                    listCursor = 0;
                }

                // Slots are created on the first line and again after each flush.
                if (inputs.size() == 0) {
                    for (int i = 0; i < PARALLEL_DEGREE; ++i) {
                        inputs.add(new ArrayList<String>());
                        outputs.add(new ArrayList<String>());
                    }
                }
                if (randomNo == null || count == randomNo[pos]) {
                    inputs.get(listCursor).add(line);
                    ++pos;                  // we need next sample
                }
                // A full slot moves the cursor on; the flush above runs before the next line is
                // added.
                if (inputs.get(listCursor).size() == MIN_BATCH_SIZE) {
                    ++listCursor;
                }

                ++count;
            }
            
            System.out.println("cl: " + currentLevel + " tl: " + totalLevel + " listCursor: " + listCursor);
            
            // The slot at listCursor may be partly filled; if reading ended right after the
            // twentieth slot filled, min keeps the index within the 20 slots.
            int restSlots = Math.min(listCursor + 1, PARALLEL_DEGREE);
            for (int i = 0; i < restSlots; ++i) {
                threads[i] = new Thread(new TranslationThread(inputs.get(i),
                        outputs.get(i)));
                threads[i].start();
            }
            for (int i = 0; i < restSlots; ++i) {
                try {
                    threads[i].join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    System.exit(-1);
                }
                for (String oline : outputs.get(i)) {
                    writer.write(oline);
                }
            }
            inputs.clear();
            outputs.clear();
            listCursor = 0;

            writer.close();
            reader.close();
    }

    @Override
    public void fileToFile(String src, String dest) {
        BufferedReader reader = null;

        // This first pass only counts lines; the count bounds the random indices of the first
        // sample.
        int lineCount = 0;
        try {
            reader = new BufferedReader(new FileReader(src));
            while (reader.readLine() != null) {
                ++lineCount;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.out.println("line count " + lineCount);

        // get the depth
        int actualLevel = (int) Math.floor((Math.log(lineCount) / Math.log(8)));
        // actualLevel is floor(log8 lineCount), 6 for 1,000,000 lines; sampling starts at level
        // Hilbert.DEPTH - 1, whose sample is read from the source file.
        int totalLevel = Hilbert.DEPTH, currentLevel = totalLevel - 1;
        int sampleSize = lineCount;
        int lastSampleSize = sampleSize;

        System.out.println("level " + totalLevel + "  sample size " + lineCount);

        sampleSize /= 8;
       
        // Each pass keeps an eighth: with 1,000,000 lines and depth 15, levels 14 down to 9 get
        // 125000, 15625, 1953, 244, 30 and 3 lines, and 3 / 8 = 0 ends the loop.
        while (sampleSize > 0) {
            Set<Integer> numberSet = new HashSet<Integer>();
            int randomNo[] = new int[sampleSize];
            for (int i = 0; i < sampleSize; ) {
                // Indices range over the lines of the file being sampled, the source first and
                // then the previous level; the set rejects repeats, so sampleSize distinct lines
                // are chosen.
                int random = (int) (Math.random() * lastSampleSize);
                if (!numberSet.contains(random)) {
                    numberSet.add(random);
                    randomNo[i] = random;
                    ++i;
                }
            }
            
            lastSampleSize = sampleSize;

            // dumpSamples matches indices in one forward pass, so they must be ascending.
            Arrays.sort(randomNo);

            try {
                dumpSamples(reader, src, dest, totalLevel, currentLevel, randomNo);
            } catch(IOException e) {
                e.printStackTrace();
            }

            System.out.println("level " + currentLevel + "  sample size " + sampleSize);
            --currentLevel;
            sampleSize /= 8;
        }
       
        // Levels 0 up to totalLevel - actualLevel - 1 each get a copy of the coarsest sampled
        // level; in the example level 9 is copied to levels 8 down to 0.
        for (int i  = 0; i <= totalLevel - actualLevel - 1; ++i) {
            System.out.println("totalLevel: " + totalLevel + " actualLevel: " + actualLevel + " i: " + i);

            File s = new File(dest + "/level-" + (totalLevel - actualLevel) + ".data");
            System.out.println(s.toString());

            File t = new File(dest + "/level-" + (totalLevel - actualLevel - i - 1) + ".data");
            FileInputStream fi = null;
            FileOutputStream fo = null;
            FileChannel in = null;
            FileChannel out = null;
            try {
                fi = new FileInputStream(s);
                fo = new FileOutputStream(t);
                in = fi.getChannel();//得到对应的文件通道
                out = fo.getChannel();//得到对应的文件通道
                out.transferFrom(in, 0, in.size());//连接两个通道，并且从in通道读取，然后写入out通道
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    out.close();
                    fo.close();
                    in.close();
                    fi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // currentLevel equal to totalLevel with null indices reads the source file and writes
            // every line, translated, to level-totalLevel.data, the finest level.
            dumpSamples(reader, src, dest, totalLevel, totalLevel, null);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
