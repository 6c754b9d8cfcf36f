/*
 * Formatter, filter and Accept header values for the IUCLID web endpoints. The headers are built
 * from IuclidConstants.IUCLID_ACCEPT the same way as the ext constants.
 */
package eu.gartario.esub.iuclid.client;

public class IuclidWebConstants {
	
	public static final String IUCLID_FORMATTER_WEB_DOCUMENT_NAME = "web.DocumentName";
	public static final String IUCLID_FORMATTER_WEB_PROJECT_SUBMISSION_TYPE = "web.ProjectSubmissionType";
	
	/**
	 * For example, this yields "application/vnd.iuclid6.ext+json;type=web.DocumentName".
	 */
	public static final String IUCLID_HEADER_WEB_DOCUMENT_NAME = IuclidConstants.IUCLID_ACCEPT +";type="+IUCLID_FORMATTER_WEB_DOCUMENT_NAME;
	public static final String IUCLID_HEADER_WEB_MULTILING_DOCUMENT = IuclidConstants.IUCLID_ACCEPT + ";type=web-multilingual.Document";
	public static final String IUCLID_HEADER_WEB_USER_MANAGEMENT = IuclidConstants.IUCLID_ACCEPT +";type="+"web.UserManagement";
	public static final String IUCLID_HEADER_WEB_PROJECT_SUBMISSION_TYPE = IuclidConstants.IUCLID_ACCEPT + ";type="+IUCLID_FORMATTER_WEB_PROJECT_SUBMISSION_TYPE;
	
	public static final String IUCLID_FILTER_LIST_QUERY = "web.ListQuery";
	public static final String IUCLID_FILTER_PROJECT_QUERY = "web.ProjectQuery";

}
