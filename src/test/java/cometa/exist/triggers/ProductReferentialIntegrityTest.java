/*
 * Checks the reference warning raised when a product is stored. The validator, product and system
 * folders of the store are copied into a temporary store, and the store property is pointed at it.
 * A product whose lineage names a product that does not exist shows a Reference error dialog and
 * adds a line to the log, yet is still stored. A second product whose references all exist is
 * stored with no dialog and no new log line.
 */
package cometa.exist.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cometa.GuiTest;
import cometa.exist.MetadataDB;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.modules.XMLResource;

public class ProductReferentialIntegrityTest extends GuiTest {

    /**
     * The format takes the product ID, the base product and the one product named in the lineage,
     * in that order.
     */
    private static final String LINEAGE = "<product productID=\"%s\"><dataFeatures base=\"%s\"/>"
            + "<lineage><product id=\"%s\"/><method id=\"AMFEvent\"/></lineage></product>";

    /** Stores the product in the background, as eXist's client does. */
    private static FutureTask<Void> store(String id, String base, String lineageProduct) {
        // Stores the product on its own thread, so the test can find and close the dialog while
        // the store call is still running.
        FutureTask<Void> storing = new FutureTask<Void>(() -> {
            Collection products = new MetadataDB().getCollection(MetadataDB.getProductsCollection());
            Resource r = products.createResource(id + ".xml", XMLResource.RESOURCE_TYPE);
            r.setContent(String.format(LINEAGE, id, base, lineageProduct));
            products.storeResource(r);
            return null;
        });
        new Thread(storing).start();
        return storing;
    }

    @Test
    public void storingAProductWarnsOnceForEachMissingReference() throws Exception {
        File store = tmp.newFolder("store");
        for (String dir : new String[] {"validators", "products", "system"})
            copy(new File("store/db", dir), new File(store, "db/" + dir));
        System.setProperty("exist.store", store.getPath());
        File log = new File(MetadataDB.getLogFile());
        // The log is deleted first, so the line counts below only include this test's messages.
        log.delete();

        FutureTask<Void> storing = store("NEW-radar", "OMC-radar", "NO-SUCH-product");
        JDialog dialog = window(JDialog.class, "Reference error");
        String message = (String) find(dialog, JOptionPane.class, x -> true).getMessage();
        assertTrue(message, message.endsWith("The product NO-SUCH-product does not exist in the database."));
        SwingUtilities.invokeAndWait(dialog::dispose);
        // Waiting here lets the store call finish after the dialog is closed, and passes on any
        // exception it threw.
        storing.get();
        List<String> logged = Files.readAllLines(log.toPath());
        // The message is the second of the two lines. The first line is not checked.
        assertEquals(2, logged.size());
        assertEquals("The product NO-SUCH-product does not exist in the database.", logged.get(1));
        assertTrue(new File(store, "db/products/NEW-radar.xml").isFile());

        // a product whose references all exist is stored silently
        store("OTHER-radar", "NEW-radar", "MSG-IR108").get();
        // OTHER-radar uses NEW-radar as its base, so a missing dialog also shows that the product
        // stored just before is found.
        assertNull(visible(JDialog.class, "Reference error"));
        assertEquals(2, Files.readAllLines(log.toPath()).size());
        assertTrue(new File(store, "db/products/OTHER-radar.xml").isFile());
    }

    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        // Copies folders recursively. Files.copy throws if the target file already exists, so each
        // test starts from a new temporary folder.
        for (File f : from.listFiles()) {
            if (f.isDirectory())
                copy(f, new File(to, f.getName()));
            else
                Files.copy(f.toPath(), new File(to, f.getName()).toPath());
        }
    }
}
