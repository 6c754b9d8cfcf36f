/*
 * Imports JSON files by routing them through the XML importer. The constructor hands this object
 * to the XML importer as its content transformer; its readAsJson parses the raw bytes into a tree,
 * and its validate turns that tree into XML text through the content schema validator. Meta
 * identification reuses the XML importer's result and only switches the format to JSON. The import
 * methods and the UUID search setting are forwarded to the XML importer.
 */
package eu.gartario.esub.iuclid.io.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.definition.ContentSchemaValidator;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.exceptions.IEFError;
import eu.gartario.esub.iuclid.exceptions.IEFException;
import eu.gartario.esub.iuclid.io.BaseImporter;
import eu.gartario.esub.iuclid.io.ImportExportType;
import eu.gartario.esub.iuclid.io.ImportFilePath;
import eu.gartario.esub.iuclid.io.ImportJob;
import eu.gartario.esub.iuclid.io.ImporterObserver;
import eu.gartario.esub.iuclid.io.importer.ImporterContentTransformer;
import eu.gartario.esub.iuclid.io.xml.XmlImportExportMeta;
import eu.gartario.esub.iuclid.io.xml.XmlImporter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * JSON Importer (actually, it converts JSON to XML, then imports it using <code>XmlImporter</code>)
 */
public class JsonImporter extends BaseImporter implements ImporterContentTransformer {
  /**
   * Performs the actual import; it is tied to this instance through setContentTransformer in the
   * constructor.
   */
  private final XmlImporter xmlImporter;
  private final ContentSchemaValidator schemaValidator = new ContentSchemaValidator();

  public JsonImporter(IuclidClient iuclidClient, IuclidDefinition def) {
    // Top-level import: no parent entity type, parent entity id or origin document id.
    this(iuclidClient, null, null, null, def);
  }

  public JsonImporter(IuclidClient iuclidClient, IuclidEntityType parentEntityType, String parentEntityId, String originDocumentId, IuclidDefinition def) {
    super(def.getTypeDefinitions());
    this.xmlImporter = new XmlImporter(iuclidClient, parentEntityType, parentEntityId, originDocumentId, def);
    // Done in the constructor so that every instance is wired as the transformer before any import
    // method can be called.
    xmlImporter.setContentTransformer(this);
  }

  public XmlImportExportMeta identifyMeta(Path filePath) throws IOException {
    return identifyMeta(Files.readAllBytes(filePath));
  }

  public XmlImportExportMeta identifyMeta(byte[] fileContent) throws IOException {
    // as of the xml exporter, the meta is nearly the same
    XmlImportExportMeta meta = xmlImporter.identifyMeta(fileContent);
    // Changes the meta object returned by the XML importer in place, keeping every other field it
    // identified.
    meta.setFormat(ImportExportType.JSON);
    return meta;
  }

  @Override
  public JsonNode readAsJson(byte[] fileContent) throws IOException {
    // A new mapper is created on each call; the parsed tree is returned as is.
    ObjectMapper om = new ObjectMapper();
    return om.readTree(fileContent);
  }

  public List<ImportJob> importFiles(List<ImportFilePath> filePaths) throws IOException {
    return importFiles(filePaths, null);
  }

  /**
   * Imports run entirely in the XML importer; the observer may be null, as the one-argument
   * overload passes.
   */
  public List<ImportJob> importFiles(List<ImportFilePath> filePaths, ImporterObserver observer) throws IOException {
    return xmlImporter.importFiles(filePaths, observer);
  }

  public ImportJob importFile(ImportFilePath filePath) throws IOException {
    return importFile(filePath, null);
  }

  public ImportJob importFile(ImportFilePath filePath, ImporterObserver observer) throws IOException {
    return xmlImporter.importFile(filePath, observer);
  }

  @Override
  public String validate(JsonNode rootNode) throws IEFException {
    try {
      return schemaValidator.toXml("ief", rootNode);
    } catch (JsonProcessingException e) {
      throw new IEFException(IEFError.IEF_1510_CONTENT_SERIALIZATION, e, e.getMessage());
    }
  }

  public void setSearchDocRefsByUuid(boolean search) {
    xmlImporter.setSearchDocRefsByUuid(search);
  }
}
