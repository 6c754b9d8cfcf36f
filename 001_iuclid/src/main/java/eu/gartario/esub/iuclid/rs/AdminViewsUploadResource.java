/*
 * Upload endpoint under admin/views/upload that takes a JSON view definition through the
 * BaseUploadResource flow and stores it in the view cache under the uploaded file's name.
 * validateMediaType accepts or rejects the upload from its name and declared MIME type.
 * postFileData then reads the whole piped stream, deserializes it strictly, rejects a definition
 * with null 'definitions', and stores it. Each outcome is recorded in responses under the
 * uploadId, and the latch is counted down in every case so the waiting side is released.
 */
package eu.gartario.esub.iuclid.rs;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.AttachmentUploadInfo;
import eu.gartario.esub.iuclid.definition.cache.CustomViewDefinitionCache;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.exceptions.IuclidExceptionMapper;
import eu.gartario.esub.iuclid.util.IuclidDefinitionManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.Path;

import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.IOUtils;

@Path("admin/views/upload")
@Singleton
public class AdminViewsUploadResource extends BaseUploadResource {
    @Inject
    private IuclidDefinitionManager defMgr;

    /**
     * One mapper is shared by all uploads on this singleton. Enabling the same feature on every
     * upload leaves its configuration unchanged.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    private final String[] allowedMimeTypes = new String[] {"application/json"};
    private final String[] allowedFileExt = new String[] {".json"};

    @Override
    protected void checkUploadEnabled() {
        // no checks, because we store the file
    }

    @Override
    protected AttachmentErrorCode validateMediaType(final String iuclidVersion, final AttachmentUploadInfo uploadInfo, final String mediaType) {
        // Both checks must pass, and null means the upload is accepted. The name must end in
        // ".json", with case mattering, so "view.JSON" is rejected. The declared MIME type must
        // equal application/json, ignoring case. The mediaType argument is not read here.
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
            CustomViewDefinitionCache.ImportViewDefinition vdef = null;
            // The uploaded file's name is used as the storage key, without any change.
            String filename = info.getName();
            // read data as a stream to a byte array
            byte[] content = IOUtils.toByteArray(pin);

            try {
                // Unknown properties make the parse fail, so a file with extra fields is rejected
                // instead of being partly imported.
                mapper.enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                // deserialize
                vdef = mapper.readValue(content, CustomViewDefinitionCache.ImportViewDefinition.class);
                if(vdef.getDefinitions() == null) {
                    throw new IllegalArgumentException("View definition cannot have empty 'definitions' entry");
                }

            }catch(final Exception e) {
                // Parse errors and the null-definitions check share one message, and the cause
                // keeps the details.
                throw new IllegalArgumentException("File content is not in the expected format of a view definition", e);
            }

            // then store definition
            try {
                defMgr.getViewCache().storeDefinition(filename, vdef);
            }catch(final Exception e) {
                throw new IllegalArgumentException("Cannot store new view definition", e);
            }

            // The success response is recorded only after storing worked.
            responses.put(uploadId, AttachmentUploadResponse.success().build());

        } catch (Exception e) {
            // The error response is recorded before the exception is thrown, so the waiting side
            // reads the concatenated messages and not a missing entry.
            responses.put(uploadId, AttachmentUploadResponse.error(AttachmentErrorCode.EXCEPTION, IuclidExceptionMapper.concatExceptionMessages(e)).build());
            throw new IuclidException(IuclidError.IE_2305_PERSISTENCE, e);
        } finally {
            // unblock
            latch.countDown();
        }
    }

}
