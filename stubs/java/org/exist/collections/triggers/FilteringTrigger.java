/*
 * STAND-IN for eXist 1.x's document trigger base class (see org.exist.xmldb.DatabaseImpl): a
 * trigger registered in a collection.xconf is called around each document stored there.
 */
package org.exist.collections.triggers;

import org.exist.dom.DocumentImpl;
import org.exist.storage.DBBroker;
import org.exist.storage.txn.Txn;
import org.exist.xmldb.XmldbURI;

public abstract class FilteringTrigger {

    /** Called before the document is written; existingDocument is null for a new one. */
    public abstract void prepare(int event, DBBroker broker, Txn transaction, XmldbURI documentPath,
            DocumentImpl existingDocument) throws TriggerException;

    /** Called once the document is written. */
    public abstract void finish(int event, DBBroker broker, Txn transaction, DocumentImpl document);
}
