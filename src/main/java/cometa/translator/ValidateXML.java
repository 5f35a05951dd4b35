package cometa.translator;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xmldb.api.modules.XMLResource;

/**
 * Validates method and product metafiles against the schemas read from the validators
 * collection. A document that is invalid or cannot be read is reported as not valid, and the
 * reason is printed.
 */
public class ValidateXML {

    private XMLResource methodSchema;
    private XMLResource productSchema;

    public ValidateXML(XMLResource methodSchema, XMLResource productSchema) {
        this.methodSchema = methodSchema;
        this.productSchema = productSchema;
    }

    public boolean isValidMethod(XMLResource method) {
        return isValid(method, methodSchema);
    }

    public boolean isValidProduct(XMLResource product) {
        return isValid(product, productSchema);
    }

    private boolean isValid(XMLResource document, XMLResource schemaResource) {
        try {
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema schema = factory.newSchema(new StreamSource(
                    new StringReader((String) schemaResource.getContent())));
            schema.newValidator().validate(new StreamSource(
                    new StringReader((String) document.getContent())));
            return true;
        } catch (Exception e) {
            System.out.println("Validation failed: " + e);
            return false;
        }
    }
}
