/*
 * Inserts every file whose name starts with "level" in a Windows sample directory into a MySQL
 * database through DataBase.batchInsert, with 10 partitions and batches of 10. Each file gets a
 * Hilbert object for its own level, and the counts returned by the inserts are summed and printed
 * with the total time.
 */
package storage;

import algorithm.Hilbert;

import java.io.File;

public class testSampleInsert {
    public static void main(String args[]) {
        String url = "jdbc:mysql://localhost:3306/gonganbu";     //datebase address and database name
        String src = "D:\\pointdata\\sample";
        String tempDir = "D:\\pointdata";
        int recordNum = 200000000;
        int partitions = 10;
        int batchSize = 10;
        DataBase dataBase = new DataBase(url);
        dataBase.open();

        File srcDir = new File(src);
        
        String[] fileList = srcDir.list((f, name) -> name.startsWith("level"));              //filelist is all the sample documents

        long codeNum = 0;
        long begin = System.currentTimeMillis();
        //insert sample datas begin below
        for (int k = 0; k < fileList.length; k++) {
            // Removing every non-digit leaves only the level, so level-12.data gives 12, which
            // both the Hilbert object and the insert receive.
            int level = Integer.parseInt(fileList[k].replaceAll("\\D+", ""));
            Hilbert hilbert = new Hilbert(Hilbert.CENTER, 500000.0, level);
            System.out.println("level " + level);
            // The file path is joined with a backslash, matching the Windows paths above.
            codeNum += dataBase.batchInsert(srcDir.getAbsolutePath() + "\\" + fileList[k], level, tempDir, recordNum, partitions, batchSize, hilbert);
        }
        long end = System.currentTimeMillis();
        System.out.println("insert cost " + (end - begin) + " ms");
        System.out.println("code num " + codeNum);

        dataBase.close();
    }
}
