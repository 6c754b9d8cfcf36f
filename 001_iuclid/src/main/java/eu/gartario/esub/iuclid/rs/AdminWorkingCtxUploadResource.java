/*
 * Upload endpoint under admin/workingcontexts/upload that stores a custom working context in the
 * working-context cache. The file can be JSON or Excel. validateMediaType accepts or rejects the
 * upload from its name and declared MIME type, and postFileData reads the whole piped stream. An
 * .xlsx file is converted by WorkingCtxExcelImporter using the client version's definition cache.
 * A .json file is deserialized strictly into a WorkingContextAdmin and must contain both
 * 'definition' and 'context'. Either way the result is stored under a name ending in .json. The
 * outcome goes into responses under the uploadId, and the latch is counted down in every case.
 */
package eu.gartario.esub.iuclid.rs;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.AttachmentUploadInfo;
import eu.gartario.esub.iuclid.client.dto.WorkingContextAdmin;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.exceptions.IuclidExceptionMapper;
import eu.gartario.esub.iuclid.io.importer.WorkingCtxExcelImporter;
import eu.gartario.esub.iuclid.util.IuclidDefinitionManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.Path;

import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.IOUtils;

@Path("admin/workingcontexts/upload")
@Singleton
public class AdminWorkingCtxUploadResource extends BaseUploadResource {
    @Inject
    private IuclidDefinitionManager defMgr;

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * The two lists are checked separately and are not paired, so a ".json" name declared with the
     * spreadsheet MIME type still passes.
     */
    private final String[] allowedMimeTypes = new String[] {"application/json", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
    private final String[] allowedFileExt = new String[] {".json", ".xlsx"};

    @Override
    protected void checkUploadEnabled() {
        // no checks, because we store the file
    }

    @Override
    protected AttachmentErrorCode validateMediaType(final String iuclidVersion, final AttachmentUploadInfo uploadInfo, final String mediaType) {
        // Returning null accepts the upload. The extension check cares about case, so "ctx.XLSX"
        // is rejected, while the MIME type is compared ignoring case.
        if(Arrays.stream(allowedFileExt).noneMatch(ext -> uploadInfo.getName().endsWith(ext))) {
            return AttachmentErrorCode.MEDIA_TYPE_UNSUPPORTED;
        }

        if(Arrays.stream(allowedMimeTypes).noneMatch(am -> am.equalsIgnoreCase(uploadInfo.getMimeType()))) {
            return AttachmentErrorCode.MEDIA_TYPE_UNSUPPORTED;
        }

        return null;
    }

    @Override
    protected void postFileData(final AttachmentUploadInfo info, final IuclidClient client, final PipedInputStream pin, final String url, final String sessionId,
            final String authorization, final String uploadId, final CountDownLatch latch) {
        try {
            WorkingContextAdmin wca = null;
            String filename = info.getName();
            // read data as a stream to a byte array
            byte[] content = IOUtils.toByteArray(pin);

            // if xlsx then import it first and store as json format
            if(filename.endsWith(".xlsx")) {
                // The importer needs the version's definition cache to turn the spreadsheet into a
                // definition and context.
                final WorkingCtxExcelImporter importer = new WorkingCtxExcelImporter(defMgr.getCache().get(client.getVersion()));
                wca = importer.importFile(info.getName(), content);
                // Changes only the final extension, for example "ctx.xlsx" becomes "ctx.json". As
                // a result, "ctx.xlsx" and "ctx.json" are stored under the same key.
                filename = filename.replaceAll("^(.*)\\.xlsx$", "$1.json");
            }else if(filename.endsWith(".json")) {
                try {
                    // Unknown properties are rejected, so a file must have exactly the
                    // WorkingContextAdmin shape that the JSON export writes.
                    mapper.enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                    // deserialize
                    wca = mapper.readValue(content, WorkingContextAdmin.class);

                    // overwrite the filename
                    wca.setFilename(filename);
                    // These checks come after setFilename. A parse that yields null (for example
                    // the JSON literal null) throws NullPointerException there instead, and the
                    // catch below turns it into the same format error.
                    if(wca.getDefinition() == null) {
                        throw new IllegalArgumentException("Working context definition cannot have empty 'definition' entry");
                    }
                    if(wca.getContext() == null) {
                        throw new IllegalArgumentException("Working context definition cannot have empty 'context' entry");
                    }

                }catch(final Exception e) {
                    // Every parse or validation failure is reported with one format message, and
                    // the cause keeps the details.
                    throw new IllegalArgumentException("File content is not in the expected format of a working context definition", e);
                }
            }

            // store it
            try {
                // The key is the original name for JSON, or the converted .json name for Excel.
                defMgr.getWorkingContextCache().storeDefinition(filename, wca);
            }catch(final Exception e) {
                throw new IllegalArgumentException("Cannot store new working context definition", e);
            }

            responses.put(uploadId, AttachmentUploadResponse.success().build());

        } catch (Exception e) {
            // The concatenated error messages are recorded before the exception is thrown, so the
            // waiting side gets a readable error.
            responses.put(uploadId, AttachmentUploadResponse.error(AttachmentErrorCode.EXCEPTION, IuclidExceptionMapper.concatExceptionMessages(e)).build());
            throw new IuclidException(IuclidError.IE_2305_PERSISTENCE, e);
        } finally {
            // unblock
            latch.countDown();
        }
    }

}
