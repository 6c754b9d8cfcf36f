/*
 * Lets a schema loader read the shared import types schema from text held in memory, without a
 * file. resolveResource returns an LSInput carrying that text when the requested system id names
 * the types schema. Otherwise it returns null, which under the LSResourceResolver contract means
 * the default resolution is used.
 */
package eu.gartario.esub.iuclid.definition.io;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Answers the include of the shared import types schema (iip.types.xsd) with the given schema
 * text. Every other resource is left to the default resolution.
 */
public class ImportSchemaTypesResolver implements LSResourceResolver {

    private final String typesSchema;

    public ImportSchemaTypesResolver(String typesSchema) {
        this.typesSchema = typesSchema;
    }

    @Override
    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
        // Matched by suffix, so both a bare name and a path ending in the types schema name match.
        // A null system id is answered with null.
        if (systemId == null || !systemId.endsWith(ImportSchemaTypesGenerator.TYPES_SCHEMA)) {
            return null;
        }
        // A new input is created for each request, and all of them serve the same schema text.
        return new TypesSchemaInput(publicId, systemId, baseURI);
    }

    private class TypesSchemaInput implements LSInput {
        private String publicId;
        private String systemId;
        private String baseURI;

        TypesSchemaInput(String publicId, String systemId, String baseURI) {
            this.publicId = publicId;
            this.systemId = systemId;
            this.baseURI = baseURI;
        }

        /**
         * A new StringReader on each call, so the text can be read more than once.
         */
        @Override
        public Reader getCharacterStream() {
            return new StringReader(typesSchema);
        }

        /**
         * The content setters, and the encoding and certified-text setters, ignore their argument.
         * The content always comes from the resolver's schema text.
         */
        @Override
        public void setCharacterStream(Reader characterStream) {
        }

        @Override
        public InputStream getByteStream() {
            // The content comes from the character stream and the string data, so no byte stream
            // and no encoding are offered.
            return null;
        }

        @Override
        public void setByteStream(InputStream byteStream) {
        }

        @Override
        public String getStringData() {
            return typesSchema;
        }

        @Override
        public void setStringData(String stringData) {
        }

        @Override
        public String getSystemId() {
            return systemId;
        }

        /**
         * Unlike the content, the ids and the base URI are kept and can be changed through their
         * setters.
         */
        @Override
        public void setSystemId(String systemId) {
            this.systemId = systemId;
        }

        @Override
        public String getPublicId() {
            return publicId;
        }

        @Override
        public void setPublicId(String publicId) {
            this.publicId = publicId;
        }

        @Override
        public String getBaseURI() {
            return baseURI;
        }

        @Override
        public void setBaseURI(String baseURI) {
            this.baseURI = baseURI;
        }

        @Override
        public String getEncoding() {
            return null;
        }

        @Override
        public void setEncoding(String encoding) {
        }

        @Override
        public boolean getCertifiedText() {
            return false;
        }

        @Override
        public void setCertifiedText(boolean certifiedText) {
        }
    }
}
