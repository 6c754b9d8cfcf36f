/*
 * Base for importers that turn one cell or JSON entry into the stored node. It provides shared
 * helpers for splitting quoted multi-part cells and for normalising decimal separators, and it
 * records problems as violations on the import job.
 */
package eu.gartario.esub.iuclid.io.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.ext.DocumentViolation;
import eu.gartario.esub.iuclid.ext.DocumentViolationCode;
import eu.gartario.esub.iuclid.io.ImportJob;

import java.util.regex.Pattern;

public abstract class AbstractTypeImporter {

  protected final ObjectMapper om = new ObjectMapper();

  protected final ImportJob importJob;

  public AbstractTypeImporter(ImportJob importJob) {
    super();
    this.importJob = importJob;
  }

  public abstract boolean isImportingType(String entryType);

  public abstract JsonNode importNode(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath,  JsonNode entryNode);

  /**
   * By default the raw text is wrapped as a text node, converted by importNode, and the result is
   * stored under entryName in the parent.
   */
  public JsonNode importValue(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath, String entry) {
    JsonNode entryNode = importNode(parentNode, entryDef, entryName,  entryPath, parentNode.textNode(entry));
    parentNode.set(entryName, entryNode);
    return entryNode;

  }

  /**
   * A quote before the separator ends a part, and a doubled quote there collapses first; with ';',
   * the text a"";b";c gives "a", "b", "c" after trimming.
   */
  protected String[] splitCellValue(String value, char separator) {
    value = value.replace("\"\"" + separator, "\"" + separator);
    return Pattern.compile(Pattern.quote("\"" + separator)).splitAsStream(value).map(String::trim)
        .toArray(String[]::new);
  }
  
  /**
   * Returns null after recording a violation; "1,5" becomes "1.5", "1.5,2" is ambiguous, and
   * "1,2,3" becomes "1.2.3", which has more than one point.
   */
  protected String checkDecimalSeparators(String entryPath, String value) {
    if(value.contains(".") && value.contains(",")) { 
      importJob.addViolation(entryPath, new DocumentViolation(DocumentViolationCode.NUMERIC_AMBIGUOUS_SEPARATOR));
      return null;
    }
    value = value.replaceAll(",", ".");
    if(value.chars().filter(ch -> ch == '.').count() > 1) {      
      importJob.addViolation(entryPath, new DocumentViolation(DocumentViolationCode.NUMERIC_MULTIPLE_SEPARATOR));
      return null;
    }
    return value;    
  }
}
