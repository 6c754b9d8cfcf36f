package eu.gartario.esub.iuclid.job;

/**
 * Represents the type of the message sent back to the frontend through the websockets channel
 */
public enum JobWSMessageType {

	/**
	 * Send an update for the  job
	 */
	UPDATED, 
	/**
	 * The job got deleted from the server, so remove it from the frontend
	 */
	DELETED;
}
