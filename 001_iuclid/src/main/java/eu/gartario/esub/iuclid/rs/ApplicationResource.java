/*
 * Serves read-only application information. It returns environment settings taken from system
 * properties together with the cached phrasegroup mappings, and the caller's session id.
 */
package eu.gartario.esub.iuclid.rs;

import eu.gartario.esub.iuclid.rs.dto.Environment;
import eu.gartario.esub.iuclid.rs.dto.Session;
import eu.gartario.esub.iuclid.util.IuclidDefinitionManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

@Path("application")
@Singleton
public class ApplicationResource extends BaseResource {

    @Inject
    private IuclidDefinitionManager iuclidDefinitionManager;

    @GET
    @Path("environment")
    @Produces(MediaType.APPLICATION_JSON)
    public Environment getEnvironment() throws Exception
    {
        // Settings come from system properties. The phrasegroup mappings are read from the cache
        // as a whole, without picking a client version.
        final Environment env = Environment.createBySystemProperties();
        env.setPhrasegroupMappings(iuclidDefinitionManager.getCache().getPhrasegroupMappings());
        return env;
    }

    @GET
    @Path("session")
    @Produces(MediaType.APPLICATION_JSON)
    public Session getSession() throws Exception
    {
        // The session holds only the id that the base resource resolves for the current request.
        Session session = new Session();
        session.setId(getSessionId());
        return session;
    }

}
