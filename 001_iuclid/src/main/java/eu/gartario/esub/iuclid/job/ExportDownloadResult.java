/*
 * Holds a download export's outcome: CSV text in result, and a temporary zip path when one was
 * built, which the receiver must delete.
 */
package eu.gartario.esub.iuclid.job;

import java.nio.file.Path;

public class ExportDownloadResult {

    // plain CSV result
    private String result;

    // zipped export
    private Path zipFile;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Path getZipFile() {
        return zipFile;
    }

    public void setZipFile(Path zipFile) {
        this.zipFile = zipFile;
    }

    public boolean hasZipFile() {
        return zipFile != null;
    }
}
