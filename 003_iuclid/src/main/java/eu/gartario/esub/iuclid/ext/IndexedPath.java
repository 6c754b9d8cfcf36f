/*
 * Splits a dot-separated content path into fragments, each built from the type-definition entry of
 * the path prefix ending there, and merges another path into it position by position.
 */
package eu.gartario.esub.iuclid.ext;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class IndexedPath {
    private final List<IndexedPathFragment> fragments = new ArrayList<>();

    /**
     * Prefixes are built one part at a time: "a.b.c" looks up "a", "a.b" and "a.b.c", each
     * converted to a definition path first.
     */
    public IndexedPath(JsonNode typeDefinition, String path) {
        String subPath = null;
        String[] parts = path.split("\\.");

        for (String part : parts) {
            subPath = StringUtils.isEmpty(subPath) ? part : String.join(".", subPath, part);
            JsonNode subPathDef = DefinitionJsonUtil.getEntryDefinition(typeDefinition, DefinitionJsonUtil.convertContentToDefinitionPath(subPath));
            fragments.add(new IndexedPathFragment(subPathDef, part));
        }
    }

    /**
     * Where relPath's fragment equals this path's fragment at the same position, their indexes are
     * summed and relPath's flags kept; otherwise relPath's fragment is used as is. The result
     * always has relPath's fragment count, joined with dots.
     */
    public String merge(IndexedPath relPath) {
        List<IndexedPathFragment> mergedFragments = new ArrayList<>();

        for (int i = 0; i < relPath.fragments.size(); i++) {
            IndexedPathFragment relPathFragment = relPath.fragments.get(i);

            if (i < fragments.size() && relPathFragment.getFragment().equals(fragments.get(i).getFragment())) {
                mergedFragments.add(new IndexedPathFragment(
                    relPathFragment.getFragment(),
                    (relPathFragment.getIndex() + fragments.get(i).getIndex()),
                    relPathFragment.usesIndex,
                    relPathFragment.isMultiple
                ));
            } else {
                mergedFragments.add(relPathFragment);
            }
        }

        return mergedFragments.stream().map(IndexedPathFragment::toString).collect(Collectors.joining("."));
    }
}
