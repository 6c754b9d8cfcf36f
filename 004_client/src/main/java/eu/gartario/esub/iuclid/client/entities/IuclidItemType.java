/*
 * Lists the item kinds, each paired with a short wire name that toString returns instead of the
 * constant name, so DocumentReference.is("docRef") is true while valueOf("docRef") throws.
 */
package eu.gartario.esub.iuclid.client.entities;

public enum IuclidItemType {
  Block("block"), Picklist("picklist"), Boolean("boolean"), Text("text"), Numeric("numeric"), Quantity("quantity"), Range("range"), Date("date"), DataProtection("dataProtection"), Attachment("attachment"),
  DocumentReference("docRef"), InventoryReference("inventoryRef"), BlockReference("blockRef"), DefinitionReference("definitionRef");

  private String name;

  private IuclidItemType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * The match is exact and case-sensitive, and a null argument gives false rather than an
   * exception.
   */
  public boolean is(String name) {
    return this.name.equals(name);
  }
  
  @Override
  public String toString() {
    return name;
  }
}
