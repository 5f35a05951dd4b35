/*
 * STAND-IN for an eXist 1.x XML resource (see DatabaseImpl): a document's text, or a query hit.
 */
package org.exist.xmldb;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXNotSupportedException;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class LocalXMLResource implements XMLResource {

    private final String id;
    private final Collection collection;
    private Object content;

    LocalXMLResource(String id, Collection collection, String content) {
        this.id = id;
        this.collection = collection;
        this.content = content;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object value) {
        content = value;
    }

    public String getId() {
        return id;
    }

    public String getDocumentId() {
        return id;
    }

    public Collection getParentCollection() {
        return collection;
    }

    public String getResourceType() {
        return RESOURCE_TYPE;
    }

    public Node getContentAsDOM() throws XMLDBException {
        throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
    }

    public void setContentAsDOM(Node node) throws XMLDBException {
        throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
    }

    public void getContentAsSAX(ContentHandler handler) throws XMLDBException {
        throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
    }

    public ContentHandler setContentAsSAX() throws XMLDBException {
        throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
    }

    public void setSAXFeature(String feature, boolean value) throws SAXNotSupportedException {
        throw new SAXNotSupportedException(feature);
    }

    public boolean getSAXFeature(String feature) throws SAXNotSupportedException {
        throw new SAXNotSupportedException(feature);
    }
}
