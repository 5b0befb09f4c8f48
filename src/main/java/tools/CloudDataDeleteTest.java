/*
 * Runs Tools.CloudDataDelete once, reading a fixed sample file and writing to a second hard-coded
 * Windows path.
 */
package tools;

public class CloudDataDeleteTest {

    public static void main(String[] args){

        String src = "D:\\userdata\\userdata_sample.obj";
        String dest = "D:\\userdata\\userdata_sample_delete.obj";

        Tools.CloudDataDelete(src, dest);
    }
}
