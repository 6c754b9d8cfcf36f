/*
 * Hands out IuclidClient instances through the shared cache. A cached client is reused unless a
 * fresh one is requested, and any newly built client replaces the cache entry for those settings.
 */
package eu.gartario.esub.iuclid.util;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.IuclidSettings;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

@ApplicationScoped
public class IuclidClientPool {

  @Inject
  private IuclidClientCache clientCache;

  public IuclidClient get(IuclidSettings settings) {
    return get(settings, false);
  }

  public IuclidClient get(IuclidSettings settings, boolean createNewClient) {
    if (!createNewClient && clientCache.contains(settings)) {
      return clientCache.get(settings);
    }
    String trustAllStr = System.getProperty("security.trustall");
    // Only the text "true", in any case, enables trust-all; an absent property or any other text
    // leaves it off.
    boolean trustAll = trustAllStr == null ? false : Boolean.parseBoolean(trustAllStr);

    IuclidClient client = new IuclidClient();
    client.setTrustAll(trustAll);
    client.setSettings(settings);

    clientCache.put(settings, client);
    return client;
  }

}
