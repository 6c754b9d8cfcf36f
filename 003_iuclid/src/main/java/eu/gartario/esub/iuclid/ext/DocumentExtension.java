/*
 * Collects content details and validation violations keyed by content path, and rewrites those
 * paths when the results are placed under a position in a larger structure. Callers add entries
 * through the add methods and merge other instances with addDetails and addViolations, then call
 * one relativizePaths variant. The string form strips the definition path and shifts a leading
 * list index by the origin's trailing index, while the type-definition form delegates to
 * IndexedPath.merge. Both forms rewrite every violation key but only BlockReference detail keys;
 * other detail types keep their keys.
 */
package eu.gartario.esub.iuclid.ext;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class DocumentExtension {

    /**
     * Used only to create the object nodes for document reference details.
     */
    private final ObjectMapper om = new ObjectMapper();
    private DocumentContentDetails details = new DocumentContentDetails();
    private DocumentViolations violations = new DocumentViolations();
    
    /**
     * Captures a trailing list index: "a.b[4]" gives idx 4.
     */
    private final Pattern PATTERN_PATH_INDEX = Pattern.compile("^.*\\[(?<idx>\\d+)\\]$");
    /**
     * Drops a trailing list index: "a.b[4]" gives path "a.b".
     */
    private final Pattern PATTERN_PATH_WITHOUT_INDEX = Pattern.compile("^(?<path>.*)\\[\\d+\\]$");
    /**
     * Splits an optional leading index off a relative path: "[1].c" gives relIdx 1 and relPath
     * ".c", while ".c" alone gives no relIdx.
     */
    private final Pattern PATTERN_RELATIVE_PATH_INDEX = Pattern.compile("^(\\[(?<relIdx>\\d+)\\])?(?<relPath>.*)$");
    /**
     * Matches "uuid:U;type:T;name:N" with optional further ";name:" parts, which are matched but
     * not stored.
     */
    private final Pattern PATTERN_DOCREF_STRING = Pattern.compile("^uuid:(?<uuid>[^;]*);type:(?<type>[^;]*);name:(?<name>[^;]*)(?:;name:(?<additionalName>[^;]*))*$");
    
    public DocumentContentDetails getDetails() {
        return details;
    }

    public void setDetails(DocumentContentDetails details) {
        this.details = details;
    }

    public DocumentViolations getViolations() {
        return violations;
    }

    public void setViolations(DocumentViolations violations) {
        this.violations = violations;
    }
    
    public void addViolation(String path, DocumentViolation violation) {
        violations.add(path, violation);
    }

    /**
     * Appends to an existing violation collection for the same path; otherwise the other
     * instance's collection is stored as it is.
     */
    public void addViolations(DocumentViolations addViolations) {
        for(String violationKey : addViolations.keySet()) {
            if(violations.containsKey(violationKey)) {
                violations.get(violationKey).addAll(addViolations.get(violationKey));
            } else {
                violations.put(violationKey, addViolations.get(violationKey));
            }
        }
    }
    
    public boolean hasViolations() {
        return !violations.isEmpty();
    }
    
    /**
     * Merges per item type; within a type, entries from addDetails replace existing entries that
     * have the same key.
     */
    public void addDetails(DocumentContentDetails addDetails) {
        for(String detailsKey : addDetails.keySet()) {
            if(details.containsKey(detailsKey)) {
                details.get(detailsKey).putAll(addDetails.get(detailsKey));
            } else {
                details.put(detailsKey, addDetails.get(detailsKey));
            }
        }
    }
    
    /**
     * For example, "uuid:U1;type:T;name:N" stores {key:U1, type:T, name:N} under detailsKey, a
     * uuid of "<empty>" leaves out key, and text in any other form stores only {name: inputValue}.
     */
    public void addDocumentReferenceDetail(String detailsKey, String docRefDetail, String inputValue) {
        Matcher matcher = PATTERN_DOCREF_STRING.matcher(docRefDetail);
        ObjectNode node = om.createObjectNode();
        if(matcher.matches()) {
            String uuid = matcher.group("uuid");
            if(!uuid.equals("<empty>")) {
                // The key is only set when a real uuid is present
                node.put("key", uuid);
            } 
            node.put("type", matcher.group("type"));
            node.put("name", matcher.group("name"));
        } else {
            // Not in docref string form: the input is taken as the name
            node.put("name", inputValue);
        }
        details.put(IuclidItemType.DocumentReference, detailsKey, node);
    }
    
    /**
     * Lists the document reference detail keys that start with "job=", or an empty list when there
     * are no document reference details; it is excluded from XML and JSON binding.
     */
    @XmlTransient
    @JsonIgnore
    public List<String> getDocRefDependentJobIds() {
        if(!getDetails().containsKey(IuclidItemType.DocumentReference.getName())) {
            return Collections.emptyList();
        }
        return getDetails().get(IuclidItemType.DocumentReference.getName()).keySet().stream().filter(docRefKey -> docRefKey.startsWith("job=")).toList();
    }

    /**
     * Empties both maps in place, unlike relativizePaths, which replaces them with new map
     * objects.
     */
    public void clear() {
        details.clear();
        violations.clear();
    }

    private void relativizeViolationPath(String defPath, String originPrefixPath, int originStartIndex) {
        DocumentViolations relViolations = new DocumentViolations();
        for(String violationPath : violations.keySet()) {
            String originatedPath = originatePath(defPath, originPrefixPath, originStartIndex, violationPath);
            relViolations.put(originatedPath, violations.get(violationPath));
        }
        this.violations = relViolations;
    }

    private void relativizeDetailsPath(String defPath, String originPrefixPath, int originStartIndex) {
        DocumentContentDetails relDetails = new DocumentContentDetails();
        for(String itemType : details.keySet()) {
            // Only BlockReference keys are content paths to rewrite; other types are copied with
            // their inner map unchanged. If two paths rewrite to the same key, the last one put
            // wins.
            if(IuclidItemType.BlockReference.is(itemType)) {
                Map<String, JsonNode> blockRefDetails = details.get(itemType);
                for(String blockRefPath : blockRefDetails.keySet()) {
                    String originatedPath = originatePath(defPath, originPrefixPath, originStartIndex, blockRefPath);
                    relDetails.put(itemType, originatedPath, blockRefDetails.get(blockRefPath));
                }
            } else {
                relDetails.put(itemType, details.get(itemType));
            }
        }
        this.details = relDetails;
    }

    public String originatePath(String defPath, String originPrefixPath, int originStartIndex, String contentPath) {
        // Removes the first occurrence of defPath as literal text, wherever it is. For example,
        // defPath "a.b", contentPath "a.b[1].c", originStartIndex 2 and prefix "x.b" give "[1].c",
        // then "[3].c", then "x.b[3].c".
        String relPath = contentPath.replaceFirst(Pattern.quote(defPath), "");
        // A negative start index means the origin had no trailing index, so the relative path is
        // appended unshifted.
        if(originStartIndex >= 0) {
            Matcher relPathMatcher = PATTERN_RELATIVE_PATH_INDEX.matcher(relPath);
            if(relPathMatcher.matches() && relPathMatcher.group("relIdx") != null) {
                int relIdx = Integer.parseInt(relPathMatcher.group("relIdx"));
                String relIdxPath = relPathMatcher.group("relPath");
                relPath = "["+(originStartIndex + relIdx)+"]" + (relIdxPath != null ? relIdxPath : "");
            }
        }
        return originPrefixPath + relPath;
    }

    public void relativizePaths(String originPath) {
        String defPath = DefinitionJsonUtil.convertContentToDefinitionPath(originPath);
        Matcher pathIndexMatcher = PATTERN_PATH_INDEX.matcher(originPath);
        // Stays -1 when originPath has no trailing [n]. For example, "s.list[4]" gives 4 and the
        // prefix "s.list", because originatePath adds the shifted index back.
        int originStartIndex = -1;
        if(pathIndexMatcher.matches()) {
            originStartIndex = Integer.parseInt(pathIndexMatcher.group("idx"));
        }
        String originPrefixPath = originPath;
        if(originStartIndex >= 0) {
            Matcher pathWOIndexMatcher = PATTERN_PATH_WITHOUT_INDEX.matcher(originPath);
            if(pathWOIndexMatcher.matches()) {
                originPrefixPath = pathWOIndexMatcher.group("path");
            }
        }
        relativizeViolationPath(defPath, originPrefixPath, originStartIndex);
        relativizeDetailsPath(defPath, originPrefixPath, originStartIndex);
    }
    
    public void relativizePaths(JsonNode typeDef, String originPath) {
        // Each stored path is parsed against typeDef and merged onto the origin by IndexedPath,
        // and the results become the new keys.
        IndexedPath originIdxPath = new IndexedPath(typeDef, originPath);
        relativizeViolationPath(typeDef, originIdxPath);
        relativizeDetailsPath(typeDef, originIdxPath);
    }
    
    private void relativizeViolationPath(JsonNode typeDef, IndexedPath originIdxPath) {
        DocumentViolations relViolations = new DocumentViolations();
        for(String violationPath : violations.keySet()) {
            String mergedPath = originIdxPath.merge(new IndexedPath(typeDef, violationPath));
            relViolations.put(mergedPath, violations.get(violationPath));
        }
        this.violations = relViolations;
    }

    private void relativizeDetailsPath(JsonNode typeDef, IndexedPath originIdxPath) {
        DocumentContentDetails relDetails = new DocumentContentDetails();
        for(String itemType : details.keySet()) {
            if(IuclidItemType.BlockReference.is(itemType)) {
                Map<String, JsonNode> blockRefDetails = details.get(itemType);
                for(String blockRefPath : blockRefDetails.keySet()) {
                    String mergedPath = originIdxPath.merge(new IndexedPath(typeDef, blockRefPath));
                    relDetails.put(itemType, mergedPath, blockRefDetails.get(blockRefPath));
                }
            } else {
                relDetails.put(itemType, details.get(itemType));
            }
        }
        this.details = relDetails;
    }

    /**
     * Checks only the violations stored under exactly this path, comparing codes with equals; it
     * returns false when the path has none.
     */
    public boolean containsViolation(String path, DocumentViolationCode documentViolationCode) {
        if(!violations.containsKey(path)) {
            return false;
        }
        return violations.get(path).stream().anyMatch(v -> v.getCode().equals(documentViolationCode));
    }
    
}
