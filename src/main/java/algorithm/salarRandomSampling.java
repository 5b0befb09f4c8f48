/*
 * Runs ScalarRandomSampler on one fixed point file with Hilbert depth 15, offsets (500000, 500000,
 * 1000) and a constant 1 inserted at column 3, printing the elapsed milliseconds.
 */
package algorithm;

import java.util.BitSet;

public class salarRandomSampling {
    public static void main(String[] args) {
        String src = "/home/user/Work/Data/gonganbu_bigdata/luotian/luotianpointcloud.txt";
        String dest = "/home/user/Work/Data/gran2";

        Hilbert.DEPTH = 15;
        BitSet dumy = new BitSet();
        dumy.set(3); 
        ISample sample = new ScalarRandomSampler(500000, 500000, 1000, dumy);
        
        long start = System.currentTimeMillis();
        sample.fileToFile(src, dest);
        long end = System.currentTimeMillis();
        System.out.println("sample cost " + (end - start) + " ms");
    }
}
