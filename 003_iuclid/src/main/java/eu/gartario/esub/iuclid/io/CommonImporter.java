/*
 * Detects the format of an IUCLID export file and hands metadata reading to the matching importer.
 * getMeta reads the bytes either from the first top-level ".ief" entry of an ".ief.zip" archive or
 * from the file itself. getMetaByContent then tries an XML declaration prefix first, then
 * parseable JSON, and otherwise falls back to Importer.identifyMeta. A new XML or JSON importer is
 * created for each call.
 */
package eu.gartario.esub.iuclid.io;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.definition.IuclidDefinition;
import eu.gartario.esub.iuclid.io.json.JsonImporter;
import eu.gartario.esub.iuclid.io.xml.XmlImporter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class CommonImporter {

    private final IuclidDefinition definition;
    private final ObjectMapper om = new ObjectMapper();

    public CommonImporter(IuclidDefinition definition) {
        this.definition = definition;
    }

    /**
     * Returns the metadata of a given IUCLID export file and identifies its format.
     *
     * @return metadata object of input file
     */
    public CommonImportExportMeta getMeta(IuclidClient client, IuclidEntityType entityType, Path filePath) throws Exception {
        // If the archive has no top-level ".ief" entry, the loop ends and the raw zip bytes are
        // passed to format detection below.
        if (filePath.getFileName().toString().endsWith(".ief.zip")) {
            try (ZipFile zipFile = new ZipFile(filePath.toFile())) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();

                // Loop files to find ief file in zip
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String entryName = entry.getName();
                    // Both slash styles are checked, so an ".ief" entry inside any folder is
                    // skipped.
                    boolean isInDirectory = entryName.contains("\\") || entryName.contains("/");
                    if (entryName.endsWith(".ief") && !isInDirectory) return getMetaByContent(client, IOUtils.toByteArray(zipFile.getInputStream(entry)));
                }
            }
        }

        return getMetaByContent(client, Files.readAllBytes(filePath));
    }

    private CommonImportExportMeta getMetaByContent(IuclidClient client, byte[] content) throws Exception {
        // Rejecting content of two bytes or fewer also ensures that isXmlMetaFile can read indices
        // 0 and 1.
        if (content.length <= 2) throw new IllegalArgumentException("Cannot identify IEF format or metadata for empty file");

        if (isXmlMetaFile(content)) {
            XmlImporter xmlImporter = new XmlImporter(client, definition);
            return xmlImporter.identifyMeta(content);
        } else if (isJsonMetaFile(content)) {
            JsonImporter jsonImporter = new JsonImporter(client, definition);
            return jsonImporter.identifyMeta(content);
        }

        return Importer.identifyMeta(content);
    }

    private boolean isXmlMetaFile(byte[] content) {
        // Only content that begins with "<?" counts as XML; XML without a declaration goes on to
        // the JSON check and the fallback.
        return content[0] == '<' && content[1] == '?'; // Check if first bytes of content are XML beginning
    }

    private boolean isJsonMetaFile(byte[] content) {
        try {
            // The whole content is parsed only to test it; a failure reported as IOException means
            // the content is not JSON.
            om.readTree(content);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
