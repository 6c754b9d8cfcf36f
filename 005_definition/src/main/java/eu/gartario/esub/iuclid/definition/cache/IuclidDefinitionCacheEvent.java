package eu.gartario.esub.iuclid.definition.cache;

/**
 * Events passed to {@link IuclidDefinitionCacheObserver observers} of the definition cache.
 */
public enum IuclidDefinitionCacheEvent {
	ADD,
	DOCUMENT_DEFINITIONS,
	PHRASEGROUPS,
	TREES,
	WORKING_CONTEXTS,
	FIELD_DESCRIPTIONS,
	REPORT_DEFINITIONS,
	REPORT_PHRASEGROUPS,
	REPORT_COMPOSITIONS,
	IEF_DOCUMENTATION,
	/**
	 * Success and error completion are separate constants, so observers can tell them apart.
	 */
	FINISH,
	FINISH_ERROR
}
