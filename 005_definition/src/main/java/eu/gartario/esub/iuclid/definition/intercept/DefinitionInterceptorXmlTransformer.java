/*
 * Applies an XSLT stylesheet to XML generated for a type definition, optionally only when the
 * type's main type is a document. The constructor loads the stylesheet from the context class
 * loader and compiles it once into a single Transformer set up for UTF-8 output, an XML
 * declaration and two-space indentation. apply reuses that Transformer on every call; JAXP
 * Transformers may not be used by several threads at once, so calls on one instance must not
 * overlap.
 */
package eu.gartario.esub.iuclid.definition.intercept;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.definition.IuclidTypeIdentifier;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;

public class DefinitionInterceptorXmlTransformer {
    private final String xsltResFile;

    private final Transformer xsltTransformer;
    private final boolean documentsOnly;

    public DefinitionInterceptorXmlTransformer(String xsltResFile, boolean documentsOnly) throws TransformerConfigurationException {
        this.xsltResFile = xsltResFile;
        this.documentsOnly = documentsOnly;

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // The resource name is resolved through the current thread's context class loader, so it
        // is a classpath path, not a file system path.
        InputStream xsltStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(xsltResFile);
        try {
            Source xsltSource = new StreamSource(xsltStream);
            this.xsltTransformer = transformerFactory.newTransformer(xsltSource);
        } finally {
            // The stream can be closed here because newTransformer has already read and compiled
            // the stylesheet.
            IOUtils.closeQuietly(xsltStream);
        }
        this.xsltTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        this.xsltTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        this.xsltTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Indentation width is a processor-specific output property in the xml.apache.org
        // namespace; standard INDENT alone does not fix the number of spaces.
        this.xsltTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

    }

    public String apply(JsonNode typeDefinition, String xml) throws TransformerException {
        // With documentsOnly set, the main type parsed from the definition's identifier decides;
        // for any non-document type the input XML is returned untouched, without running the
        // stylesheet.
        if (documentsOnly) {
            IuclidTypeIdentifier typeIdentifier = new IuclidTypeIdentifier(typeDefinition.get("identifier").asText());
            if (!IuclidEntityType.isDocument(typeIdentifier.getMaintype())) {
                return xml;
            }
        }
        StringWriter writer = new StringWriter();
        xsltTransformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
        return writer.toString();
    }

    public String getXsltResFile() {
        return xsltResFile;
    }

    public Transformer getXsltTransformer() {
        return xsltTransformer;
    }

    public boolean isDocumentsOnly() {
        return documentsOnly;
    }

}
