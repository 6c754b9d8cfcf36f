/*
 * Holds the outcome of comparing two document envelopes: both envelopes as returned by the
 * comparison, with their content slot replaced by the rebuilt trees, and the per-path difference
 * map.
 */
package eu.gartario.esub.iuclid.io.compare;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class DocumentCompareResult {
	private JsonNode document1;
	private JsonNode document2;
	/**
	 * Keyed by content path; a path missing from the map compared as equal. DocumentComparer fills
	 * it with leaf results first, then container results.
	 */
	private Map<String, DocumentCompareResultType> diffPaths;

	public DocumentCompareResult() {
	}

	public DocumentCompareResult(JsonNode document1, JsonNode document2,
			Map<String, DocumentCompareResultType> diffPaths) {
		this.document1 = document1;
		this.document2 = document2;
		this.diffPaths = diffPaths;
	}

	public JsonNode getDocument1() {
		return document1;
	}

	public JsonNode getDocument2() {
		return document2;
	}

	public Map<String, DocumentCompareResultType> getDiffPaths() {
		return diffPaths;
	}

	public void setDocument1(JsonNode document1) {
		this.document1 = document1;
	}

	public void setDocument2(JsonNode document2) {
		this.document2 = document2;
	}

	public void setDiffPaths(Map<String, DocumentCompareResultType> diffPaths) {
		this.diffPaths = diffPaths;
	}

}
