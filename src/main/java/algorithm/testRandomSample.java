package algorithm;

/**
 * Times ScalarRandomSampler writing the level files of one point file into dest.
 */
public class testRandomSample {

    public static void main(String[] args) {
        String src = "D:\\pointdata\\pointdata.asc";
        String dest = "D:\\pointdata\\sample";
        
        ISample sample = new ScalarRandomSampler();
        long start = System.currentTimeMillis();

        sample.fileToFile(src, dest);
        long end = System.currentTimeMillis();
        System.out.println("sample cost " + (end - start) + " ms");
    }
}
