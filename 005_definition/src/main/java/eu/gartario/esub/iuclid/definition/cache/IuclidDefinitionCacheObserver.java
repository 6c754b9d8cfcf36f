package eu.gartario.esub.iuclid.definition.cache;

/**
 * IUCLID specific observer for definition cache events.
 */
public interface IuclidDefinitionCacheObserver {
	
	/**
	 * Get a unique id for the observer.
	 * 
	 * @return {@link String} the Observer Id
	 */
	String getId();
	
	/**
	 * Receives each cache event together with the version it concerns.
	 */
	void next(String version, IuclidDefinitionCacheEvent event);

}
