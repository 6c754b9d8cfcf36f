/*
 * Holds a base definition cache and two custom caches built on it. The caches are created by init
 * and then shared application-wide, and the getters return null until init has run.
 */
package eu.gartario.esub.iuclid.util;

import eu.gartario.esub.iuclid.definition.cache.CustomViewDefinitionCache;
import eu.gartario.esub.iuclid.definition.cache.CustomWorkingCtxDefinitionCache;
import eu.gartario.esub.iuclid.definition.cache.IuclidDefinitionCache;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;

@ApplicationScoped
public class IuclidDefinitionManager {

  private IuclidDefinitionCache cache;
  private CustomViewDefinitionCache viewCache;
  private CustomWorkingCtxDefinitionCache workingContextCache;

  /**
   * The base cache is created first because both custom caches take it in their constructors.
   * Later calls keep the existing instances, so init can be repeated without rebuilding anything.
   */
  public void init() throws IOException {
    if (cache == null) {
      cache = new IuclidDefinitionCache();
    }
    if (viewCache == null) {
      viewCache = new CustomViewDefinitionCache(cache);
    }
    if (workingContextCache == null) {
      workingContextCache = new CustomWorkingCtxDefinitionCache(cache);
    }
  }

  /**
   * @return the cache
   */
  public IuclidDefinitionCache getCache() {
    return cache;
  }

  /**
   * @return the viewCache
   */
  public CustomViewDefinitionCache getViewCache() {
    return viewCache;
  }

  /**
   * @return the workingContextCache
   */
  public CustomWorkingCtxDefinitionCache getWorkingContextCache() {
    return workingContextCache;
  }

}
