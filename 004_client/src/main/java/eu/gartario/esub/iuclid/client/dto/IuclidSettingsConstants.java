/*
 * Names the system properties that IuclidSettings reads, through System.getProperty, for its
 * default connection and read timeouts.
 */
package eu.gartario.esub.iuclid.client.dto;

/**
 * System property keys for the HTTP timeouts.
 */
public class IuclidSettingsConstants {
	
	public static final String HTTP_TIMEOUT_CONNECT = "http.timeout.connect";
	public static final String HTTP_TIMEOUT_READ = "http.timeout.read";
	public static final String HTTP_TIMEOUT_READ_HEALTH = "http.timeout.read.health";
	public static final String HTTP_TIMEOUT_READ_DEFINITION = "http.timeout.read.definition";

}
