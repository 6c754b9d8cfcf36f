/*
 * Holds a document definition together with its export name and the set of header column names;
 * the getters return the stored references.
 */
package eu.gartario.esub.iuclid.io;

import eu.gartario.esub.iuclid.DocumentDefinition;

import java.util.Set;

public class CommonExportTypeData {
  DocumentDefinition typeDefinition;
  String name;
  Set<String> header;

  public CommonExportTypeData(DocumentDefinition typeDefinition, String name, Set<String> header) {
    this.typeDefinition = typeDefinition;
    this.name = name;
    this.header = header;
  }

  public DocumentDefinition getTypeDefinition() {
    return typeDefinition;
  }

  public String getName() {
    return name;
  }

  public Set<String> getHeader() {
    return header;
  }
}
