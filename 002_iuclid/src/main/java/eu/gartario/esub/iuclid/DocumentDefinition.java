package eu.gartario.esub.iuclid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * One data-server definition of an entity or document type. Unknown keys are dropped and nulls
 * are not written, so the XSLT pass sees only valid XML names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DocumentDefinition {
  private String identifier;
  private String classtype;
  private String version;
  private String provider;
  @JsonProperty("@lang")
  private String lang;
  private List<Map<String, Object>> contents;

  public DocumentDefinition() {
    // Empty bean constructor, needed for JSON-parsing
  }

  public String getIdentifier() {
    return identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public String getClasstype() {
    return classtype;
  }

  public void setClasstype(String classtype) {
    this.classtype = classtype;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getProvider() {
    return provider;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  public String getLang() {
    return lang;
  }

  public void setLang(String lang) {
    this.lang = lang;
  }

  public List<Map<String, Object>> getContents() {
    return contents;
  }

  public void setContents(List<Map<String, Object>> contents) {
    this.contents = contents;
  }
}
