/*
 * Callback receiving a phase with current and maximum counts from Exporter.
 */
package eu.gartario.esub.iuclid.io;

public interface ExporterObserver {

	void next(ExporterEvent event, int currentAmount, int maxAmount);

}
