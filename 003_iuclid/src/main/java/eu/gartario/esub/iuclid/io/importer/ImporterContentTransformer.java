/*
 * Contract for reading raw import bytes as a JSON tree and validating that tree into a string
 * result.
 */
package eu.gartario.esub.iuclid.io.importer;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.exceptions.IEFException;

import java.io.IOException;

public interface ImporterContentTransformer {

	JsonNode readAsJson(byte[] content) throws IOException;

	String validate(JsonNode doc) throws IEFException;
}
