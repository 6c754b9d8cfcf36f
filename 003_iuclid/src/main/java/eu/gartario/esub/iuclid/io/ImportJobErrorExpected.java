/*
 * Lists the known reasons for an EXPECTED import error, each with a fixed human-readable message.
 */
package eu.gartario.esub.iuclid.io;

public enum ImportJobErrorExpected {
	VIOLATIONS("Job contains content violations");
	
	private final String message;
	
	ImportJobErrorExpected(final String message) {
		this.message = message;
	}
	
	public String getMessage() {
		return this.message;
	}

}
