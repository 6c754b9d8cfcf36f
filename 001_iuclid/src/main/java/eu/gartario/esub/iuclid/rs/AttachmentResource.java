/*
 * Accepts attachment uploads in two phases and streams the bytes to IUCLID while they arrive. A
 * POST with the file's metadata is checked against the entry's allowed media type and a size cap,
 * then opens a pipe and starts a thread that feeds the pipe's read end to the IUCLID client. Later
 * PUTs, each with a Content-Range header, write their bodies into the pipe's write end. The PUT
 * for the last range closes the pipe, waits on a latch until the thread has finished, and returns
 * the response the thread stored. Five concurrent maps keyed by the upload id hold this per-upload
 * state.
 */
package eu.gartario.esub.iuclid.rs;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.AttachmentUploadInfo;
import eu.gartario.esub.iuclid.client.entities.Attachment;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;
import eu.gartario.esub.iuclid.exceptions.IuclidError;
import eu.gartario.esub.iuclid.exceptions.IuclidException;
import eu.gartario.esub.iuclid.util.IuclidDefinitionManager;

import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

/**
 * Singleton, so the per-upload maps persist between the POST and the PUT requests of one upload.
 */
@Path("iuclid")
@Singleton
public class AttachmentResource extends BaseResource {

	/**
	 * Supplies the per-version type definitions that validateMediaType reads.
	 */
	@Inject
	private IuclidDefinitionManager defMgr;

	private static final int STATUS_CREATED = 201;
	/**
	 * 600 MiB, that is 629,145,600 bytes; a size exactly equal to it is still accepted, both as
	 * declared size and as running byte count.
	 */
	private final static int MAX_SIZE = 600 * 1024 * 1024;

	/**
	 * Write end of each upload's pipe; an id present here is one that still accepts PUTs.
	 */
	private final Map<String, OutputStream> streams = new ConcurrentHashMap<>();
	private final Map<String, PipedInputStream> inputs = new ConcurrentHashMap<>();
	/**
	 * Bytes received so far, summed over all PUTs of one upload, so the cap applies to the whole
	 * file rather than to each part.
	 */
	private final Map<String, Long> received = new ConcurrentHashMap<>();
	/**
	 * Filled by the post thread and read only after the matching latch is released.
	 */
	private final Map<String, AttachmentUploadResponse> responses = new ConcurrentHashMap<>();
	/**
	 * Each latch has count one and is released once the post thread has stored a response or
	 * ended.
	 */
	private final Map<String, CountDownLatch> latches = new ConcurrentHashMap<>();

	@POST
	@Path("attachment/upload")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response uploadFileInfo(AttachmentUploadInfo info) throws IOException {
		String clientVersion = getClientVersion();
		String uploadId = UUID.randomUUID().toString();

		// The declared MIME type is checked here; the media type reported for the created
		// attachment is checked again in postFileData.
		AttachmentErrorCode errorCode = validateMediaType(clientVersion, info, info.getMimeType());

		if (errorCode == null) {
			errorCode = validateFileSize(info);
		}

		// Either failure is answered with 415, echoing the declared name, type and size, and no
		// upload state is created.
		if (errorCode != null) {
			Attachment attachment = new Attachment();
			attachment.setFilename(info.getName());
			attachment.setMediaType(info.getMimeType());
			attachment.setSize(info.getSize());

			return Response.status(415).entity(AttachmentUploadResponse.error(errorCode)
				.attachment(attachment)
				.build()).build();
		}

		return startUpload(info, uploadId, clientVersion);
	}

	private Response startUpload(AttachmentUploadInfo info, String uploadId, String clientVersion) throws IOException {
		PipedInputStream pin = new PipedInputStream();
		PipedOutputStream pout = new PipedOutputStream(pin);
		CountDownLatch latch = new CountDownLatch(1);

		streams.put(uploadId, pout);
		inputs.put(uploadId, pin);
		received.put(uploadId, 0L);
		latches.put(uploadId, latch);

		// Client and settings are read here, on the request thread, and handed to the new thread
		// as plain values.
		IuclidClient client = getClient();
		String url = getSettingsFromHeaderOrSession().getUrl();
		String authorization = getSettingsFromHeaderOrSession().getBasicAuthorization();

		// Uploaded chunks are piped to the IUCLID client running on a separate thread
		Thread postThread = new Thread(() -> postFileData(info, client, pin, url, authorization, clientVersion, uploadId, latch));
		postThread.start();

		// The Location carries the new upload id and the session id, so later PUTs can name this
		// upload.
		return Response.status(STATUS_CREATED)
			.header("Location", "upload/" + uploadId + ";jsessionid=" + getSessionId())
			.build();
	}

	private void postFileData(AttachmentUploadInfo info, IuclidClient client, PipedInputStream pin, String url, String authorization, String clientVersion, String uploadId, CountDownLatch latch) {
		try {
			// Blocks while reading the pipe; the callback receives the created attachment and
			// rechecks its media type before storing a success or error response.
			client.createAttachment(info, pin, url, authorization, attachment -> {
				AttachmentErrorCode mediaTypeError = validateMediaType(clientVersion, info, attachment.getMediaType());

				if (mediaTypeError != null) {
					responses.put(uploadId, AttachmentUploadResponse.error(mediaTypeError).attachment(attachment).build());
				} else {
					responses.put(uploadId, AttachmentUploadResponse.success().attachment(attachment).build());
				}

				latch.countDown();
			});
		} catch (IuclidClientException e) {
			responses.put(uploadId, AttachmentUploadResponse.error().build());
			throw new IuclidException(IuclidError.IE_2305_PERSISTENCE, e);
		} finally {
			// Ensures a response exists however the call ended and releases the latch even if the
			// callback never ran; a second countDown on a zero latch has no effect.
			responses.putIfAbsent(uploadId, AttachmentUploadResponse.error().build());
			latch.countDown();
		}
	}

	private AttachmentErrorCode validateMediaType(String iuclidVersion, AttachmentUploadInfo uploadInfo, String mediaType) {
		JsonNode defNode = defMgr.getCache().get(iuclidVersion).getTypeDefinitions().get(new IuclidTypeIdentifier(uploadInfo.getType()));
		JsonNode entryDef = DefinitionJsonUtil.getEntryDefinition(defNode, uploadInfo.getPath());

		if (entryDef.hasNonNull("mimeType")) {
			String mimeTypePattern = Pattern.quote(entryDef.get("mimeType").asText()).replace("*", "\\E.*\\Q");

			if (!Pattern.matches(mimeTypePattern, mediaType)) {
				return AttachmentErrorCode.MEDIA_TYPE_UNSUPPORTED;
			}
		}

		return null;
	}

	private AttachmentErrorCode validateFileSize(AttachmentUploadInfo uploadInfo) {
		if (uploadInfo.getSize() > MAX_SIZE) {
			return AttachmentErrorCode.FILE_TOO_LARGE;
		}

		return null;
	}

	@PUT
	@Path("attachment/upload/{uploadId}")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	@Produces(MediaType.APPLICATION_JSON)
	public Response uploadFile(@PathParam("uploadId") String uploadId, @HeaderParam("Content-Range") String contentRangeHeader, InputStream fileInputStream) throws Exception {
		// Parsed before the id lookup, so a bad header fails the request even for an unknown id.
		ContentRange contentRange = ContentRange.fromHeader(contentRangeHeader);
		byte[] buffer = new byte[1024];
		OutputStream out = streams.get(uploadId);
		// Unknown, finished or aborted uploads have no stream and get 404.
		if (out == null) {
			return Response.status(404).build();
		}
		int bytesRead;
		long total = received.getOrDefault(uploadId, 0L);

		try {
			while ((bytesRead = fileInputStream.read(buffer)) != -1) {
				total += bytesRead;

				// Checked before the chunk is written, so the pipe never receives bytes beyond the
				// cap.
				if (total > MAX_SIZE) {
					abortUpload(uploadId);

					return Response.status(413).entity(AttachmentUploadResponse.error(AttachmentErrorCode.FILE_TOO_LARGE).build()).build();
				}

				out.write(buffer, 0, bytesRead);
				// Writes to a PipedOutputStream block while its buffer is full, so this loop
				// advances at the pace the post thread reads.
				out.flush();
			}
		} catch (IOException e) {
			abortUpload(uploadId);
			throw e;
		}

		received.put(uploadId, total);

		// For example bytes 1024-2047/2048 is last and bytes 0-1023/2048 is not; only the header
		// decides this, the byte count is not compared with the length.
		if (contentRange.isLastRange()) {
			inputs.remove(uploadId);
			received.remove(uploadId);
			// Closing the write end lets the reader see end of data; awaiting first would never
			// return, since the post thread would still wait for more bytes.
			streams.remove(uploadId).close();
			latches.remove(uploadId).await();

			return Response.status(200).entity(responses.remove(uploadId)).build();
		}

		// 204 echoes the range just stored so the client can send the next part.
		return Response.status(204).header("Range", contentRange.getRangeString()).build();
	}

	// Closing both ends makes the post thread fail, as the data is shorter than the announced size.
	private void abortUpload(String uploadId) throws IOException, InterruptedException {
		// Removing the entries first makes any further PUT for this id get 404.
		received.remove(uploadId);
		CountDownLatch latch = latches.remove(uploadId);

		PipedInputStream in = inputs.remove(uploadId);
		if (in != null) {
			in.close();
		}

		OutputStream out = streams.remove(uploadId);
		if (out != null) {
			out.close();
		}

		// Waiting for the post thread before removing its response keeps its finally block from
		// re-adding an entry that nothing would remove.
		if (latch != null) {
			latch.await();
		}
		responses.remove(uploadId);
	}

	// Uploads whose last part never came.
	@PreDestroy
	void abortUploads() {
		// Closing each write end gives waiting post threads end of data, so their pipe reads
		// return.
		streams.values().forEach(IOUtils::closeQuietly);
	}

	private enum AttachmentUploadStatus {
		SUCCESS,
		ERROR
	}

	private enum AttachmentErrorCode {
		MEDIA_TYPE_UNSUPPORTED,
		FILE_TOO_LARGE
	}

	/**
	 * errorCode stays null on success and for error() without a code.
	 */
	@Data
	@Builder
	@AllArgsConstructor
	private static class AttachmentUploadResponse {

		private AttachmentUploadStatus status;
		private AttachmentErrorCode errorCode;
		private Attachment attachment;


		public static AttachmentUploadResponseBuilder success() {
			return builder()
				   .status(AttachmentUploadStatus.SUCCESS);
		}

		public static AttachmentUploadResponseBuilder error() {
			return error(null);
		}

		public static AttachmentUploadResponseBuilder error(AttachmentErrorCode errorCode) {
			return builder()
				.status(AttachmentUploadStatus.ERROR)
				.errorCode(errorCode);
		}
	}

	@Data
	@Builder
	@AllArgsConstructor
	private static class ContentRange {

		/**
		 * Byte offsets of the part, both inclusive, and the total length of the file.
		 */
		private long start, end, length;

		@ToString.Include
		public boolean isLastRange() {
			// end is inclusive, so the last byte of a file of length n has offset n-1.
			return end + 1 == length;
		}

		public String getRangeString() {
			return start + "-" + end;
		}

		public static ContentRange fromHeader(String header) throws IllegalArgumentException {
			if (header == null || !header.startsWith("bytes ")) {
				throw new IllegalArgumentException("Invalid Content-Range header: " + header);
			}

			header = header.substring(6);
			String[] parts = header.split("/");

			if (parts.length != 2) {
				throw new IllegalArgumentException("Invalid Content-Range header: " + header);
			}

			String[] rangeParts = parts[0].split("-");

			// The * form yields range 0-0, which counts as last only when the length is 1.
			if (rangeParts[0].equals("*")) {
				return ContentRange.builder()
					.start(0)
					.end(0)
					.length(Long.parseLong(parts[1]))
					.build();
			}

			if (rangeParts.length != 2) {
				throw new IllegalArgumentException("Invalid Content-Range header: " + header);
			}

			return ContentRange.builder()
				.start(Long.parseLong(rangeParts[0]))
				.end(Long.parseLong(rangeParts[1]))
				.length(Long.parseLong(parts[1]))
				.build();
		}
	}
}
