/*
 * Starts the program through its main method and reads the IDs shown in the list of the window
 * titled cometa. With the default store there are three methods, in a fixed order. With the store
 * property pointing at a folder that does not exist, the list is empty and an error is printed to
 * standard error.
 */
package cometa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.Test;

public class CometaTest extends GuiTest {

    /**
     * Takes the first JList found in a depth-first search of the frame and copies its model into
     * an array, so the order is the list's display order.
     */
    private static String[] listed(JFrame frame) {
        ListModel<?> model = find(frame, JList.class, x -> true).getModel();
        String[] items = new String[model.getSize()];
        for (int i = 0; i < items.length; i++)
            items[i] = (String) model.getElementAt(i);
        return items;
    }

    @Test
    public void startListsEveryMethodOfTheStore() throws Exception {
        Cometa.main(new String[0]);
        JFrame frame = window(JFrame.class, "cometa");
        assertEquals(Arrays.asList("AMFEvent", "AMFEventCloudTop", "AMFEventRadar"), Arrays.asList(listed(frame)));
    }

    @Test
    public void startWithoutStoreOpensAnEmptyListAndPrintsTheError() throws Exception {
        // closeWindows clears this property after each test, so the missing store does not affect
        // other tests.
        System.setProperty("exist.store", tmp.getRoot() + "/missing");
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes everything printed during main readable from the buffer before the
        // assertion.
        System.setErr(new PrintStream(printed, true));
        try {
            Cometa.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertEquals(0, listed(window(JFrame.class, "cometa")).length);
        assertTrue(printed.toString(), printed.toString().contains("No database at"));
    }
}
