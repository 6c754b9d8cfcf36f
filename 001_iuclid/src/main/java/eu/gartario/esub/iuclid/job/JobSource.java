package eu.gartario.esub.iuclid.job;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes the source location of the job.
 * 
 * Each job has a reference to where it came from. This class serves to encapsulate such information.
 * 
 * It is kept separate from the Job class, to be serialized differently when sending it back to the frontend
 * basically, we dont expose the filesystem location anywhere... 
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class JobSource {
    
    /**
     * Absolute path on the server's filesystem pointing to file containing this Job's information
     */
    private Path absoluteFilePath;
    
    /**
     * Path to the file relative to a well known location
     * for example: /data/scanfolder/file.xlsx -> root folder /data/scanfolder/ -> file path = file.xlsx
     */
    private String filePath;

    /**
     * Name of the given file
     */
    private String fileName;

    /**
     * Line number(s) of the source file the job is sourced from, comma separated
     */
    private String lineNumber;

    /**
     * Excluded from both XML and JSON, so the server path is never sent to the frontend.
     */
    @XmlTransient
    @JsonIgnore
    public Path getAbsoluteFilePath() {
        return absoluteFilePath;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The ID for the file, derived from the hash of the file path.
     */
    @XmlTransient
    @JsonIgnore
    public String getFileId() {
        // String.hashCode is defined by the language, so the same relative path gives the same id
        // on every run. Different paths can still collide.
        return String.valueOf(filePath.hashCode());
    }


    /**
     * Returns the first entry of the comma separated list, e.g. "12,15" gives 12. Returns -1 when
     * the value is empty or the first entry is not a plain integer, e.g. " 12".
     */
    @XmlTransient
    @JsonIgnore
    public int getFirstLineNumber() {
        if(StringUtils.isEmpty(lineNumber)) {
            return -1;
        }

        try {
            return Integer.parseInt(lineNumber.split(",")[0]);
        } catch(Exception ex) {
            //ignore
        }

        return -1;
    }

    public void setAbsoluteFilePath(Path absoluteFilePath) {
        this.absoluteFilePath = absoluteFilePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getFileName() { return fileName; }

    public String getLineNumber() {
        return lineNumber;
    }
}
