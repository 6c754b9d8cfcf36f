/*
 * On application-scope initialization, loads the import/export properties, checks the upload and
 * server import directory of each importable entity type, clears each upload directory, and then
 * initializes the definition manager. Each step catches and logs its own failure, so a failed
 * property load or an invalid path does not stop the later steps or the application start.
 */
package eu.gartario.esub.iuclid;

import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.io.ImportExportMeta;
import eu.gartario.esub.iuclid.job.ImportSelectionType;
import eu.gartario.esub.iuclid.job.IuclidJobImporter;
import eu.gartario.esub.iuclid.util.IuclidDefinitionManager;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import org.jboss.logging.Logger;

/**
 * CDI observer that initializes eSUB when it is started:
 * loads import/export properties, 
 * checks the import paths 
 * and initializes the definition manager.
 */
@ApplicationScoped
public class StartupListener {

    private static final Logger logger = Logger.getLogger(StartupListener.class);

    @Inject 
    private IuclidJobImporter jobImporter;

    @Inject
    private IuclidDefinitionManager defManager;

    public void startup(@Observes @Initialized(ApplicationScoped.class) Object o) {
        try {
            ImportExportMeta.initProperties();
        } catch (IOException ex) {
            logger.error(ex);
        } 
        Arrays.stream(IuclidJobImporter.IMPORT_ENTITY_TYPES)
            .forEach(this::checkImportPath);
        try {
            defManager.init();
        } catch (Exception ex) {
            logger.error(ex);
        } 
    } 
    public void checkImportPath(IuclidEntityType entityType) {
        try {
            Path importPath = jobImporter.getImportDirectory(entityType, ImportSelectionType.UPLOAD);
            logger.info("IIP import path for entity type <" + entityType.toString() + "> is valid: "+importPath);
            // Only reached when the upload directory resolved without an exception, so leftover
            // upload files are cleared at each start.
            jobImporter.clearImportDirectory(entityType, ImportSelectionType.UPLOAD);
        } catch (Exception ex) {
            logger.error(ex);
        }
        // The server directory has its own try block, so it is still checked after an upload
        // failure, and it is never cleared.
        try {
            Path importPath = jobImporter.getImportDirectory(entityType, ImportSelectionType.SERVER);
            logger.info("IIP import path for entity type <" + entityType.toString() + "> is valid: "+importPath);
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

 
}
