/*
 * STAND-IN for eXist 1.x's query service (see DatabaseImpl): the XQuery is evaluated by Saxon-HE
 * on each document of the collection, and every hit comes back as an XML resource.
 */
package org.exist.xmldb;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XPathQueryService;

/**
 * Unlike eXist, which runs a query once with the whole collection as its context, this stub
 * compiles the query with Saxon and evaluates it on each file in the collection's folder in sorted
 * order, naming every hit after the file it came from.
 */
public class LocalXPathQueryService implements XPathQueryService {

    private static final Processor processor = new Processor(false);
    private LocalCollection collection;
    private final Properties properties = new Properties();

    LocalXPathQueryService(LocalCollection collection) {
        this.collection = collection;
    }

    public ResourceSet query(String query) throws XMLDBException {
        List<Resource> hits = new ArrayList<Resource>();
        try {
            XQueryEvaluator evaluator = processor.newXQueryCompiler().compile(query).load();
            Serializer serializer = processor.newSerializer();
            serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
            serializer.setOutputProperty(Serializer.Property.INDENT, properties.getProperty("indent", "no"));
            File[] documents = collection.getFolder().listFiles(File::isFile);
            Arrays.sort(documents);
            for (File document : documents) {
                evaluator.setContextItem(processor.newDocumentBuilder().build(new StreamSource(document)));
                for (XdmItem item : evaluator.evaluate()) {
                    String text = item instanceof XdmNode ? serializer.serializeNodeToString((XdmNode) item)
                            : item.getStringValue();
                    hits.add(new LocalXMLResource(document.getName(), collection, text));
                }
            }
        } catch (SaxonApiException e) {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
        }
        return new ResourceSet() {
            public Resource getResource(long index) {
                return hits.get((int) index);
            }

            public void addResource(Resource resource) {
                hits.add(resource);
            }

            public void removeResource(long index) {
                hits.remove((int) index);
            }

            public ResourceIterator getIterator() {
                return new ResourceIterator() {
                    private int next = 0;

                    public boolean hasMoreResources() {
                        return next < hits.size();
                    }

                    public Resource nextResource() {
                        return hits.get(next++);
                    }
                };
            }

            public Resource getMembersAsResource() throws XMLDBException {
                throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
            }

            public long getSize() {
                return hits.size();
            }

            public void clear() {
                hits.clear();
            }
        };
    }

    public String getName() {
        return "XPathQueryService";
    }

    public String getVersion() {
        return "1.0";
    }

    public void setCollection(Collection collection) throws XMLDBException {
        // eXist lets this call switch the collection queries run against, while this stub always
        // throws NOT_IMPLEMENTED.
        throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    public ResourceSet queryResource(String id, String query) throws XMLDBException {
        throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
    }

    /**
     * eXist supports namespace mappings through this and the next three methods, while this stub
     * always throws NOT_IMPLEMENTED.
     */
    public void setNamespace(String prefix, String uri) throws XMLDBException {
        throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
    }

    public String getNamespace(String prefix) throws XMLDBException {
        throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
    }

    public void removeNamespace(String prefix) throws XMLDBException {
        throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
    }

    public void clearNamespaces() throws XMLDBException {
        throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
    }
}
