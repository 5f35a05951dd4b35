/*
 * STAND-IN for eXist 1.x's trigger exception (see org.exist.xmldb.DatabaseImpl): thrown by
 * prepare, it stops the store.
 */
package org.exist.collections.triggers;

public class TriggerException extends Exception {

    public TriggerException(String message) {
        super(message);
    }
}
