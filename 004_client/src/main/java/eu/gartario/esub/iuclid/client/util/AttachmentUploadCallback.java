/*
 * Single-method callback that is handed an Attachment through onFinish.
 */
package eu.gartario.esub.iuclid.client.util;

import eu.gartario.esub.iuclid.client.entities.Attachment;

public interface AttachmentUploadCallback {
    void onFinish(Attachment attachment);
}
