/*
 * Receives importer progress events, either bare or with an event id and a current and maximum
 * amount.
 */
package eu.gartario.esub.iuclid.io;

public interface ImporterObserver {
	void next(ImporterEvent event);
	
	void next(ImporterEvent event, String eventId, int currentAmount, int maxAmount);
}
