/*
 * Claims Date entries and keeps the inherited pass-through export.
 */
package eu.gartario.esub.iuclid.io.exporter;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;

public class DateTypeExporter extends AbstractTypeExporter {

	@Override
	public boolean isExportingType(final String entryType) {
		return IuclidItemType.Date.is(entryType);
	}

}
