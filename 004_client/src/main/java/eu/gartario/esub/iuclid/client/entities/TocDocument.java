/*
 * Holds one document slot of a table-of-contents tree as a plain bean that Jackson or JAXB fills
 * through its fields and setters. Unknown JSON properties are dropped instead of failing the
 * parse. It has no logic beyond accessors and a toString that prints every field, so the
 * permissions list is stored and returned as the same reference.
 */
package eu.gartario.esub.iuclid.client.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * FIELD access makes JAXB bind the private fields directly, so the getters and setters serve
 * Jackson and callers rather than XML binding.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TocDocument {
  private String code;
  private String title;
  private String suggestedDocumentName;
  private String access;
  private String requirement;
  /**
   * Primitive booleans default to false when the source omits them, so an absent flag and an
   * explicit false cannot be told apart here.
   */
  private boolean single;
  private boolean hidden;
  /**
   * This list may stay null when the source has none, and setPermissions keeps the caller's list,
   * so later changes to it show through getPermissions.
   */
  private List<String> permissions;
  private boolean required;
  private String viewAs;

  public String getCode() {
    return code;
  }

  public String getTitle() {
    return title;
  }

  public String getSuggestedDocumentName() {
    return suggestedDocumentName;
  }

  public String getAccess() {
    return access;
  }

  public String getRequirement() {
    return requirement;
  }

  public boolean isSingle() {
    return single;
  }

  public boolean isHidden() {
    return hidden;
  }

  public List<String> getPermissions() {
    return permissions;
  }

  public boolean isRequired() {
    return required;
  }

  public String getViewAs() {
    return viewAs;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setSuggestedDocumentName(String suggestedDocumentName) {
    this.suggestedDocumentName = suggestedDocumentName;
  }

  public void setAccess(String access) {
    this.access = access;
  }

  public void setRequirement(String requirement) {
    this.requirement = requirement;
  }

  public void setSingle(boolean single) {
    this.single = single;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public void setPermissions(List<String> permissions) {
    this.permissions = permissions;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public void setViewAs(String viewAs) {
    this.viewAs = viewAs;
  }
  
  @Override
  public String toString() {
    return "TocDocument(code=" + this.getCode() + ", title=" + this.getTitle() + ", suggestedDocumentName=" + this.getSuggestedDocumentName() + ", access=" + this.getAccess() + ", requirement=" + this.getRequirement() + ", single=" + this.isSingle() + ", hidden=" + this.isHidden() + ", permissions=" + this.getPermissions() + ", required=" + this.isRequired() + ", viewAs=" + this.getViewAs() + ")";
  }
}
