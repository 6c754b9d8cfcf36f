package eu.gartario.esub.iuclid.client.entities;

/**
 * The Enum IuclidEntityType lists the IUCLID 6 entity types.
 */
public enum IuclidEntityType {
  // top level
  SUBSTANCE, MIXTURE, TEMPLATE,
  // inventories
  LITERATURE, REFERENCE_SUBSTANCE, TEST_MATERIAL_INFORMATION,
  CONTACT, LEGAL_ENTITY, ANNOTATION,
  ARTICLE, SITE,
  DOSSIER, DRAFT_DOSSIER, CATEGORY, ENDPOINT_SUMMARY, ENDPOINT_STUDY_RECORD, FLEXIBLE_SUMMARY, FLEXIBLE_RECORD, FIXED_RECORD, ASSESSMENT_ENTITY,
  // custom
  CUSTOM_ENTITY, CUSTOM_SECTION;

  /**
   * Checks for documents.
   *
   * @param type
   *          the type
   * @return true, if the type has documents
   */
  public static boolean hasDocuments(IuclidEntityType type) {
    // Uses the constant name, since toString is not overridden here. A null type throws
    // NullPointerException.
    return hasDocuments(type.toString());
  }

  /**
   * Checks for documents.
   *
   * @param type
   *          the type
   * @return true, if the type has documents
   */
  public static boolean hasDocuments(String type) {
    // Exact, case-sensitive name match; a null string returns false.
    return SUBSTANCE.toString().equals(type) || MIXTURE.toString().equals(type) || TEMPLATE.toString().equals(type);
  }

  /**
   * Checks if is inventory.
   *
   * @param type
   *          the type
   * @return true, if is inventory
   */
  public static boolean isInventory(String type) {
    return LITERATURE.toString().equals(type) || REFERENCE_SUBSTANCE.toString().equals(type) || TEST_MATERIAL_INFORMATION.toString().equals(type);
  }

  /**
   * Checks if is document.
   *
   * @param type
   *          the type
   * @return true, if is document
   */
  public static boolean isDocument(IuclidEntityType type) {
    return isDocument(type.toString());
  }

  /**
   * Checks if is document.
   *
   * @param type
   *          the type
   * @return true, if is document
   */
  public static boolean isDocument(String type) {
    // Only these six constants count. The IuclidEntityType overload delegates here by name.
    return ENDPOINT_SUMMARY.toString().equals(type) || ENDPOINT_STUDY_RECORD.toString().equals(type) || FLEXIBLE_SUMMARY.toString().equals(type)
      || FLEXIBLE_RECORD.toString().equals(type) || FIXED_RECORD.toString().equals(type) || ASSESSMENT_ENTITY.toString().equals(type);
  }

  /**
   * Checks if is custom.
   *
   * @param type
   *          the type
   * @return true, if is custom
   */
  public static boolean isCustom(String type) {
    // True for anything outside the three groups above. That includes null, unknown strings and
    // constants such as CONTACT, SITE or DOSSIER.
    return !hasDocuments(type) && !isInventory(type) && !isDocument(type);
  }

}
