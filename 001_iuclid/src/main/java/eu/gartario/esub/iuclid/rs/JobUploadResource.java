/*
 * Receives import-file uploads under "job/upload" by filling in the hooks of BaseUploadResource.
 * Uploads are refused when they are disabled by configuration. A file is accepted only if both its
 * name suffix and its mime type are on the allow lists. Accepted data is streamed from the pipe to
 * the importer; a success or error response is stored under the upload id, and the latch is
 * counted down in every case so the waiting side is released.
 */
package eu.gartario.esub.iuclid.rs;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.AttachmentUploadInfo;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.job.IuclidJobImporter;
import eu.gartario.esub.iuclid.rs.dto.Environment;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.Path;

import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Rest endpoint controller for import files upload.
 *
 */
@Path("job/upload")
@Singleton
public class JobUploadResource extends BaseUploadResource {

	@Inject
	private IuclidJobImporter jobImporter;
	
	/**
	 * Compared case-insensitively against the mime type given in the upload info.
	 */
	private final String[] allowedMimeTypes = {
			"application/octet-stream",
			"application/zip",
			"application/x-zip",
			"application/x-zip-compressed"
	};
	
	/**
	 * Suffixes are matched case-sensitively against the file name, so "data.IEF" is rejected.
	 */
	private final String[] allowedFileExt = {
			".ief", // uncompressed ief
			".ief.zip" // compressed ief
	};
	
	@Override
	protected void checkUploadEnabled() {
		if (!Environment.createBySystemProperties().isImportUploadEnabled()) {
			throw new IuclidException(IuclidError.IE_4000_IMPORT, "Import by upload is disabled by system configuration.");
		}
	}
	
	@Override
	protected AttachmentErrorCode validateMediaType(String iuclidVersion, AttachmentUploadInfo uploadInfo, String mediaType) {
		// extension check against name
		if ( Arrays.stream(allowedFileExt).noneMatch(ext -> uploadInfo.getName().endsWith(ext)) ) {
			return AttachmentErrorCode.MEDIA_TYPE_UNSUPPORTED;
		}
		
		// mime type check
		if ( Arrays.stream(allowedMimeTypes).noneMatch(am -> am.equalsIgnoreCase(uploadInfo.getMimeType())) ) {
			return AttachmentErrorCode.MEDIA_TYPE_UNSUPPORTED;
		}
		
		// Null means the upload is accepted.
		return null;
	}

	@Override
	protected void postFileData(AttachmentUploadInfo info, IuclidClient client, PipedInputStream pin, String url, String sessionId, String authorization, String uploadId, CountDownLatch latch) {
		
		try {
			jobImporter.putImportFile(info, pin, sessionId);
			// The response is stored before the finally block counts down the latch, so whoever
			// waits on the latch finds it in place.
			responses.put(uploadId,  AttachmentUploadResponse.success().build());
		} catch (Exception e) {
			responses.put(uploadId,  AttachmentUploadResponse.error().build());
			// The error response is recorded first; the cause is then rethrown wrapped as a
			// persistence error.
			throw new IuclidException(IuclidError.IE_2305_PERSISTENCE, e);
		} finally {
			latch.countDown();
		}
		
	}
	
}
