/*
 * STAND-IN for the eXist 1.x XML:DB driver, which cannot be had here (Maven serves only eXist 5+).
 * It serves a folder on this machine as the database: collections are folders, documents files.
 * The folder is the system property exist.store ("store" by default) and holds db/. Only
 * xmldb:exist URIs whose host is this machine are served.
 */
package org.exist.xmldb;

import java.io.File;
import java.util.Properties;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;

public class DatabaseImpl implements Database {

    private final Properties properties = new Properties();

    public String getName() {
        return "exist";
    }

    /**
     * Returns the collection named by the path after the URI's "/db", or null when it does not
     * exist. Throws when the host is another machine or the store has no db folder.
     */
    public Collection getCollection(String uri, String user, String password) throws XMLDBException {
        if (!acceptsURI(uri)) {
            throw new XMLDBException(ErrorCodes.INVALID_URI, "Not an xmldb:exist URI: " + uri);
        }
        String rest = uri.substring(uri.indexOf("://") + 3);
        int slash = rest.indexOf('/');
        String host = (slash < 0 ? rest : rest.substring(0, slash)).replaceFirst(":\\d*$", "");
        if (!host.isEmpty() && !host.equals("localhost") && !host.equals("127.0.0.1")) {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Connection refused: " + host
                    + " (the stand-in serves only this machine)");
        }
        int db = rest.indexOf("/db", Math.max(slash, 0));
        if (db < 0 || (rest.length() > db + 3 && rest.charAt(db + 3) != '/')) {
            throw new XMLDBException(ErrorCodes.INVALID_URI, "No /db collection in " + uri);
        }
        File root = new File(System.getProperty("exist.store", "store"));
        if (!new File(root, "db").isDirectory()) {
            throw new XMLDBException(ErrorCodes.INVALID_DATABASE, "No database at "
                    + new File(root, "db").getAbsolutePath());
        }
        String path = rest.substring(db).replaceAll("/+$", "");
        File folder = new File(root, path);
        return folder.isDirectory() ? new LocalCollection(root, path, folder) : null;
    }

    public boolean acceptsURI(String uri) {
        return uri != null && (uri.startsWith("exist://") || uri.startsWith("xmldb:exist://"));
    }

    public String getConformanceLevel() {
        return "0";
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }
}
