/*
 * No-op ImporterObserver: the short form forwards to the full form with a null event id and zero
 * amounts, and the full form ignores everything it receives.
 */
package eu.gartario.esub.iuclid.io;

public class ImporterDummyObserver implements ImporterObserver {
	
	@Override
	public void next(ImporterEvent event) {
		this.next(event, null, 0, 0);
	}
	
	@Override
	public void next(ImporterEvent event, String eventId, int currentAmount, int maxAmount) {
		// does nothing
	}
	
}
