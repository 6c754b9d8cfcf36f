package eu.gartario.esub.iuclid.job;

import eu.gartario.esub.iuclid.util.IdHelper;

/**
 * An existing item a job may update. The id is stored without the "/0" key suffix. Equality is
 * identity, because candidates sit in hash sets and are changed after insertion.
 */
public class JobMatchingCandidate {

    private String id;
    private String type;
    private String name;
    private String identifier;
    private boolean recommended;
    private boolean selected;

    public JobMatchingCandidate(String id, String type, String name) {
        this.id = IdHelper.getIdFromKey(id);
        this.type = type;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
