/*
 * Holds the descriptive fields of a working context as plain strings: provider, identifier, title,
 * what it applies for, and a main tree id. Jackson or JAXB bind them through the private fields,
 * and unknown JSON properties are ignored rather than failing the parse.
 */
package eu.gartario.esub.iuclid.client.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkingContextDefinition {
  private String provider;
  private String identifier;
  private String title;
  private String applicableFor;
  /**
   * This is kept as a plain string, and nothing in this class checks it against any tree.
   */
  private String mainTreeId;

  public String getProvider() {
    return provider;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getTitle() {
    return title;
  }

  public String getApplicableFor() {
    return applicableFor;
  }

  public String getMainTreeId() {
    return mainTreeId;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setApplicableFor(String applicableFor) {
    this.applicableFor = applicableFor;
  }

  public void setMainTreeId(String mainTreeId) {
    this.mainTreeId = mainTreeId;
  }

  /**
   * Every field is printed, and null fields appear as the text null.
   */
  @Override
  public String toString() {
    return "WorkingContextDefinition(provider=" + this.getProvider() + ", identifier=" + this.getIdentifier() + ", title=" + this.getTitle() + ", applicableFor=" + this.getApplicableFor() + ", mainTreeId="
      + this.getMainTreeId() + ")";
  }
}
