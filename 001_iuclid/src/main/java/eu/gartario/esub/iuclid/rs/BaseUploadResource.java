package eu.gartario.esub.iuclid.rs;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.AttachmentUploadInfo;
import eu.gartario.esub.iuclid.client.entities.Attachment;

import jakarta.annotation.PreDestroy;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

public abstract class BaseUploadResource extends BaseResource {
    protected static final int STATUS_CREATED = 201;
    protected static final int MAX_SIZE = 1024 * 1024 * 600; // 600MB

    protected final Map<String, OutputStream> streams = new ConcurrentHashMap<>();
    protected final Map<String, AttachmentUploadResponse> responses = new ConcurrentHashMap<>();
    protected final Map<String, CountDownLatch> latches = new ConcurrentHashMap<>();
    protected final Map<String, Thread> threads = new ConcurrentHashMap<>();

    /**
     * Check if uploading is enabled. Do nothing if it is, else throw an exception.
     */
    protected abstract void checkUploadEnabled();

    protected int getMaxSize() {
        return MAX_SIZE;
    }

    protected abstract AttachmentErrorCode validateMediaType(String iuclidVersion, AttachmentUploadInfo uploadInfo, String mediaType);

    protected abstract void postFileData(AttachmentUploadInfo uploadInfo, IuclidClient client, PipedInputStream pin, String url, String sessionId, String authorization, String uploadId, CountDownLatch latch);

    @POST
    @Path("")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response uploadFileInfo(AttachmentUploadInfo info) throws IOException {
        checkUploadEnabled();
        String uploadId = UUID.randomUUID().toString(); // used to identify this separate upload

        AttachmentErrorCode errorCode = validateMediaType(getClientVersion(), info, info.getMimeType());
        if (errorCode == null) errorCode = validateFileSize(info);

        if (errorCode != null) {
            Attachment attachment = new Attachment();
            attachment.setFilename(info.getName());
            attachment.setMediaType(info.getMimeType());
            attachment.setSize(info.getSize());

            return Response.status(415).entity(AttachmentUploadResponse.error(errorCode).attachment(attachment).build()).build();
        } else {
            return startUpload(info, uploadId);
        }
    }

    /**
     * Start the upload process.
     * Registers a piped stream and a latch for the upload, then starts a thread that posts the data
     * read from the pipe while the file parts are uploaded (using PUT).
     */
    private Response startUpload(AttachmentUploadInfo info, String uploadId) throws IOException {
        PipedInputStream pin = new PipedInputStream();
        PipedOutputStream pout = new PipedOutputStream(pin);
        CountDownLatch latch = new CountDownLatch(1);

        streams.put(uploadId, pout); // so we can write data to it later
        latches.put(uploadId, latch); // so we can wait on the thread to finish later

        IuclidClient client = getClient();
        String url = getSettingsFromHeaderOrSession().getUrl();
        String authorization = getSettingsFromHeaderOrSession().getBasicAuthorization();
        String sessionId = getSessionId();

        Thread postThread = new Thread(() -> {
            postFileData(info, client,  pin, url, sessionId, authorization, uploadId, latch);
        });
        threads.put(uploadId, postThread); // so we can stop the thread if the upload breaks off
        postThread.start();

        return Response.status(STATUS_CREATED).header("Location", "upload/" + uploadId + ";jsessionid=" + sessionId).build();
    }

    protected AttachmentErrorCode validateFileSize(AttachmentUploadInfo uploadInfo) {
        if (uploadInfo.getSize() > getMaxSize()) {
            return AttachmentErrorCode.FILE_TOO_LARGE;
        }
        return null;
    }

    @PUT
    @Path("{uploadId}")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.APPLICATION_JSON)
    public Response uploadFile(
            @PathParam("uploadId") String uploadId,
            @HeaderParam("Content-Range") String contentRangeHeader,
            InputStream fileInputStream
    ) throws Exception {
        checkUploadEnabled();

        BaseUploadResource.ContentRange contentRange = BaseUploadResource.ContentRange.fromHeader(contentRangeHeader);
        byte[] buffer = new byte[1024];
        int bytesRead;
        OutputStream out = streams.get(uploadId);
        if (out == null) {
            return Response.status(404).build();
        }
        // write the data to the stream so the post thread launched earlier can pick it up
        try {
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                out.flush();
            }
        } catch (IOException e) {
            abortUpload(uploadId);
            throw e;
        }

        if (contentRange.isLastRange()) { // last part of upload received
            threads.remove(uploadId);
            streams.remove(uploadId).close(); // this prevents the post thread from getting stuck forever if it didn't read all available data
            latches.remove(uploadId).await(); // wait for the post thread to finish
            return Response.status(200).entity(responses.remove(uploadId)).build();
        }
        //Ask the client to continue uploading
        return Response.status(204).header("Range", contentRange.getRangeString()).build();
    }

    /**
     * Stop the post thread of an upload whose part could not be read or written: interrupted, it
     * ends with an error instead of waiting on the pipe forever or taking the data so far for the
     * whole file.
     */
    private void abortUpload(String uploadId) throws IOException, InterruptedException {
        threads.remove(uploadId).interrupt();
        latches.remove(uploadId).await(); // postFileData releases the latch when it ends
        streams.remove(uploadId).close();
        responses.remove(uploadId);
    }

    /**
     * Stop the post threads of uploads whose last part never came.
     */
    @PreDestroy
    void abortUploads() {
        threads.values().forEach(Thread::interrupt);
    }

    enum AttachmentUploadStatus {
        SUCCESS, ERROR
    }

    enum AttachmentErrorCode {
        MEDIA_TYPE_UNSUPPORTED, FILE_TOO_LARGE, EXCEPTION
    }

    @Builder
    @Data
    @AllArgsConstructor
    static class AttachmentUploadResponse {
        private AttachmentUploadStatus status;
        private AttachmentErrorCode errorCode;
        private String errorDetails;
        private Attachment attachment;

        public static AttachmentUploadResponseBuilder success() {
            return builder().status(AttachmentUploadStatus.SUCCESS);
        }

        public static AttachmentUploadResponseBuilder error() {
            return error((AttachmentErrorCode) null);
        }

        public static AttachmentUploadResponseBuilder error(AttachmentErrorCode errorCode) {
            return error(errorCode, null);
        }

        public static AttachmentUploadResponseBuilder error(AttachmentErrorCode errorCode, String errorDetails) {
            return builder().status(AttachmentUploadStatus.ERROR)
                            .errorCode(errorCode)
                            .errorDetails(errorDetails);
        }
    }

    @AllArgsConstructor
    @Builder
    @Data
    private static class ContentRange {
        private long start;
        private long end;
        private long length;

        @ToString.Include
        public boolean isLastRange() {
            return end + 1 == length;
        }

        public String getRangeString() {
            return start + "-" + end;
        }

        public static ContentRangeBuilder builder() {
            return new ContentRangeBuilder();
        }

        public static ContentRange fromHeader(String header) throws IllegalArgumentException {
            if (header == null || !header.startsWith("bytes ")) {
                throw new IllegalArgumentException("Invalid Content-Range header: " + header);
            }
            header = header.substring("bytes ".length());
            String[] parts = header.split("/");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid Content-Range header: " + header);
            }
            String[] rangeParts = parts[0].split("-");
            if (rangeParts[0].equals("*")) {
                return BaseUploadResource.ContentRange.builder().start(0).end(0).length(Long.parseLong(parts[1])).build();
            }

            if (rangeParts.length != 2) {
                throw new IllegalArgumentException("Invalid Content-Range header: " + header);
            }
            return BaseUploadResource.ContentRange.builder()
                    .start(Long.parseLong(rangeParts[0]))
                    .end(Long.parseLong(rangeParts[1]))
                    .length(Long.parseLong(parts[1]))
                    .build();
        }
    }
}
