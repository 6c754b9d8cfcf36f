package eu.gartario.esub.iuclid.util;

public class IdHelper {

    /**
     * The part before the first "/", so "uuid/0" gives "uuid" and a bare uuid is returned
     * unchanged. Null gives null.
     */
    public static String getIdFromKey(String key) {
        if (key == null) {
            return null;
        }
        int slash = key.indexOf('/');
        return slash < 0 ? key : key.substring(0, slash);
    }

    /**
     * The last path segment, e.g. the uuid of "iuclid6:/0/SUBSTANCE/uuid" or the tree name of
     * "iuclid6:/definition/tree/NAME". Null gives null.
     */
    public static String getIdFromUri(String uri) {
        if (uri == null) {
            return null;
        }
        return uri.substring(uri.lastIndexOf('/') + 1);
    }
}
