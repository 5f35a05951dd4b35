/*
 * STAND-IN for eXist 1.x's database URI (see DatabaseImpl): here a document's name.
 */
package org.exist.xmldb;

import java.net.URI;

public class XmldbURI {

    private final URI uri;

    private XmldbURI(URI uri) {
        this.uri = uri;
    }

    public static XmldbURI create(String uri) {
        return new XmldbURI(URI.create(uri));
    }

    public URI getXmldbURI() {
        return uri;
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
