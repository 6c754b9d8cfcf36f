/*
 * Turns attachment ids found in entry content into JSON objects or a delimited text value, using
 * the attachment info map given at construction. exportNode builds one object per id, recursing
 * over arrays, with a uri plus md5 and base file name when the id is known in the map. exportValue
 * collects one or many ids as the entry definition says, drops unknown ids and joins md5 and file
 * parts into one string.
 */
package eu.gartario.esub.iuclid.io.exporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import eu.gartario.esub.iuclid.client.dto.AttachmentInfo;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

public class AttachmentTypeExporter extends AbstractTypeExporter {

	/**
	 * Keyed by attachment id. Ids missing here still get a uri in exportNode but are dropped from
	 * exportValue.
	 */
	private final Map<String,AttachmentInfo> exportAttachments;

	public AttachmentTypeExporter(final Map<String, AttachmentInfo> exportAttachments) {
		this.exportAttachments = exportAttachments;
	}

	@Override
	public boolean isExportingType(final String entryType) {
		return IuclidItemType.Attachment.is(entryType);
	}

	@Override
	public JsonNode exportNode(final ObjectNode entryDef, final JsonNode entryNode) {
        if(entryNode.isArray()) {
        	final ArrayNode attNodes = om.createArrayNode();
        	for (JsonNode attNode : (ArrayNode)entryNode) {
        		attNodes.add(exportNode(entryDef, attNode));
        	}
        	return attNodes;
        } else {
        	// The id itself becomes the default uri, so unknown attachments keep their reference.
        	final String attId = entryNode.asText();
        	final ObjectNode attNode = om.createObjectNode();
        	attNode.set("uri", TextNode.valueOf(attId));
        	if(exportAttachments.containsKey(attId)) {
            	attNode.set("md5", TextNode.valueOf(exportAttachments.get(attId).getMd5()));
            	final String attName = exportAttachments.get(attId).getName();
            	// Only the base name is kept here, e.g. "dir/a.pdf" gives "a.pdf", while the uri
            	// below keeps the full stored name.
            	attNode.set("name", TextNode.valueOf(FilenameUtils.getName(attName)));
    			if(exportAttachments.get(attId).getExportable()) {
    				attNode.set("uri", TextNode.valueOf("file://"+attName));
    			}
        	}
        	return attNode;
        }
	}

	@Override
	public String exportValue(final ObjectNode entryDef, final JsonNode entryNode) {
		final List<String> attachmentValues = new ArrayList<>();
        // A multiple entry is iterated as a container; a single one is read as one text id.
        if (DefinitionJsonUtil.isMultiple(entryDef)) {
        	for (JsonNode jsonNode : entryNode) {
				attachmentValues.add(jsonNode.asText());
			}
        } else {
            attachmentValues.add(entryNode.asText());
        }
        return attachmentValues.stream().filter(exportAttachments::containsKey)
			.map(aid -> {
				final String md5 = "md5:" + exportAttachments.get(aid).getMd5();
				if(exportAttachments.get(aid).getExportable()) {
					// Exportable entries add a file part with the full stored name; for example
					// ids a (exportable, md5 X, name f.pdf) and b (md5 Y) join to
					// md5:X";file:f.pdf";md5:Y.
					return md5+"\";file:"+exportAttachments.get(aid).getName();
				} else {
					return md5;
				}
			})
			.collect(Collectors.joining("\";"));
	}
}
