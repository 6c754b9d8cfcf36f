/*
 * Groups an import root, an optional archive file and a file path.
 */
package eu.gartario.esub.iuclid.io;

import java.nio.file.Path;

public class ImportFilePath {

	private Path importPath;
	private Path archiveFilePath;
	private Path filePath;
	
	public ImportFilePath(Path filePath) {
		// Uses the file's parent as the import root; a null file gives a null root.
		this(filePath != null ? filePath.getParent() : null, null, filePath);
	}

	public ImportFilePath(Path importPath, Path filePath) {
		this(importPath, null, filePath);
	}
	
	public ImportFilePath(Path importPath, Path archiveFilePath, Path filePath) {
		this.importPath = importPath;
		this.archiveFilePath = archiveFilePath;
		this.filePath = filePath;
	}
	
	/**
	 * The file's parent directory, or null when no file is set.
	 */
	public Path getWorkingDir() {
		return this.filePath != null ? this.filePath.getParent() : null;
	}
	
	/**
	 * Needs both the import path and the file path set, or a NullPointerException follows; e.g.
	 * root /a and file /a/b/c.csv give b/c.csv.
	 */
	public Path relativize() {
		return this.importPath.relativize(this.filePath);
	}
	
	public Path getImportPath() {
		return importPath;
	}
	
	public Path getArchiveFilePath() {
		return archiveFilePath;
	}
	
	public Path getFilePath() {
		return filePath;
	}
	
	public void setImportPath(Path importPath) {
		this.importPath = importPath;
	}
	
	public void setArchiveFilePath(Path archiveFilePath) {
		this.archiveFilePath = archiveFilePath;
	}

	public void setFilePath(Path filePath) {
		this.filePath = filePath;
	}
	
}
