/*
 * STAND-IN for eXist 1.x's stored document (see org.exist.xmldb.DatabaseImpl): only its name.
 */
package org.exist.dom;

import org.exist.xmldb.XmldbURI;

public class DocumentImpl {

    private final XmldbURI fileURI;

    public DocumentImpl(XmldbURI fileURI) {
        this.fileURI = fileURI;
    }

    public XmldbURI getFileURI() {
        return fileURI;
    }
}
