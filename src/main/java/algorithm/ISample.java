package algorithm;

/**
 * Samples one raw point file into the level files level-0.data ... level-DEPTH.data under dest.
 */
public interface ISample {

    void fileToFile(String src, String dest);
}
