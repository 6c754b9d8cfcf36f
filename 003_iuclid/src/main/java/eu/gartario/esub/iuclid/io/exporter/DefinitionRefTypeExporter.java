/*
 * Claims definition reference entries and exports them unchanged via the inherited methods.
 */
package eu.gartario.esub.iuclid.io.exporter;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;

public class DefinitionRefTypeExporter extends AbstractTypeExporter {

	@Override
	public boolean isExportingType(final String entryType) {
		return IuclidItemType.DefinitionReference.is(entryType);
	}

}
