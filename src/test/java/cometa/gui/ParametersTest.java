/*
 * Drives cometa's method configuration window through Swing. Each GUI test starts the application,
 * selects a method in the selection window's list and presses "Configure method", then checks the
 * Parameters window that replaces it. The tests cover the validation verdicts printed to standard
 * output, the combo box contents, default field values, the "..." file button, the Perturbate
 * dialog, and saving and opening sessions through the first menu. Field edits go through
 * invokeAndWait so they run on the event thread. Menu items and buttons that open a modal chooser
 * or dialog are fired with invokeLater or clickLater, so the test thread stays free to answer it.
 */
package cometa.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cometa.Cometa;
import cometa.GuiTest;
import cometa.exist.MetadataDB;
import cometa.translator.method.SimpleParam;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.xmldb.api.modules.XMLResource;

public class ParametersTest extends GuiTest {

    private static final String CONFIGURATION = "cometa - Method configuration";

    /**
     * Copies the box's entries in index order so the whole contents can be compared with
     * assertEquals; an empty box gives an empty list.
     */
    private static List<Object> items(JComboBox<?> box) {
        Object[] items = new Object[box.getItemCount()];
        for (int i = 0; i < items.length; i++)
            items[i] = box.getItemAt(i);
        return Arrays.asList(items);
    }

    /**
     * The method is selected in the first JList of the frame without scrolling to it, and the
     * selection frame must be hidden once the button is clicked.
     */
    private static Parameters configure(String methodID) throws Exception {
        Cometa.main(new String[0]);
        JFrame selection = window(JFrame.class, "cometa");
        SwingUtilities.invokeAndWait(() -> find(selection, JList.class, x -> true).setSelectedValue(methodID, false));
        click(button(selection, "Configure method"));
        assertFalse(selection.isVisible());
        return window(Parameters.class, CONFIGURATION);
    }

    /**
     * The finally block puts the old System.out back even when the action throws; the stream
     * autoflushes, so text printed during the action is in the buffer when it is read.
     */
    private static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void choosingAMethodOpensItsConfigurationAndPrintsTheVerdicts() throws Exception {
        // A one-element array carries the window out of the lambda, which can only capture
        // effectively final locals.
        Parameters[] p = new Parameters[1];
        String printed = printed(() -> {
            try {
                p[0] = configure("AMFEvent");
            } catch (Exception e) {
                // Runnable.run cannot throw the checked exception, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        assertTrue(printed.contains("The method's metafile is valid!"));
        assertTrue(printed.contains("The product's metafile is valid!"));
        JTabbedPane tabs = find(p[0], JTabbedPane.class, x -> true);
        assertEquals("Observation parameters", tabs.getTitleAt(0));
        assertEquals("Method parameters", tabs.getTitleAt(1));
        // The assertions rely on the order in which the combo boxes are returned: the first holds
        // only MSG-IR108, the second the two products.
        List<JComboBox> boxes = all(p[0], JComboBox.class, x -> true);
        assertEquals(Arrays.asList("MSG-IR108"), items(boxes.get(0)));
        assertEquals(Arrays.asList("MSG-PIC", "PJC-radar"), items(boxes.get(1)));
        assertEquals("0907011200", field(p[0], "from").getText());
        assertEquals("/tmp/procedure.xml", field(p[0], "outputFile").getText());
        // the extra button of a row stays narrow beside its field
        JTextField patternSize = field(p[0], "patternSize");
        // Component 2 of the field's row is the extra button; with a 400-pixel field, it must be
        // under 100 pixels wide.
        assertTrue(patternSize.getParent().getComponent(2).getWidth() < patternSize.getWidth() / 4);

        click(button(p[0], "Go back"));
        window(JFrame.class, "cometa");
        assertFalse(p[0].isVisible());
    }

    @Test
    public void aMethodThatBreaksTheSchemaIsNotValid() throws Exception {
        MetadataDB db = new MetadataDB();
        XMLResource method = db.getMethodWithID("AMFEventRadar");
        // Only the fetched resource's content is changed; nothing is stored back, so the database
        // stays as it was.
        method.setContent(((String) method.getContent()).replace("<combinationProcedure>", "<unknown/><combinationProcedure>"));
        String printed = printed(() -> db.getMethodObject(method, true));
        // The captured text is the failure message, so a failing run shows what was printed.
        assertTrue(printed, printed.contains("The method's metafile is not valid!"));
    }

    @Test
    public void theXMLFileButtonFillsTheFieldAndAddsXml() throws Exception {
        Parameters p = configure("AMFEventRadar");
        JTextField outputFile = field(p, "outputFile");
        clickLater(find(outputFile.getParent(), JButton.class, b -> "...".equals(b.getText())));
        // The chooser is given a name without an extension, and the field is then expected to end
        // in ".xml".
        choose(new File(tmp.getRoot(), "procedure"));
        waitFor(() -> outputFile.getText().equals(tmp.getRoot() + "/procedure.xml"), "the chosen file");
    }

    @Test
    public void aValidRangePerturbatesTheParameterAndBadInputResetsIt() throws Exception {
        Parameters p = configure("AMFEventCloudTop");
        JTextField patternSize = field(p, "patternSize");
        SimpleParam param = p.getMethodWithParameters().getSimpleParam("patternSize");
        // The first round gives a valid range 8..24 step 8; the second puts "x" as the upper
        // bound. This shows that bad input clears a range set before.
        for (String[] range : new String[][] {{"8", "24", "8"}, {"8", "x", "8"}}) {
            click(patternSize.getParent().getComponent(2));
            JFrame dialog = window(JFrame.class, "Perturbate");
            List<JTextField> fields = all(dialog, JTextField.class, x -> true);
            SwingUtilities.invokeAndWait(() -> {
                // The dialog's first three text fields are filled in order from the range's from,
                // to and step.
                for (int i = 0; i < 3; i++)
                    fields.get(i).setText(range[i]);
            });
            click(button(dialog, "OK"));
            assertFalse(dialog.isVisible());
            // OK only hides the dialog, so it is disposed here before the next round opens a new
            // one.
            dialog.dispose();
            boolean valid = range[1].equals("24");
            assertEquals(valid, param.isPerturbated());
            // The field is read-only exactly while the parameter is perturbated.
            assertEquals(!valid, patternSize.isEditable());
            if (valid)
                assertEquals(Arrays.asList(8.0, 24.0, 8.0), Arrays.asList(param.getRangeFrom(), param.getRangeTo(), param.getStep()));
        }
    }

    @Test
    public void aSavedSessionOpensWithItsValuesAndWorkingControls() throws Exception {
        Parameters p = configure("AMFEvent");
        SwingUtilities.invokeAndWait(() -> field(p, "tolerance").setText("12"));
        File session = new File(tmp.getRoot(), "session.mem");
        SwingUtilities.invokeLater(() -> p.getJMenuBar().getMenu(0).getItem(1).doClick());
        choose(new File(tmp.getRoot(), "session"));
        // Saving runs apart from the test thread, so the test waits until session.mem has content;
        // ".mem" was added to the chosen name.
        waitFor(() -> session.length() > 0, "the saved session");
        // After the save the window holds 99, so seeing 12 in the reopened window proves the value
        // came from the file.
        SwingUtilities.invokeAndWait(() -> field(p, "tolerance").setText("99"));

        SwingUtilities.invokeLater(() -> p.getJMenuBar().getMenu(0).getItem(0).doClick());
        choose(session);
        // Opening a session shows a new Parameters window; the search skips the old one and gives
        // null until the new one is visible.
        Parameters opened = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Parameters && w != p && w.isVisible())
                    return (Parameters) w;
            return null;
        }, "the opened session");
        assertFalse(p.isVisible());
        assertEquals("12", field(opened, "tolerance").getText());
        assertEquals("AMFEvent", opened.getMethodWithParameters().getMethodID());

        // the restored window's controls still work: Save rewrites the opened file
        long saved = session.length();
        SwingUtilities.invokeAndWait(() -> field(opened, "tolerance").setText("1234567"));
        // Save shows no chooser and rewrites the opened file; seven characters in place of two
        // change its length.
        SwingUtilities.invokeAndWait(() -> opened.getJMenuBar().getMenu(0).getItem(2).doClick());
        waitFor(() -> session.length() != saved, "the rewritten session");
        click(button(opened, "Go back"));
        window(JFrame.class, "cometa");
    }

    /**
     * Checks that the dialog titled "cometa" is an error message, then disposes it on the event
     * thread and returns its text.
     */
    private static String error() throws Exception {
        JDialog dialog = window(JDialog.class, "cometa");
        JOptionPane pane = find(dialog, JOptionPane.class, x -> true);
        assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
        SwingUtilities.invokeAndWait(dialog::dispose);
        return (String) pane.getMessage();
    }

    @Test
    public void aSessionThatCannotBeSavedOrOpenedShowsTheError() throws Exception {
        Parameters p = configure("AMFEvent");
        File folder = tmp.newFolder("sessions");
        SwingUtilities.invokeLater(() -> p.getJMenuBar().getMenu(0).getItem(1).doClick());
        choose(new File(folder, "session"));
        waitFor(() -> new File(folder, "session.mem").length() > 0, "the saved session");
        // The folder can only be deleted once it is empty, so the file goes first; Save then has
        // no path left to write to.
        assertTrue(new File(folder, "session.mem").delete() && folder.delete());
        // invokeLater keeps the test thread free while the modal error dialog is up.
        SwingUtilities.invokeLater(() -> p.getJMenuBar().getMenu(0).getItem(2).doClick());
        assertEquals("The session could not be saved.", error());

        // a file that holds another class is refused before any of it is made
        File other = new File(tmp.getRoot(), "other.mem");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(other))) {
            // A serialized java.io.File stands where a session object is expected.
            out.writeObject(new File("x"));
        }
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            SwingUtilities.invokeLater(() -> p.getJMenuBar().getMenu(0).getItem(0).doClick());
            choose(other);
            assertEquals("The session could not be opened.", error());
        } finally {
            System.setErr(err);
        }
        // The refusal is expected to appear on standard error with the word REJECTED.
        assertTrue(printed.toString(), printed.toString().contains("REJECTED"));
        // A failed open leaves the current window showing.
        assertTrue(p.isVisible());
    }
}
