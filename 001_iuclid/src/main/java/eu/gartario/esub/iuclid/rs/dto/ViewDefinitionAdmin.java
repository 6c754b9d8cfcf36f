package eu.gartario.esub.iuclid.rs.dto;

/**
 * A custom view as listed to the admin. Null filename or title become "", because both are sort
 * keys.
 */
public class ViewDefinitionAdmin {

    private String filename;
    private String key;
    private String title;

    public ViewDefinitionAdmin(String filename, String key, String title) {
        this.filename = filename == null ? "" : filename;
        this.key = key;
        this.title = title == null ? "" : title;
    }

    public String getFilename() {
        return filename;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

}
