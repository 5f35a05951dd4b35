/*
 * STAND-IN for eXist 1.x's command line client (see org.exist.xmldb.DatabaseImpl), storing only:
 *   client.sh -c /db/products -p file.xml [file.xml ...]
 * Each file is stored under its own name in the collection, which runs the collection's triggers.
 */
package org.exist.client;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.exist.xmldb.DatabaseImpl;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.modules.XMLResource;

public class Client {

    private static final String URI = "xmldb:exist://localhost:8080/exist/xmlrpc";

    public static void main(String[] args) throws Exception {
        String collection = null;
        int first = args.length;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-c") && i + 1 < args.length) {
                collection = args[++i];
            } else if (args[i].equals("-p")) {
                first = i + 1;
                break;
            }
        }
        if (collection == null || first >= args.length) {
            System.err.println("usage: client.sh -c /db/collection -p file.xml [file.xml ...]");
            System.exit(2);
        }
        DatabaseManager.registerDatabase(new DatabaseImpl());
        Collection col = DatabaseManager.getCollection(URI + collection);
        if (col == null) {
            System.err.println("Collection " + collection + " not found");
            System.exit(1);
        }
        for (int i = first; i < args.length; i++) {
            File file = new File(args[i]);
            Resource resource = col.createResource(file.getName(), XMLResource.RESOURCE_TYPE);
            resource.setContent(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            col.storeResource(resource);
            System.out.println("Stored " + file.getName() + " in " + collection);
        }
        System.exit(0);
    }
}
