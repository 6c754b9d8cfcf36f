/*
 * An import problem message with a severity: FATAL by default, or EXPECTED together with the
 * ImportJobErrorExpected reason behind it.
 */
package eu.gartario.esub.iuclid.io;

public class ImportJobError {
	
	private ImportJobErrorSeverity severity;
	private ImportJobErrorExpected expected;
	private String error;
	
	public ImportJobError(String error) {
		this.severity = ImportJobErrorSeverity.FATAL;
		this.error = error;
	}
	
	/**
	 * Reuses the message constructor and then replaces its FATAL severity with EXPECTED; for fatal
	 * errors, expected stays null.
	 */
	public ImportJobError(ImportJobErrorExpected expected, String error) {
		this(error);
		
		this.severity = ImportJobErrorSeverity.EXPECTED;
		this.expected = expected;
	}
	
	public ImportJobErrorSeverity getSeverity() {
		return this.severity;
	}

	public ImportJobErrorExpected getExpected() {
		return expected;
	}
	
	public String getError() {
		return error;
	}
	
}
