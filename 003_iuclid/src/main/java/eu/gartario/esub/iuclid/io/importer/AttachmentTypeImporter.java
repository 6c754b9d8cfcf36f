/*
 * Imports attachment fields: a cell is parsed into file, md5 and uuid parts, and each attachment
 * is validated. Its details go into the import job's extension, while the document field keeps
 * only the attachment's path, indexed when the field allows several. Validation checks that a file
 * reference resolves inside the working directory and exists, that an md5 is 32 hex digits and
 * matches the file's actual hash. Each problem is recorded as a violation instead of being thrown.
 */
package eu.gartario.esub.iuclid.io.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.ext.DocumentViolation;
import eu.gartario.esub.iuclid.ext.DocumentViolationCode;
import eu.gartario.esub.iuclid.io.ImportFilePath;
import eu.gartario.esub.iuclid.io.ImportJob;
import eu.gartario.esub.iuclid.util.HashUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttachmentTypeImporter extends AbstractTypeImporter {

  /**
   * Exactly 32 hexadecimal digits, in either case.
   */
  public static final String ATTACHMENT_MD5_FORMAT = "^[a-fA-F0-9]{32}$";
  public static final String ATTACHMENT_MD5_KEY = "md5";
  /**
   * Cell parts look like "md5:<hash>", "file:<relative path>" or "uuid:<id>", with optional
   * surrounding whitespace.
   */
  public static final Pattern ATTACHMENT_MD5_PATTERN =
      Pattern.compile("^\\s*" + ATTACHMENT_MD5_KEY + ":(?<md5>.*)\\s*$");

  public static final String ATTACHMENT_FILE_KEY = "file";
  public static final Pattern ATTACHMENT_FILE_PATTERN =
      Pattern.compile("^\\s*" + ATTACHMENT_FILE_KEY + ":(?<" + ATTACHMENT_FILE_KEY + ">.*)\\s*$");

  public static final String ATTACHMENT_URI_KEY = "uri";

  public static final String ATTACHMENT_UUID_KEY = "uuid";
  public static final Pattern ATTACHMENT_UUID_PATTERN =
      Pattern.compile("^\\s*" + ATTACHMENT_UUID_KEY + ":(?<" + ATTACHMENT_UUID_KEY + ">.*)\\s*$");

  private final ImportFilePath iFilePath;
  /**
   * Separator between the parts of one cell, passed to splitCellValue.
   */
  private final char metaSeparator;

  public AttachmentTypeImporter(ImportJob importJob, char metaSeparator,  ImportFilePath iFilePath) {
    super(importJob);
    this.metaSeparator = metaSeparator;
    this.iFilePath = iFilePath;
  }

  @Override
  public boolean isImportingType(String entryType) {
    return IuclidItemType.Attachment.is(entryType);
  }

  @Override
  public JsonNode importNode(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath, JsonNode entryNode) {
    boolean isMultiple = DefinitionJsonUtil.isMultiple(entryDef);

    // An array needs a multi-valued field; otherwise a violation is recorded and the input is
    // returned unconverted.
    if (entryNode.isArray()) {
      if(!isMultiple) {
        importJob.addViolation(entryPath, new DocumentViolation(DocumentViolationCode.ATTACHMENT_NO_MULTIPLE));
        return entryNode;
      }
      
      ArrayNode multiAttNodes = entryDef.arrayNode();
      Iterator<JsonNode> fieldIter = entryNode.iterator();
      int attIdx = 0;
      while (fieldIter.hasNext()) {
        JsonNode childFieldNode = fieldIter.next();
        // Each element gets its own indexed path, which serves both as the key of its details and
        // as the value stored in the field.
        String attIdxPath = DefinitionJsonUtil.addPathIndex(entryPath, attIdx++);        
        
        JsonNode attDetailsNode = validateAttachmentEntry(entryDef, childFieldNode, attIdxPath);
        
        importJob.getExtension().getDetails().put(IuclidItemType.Attachment, attIdxPath, attDetailsNode);
        multiAttNodes.add(entryDef.textNode(attIdxPath));
      }
      return multiAttNodes;
    }  else {
      // A single value for a multi-valued field is stored under index 0 and wrapped in a
      // one-element array, matching the array case.
      if (isMultiple) {     
        entryPath = DefinitionJsonUtil.addPathIndex(entryPath, 0);
      }

      JsonNode attDetailsNode = validateAttachmentEntry(entryDef, entryNode, entryPath);      
      importJob.getExtension().getDetails().put(IuclidItemType.Attachment,  entryPath, attDetailsNode);
      
      // The field value becomes the path string that keys the stored details.
      entryNode = entryDef.textNode(entryPath);

      if (isMultiple) {
        ArrayNode multiAttNodes = entryDef.arrayNode();
        multiAttNodes.add(entryNode);
        return multiAttNodes;
      } else {
        return entryNode;
      }
    }


  }

  /**
   * Builds the details object: uuid and file are derived from "uri" and md5 is copied; the early
   * returns on file problems skip the md5 checks.
   */
  private JsonNode validateAttachmentEntry(ObjectNode entryDef, JsonNode fieldNode, String path) {
    ObjectNode attNode = entryDef.objectNode();

    Path filePath = null;
    if (fieldNode.hasNonNull(ATTACHMENT_URI_KEY)) {
      String uri = fieldNode.get(ATTACHMENT_URI_KEY).asText();

      try {
        // A trailing "/0" is removed before parsing, but the stored uuid keeps the uri as given.
        UUID.fromString(uri.endsWith("/0") ? uri.replace("/0", "") : uri);
        attNode.set(ATTACHMENT_UUID_KEY, attNode.textNode(uri));
      } catch (IllegalArgumentException e) {
        // okay it wasn't a uuid
      }

      if (uri.startsWith("file://")) {
        String file = uri.replace("file://", "");
        attNode.set(ATTACHMENT_FILE_KEY, attNode.textNode(file));
        try {

          filePath = iFilePath.getWorkingDir().resolve(file);
          Path workingDir = iFilePath.getWorkingDir().toAbsolutePath().normalize();
          // The normalised absolute path must stay under the working directory, so e.g. "../x.pdf"
          // is rejected before the existence check.
          if (!filePath.toAbsolutePath().normalize().startsWith(workingDir)) {
            importJob
                .addViolation(path, new DocumentViolation(DocumentViolationCode.ATTACHMENT_FILE_INVALID_PATH, uri));
            return attNode;
          }
          if (!Files.exists(filePath)) {
            importJob.addViolation(path,
                new DocumentViolation(DocumentViolationCode.ATTACHMENT_FILE_NOT_EXISTS, "<"+file + "> relative to uploaded IEF file <"
                    + iFilePath.relativize() + ">"));
            return attNode;
          }

        } catch (Exception ex) {
          importJob
              .addViolation(path, new DocumentViolation(DocumentViolationCode.ATTACHMENT_FILE_INVALID_PATH, uri));
          return attNode;
        }
      }

      // A uri that is neither a UUID nor a file reference is flagged, yet the details are still
      // returned.
      if (!attNode.hasNonNull(ATTACHMENT_UUID_KEY) && !attNode.hasNonNull(ATTACHMENT_FILE_KEY)) {
        importJob.addViolation(path, new DocumentViolation(DocumentViolationCode.ATTACHMENT_FILE_UNKNOWN_FORMAT, path));
      }
    } 

    if (fieldNode.hasNonNull(ATTACHMENT_MD5_KEY)) {
      String md5 = fieldNode.get(ATTACHMENT_MD5_KEY).asText();

      attNode.set(ATTACHMENT_MD5_KEY, attNode.textNode(md5));

      if (!md5.matches(ATTACHMENT_MD5_FORMAT)) {
        importJob.addViolation(path, new DocumentViolation(DocumentViolationCode.ATTACHMENT_MD5_INVALID_FORMAT, md5));
      }

      // filePath is non-null here only if the file resolved inside the working directory and
      // exists.
      if (filePath != null) {
        String calculatedMd5 = null;
        try {
          calculatedMd5 = HashUtils.getMd5(filePath).toUpperCase();        
        }catch (Exception ex) {
          importJob.addViolation(path, new DocumentViolation(DocumentViolationCode.ATTACHMENT_MD5_CANNOT_CALCULATE, filePath.toString()));
        }

        // The comparison ignores case; when the hash could not be computed, calculatedMd5 stays
        // null, so a mismatch is recorded as well.
        if (!md5.equalsIgnoreCase(calculatedMd5)) {
          importJob.addViolation(path, new DocumentViolation(DocumentViolationCode.ATTACHMENT_MD5_MISMATCH, calculatedMd5 + " - " + filePath));
        }
      }
    }

    return attNode;

  }

  @Override
  public JsonNode importValue(ObjectNode parentNode, ObjectNode entryDef, String entryName, String entryPath, String entry) {
    // Read directly from the definition's "multiple" flag; a missing flag counts as single.
    boolean multiple = entryDef.get("multiple") != null && entryDef.get("multiple").asBoolean();

    ArrayNode results = om.createArrayNode();
    ObjectNode attNode = om.createObjectNode();

    for (String value : splitCellValue(entry, metaSeparator)) {


      Matcher fileMatcher = ATTACHMENT_FILE_PATTERN.matcher(value);
      boolean fileMatches = fileMatcher.matches();

      Matcher md5Matcher = ATTACHMENT_MD5_PATTERN.matcher(value);
      boolean md5Matches = md5Matcher.matches();

      Matcher uuidMatcher = ATTACHMENT_UUID_PATTERN.matcher(value);
      boolean uuidMatches = uuidMatcher.matches();

      // One unrecognised part aborts the whole cell: the raw text is returned and nothing is
      // stored in the parent.
      if (!fileMatches && !md5Matches && !uuidMatches) {
        importJob.addViolation(entryPath, new DocumentViolation(DocumentViolationCode.ATTACHMENT_UNEXPECTED_FORMAT));
        return TextNode.valueOf(entry);
      }

      // A part whose key the current attachment already holds begins the next attachment; file and
      // uuid both fill the uri, so either one after the other also starts a new one.
      boolean newValueStart = (fileMatches && attNode.has(ATTACHMENT_URI_KEY))
          || (md5Matches && attNode.has(ATTACHMENT_MD5_KEY)) || (uuidMatches && attNode.has(ATTACHMENT_URI_KEY));



      if (newValueStart && !attNode.isEmpty()) {
        results.add(attNode);
        attNode = om.createObjectNode();
      }

      if (fileMatches) {
        attNode.set(ATTACHMENT_URI_KEY, TextNode.valueOf("file://" + fileMatcher.group(ATTACHMENT_FILE_KEY)));
      }
      if (md5Matches) {
        attNode.set(ATTACHMENT_MD5_KEY, TextNode.valueOf(md5Matcher.group(ATTACHMENT_MD5_KEY)));
      }
      if (uuidMatches) {
        // UUID references get a "/0" suffix, which validateAttachmentEntry strips again before the
        // UUID check.
        attNode.set(ATTACHMENT_URI_KEY, TextNode.valueOf(uuidMatcher.group(ATTACHMENT_UUID_KEY) + "/0"));
      }
    }

    if (!attNode.isEmpty()) {
      results.add(attNode);
    }

    // A single-valued field with at most one parsed attachment receives the first object itself;
    // otherwise the array is passed, which importNode rejects for single-valued fields.
    JsonNode attRefNode = importNode(parentNode, entryDef, entryName,  entryPath, !multiple && results.size() <= 1 ? results.get(0) : results);
    parentNode.set(entryName, attRefNode);

    return attRefNode;
  }

}
