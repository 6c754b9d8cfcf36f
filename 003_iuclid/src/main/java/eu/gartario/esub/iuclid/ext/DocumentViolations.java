/*
 * Groups violations by content path, keeping each path's list in insertion order and creating it
 * on first add.
 */
package eu.gartario.esub.iuclid.ext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DocumentViolations extends HashMap<String, List<DocumentViolation>> {
    public void add(String path, DocumentViolation violation) {
        if (!containsKey(path)) {
            put(path, new ArrayList<>());
        }

        get(path).add(violation);
    }

    /**
     * Aggregated copies count here too; warnings alone give false.
     */
    public boolean hasErrors() {
        return values().stream().flatMap(Collection::stream).anyMatch(v -> DocumentViolationSeverity.ERROR.equals(v.getSeverity()));
    }

    /**
     * Aggregated copies are excluded, so they are not counted twice.
     */
    public long count() {
        return values().stream().mapToLong(v -> v.stream().filter(ve -> !ve.isAggregated()).count()).sum();
    }

    /**
     * Copies each child-path violation to the entry path, marked aggregated; repeated calls add
     * copies again.
     */
    public void aggregate(String entryPath, String childFieldPath) {
        if (!containsKey(childFieldPath)) {
            return;
        }

        for (DocumentViolation violation : get(childFieldPath)) {
            add(entryPath, new DocumentViolation(violation, true));
        }
    }
}
