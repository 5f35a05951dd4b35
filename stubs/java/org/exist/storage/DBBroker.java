/*
 * STAND-IN for eXist 1.x's storage broker (see org.exist.xmldb.DatabaseImpl): the folder store has
 * none, so triggers are handed null.
 */
package org.exist.storage;

public class DBBroker {
}
