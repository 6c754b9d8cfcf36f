/*
 * Admin REST endpoints under "admin" that list, read, delete and export view definitions and
 * working contexts for the calling client's version, all reached through the injected
 * IuclidDefinitionManager. Built-in working contexts come from the version's definition cache,
 * where each definition is joined with its main TOC tree. Custom ones come from a separate
 * working-context cache that is keyed by filename. Exports return bytes as an octet-stream
 * attachment. The module's own exception types pass through unchanged, and any other failure,
 * including a bad format or a missing definition, is wrapped as IE_8000_ADMIN_EXPORT.
 */
package eu.gartario.esub.iuclid.rs;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.gartario.esub.iuclid.client.dto.WorkingContext;
import eu.gartario.esub.iuclid.client.dto.WorkingContextAdmin;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.TocNode;
import eu.gartario.esub.iuclid.client.entities.WorkingContextDefinition;
import eu.gartario.esub.iuclid.definition.cache.CustomViewDefinitionCache;
import eu.gartario.esub.iuclid.exceptions.IEFException;
import eu.gartario.esub.iuclid.exceptions.IEFMultiException;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.io.exporter.WorkingCtxExcelExporter;
import eu.gartario.esub.iuclid.rs.dto.ViewDefinitionAdmin;
import eu.gartario.esub.iuclid.util.IuclidDefinitionManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

@Path("admin")
@Singleton
public class AdminResource extends BaseResource {

    @Inject
    private IuclidDefinitionManager defMgr;

    @GET
    @Path("views")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ViewDefinitionAdmin> getCustomViews() {
        // Reduces each view definition of the client's version to a lightweight entry (filename,
        // key, title), so the listing does not carry the full definitions.
        return defMgr.getViewCache()
                .getViewDefinitions(getClientVersion())
                .stream()
                .map(vd -> new ViewDefinitionAdmin(vd.getFilename(), vd.getKey(), vd.getTitle()))
                .sorted(getVDefComparator())
                .toList();
    }

    /**
     * Orders entries by title, then by filename to break ties between views that share a title.
     * Both keys use natural ordering, so a null title or filename makes the sort throw
     * NullPointerException.
     */
    private Comparator<ViewDefinitionAdmin> getVDefComparator() {
        Comparator<ViewDefinitionAdmin> vdefComparator1 = Comparator.comparing(ViewDefinitionAdmin::getTitle);
        Comparator<ViewDefinitionAdmin> vdefComparator2 = Comparator.comparing(ViewDefinitionAdmin::getFilename);
        return vdefComparator1.thenComparing(vdefComparator2);
    }

    @GET
    @Path("views/{filename}")
    @Produces(MediaType.APPLICATION_JSON)
    public CustomViewDefinitionCache.ImportViewDefinition getCustomView(@PathParam("filename") String filename) throws IOException {
        // Returns the full stored definition for one filename. What happens for an unknown name is
        // decided by the view cache.
        return defMgr.getViewCache().getViewDefinition(filename);
    }

    @DELETE
    @Path("views/{filename}")
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteViewDefinition(@PathParam("filename") String filename) throws IOException {
        // Removes the stored view definition from the view cache. The method returns no body.
        defMgr.getViewCache().deleteDefinition(filename);
    }

    @GET
    @Path("views/{filename}/export")
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    public Response downloadView(@PathParam("filename") final String filename) {
        try {
            // The definition is written as pretty-printed JSON, using a new ObjectMapper for each
            // request.
            final CustomViewDefinitionCache.ImportViewDefinition viewDef = defMgr.getViewCache().getViewDefinition(filename);
            final ObjectMapper mapper = new ObjectMapper();
            final byte[] exportContent = mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(viewDef);
            // The content-disposition header gives no filename, so the client has to choose the
            // saved file's name itself.
            return Response
                    .ok(exportContent, MediaType.APPLICATION_OCTET_STREAM)
                    .header("content-disposition", "attachment")
                    .build();
        } catch (IuclidException | IEFException | IEFMultiException e) {
            // This catch must come before catch(Exception). Otherwise these typed errors would
            // lose their own error codes by being wrapped again below.
            throw e;
        }
        catch (Exception e) {
            // Every other failure is wrapped in one admin-export error code, with the original
            // exception kept as the cause.
            throw new IuclidException(IuclidError.IE_8000_ADMIN_EXPORT, e, e.getMessage());
        }
    }

    /*
     Working Contexts
     */
    @GET
    @Path("workingcontexts")
    @Produces(MediaType.APPLICATION_JSON)
    public List<WorkingContextAdmin> getWorkingContexts() {
        // Trees are keyed by tree id, and each definition refers to its tree through
        // getMainTreeId.
        final Map<String, TocNode> trees = defMgr.getCache().get(getClient().getVersion()).getTrees();
        final List<WorkingContextDefinition> contextDefs = defMgr.getCache().get(getClient().getVersion()).getWorkingContextDefinitions();
        // Walks the entity types in enum order and keeps each definition whose applicableFor
        // equals the type's toString. Definitions that match no enum constant, or whose main tree
        // is missing from the cache, are dropped from the list without any error. Each entry is
        // given the filename identifier + ".json".
        return Arrays.stream(IuclidEntityType.values())
                .filter(entType -> contextDefs
                        .stream()
                        .anyMatch(wc -> Objects.equals(wc.getApplicableFor(), entType.toString())))
                .flatMap(entType -> contextDefs
                        .stream()
                        .filter(wcd -> Objects.equals(wcd.getApplicableFor(), entType.toString()))
                        .filter(wcd -> trees.get(wcd.getMainTreeId()) != null)
                        .map(wcd -> new WorkingContextAdmin(
                                wcd.getIdentifier() + ".json",
                                wcd, WorkingContext.map(entType, trees.get(wcd.getMainTreeId())))))
                .sorted(getWcaComparator())
                .distinct()
                .toList();
    }

    @GET
    @Path("workingcontexts/custom")
    @Produces(MediaType.APPLICATION_JSON)
    public List<WorkingContextAdmin> getCustomWorkingContexts() {
        // The custom definitions arrive as a Set, so sorting them is what gives the response a
        // fixed order.
        final Set<WorkingContextAdmin> cwc = defMgr.getWorkingContextCache().getWorkingCtxDefinitions(getClientVersion());
        return cwc.stream()
                .sorted(getWcaComparator())
                .toList();
    }

    /**
     * Entries are ordered by provider, then by the entity type the definition applies to, then by
     * the context's title.
     */
    private Comparator<WorkingContextAdmin> getWcaComparator() {
        Comparator<WorkingContextAdmin> wcaComparator1 = Comparator.comparing(wca -> wca.getDefinition().getProvider());
        Comparator<WorkingContextAdmin> wcaComparator2 = Comparator.comparing(wca -> wca.getDefinition().getApplicableFor());
        Comparator<WorkingContextAdmin> wcaComparator3 = Comparator.comparing(wca -> wca.getContext().getTitle());
        return wcaComparator1.thenComparing(wcaComparator2).thenComparing(wcaComparator3);
    }

    @DELETE
    @Path("workingcontexts/custom/{filename}")
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteWorkingContextDefinition(@PathParam("filename") String filename) throws IOException {
        // Deletes by filename from the custom working-context cache only. Built-in definitions are
        // not affected.
        defMgr.getWorkingContextCache().deleteDefinition(filename);
    }

    /**
     * The posted definition acts only as a lookup key. The exported content is built from the
     * cached definition that matches it.
     */
    @POST
    @Path("workingcontexts/export")
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    public Response downloadWorkingContext(
            @QueryParam(value="format") final String format,
            WorkingContextDefinition definition) {
        try {
            // The format is matched ignoring case, so "XLSX" is accepted. A null or unknown format
            // fails the check below and ends up as IE_8000_ADMIN_EXPORT.
            final boolean isExcel = "xlsx".equalsIgnoreCase(format);
            final boolean isJson = "json".equalsIgnoreCase(format);
            if(!isExcel && !isJson) {
                throw new IllegalArgumentException("Format " + format + " is not supported - only 'xlsx' or 'json'");
            }

            // A cached definition matches only if all five fields are equal, and the first match
            // wins. A null field on a cached definition throws NullPointerException here, which is
            // then wrapped below.
            final Optional<WorkingContextDefinition> wcd = defMgr.getCache().get(getClient().getVersion())
                    .getWorkingContextDefinitions()
                    .stream()
                    .filter(w -> w.getProvider().equals(definition.getProvider()) &&
                    w.getIdentifier().equals(definition.getIdentifier()) &&
                    w.getTitle().equals(definition.getTitle()) &&
                    w.getApplicableFor().equals(definition.getApplicableFor()) &&
                    w.getMainTreeId().equals(definition.getMainTreeId()))
                    .findFirst();

            if(wcd.isEmpty()) {
                throw new IllegalArgumentException("Cannot find working context definition for " + definition.getTitle());
            }

            // The definition can exist while its tree is missing, so the tree lookup is checked on
            // its own.
            final TocNode tree = defMgr.getCache().get(getClient().getVersion()).getTrees().get(wcd.get().getMainTreeId());
            if(tree == null) {
                throw new IllegalArgumentException("Cannot find working context tree for " + wcd.get().getMainTreeId());
            }

            // valueOf needs applicableFor to be an exact enum constant name, and throws
            // IllegalArgumentException otherwise. The listing above compares against toString
            // instead.
            final WorkingContext wc = WorkingContext.map(
                    IuclidEntityType.valueOf(wcd.get().getApplicableFor()),
                    tree);
            byte[] exportContent = null;
            // check format
            if(isJson) {
                // The JSON export has the same WorkingContextAdmin shape as the listing entries,
                // which is the shape the working-context upload endpoint deserializes.
                final WorkingContextAdmin entry = new WorkingContextAdmin(wcd.get().getIdentifier() + ".json", wcd.get(), wc);
                final ObjectMapper mapper = new ObjectMapper();
                exportContent = mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(entry);
            }else if(isExcel) {
                // The Excel exporter is given the whole definition cache for the version, not just
                // the single definition.
                final WorkingCtxExcelExporter exporter = new WorkingCtxExcelExporter(defMgr.getCache().get(getClient().getVersion()));
                exportContent = exporter.export(wcd.get(), wc);
            }

            return Response
                    .ok(exportContent, MediaType.APPLICATION_OCTET_STREAM)
                    .header("content-disposition", "attachment")
                    .build();
        } catch (IuclidException | IEFException | IEFMultiException e) {
            throw e;
        }catch (Exception e) {
            throw new IuclidException(IuclidError.IE_8000_ADMIN_EXPORT, e, e.getMessage());
        }
    }

    @GET
    @Path("workingcontexts/custom/{filename}/export")
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    public Response downloadCustomWorkingContext(@PathParam("filename") final String filename) {
        try {
            // Looks up the custom definition by exact, case-sensitive filename and takes the first
            // match.
            final Optional<WorkingContextAdmin> wca = defMgr.getWorkingContextCache()
                    .getWorkingCtxDefinitions(getClientVersion())
                    .stream().filter(w -> w.getFilename().equals(filename)).findFirst();

            if(wca.isEmpty()) {
                throw new IllegalArgumentException("Cannot find custom working context definition with filename: " + filename);
            }

            final WorkingCtxExcelExporter exporter = new WorkingCtxExcelExporter(defMgr.getCache().get(getClient().getVersion()));
            // Custom working contexts are always exported as Excel, and the context's custom view
            // is passed to the exporter as well. No format parameter is read here.
            final byte[] exportContent = exporter.export(wca.get().getDefinition(), wca.get().getContext(), wca.get().getContext().getCustomView());

            return Response
                    .ok(exportContent, MediaType.APPLICATION_OCTET_STREAM)
                    .header("content-disposition", "attachment")
                    .build();
        } catch (IuclidException | IEFException | IEFMultiException e) {
            throw e;
        }catch (Exception e) {
            throw new IuclidException(IuclidError.IE_8000_ADMIN_EXPORT, e, e.getMessage());
        }
    }
}
