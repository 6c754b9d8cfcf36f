/*
 * Upload endpoint under iuclid/attachment/upload that streams a file into the IUCLID client as an
 * attachment of the entity given by the URL. validateMediaType looks up the type definition for
 * the upload's type and path. If that entry declares a mimeType pattern, the media type must match
 * it. postFileData runs that check a second time inside the client's callback, against the media
 * type reported for the stored attachment. The result is recorded in responses under the uploadId.
 * The finally block makes sure some response always exists and the latch is counted down.
 */
package eu.gartario.esub.iuclid.rs;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.AttachmentUploadInfo;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.util.IuclidDefinitionManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.Path;

import java.io.PipedInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

@Path("iuclid/attachment/upload")
@Singleton
public class AttachmentUploadResource extends BaseUploadResource {

    @Inject
    private IuclidDefinitionManager defMgr;

    @Override
    protected void checkUploadEnabled() {
        // TODO: check if attachment PATH exists
    }

    @Override
    protected AttachmentErrorCode validateMediaType(final String iuclidVersion, final AttachmentUploadInfo uploadInfo, final String mediaType) {
        // check if media type is allowed
        JsonNode defNode = defMgr.getCache().get(iuclidVersion).getTypeDefinitions().get(new IuclidTypeIdentifier(uploadInfo.getType()));
        // Finds the definition entry for the field the attachment belongs to, using the upload's
        // path within the type definition.
        JsonNode entryDef = DefinitionJsonUtil.getEntryDefinition(defNode, uploadInfo.getPath());
        if (entryDef.hasNonNull("mimeType")) {
            String mimeTypePattern = Pattern.quote(entryDef.get("mimeType").asText()).replace("*", "\\E.*\\Q");
            // matches needs the whole media type to fit and cares about case. An entry without a
            // mimeType accepts any type.
            if (!Pattern.matches(mimeTypePattern, mediaType)) {
                return AttachmentErrorCode.MEDIA_TYPE_UNSUPPORTED;
            }
        }
        return null;
    }

    @Override
    protected void postFileData(final AttachmentUploadInfo info, final IuclidClient client, final PipedInputStream pin, final String url, final String sessionId,
            final String authorization, final String uploadId, final CountDownLatch latch) {
        try {
            // store the data as Attachment of the Iuclid entity defined by URL
            client.createAttachment(info, pin, url, authorization, attachment -> {

                // validate media type after file has been uploaded
                AttachmentErrorCode mediaTypeError = validateMediaType(client.getVersion(), info, attachment.getMediaType());
                // On a mismatch the attachment already exists, so the error response still carries
                // it.
                if (mediaTypeError != null) {
                    responses.put(uploadId, AttachmentUploadResponse.error(mediaTypeError).attachment(attachment).build());

                } else {
                    // TODO: delete unused attachments
                    responses.put(uploadId, AttachmentUploadResponse.success().attachment(attachment).build());
                }

                // unblock
                latch.countDown();
            });

        } catch (IuclidClientException e) {
            // A client failure records a bare error and is rethrown as a persistence error.
            responses.put(uploadId, AttachmentUploadResponse.error().build());
            throw new IuclidException(IuclidError.IE_2305_PERSISTENCE, e);
        } finally {
            // unblock also when the client fails otherwise or never calls back
            responses.putIfAbsent(uploadId, AttachmentUploadResponse.error().build());
            // putIfAbsent keeps any result the callback already stored and only fills in a generic
            // error when none exists.
            latch.countDown();
        }
    }

}
