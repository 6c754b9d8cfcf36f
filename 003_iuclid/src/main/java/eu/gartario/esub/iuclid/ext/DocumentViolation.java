/*
 * Holds one validation finding: a severity, a DocumentViolationCode and a message built from the
 * code's text plus optional detail, and a flag that marks copies made by
 * DocumentViolations.aggregate. In JSON it appears as a numeric "code", a "codeName", the
 * severity, the msg and the aggregated flag, and unknown JSON properties are ignored.
 */
package eu.gartario.esub.iuclid.ext;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentViolation {
    /**
     * These defaults apply only with the no-argument constructor; the other constructors set both
     * fields.
     */
    private DocumentViolationSeverity severity = DocumentViolationSeverity.ERROR;
    private DocumentViolationCode code = DocumentViolationCode.UNDEFINED;
    private String msg;
    private boolean aggregated;

    public DocumentViolation() {

    }

    /**
     * @see #DocumentViolation(DocumentViolationSeverity, DocumentViolationCode, String)
     */
    public DocumentViolation(String msg) {
        // The text becomes detail after the UNDEFINED message, so "x" gives "Not specified: x".
        this(DocumentViolationSeverity.ERROR, DocumentViolationCode.UNDEFINED, msg);
    }

    /**
     * @see #DocumentViolation(DocumentViolationSeverity, DocumentViolationCode, String)
     */
    public DocumentViolation(DocumentViolationCode code) {
        this(DocumentViolationSeverity.ERROR, code);
    }

    /**
     * @see #DocumentViolation(DocumentViolationSeverity, DocumentViolationCode, String)
     */
    public DocumentViolation(DocumentViolationCode code, String additionalMsg) {
        this(DocumentViolationSeverity.ERROR, code, additionalMsg);
    }

    /**
     * @see #DocumentViolation(DocumentViolationSeverity, DocumentViolationCode, String)
     */
    public DocumentViolation(DocumentViolationSeverity severity, DocumentViolationCode code) {
        // With no detail, msg is just the code's message.
        this(severity, code, null);
    }

    /**
     * @see #DocumentViolation(DocumentViolationSeverity, DocumentViolationCode, String)
     */
    public DocumentViolation(DocumentViolationSeverity severity, String msg) {
        this(severity, DocumentViolationCode.UNDEFINED, msg);
    }

    /**
     * @see #setSeverity(DocumentViolationSeverity)
     * @see #setCode(DocumentViolationCode)
     * @see #setMsg(String)
     */
    public DocumentViolation(DocumentViolationSeverity severity, DocumentViolationCode code, String additionalMsg) {
        this.severity = severity;
        this.code = code;
        // Detail is appended after ": " only when non-empty, e.g. PICKLIST_VALUE_OBSOLETE with
        // "P1" gives "Obsolete picklist value in phrasegroup: P1"; null or "" leaves the bare
        // message.
        msg = code.getMessage() + (StringUtils.isNotEmpty(additionalMsg) ? ": " + additionalMsg : "");
    }

    /**
     * Copies severity, code and the finished message and sets the flag; DocumentViolations.count
     * skips aggregated copies.
     */
    public DocumentViolation(DocumentViolation original, boolean aggregated) {
        severity = original.severity;
        code = original.code;
        msg = original.msg;
        this.aggregated = aggregated;
    }

    /**
     * Shows the enum's number in JSON, e.g. 2000 for PICKLIST_VALUE_UNKNOWN.
     */
    @JsonProperty("code")
    public int getCodeAsInt() {
        return code.getCode();
    }

    @JsonProperty("codeName")
    public String getCodeAsString() {
        return code.toString();
    }

    /**
     * Hidden from JSON and XML output; in JSON the code appears through getCodeAsInt and
     * getCodeAsString.
     */
    @XmlTransient
    @JsonIgnore
    public DocumentViolationCode getCode() {
        return code;
    }

    /**
     * Changing the code or severity does not rebuild msg.
     */
    public void setCode(DocumentViolationCode code) {
        this.code = code;
    }

    public DocumentViolationSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(DocumentViolationSeverity severity) {
        this.severity = severity;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isAggregated() {
        return aggregated;
    }

    public void setAggregated(boolean aggregated) {
        this.aggregated = aggregated;
    }
}
