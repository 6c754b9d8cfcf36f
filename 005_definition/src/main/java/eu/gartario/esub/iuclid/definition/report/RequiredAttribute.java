package eu.gartario.esub.iuclid.definition.report;

/**
 * Pairs an attribute path with a block path. Both are plain strings with no checks.
 */
public class RequiredAttribute {

    private String path;

    private String blockPath;

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path
     *            the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return the blockPath
     */
    public String getBlockPath() {
        return blockPath;
    }

    /**
     * @param blockPath
     *            the blockPath to set
     */
    public void setBlockPath(String blockPath) {
        this.blockPath = blockPath;
    }
}
