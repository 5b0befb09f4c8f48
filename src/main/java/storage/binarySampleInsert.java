/*
 * Inserts every file whose name starts with "level" in the directory given as the first argument
 * into a MySQL database through DataBase.binaryBatchInsert, with the second argument as its
 * temporary directory. Each file gets a Hilbert object for its own level, and the counts returned
 * by the inserts are summed and printed with the total time.
 */
package storage;

import algorithm.Hilbert;

import java.io.File;

public class binarySampleInsert {
    public static void main(String args[]) {
        String url = "jdbc:mysql://localhost:3306/pointtest";
        String src = args[0];
        String tempDir = args[1];
        int recordNum = 300000000;
        int partitions = 40;
        int batchSize = 1;
        DataBase dataBase = new DataBase(url);
        dataBase.open();

        File srcDir = new File(src);
        
        String[] fileList = srcDir.list((f, name) -> name.startsWith("level"));              //filelist is all the sample documents

        long codeNum = 0;
        long begin = System.currentTimeMillis();
        //insert sample datas begin below
        for (int k = 0; k < fileList.length; k++) {
            // Removing every non-digit leaves only the level, so level-12.data gives 12; the
            // Hilbert object below is built for that level with the shared CENTER and 500000.0.
            int level = Integer.parseInt(fileList[k].replaceAll("\\D+", ""));
            Hilbert hilbert = new Hilbert(Hilbert.CENTER, 500000.0, level);
            System.out.println("level " + level);
            codeNum += dataBase.binaryBatchInsert(srcDir.getAbsolutePath() + "/" + fileList[k], level, tempDir, recordNum, partitions, batchSize, hilbert);
        }
        long end = System.currentTimeMillis();
        System.out.println("insert cost " + (end - begin) + " ms");
        System.out.println("code num " + codeNum);

        dataBase.close();
    }
}
