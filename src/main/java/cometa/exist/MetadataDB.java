/*
 * Wraps access to an eXist XML database through the XML:DB API. The constructor registers the
 * eXist driver and loads two schemas from the validators collection into the shared static
 * validator. Lookups open a collection under /db/, run an XPath query that matches a method or
 * product by its ID attribute, and keep the first hit. The Object variants pass that resource to
 * getMethodObject or getProductObject, which can print schema verdicts and then unmarshal the XML
 * with JAXB into Method or Product objects. Failures are printed as stack traces and give null or
 * a partial list instead of an exception. Static getters expose names and paths to other classes.
 */
package cometa.exist;

import cometa.translator.Translator;
import cometa.translator.ValidateXML;
import cometa.translator.method.Method;
import cometa.translator.product.Product;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.jdom.Document;
import org.jdom.Element;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XPathQueryService;

public class MetadataDB implements Serializable {

    /**
     * Names of collections under /db/ on the server; the constructor reads both schemas from the
     * validators collection, and methods and products are searched by ID.
     */
    private final static String methodCollection = "methods";
    private final static String productsCollection = "products";
    private final static String resultsCollection = "results";
    private final static String validationCollection = "validators";
    private final static String validationDirectory = "validators/";
    private final static String productSchema = "standardProduct.xsd";
    private final static String methodSchema = "standardMethod.xsd";
    private final static String tmpFile = "tmp.tmp";
    private final static String xmlFilesWorkingDirectory = "xml/";
    /**
     * Every collection path is this URI plus "/db/" plus a collection name, such as "/db/methods"
     * or "/db/products". The system property cometa.databaseURI points it at another server.
     */
    private final static String databaseURI = System.getProperty("cometa.databaseURI", "xmldb:exist://203.0.113.10:8080/exist/xmlrpc");

    /**
     * This is static, so each new MetadataDB replaces the validator for all instances. Until a
     * MetadataDB has read the schemas, getMethodObject and getProductObject report every
     * document as not valid.
     */
    private static ValidateXML validator = new ValidateXML(null, null);

    /**
     * The product reference trigger appends to this file through getLogFile; the cometa.logFile
     * system property replaces the default path.
     */
    private final static String logFile = System.getProperty("cometa.logFile", "/home/example/cometa/logs/cometalog.txt");

    /**
     * Each construction registers the eXist driver again and rebuilds the shared validator from
     * the two schemas. A failure at any step is printed and leaves the previous validator in
     * place; for example, a null collection makes getResource throw.
     */
    public MetadataDB() {

        //  Loads and initializes an ExistDB driver
        try {
            String driver = "org.exist.xmldb.DatabaseImpl";
            Class cl = Class.forName(driver);
            Database database = (Database) cl.newInstance();
            // Set before registration so the driver may create the database if it does not exist
            // yet.
            database.setProperty("create-database", "true");
            DatabaseManager.registerDatabase(database);
            Collection valid = getCollection(getValidationCollection());
            XMLResource stPrd = (XMLResource) valid.getResource(getProductSchema());
            XMLResource stMtd = (XMLResource) valid.getResource(getMethodSchema());
            this.setValidator(new ValidateXML(stMtd, stPrd));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a resource by name in a collection the caller has already opened; the indent
     * property makes the serialized XML indented. Gives null when the name is absent or the lookup
     * throws.
     */
    public XMLResource getDocument(String doc, Collection col) {

        XMLResource res;

        try {
            col.setProperty("indent", "yes");
            res = (XMLResource) col.getResource(doc);
        } catch (Exception e) {
            e.printStackTrace();
            res = null;
        }

        return res;

    }

    /**
     * Joins the base URI, /db/ and the name, so methods becomes the URI followed by /db/methods. A
     * collection that does not exist makes DatabaseManager return null; the getService call then
     * throws and is caught, so null is returned in both cases.
     */
    public Collection getCollection(String collection) {

        Collection col = null;

        try {

            col = org.xmldb.api.DatabaseManager.getCollection(getURI() + "/db/" + collection);
            XPathQueryService service = (XPathQueryService) col.getService(
                    "XPathQueryService", "1.0");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return col;
    }

    public ArrayList<String> getAllMethods(){

        ArrayList<String> allMethods = new ArrayList<String>();

        ResourceSet result;

        try {

            Collection col = DatabaseManager.getCollection(getURI() + "/db/" + getMethodCollection());
            XPathQueryService service = (XPathQueryService) col.getService(
                    "XPathQueryService", "1.0");

            service.setProperty("indent", "yes");
            result = service.query("/*");

            Document thisMethodDoc;
            Element methodRoot;

            for (ResourceIterator i = result.getIterator(); i.hasMoreResources();) {
                XMLResource r = (XMLResource) i.nextResource();
                thisMethodDoc = Translator.getDocumentTree(r);
                // The first content node of the parsed document is taken as its root element.
                methodRoot = (Element) thisMethodDoc.getContent().get(0);
                allMethods.add(methodRoot.getAttributeValue("methodID"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return allMethods;

    }

    public XMLResource getMethodWithID(String methodID) {

        XMLResource method = null;

        try {

            Collection col = DatabaseManager.getCollection(getURI() + "/db/" + getMethodCollection());
            XPathQueryService service = (XPathQueryService) col.getService(
                    "XPathQueryService", "1.0");

            service.setProperty("indent", "yes");
            ResourceSet result = service.query("/method[@methodID=" + stringLiteral(methodID) + "]");

            for (ResourceIterator i = result.getIterator(); i.hasMoreResources();) {
                method = (XMLResource) i.nextResource();
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return method;

    }

    /**
     * Runs the same lookup as getMethodWithID and hands the resource, null included, to
     * getMethodObject.
     */
    public Method getMethodObjectWithID(String methodID, boolean validateXML) {

        XMLResource method = null;

        try {

            Collection col = DatabaseManager.getCollection(getURI() + "/db/" + getMethodCollection());
            XPathQueryService service = (XPathQueryService) col.getService(
                    "XPathQueryService", "1.0");

            service.setProperty("indent", "yes");
            ResourceSet result = service.query("/method[@methodID=" + stringLiteral(methodID) + "]");

            for (ResourceIterator i = result.getIterator(); i.hasMoreResources();) {
                method = (XMLResource) i.nextResource();
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return getMethodObject(method, validateXML);

    }

    /**
     * Returns the first product whose productID matches, or null; the reference trigger treats
     * this null as a missing product.
     */
    public XMLResource getProductWithID(String productID) {

        XMLResource product = null;
        try {

            Collection col = DatabaseManager.getCollection(getURI() + "/db/" + getProductsCollection());
            XPathQueryService service = (XPathQueryService) col.getService(
                    "XPathQueryService", "1.0");

            service.setProperty("indent", "yes");
            ResourceSet result = service.query("/product[@productID=" + stringLiteral(productID) + "]");

            for (ResourceIterator i = result.getIterator(); i.hasMoreResources();) {
                product = (XMLResource) i.nextResource();
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return product;

    }

    /**
     * Same lookup as getProductWithID, followed by unmarshalling through getProductObject.
     */
    public Product getProductObjectWithID(String productID, boolean validateXML) {

        XMLResource product = null;
        try {

            Collection col = DatabaseManager.getCollection(getURI() + "/db/" + getProductsCollection());
            XPathQueryService service = (XPathQueryService) col.getService(
                    "XPathQueryService", "1.0");

            service.setProperty("indent", "yes");
            ResourceSet result = service.query("/product[@productID=" + stringLiteral(productID) + "]");

            for (ResourceIterator i = result.getIterator(); i.hasMoreResources();) {
                product = (XMLResource) i.nextResource();
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return getProductObject(product, validateXML);

    }

    /**
     * Validation only prints a verdict to standard output and never stops the unmarshalling. When
     * validateXML is true, the method schema is checked first. After unmarshalling, each
     * observation's list of product IDs is checked against the product schema, with one verdict
     * printed per observation.
     */
    public Method getMethodObject(XMLResource xmlMethod, boolean validateXML) {

        Method method = null;

        if (validateXML) {

            if (getValidator().isValidMethod(xmlMethod)) {
                System.out.println("The method's metafile is valid!");
            } else {
                System.out.println("The method's metafile is not valid!");
            }

        }
        try {

            // The JAXB context is built from the cometa.translator.method package on every call.
            JAXBContext jaxbContext = JAXBContext.newInstance("cometa.translator.method");
            Unmarshaller u = jaxbContext.createUnmarshaller();
            method = (Method) u.unmarshal(Translator.getInputStream(xmlMethod));

            if (validateXML) {

                // An exception in this block, such as one from missing parameters, is caught
                // below. Because method is already assigned, the unmarshalled object is still
                // returned.
                Iterator<Method.Parameters.Observation> oi = method.getParameters().getObservation().iterator();
                Method.Parameters.Observation thisObs;
                Iterator<String> sti;
                ArrayList<String> st;
                boolean valid;
                while (oi.hasNext()) {
                    thisObs = oi.next();
                    st = thisObs.getTypes();
                    valid = true;
                    sti = st.iterator();
                    while (sti.hasNext()) {
                        // always advance the iterator, even once a product was found invalid
                        String productID = sti.next();
                        // Because && short-circuits, once valid is false the remaining IDs are not
                        // looked up. For types p1, p2, p3 with p2 invalid, p3 is skipped and the
                        // observation is reported as not valid.
                        valid = valid && getValidator().isValidProduct(getProductWithID(productID));
                    }

                    if (valid) {
                        System.out.println("The product's metafile is valid!");
                    } else {
                        System.out.println("The product's metafile is not valid!");
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return method;

    }

    /**
     * Prints the product schema verdict when asked, then unmarshals with a context built from
     * cometa.translator.product; any exception returns null.
     */
    public Product getProductObject(XMLResource xmlProduct, boolean validateXML) {

        Product product = null;

        if (validateXML) {

            if (getValidator().isValidProduct(xmlProduct)) {
                System.out.println("The product's metafile is valid!");
            } else {
                System.out.println("The product's metafile is not valid!");
            }

        }

        try {

            JAXBContext jaxbContext = JAXBContext.newInstance("cometa.translator.product");
            Unmarshaller u = jaxbContext.createUnmarshaller();
            product = (Product) u.unmarshal(Translator.getInputStream(xmlProduct));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return product;

    }

    public static String getMethodCollection() {
        return methodCollection;
    }

    public static String getProductsCollection() {
        return productsCollection;
    }

    public static String getResultsCollection() {
        return resultsCollection;
    }

    public static String getXmlFilesWorkingDirectory() {
        return xmlFilesWorkingDirectory;
    }

    /**
     * Base of every collection URI built in this class.
     */
    public static String getURI() {
        return databaseURI;
    }

    public static String getValidationCollection() {
        return validationCollection;
    }

    public static String getProductSchema() {
        return productSchema;
    }

    public static String getMethodSchema() {
        return methodSchema;
    }

    public static ValidateXML getValidator() {
        return validator;
    }

    public static void setValidator(ValidateXML aValidator) {
        validator = aValidator;
    }

    public static String getValidationDirectory() {
        return validationDirectory;
    }

    public static String getLogFile() {
        return logFile;
    }

    /**
     * Builds a quoted string literal for the query. A quote is escaped by doubling it. A bare &
     * would start an entity reference in the literal, so it becomes &amp;. For example, O'Neil&Co
     * becomes 'O''Neil&amp;Co'.
     */
    private static String stringLiteral(String value) {
        // String.valueOf turns a null ID into the text null, so a null lookup queries for an ID
        // literally equal to null instead of failing.
        String text = String.valueOf(value);
        return "'" + text.replace("&", "&amp;").replace("'", "''") + "'";
    }

}
