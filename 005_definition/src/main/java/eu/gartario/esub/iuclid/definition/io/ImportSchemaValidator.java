/*
 * Validates an import XML string against an XML Schema held as text, with schema references
 * resolved through a shared types schema string. The first validate looks up the schema text for
 * an import type id and hands it to the second, which compiles it with the standard JAXP
 * SchemaFactory and runs a Validator over the XML. Invalid input surfaces as a SAXException, so a
 * normal return is true.
 */
package eu.gartario.esub.iuclid.definition.io;

import eu.gartario.esub.iuclid.definition.IuclidDefinitionSchema;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.ws.commons.schema.XmlSchemaSerializer;
import org.xml.sax.SAXException;

public class ImportSchemaValidator
{
    public static boolean validate( IuclidDefinitionSchema defSchema, String importTypeId, String importXml ) throws IOException, SAXException, XmlSchemaSerializer.XmlSchemaSerializerException
    {
        // Unknown type ids are rejected before any schema is compiled.
        if ( !defSchema.getImportSchema().containsKey( importTypeId ) )
        {
            throw new IllegalArgumentException( "No import schema definition for " + importTypeId + " exists" );
        }
        
        return validate( defSchema.getImportSchemaTypes(), (String) defSchema.getImportSchema().get( importTypeId ), importXml );
    }
    
    public static boolean validate( String importTypesSchema, String importSchema, String importXml ) throws IOException, SAXException, XmlSchemaSerializer.XmlSchemaSerializerException
    {
        SchemaFactory factory = SchemaFactory.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // The resolver must be in place before newSchema, because references the schema text makes
        // to other resources are resolved while it is compiled.
        factory.setResourceResolver(new ImportSchemaTypesResolver( importTypesSchema ) );

        Schema schema = factory.newSchema(new StreamSource( new StringReader( importSchema ) ) );
        Validator schemaValidator = schema.newValidator();
        // the validated document must not pull in external DTDs or entities
        schemaValidator.setProperty( javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "" );
        schemaValidator.validate(new StreamSource( new StringReader( importXml ) ) );
        
        // With no ErrorHandler set, Validator.validate throws on errors and fatal errors, so
        // reaching this line means the document was valid and callers never see false.
        return true;
    }
}
