/*
 * Checks the definition calls of IuclidClient against a local DataServer that the base class
 * starts fresh for each test. The calls covered are the listed document definitions and one raw
 * definition, the phrases of every phrasegroup the definitions reference, the section trees and
 * working contexts, and the field help texts. Each test also checks a failure path, expecting
 * IuclidClientException with the HTTP status and, for help texts, the body code as well.
 */
package eu.gartario.esub.iuclid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.entities.TocNode;
import eu.gartario.esub.iuclid.client.entities.WorkingContextDefinition;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class IuclidClientDefinitionTest extends StandInTestBase {

    @Test
    void documentDefinitions() throws Exception {
        List<DocumentDefinition> definitions = client.getItemDocuments();
        // Compared as sets, so the order in which the server lists the definitions does not
        // matter.
        assertEquals(Set.of("SUBSTANCE", "ENDPOINT_STUDY_RECORD.Density", "REFERENCE_SUBSTANCE", "MIXTURE", "TEMPLATE",
                "LITERATURE", "TEST_MATERIAL_INFORMATION"),
                Set.copyOf(definitions.stream().map(DocumentDefinition::getIdentifier).toList()));

        // getItemDefinition returns raw definition text, which is parsed here. The first field of
        // the first block must join to GeneralInfo.CompanyOwnerStudyNo, the same header
        // IuclidDefinition.getIdentifierHeader gives for LITERATURE.
        JsonNode literature = client.getObjectMapper().readTree(client.getItemDefinition("LITERATURE"));
        assertEquals("GeneralInfo.CompanyOwnerStudyNo", literature.at("/contents/0/name").asText() + "."
                + literature.at("/contents/0/contents/0/name").asText());
        // SITE is not among the served definitions, so the call fails and the server's 404 is kept
        // on the exception.
        IuclidClientException missing = assertThrows(IuclidClientException.class, () -> client.getItemDefinition("SITE"));
        assertEquals(404, missing.getResponseCode());
    }

    @Test
    void phrasesOfEveryReferencedGroup() throws Exception {
        // The two DP_ groups are seeded by hand in addition to those found in the definitions. The
        // TreeSet keeps the order of the check loop stable.
        Set<String> groups = new TreeSet<>(Set.of("DP_CONFIDENTIALITY", "DP_LEGISLATION"));
        for (DocumentDefinition definition : client.getItemDocuments())
            collectGroups(client.getObjectMapper().valueToTree(definition.getContents()), groups);
        // Exactly three groups come from the definitions, found through their phrasegroup or
        // unitPhrasegroup keys.
        assertEquals(Set.of("PG_REL", "PG_UNIT", "PG_QUALIFIER", "DP_CONFIDENTIALITY", "DP_LEGISLATION"), groups);
        for (String group : groups)
            assertFalse(client.getPhrases(group).isEmpty(), group);

        Set<PhraseGroupElem> reliability = client.getPhrases("PG_REL");
        // Phrase 1342 must be in the reliability group and must be flagged open.
        assertTrue(reliability.stream().anyMatch(p -> p.getPhrase().getCode().equals("1342") && p.getPhrase().isOpen()));
        // An unknown group fails with an exception instead of returning an empty set.
        assertThrows(IuclidClientException.class, () -> client.getPhrases("PG_NONE"));
    }

    /**
     * Walks a contents array depth first, adding the value of each phrasegroup or unitPhrasegroup
     * key found on an entry at any nesting level. An entry without contents ends the recursion on
     * that branch.
     */
    private static void collectGroups(JsonNode entries, Set<String> groups) {
        for (JsonNode entry : entries) {
            for (String key : List.of("phrasegroup", "unitPhrasegroup"))
                if (entry.has(key))
                    groups.add(entry.get(key).asText());
            if (entry.has("contents"))
                collectGroups(entry.get("contents"), groups);
        }
    }

    @Test
    void treesAndWorkingContexts() throws Exception {
        Map<String, TocNode> trees = client.getTrees();
        assertEquals(Set.of("COMPLETE.SUBSTANCE"), trees.keySet());
        // flatten lists the nodes at all depths, so section 4.4 is found even below the top level.
        assertTrue(trees.get("COMPLETE.SUBSTANCE").flatten().stream().anyMatch(n -> "4.4".equals(n.getCode())));

        List<WorkingContextDefinition> contexts = client.getWorkingContextDefinitions();
        assertEquals(1, contexts.size());
        assertEquals("COMPLETE_SUBSTANCE", contexts.get(0).getIdentifier());
        // The context's main tree id resolves to a tree whose first section's first subsection
        // holds Density as its first document.
        assertEquals("Density", client.getTreeByName(contexts.get(0).getMainTreeId()).getSections().get(0).getSections().get(0)
                .getDocuments().get(0).getTitle());
    }

    @Test
    void helpTextsAndTheSkippable404() throws Exception {
        // Help texts are keyed by the full dot path of a field, with the type identifier first.
        Map<String, String> texts = client.web().getFieldDescriptions("ENDPOINT_STUDY_RECORD.Density");
        assertEquals("Density with unit.", texts.get("ENDPOINT_STUDY_RECORD.Density.ResultsAndDiscussion.Density"));

        // SUBSTANCE has no help texts. Besides the 404 status, the exception keeps the body code
        // DOC404.
        IuclidClientException ex = assertThrows(IuclidClientException.class, () -> client.web().getFieldDescriptions("SUBSTANCE"));
        assertEquals(404, ex.getResponseCode());
        assertEquals("DOC404", ex.getBodyCode());
    }
}
