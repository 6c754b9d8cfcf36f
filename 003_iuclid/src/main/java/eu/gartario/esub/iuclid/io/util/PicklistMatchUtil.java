package eu.gartario.esub.iuclid.io.util;

import eu.gartario.esub.iuclid.client.entities.phrases.PhraseElem;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupMapping;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains basic logic to match values from an input string with phrases.
 * Phrases are matched by text, code, normalized text or match pattern, and
 * otherwise by search terms.
 */
public class PicklistMatchUtil {
	
	
	/**
	 * Matches the given value against the given phrases. Exact matches by
	 * code, text, normalized text or match pattern are returned directly
	 * unless all of them are open phrases.
	 * Otherwise, if the search terms of the value are at least
	 * minMatchAmount characters long, closed selectable phrases matching the
	 * search terms are added.
	 * 
	 * @param mappings
	 * @param phrases
	 * @param value
	 * @param minMatchAmount 
	 * @return A Set of matching {@link PhraseGroupElem} IQDs containing
	 * 		the {@link PhraseElem} and its metadata.
	 */
	public static Set<PhraseGroupElem> matchValues(List<PhraseGroupMapping> mappings, Set<PhraseGroupElem> phrases, String value, int minMatchAmount) {
		return matchValues(mappings, phrases, value, minMatchAmount, true);
	}
	
	public static Set<PhraseGroupElem> matchValues(List<PhraseGroupMapping> mappings, Set<PhraseGroupElem> phrases, String searchValue, int minMatchAmount, boolean filterForSelectables) {	
		searchValue = normalizeSearchInput(mappings, searchValue);
		
		Set<PhraseGroupElem> matchedPhrases = getExactMatches(phrases, searchValue, filterForSelectables);
		// Exact matches are returned at once only if at least one is a closed phrase. If all are
		// open, search matching still runs and the open matches are kept in the result.
		if (!matchedPhrases.isEmpty() && !matchedPhrases.stream().allMatch(pg -> pg.getPhrase().isOpen()))
			return matchedPhrases;
	
		// Only non-whitespace characters count toward minMatchAmount, e.g. "red  oak" gives terms
		// "red" and "oak" and a length of 6.
		String[] searchTerms = searchValue.split("\\s+");
		int valLength = Arrays.stream(searchTerms)
			.map(String::length)
			.reduce(0, Integer::sum);
		
		if (valLength < minMatchAmount)
			return matchedPhrases;
		
		Set<PhraseGroupElem> searchablePhrases = phrases.stream()
			.filter(ph -> !ph.getPhrase().isOpen() && (!filterForSelectables || ph.isSelectable())).collect(Collectors.toSet());
		
		Set<PhraseGroupElem> matchedSearchablePhrases = searchablePhrases
			.stream()
			.filter(ph -> DocumentSearchUtil.matchesSearchTerms(ph.getFullString().toLowerCase(), searchTerms))
			.collect(Collectors.toSet());
		
		matchedSearchablePhrases.addAll(matchedPhrases);
		
		return matchedSearchablePhrases;		
	}
	
	/**
	 * Matches a single value with a single {@link PhraseElem}.
	 * 
	 * @param mappings
	 * @param phrase
	 * @param value
	 * @param minMatchAmount
	 * @return true if the value matches the phrase
	 */
	public static boolean matchesValue(List<PhraseGroupMapping> mappings, PhraseElem phrase, String value, int minMatchAmount) {
		Set<PhraseGroupElem> phrases = new HashSet<>();
		
		// Only contains a single phrase to match
		PhraseGroupElem pge = new PhraseGroupElem();
		pge.setPhrase(phrase);
		phrases.add(pge);
		
		// With false, search matching does not require the single wrapped phrase to be selectable.
		Set<PhraseGroupElem> matchedPhrases = matchValues(mappings, phrases, value, minMatchAmount, false);
		
		return !matchedPhrases.isEmpty();
	}
	
	
	
	public static String DEFAULT_OTHER_PREFIX = "other:";
	
	private static Set<PhraseGroupElem> getExactMatches(Set<PhraseGroupElem> phrases, String searchValue, boolean filterForSelectables) {
		return phrases.stream()
			.filter(ph -> !filterForSelectables || ph.isSelectable())
			.filter(ph -> {
				if (ph.getPhrase().isOpen())
					return Pattern.matches("(?s)^" + Pattern.quote(ph.getPhrase().getText()) + ".*$", searchValue);
				
				// deterministic matches from closed phrases
				if (ph.getPhrase().getCode().equalsIgnoreCase(searchValue))
					return true;
				
				// Without a match pattern, the value is compared to the text or normalized text,
				// ignoring case. With a pattern, the whole value must match it.
				if (ph.getIip().getMatchPattern() == null)
					return ph.getPhrase().getText().equalsIgnoreCase(searchValue) 
						|| ph.getPhrase().getNormalizedText().equalsIgnoreCase(searchValue.toLowerCase());
				
				return ph.getIip().getMatchPattern().matcher(searchValue).matches();
			}).collect(Collectors.toSet());
	}
	
	/**
	 * Create aliases for some search terms. For now:
	 * Replace {@link PhraseGroupMapping#getTarget()} with {@link PhraseGroupMapping#getNormalizeTo()}.
	 * Remove the prefix {@link #DEFAULT_OTHER_PREFIX}.
	 * 
	 * @param mappings
	 * @param searchValue
	 * @return the normalized search value, unchanged if there are no mappings
	 */
	private static String normalizeSearchInput(List<PhraseGroupMapping> mappings, String searchValue) {
		// TODO ADD other normalizers based on PhraseGroupMapping instances
		
		if (mappings == null || mappings.isEmpty())
			return searchValue;
			
		for (PhraseGroupMapping mapping : mappings)
		{
			// Mappings without a normalizeTo value are skipped.
			if (StringUtils.isEmpty(mapping.getNormalizeTo()))
				continue;
			
			// Every occurrence is replaced. Mappings apply in list order, so a later mapping sees
			// the output of earlier ones.
			if (searchValue.contains(mapping.getTarget()))
				searchValue = searchValue.replace(mapping.getTarget(), mapping.getNormalizeTo());
		}
		
		
		// Reached only when mappings is non-empty, so with null or empty mappings the prefix is
		// kept. It is removed once, case-sensitively, e.g. "other:foo" becomes "foo".
		if (searchValue.startsWith(DEFAULT_OTHER_PREFIX))
			searchValue = searchValue.substring(DEFAULT_OTHER_PREFIX.length());
		
		return searchValue;
	}
}
