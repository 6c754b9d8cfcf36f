/*
 * Mutable holder for one export result: an id, a filename and help text, each read and written
 * through plain accessors without checks, so any of them may be null.
 */
package eu.gartario.esub.iuclid.job;

public class ExportFilesystemResult {

    private String id;
    // relative to the export directory
    private String filename;
    private String helpText;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }
}
