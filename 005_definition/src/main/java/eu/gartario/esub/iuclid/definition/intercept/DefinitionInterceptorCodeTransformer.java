/*
 * Rewrites a JSON type definition in place so that the block-reference definitions found by
 * DefinitionJsonUtil.getBlockRefDefinitions each carry an "iip" object whose "selectBy" text names
 * a field in the referenced block. apply hands the definition to addBlockRefSelectBy, which
 * resolves the first referenced block path of each reference and scans that block's contents for
 * the field to select by. Two further helpers walk the same tree by dotted paths: one counts
 * repeatable blocks along a reference target's path and prints a line, the other moves
 * data-protection entries named by protectedBy attributes so each sits right after the field that
 * names it.
 */
package eu.gartario.esub.iuclid.definition.intercept;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;

public class  DefinitionInterceptorCodeTransformer {

    public DefinitionInterceptorCodeTransformer() {

    }

    /**
     * Mutates the given node and returns that same instance, so any caller still holding the input
     * sees the added iip entries.
     */
    public ObjectNode apply(ObjectNode typeDefinition) throws TransformerException {
        addBlockRefSelectBy(typeDefinition);
        return typeDefinition;
    }

    private void addBlockRefSelectBy(ObjectNode typeDefinition) {
        Map<String, JsonNode> blockRefDefsByPaths = DefinitionJsonUtil.getBlockRefDefinitions(typeDefinition);
        for (String blockRefDefPath : blockRefDefsByPaths.keySet()) {
            ObjectNode blockRefDef = (ObjectNode) blockRefDefsByPaths.get(blockRefDefPath);
            String blockRefDefName = blockRefDef.get("name").asText();
            // Only the first entry of referenceTypes is used as the target; it is a dotted path
            // looked up inside this same type definition.
            String targetBlockRefPath = ((ArrayNode) blockRefDef.get("referenceTypes")).get(0).asText();
            ObjectNode targetBlockRefDef = (ObjectNode) DefinitionJsonUtil.getEntryDefinition(typeDefinition, targetBlockRefPath);

            ArrayNode targetContents = (ArrayNode) targetBlockRefDef.get("contents");
            String selectByFieldName = null;
            // The loop runs over the whole contents list: a field named like the reference itself
            // wins even when it comes later, otherwise the first Picklist or Text field is kept.
            // Example: contents [Numeric "x", Text "label", Picklist "Ref"] gives "Ref" for a
            // reference named "Ref" and "label" for one named "Other". With no match the name
            // stays null and is passed to joinPath as null.
            for (JsonNode targetField : targetContents) {
                String targetFieldType = targetField.get("type").asText();
                String targetFieldName = targetField.get("name").asText();
                if (blockRefDefName.equals(targetFieldName)) {
                    selectByFieldName = targetFieldName;
                } else if (selectByFieldName == null && (IuclidItemType.Picklist.is(targetFieldType) || IuclidItemType.Text.is(targetFieldType))) {
                    selectByFieldName = targetFieldName;
                }
            }
            // A fresh iip object replaces any existing "iip" entry on the reference, so other keys
            // previously stored under iip are dropped.
            ObjectNode iipCustom = blockRefDef.objectNode();
            iipCustom.set("selectBy", blockRefDef.textNode(DefinitionJsonUtil.joinPath(targetBlockRefPath, selectByFieldName)));
            blockRefDef.set("iip", iipCustom);
        }
    }

    /**
     * Walks every prefix of the dotted target path, starting from a null path; for "A.B.C" it
     * checks "A", then "A.B", then "A.B.C", and counts prefixes that are Block entries marked
     * multiple. The result goes only to standard output when the count is at least one.
     */
    private void identifyBlockRefTargetsInRepeatableBlocks(ObjectNode typeDefinition, String targetBlockRefPath) {
        String[] pathElems = targetBlockRefPath.split("\\.");
        String currentPath = null;
        int repeatingBlocks = 0;
        for (String pathElem : pathElems) {
            currentPath = DefinitionJsonUtil.joinPath(currentPath, pathElem);
            JsonNode pathDef = DefinitionJsonUtil.getEntryDefinition(typeDefinition, currentPath);
            if (IuclidItemType.Block.is(pathDef.get("type").asText()) && DefinitionJsonUtil.isMultiple(pathDef)) {
                repeatingBlocks++;
            }
        }
        if (repeatingBlocks >= 1) {
            System.out.println("blockRef target with repeatingBlocks: " + typeDefinition.get("identifier").asText()
                    + " - " + targetBlockRefPath + " - " + repeatingBlocks);
        }
    }

    /**
     * Move DATA_PROTECTION fields referenced by {@code protectedBy} attributes to their
     * according position
     */
    private ObjectNode orderDataProtectionWithProtectedBy(ObjectNode typeDefinition) {
        String typeIdentifier = typeDefinition.get("identifier").asText();
        JsonNode typeContents = typeDefinition.get("contents");

        Map<String, String> fieldsWithProtectedBy = getFieldsWithProtectedBy(typeContents, "");
        for (String fieldPath : fieldsWithProtectedBy.keySet()) {
            // Strips the type identifier prefix, so a protectedBy value "TYPE.a.dp" in type "TYPE"
            // becomes the relative path "a.dp".
            String dpPath = fieldsWithProtectedBy.get(fieldPath).replace(typeIdentifier + ".", "");
            // Move DataProtection definition from parent
            // * remove from parent
            JsonNode dpNode = DefinitionJsonUtil.getEntryDefinition(typeDefinition, dpPath);
            String dpName = DefinitionJsonUtil.getLeafName(dpPath);
            String dpParentPath = DefinitionJsonUtil.getParentPath(dpPath, true);
            // An empty parent path means the entry sits directly in the root contents, so the type
            // definition itself is the parent.
            ObjectNode dpParentNode = StringUtils.isEmpty(dpParentPath) ? // root is parent
                    typeDefinition :
                    (ObjectNode) DefinitionJsonUtil.getEntryDefinition(typeDefinition, dpParentPath);
            ArrayNode dpParentContents = (ArrayNode) dpParentNode.get("contents");
            int dpIdx = DefinitionJsonUtil.getIndexInContentsByName(dpParentContents, dpName);
            // Removal happens before the field index is looked up below, so when field and
            // data-protection entry share a parent the index reflects the already shortened list.
            dpParentContents.remove(dpIdx);

            // * add to field path position + 1 (aka after field)
            String fieldParentPath = DefinitionJsonUtil.getParentPath(fieldPath, true);
            ObjectNode fieldParentNode = StringUtils.isEmpty(fieldParentPath) ? // root is parent
                    typeDefinition :
                    (ObjectNode) DefinitionJsonUtil.getEntryDefinition(typeDefinition, fieldParentPath);
            String fieldName = DefinitionJsonUtil.getLeafName(fieldPath);
            ArrayNode fieldParentContents = (ArrayNode) fieldParentNode.get("contents");
            int fieldIdx = DefinitionJsonUtil.getIndexInContentsByName(fieldParentContents, fieldName);
            // Inserting at the field's index plus one places the data-protection entry immediately
            // after its field.
            fieldParentContents.insert(fieldIdx + 1, dpNode);
        }

        return typeDefinition;
    }

    /**
     * Maps field paths to their protectedBy values by recursion: an array is a contents list whose
     * children extend the path by their name, a non-tabular block recurses into its contents with
     * its own path, a tabular block contributes nothing, and any other entry is recorded only when
     * protectedBy is non-null. A block carrying protectedBy itself is never recorded, because the
     * block branch is taken first.
     */
    private Map<String, String> getFieldsWithProtectedBy(JsonNode typeNode, String path) {
        Map<String, String> fieldDefsByPaths = new HashMap<>();
        if (typeNode == null) {
            return fieldDefsByPaths;
        }
        if (typeNode.isArray()) { // process contents
            for (JsonNode childNode : typeNode) {
                fieldDefsByPaths.putAll(getFieldsWithProtectedBy(childNode, DefinitionJsonUtil.joinPath(path, childNode.get("name").asText())));
            }
        } else if (IuclidItemType.Block.is(typeNode.get("type").asText())) {
            if (typeNode.hasNonNull("tabular") && typeNode.get("tabular").asBoolean()) {
                // skip tabular blocks
                return fieldDefsByPaths;
            }
            fieldDefsByPaths.putAll(getFieldsWithProtectedBy(typeNode.get("contents"), path));
        } else if (typeNode.hasNonNull("protectedBy")) {
            fieldDefsByPaths.put(path, typeNode.get("protectedBy").asText());
        }

        return fieldDefsByPaths;
    }

}
