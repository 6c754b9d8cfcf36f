package eu.gartario.esub.iuclid.io;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.time.Instant;

/**
 * One import file. The path is relative to the import directory and comes back as
 * ImportSettings.file.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ImportFile {

	private String id;
	private String name;
	private String path;
	private Instant lastModified;
	/** True when a log file exists beside the import file. */
	private boolean log;
	private Instant lastActivity;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Instant getLastModified() {
		return lastModified;
	}

	public void setLastModified(Instant lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isLog() {
		return log;
	}

	public void setLog(boolean log) {
		this.log = log;
	}

	public Instant getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(Instant lastActivity) {
		this.lastActivity = lastActivity;
	}

}
