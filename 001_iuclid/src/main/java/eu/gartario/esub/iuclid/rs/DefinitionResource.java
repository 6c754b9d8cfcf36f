/*
 * Read-only endpoints under the definition path that hand out parts of the definition cached for
 * getClientVersion(). They return a type definition by type identifier, a phrase group's elements
 * by group name, or a map of field descriptions by type. Each one returns the cache lookup result
 * as it is, with no validation of the requested key.
 */
package eu.gartario.esub.iuclid.rs;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.client.entities.phrases.PhraseGroupElem;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.util.IuclidDefinitionManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Map;
import java.util.Set;

@Path("definition")
@Singleton
public class DefinitionResource extends BaseResource {
	
	@Inject
	private IuclidDefinitionManager defMgr;
	
	@GET
	@Path("{type}")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode getItemDefinition(@PathParam("type") String type) throws Exception {
		// The type string is wrapped in IuclidTypeIdentifier, since type definitions are keyed by
		// that identifier.
		return defMgr.getCache().get(getClientVersion()).getTypeDefinitions().get(new IuclidTypeIdentifier(type));
	}
	
	@GET
	@Path("phrasegroup/{phrasegroup}")
	@Produces(MediaType.APPLICATION_JSON)
	public Set<PhraseGroupElem> getPhrases(@PathParam("phrasegroup") String phrasegroup) throws Exception {
		return defMgr.getCache().get(getClientVersion()).getPhrasegroups().get(phrasegroup);
	}
	
	@GET
	@Path("description/{type}")
	@Produces(MediaType.APPLICATION_JSON)
	public Map<String, String> getFieldDescriptions(@PathParam("type") String type) throws Exception {
		// Descriptions are looked up by the plain type string, not by an IuclidTypeIdentifier.
		return defMgr.getCache().get(getClientVersion()).getFieldDescriptions().get(type);
	}
}
