/*
 * Header values and formatter names sent to the IUCLID ext API. The typed Accept headers are built
 * by joining IUCLID_ACCEPT, ";type=" and a formatter name.
 */
package eu.gartario.esub.iuclid.client;

public class IuclidConstants {

	public static final String IUCLID_HEADER_JSON_PLAINTEXT_ALL = "application/json, text/plain, */*";

	public static final String IUCLID_HEADER_JSON = "application/json";

	public static final String IUCLID_FORMATTER_DOCUMENT = "iuclid6.Document";
	public static final String IUCLID_FORMATTER_DOCUMENT_SECURE_REP = "iuclid6.DocumentSecuredRepresentation";
	public static final String IUCLID_FORMATTER_DEFINITION = "iuclid6.Definition";
	public static final String IUCLID_FORMATTER_SECTION_NODE = "standard.SectionNode";

	public static final String IUCLID_ACCEPT = "application/vnd.iuclid6.ext+json";
	/**
	 * For example, this yields "application/vnd.iuclid6.ext+json;type=iuclid6.Document".
	 */
	public static final String IUCLID_HEADER_DOCUMENT = IUCLID_ACCEPT + ";type=" + IUCLID_FORMATTER_DOCUMENT;
	public static final String IUCLID_HEADER_DOCUMENT_SECURE_REP = IUCLID_ACCEPT + ";type=" + IUCLID_FORMATTER_DOCUMENT_SECURE_REP;
	public static final String IUCLID_HEADER_DEFINITION = IUCLID_ACCEPT + ";type=" + IUCLID_FORMATTER_DEFINITION;

	/**
	 * The annotation name and authority text used for records created in demo mode.
	 */
	public static final String IUCLID_DEMO_MODE_ANNOTATION_NAME = "Created by Information Integration Platform - DEMO MODE - please do not delete";
	public static final String IUCLID_DEMO_MODE_ANNOTATION_AUTHORITY = "Information Integration Platform";
}
