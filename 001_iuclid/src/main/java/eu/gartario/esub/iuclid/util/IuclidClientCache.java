/*
 * Keeps one IuclidClient per distinct settings combination, keyed by a string built by
 * concatenating the URL, username, password and log interceptor level.
 */
package eu.gartario.esub.iuclid.util;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.IuclidSettings;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@ApplicationScoped
public class IuclidClientCache {

  Map<String, IuclidClient> clientsByUrl = new ConcurrentHashMap<>();

  public boolean contains(IuclidSettings settings) {
    return clientsByUrl.containsKey(getCacheKey(settings));
  }

  public IuclidClient get(IuclidSettings settings) {
    return clientsByUrl.get(getCacheKey(settings));
  }

  public IuclidClient put(IuclidSettings settings, IuclidClient client) {
    return clientsByUrl.put(getCacheKey(settings), client);
  }

  /**
   * A change in any of the four values yields a new key, so a separate client is stored beside the
   * old one instead of replacing it.
   */
  private String getCacheKey(IuclidSettings settings) {
    return settings.getUrl() + settings.getUsername() + settings.getPassword()
        + settings.getLogInterceptorLevel();
  }

}
