/*
 * Checks, after a product document has been stored, that each product it points to can be found.
 * finish opens a fresh MetadataDB and reloads the stored document from the products collection by
 * its file name. It then parses the document and passes each lineage product id and the
 * dataFeatures base attribute to checkReference. A missing product brings up a modal warning and
 * appends the same text to the log file. finish declares no checked exception, so problems are
 * only reported.
 */
package cometa.exist.triggers;

import cometa.exist.MetadataDB;
import cometa.translator.Translator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.exist.collections.triggers.FilteringTrigger;
import org.exist.collections.triggers.TriggerException;
import org.exist.dom.DocumentImpl;
import org.exist.storage.DBBroker;
import org.exist.storage.txn.Txn;
import org.exist.xmldb.XmldbURI;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.xmldb.api.base.Collection;
import org.xmldb.api.modules.XMLResource;

/**
 *
 * The ProductReferentialIntegrity trigger is activated by eXist when a product
 * document has been stored in the database.
 *
 * It checks that the products referenced by the lineage and by the base of the
 * stored product exist in the database.
 *
 * If it finds a bad reference then it signals the problem with a popup window
 * and writes it to the logging file.
 *
 */
public class ProductReferentialIntegrity extends FilteringTrigger {

    private XmldbURI documentPath = null;

    public void prepare(int event, DBBroker broker, Txn transaction, XmldbURI documentPath, DocumentImpl existingDocument) throws TriggerException {
    }

    /**
     * Opens the file in append mode for each message and adds a newline; the text is encoded with
     * the platform default charset. Any exception is discarded, so a failed write is silent.
     */
    private void log(String content) {
        try {

            File loggingFile = new File(MetadataDB.getLogFile());
            FileOutputStream out = new FileOutputStream(loggingFile, true);
            content = content + "\n";
            out.write(content.getBytes());
            out.close();

        } catch (Exception e) {
        }
    }

    /**
     * A null from getProductWithID counts as missing, which also covers a failed query.
     * createDialog returns a modal dialog, so setVisible blocks this trigger until the user closes
     * it, and only then is the warning logged.
     */
    private void checkReference(String prdRef, MetadataDB mdb) {

        XMLResource ref = mdb.getProductWithID(prdRef);
        String referenceWarning;

        if (ref == null) {

            referenceWarning = "Reference integrity not respected!\n"
                    + "The product " + prdRef + " does not exist in the database.";

            JOptionPane jp = new JOptionPane(referenceWarning, JOptionPane.WARNING_MESSAGE);
            JDialog dialog = jp.createDialog(null, "Reference error");
            dialog.setVisible(true);

            // write the logging file
            log(referenceWarning);

        }

    }

    public void finish(int event, DBBroker broker, Txn transaction, DocumentImpl document) {

        // 0: document store event
        if (0 == event) {

            // Each call builds a new MetadataDB, which re-registers the driver and reloads the
            // schemas before the check.
            MetadataDB mdb = new MetadataDB();
            Collection productsCollection = mdb.getCollection(MetadataDB.getProductsCollection());
            XMLResource beingStored = mdb.getDocument(document.getFileURI().getXmldbURI().toString(), productsCollection);

            Element root = null;
            try {
                // A parse error leaves root null, and the reference checks are skipped.
                root = (Element) Translator.getDocumentTree(beingStored).getContent().get(0);
            } catch (JDOMException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (root != null) {

                Iterator<Element> pi;
                Element thisProd;
                Element lineage;
                List<Element> prds;

                lineage = root.getChild("lineage");
                if (lineage != null) {
                    prds = lineage.getChildren("product");
                    pi = prds.iterator();
                    while (pi.hasNext()) {
                        thisProd = pi.next();
                        // A product element without an id passes null, which the lookup turns into
                        // a query for the text null and normally reports as missing.
                        String prdRef = thisProd.getAttributeValue("id");
                        checkReference(prdRef, mdb);
                    }
                }

                // The root must have a dataFeatures child, since getChild returns null otherwise;
                // only the base attribute is optional.
                String base = root.getChild("dataFeatures").getAttributeValue("base");
                if (base != null) {
                    checkReference(base, mdb);
                }

            }
        }
    }
}
