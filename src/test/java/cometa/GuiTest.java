/*
 * Base for tests that drive the Swing windows. They find components by type and text, send click
 * events straight to them, and poll for windows and threads until they appear or end. Each test
 * gets a temporary folder, and after each test every window is disposed and the store property is
 * cleared. configure and combine rebuild the steps of the method selection window and return the
 * procedure file that a combination writes.
 */
package cometa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import cometa.exist.MetadataDB;
import cometa.gui.Parameters;
import cometa.translator.procedure.CombProc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.bind.JAXBContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the windows as a user does: clicks go to the components' mouse listeners.
 */
public abstract class GuiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Disposing every open window and clearing exist.store gives the next test a fresh state,
     * whatever this test left open or set.
     */
    @After
    public void closeWindows() {
        for (Window w : Window.getWindows())
            w.dispose();
        System.clearProperty("exist.store");
    }

    /**
     * The event goes directly to the component on the event thread, and the call waits until the
     * listeners have returned. It has no modifiers, position (1,1) and a click count of 1.
     */
    public static void click(Component c) throws Exception {
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
                new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
    }

    /** Clicks without waiting, for a click that opens a modal dialog. */
    public static void clickLater(Component c) {
        SwingUtilities.invokeLater(() -> c.dispatchEvent(
                new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
    }

    /**
     * Polls up to 1200 times at 100 ms, about two minutes. Both null and Boolean.FALSE count as
     * not yet found, so a check can return either.
     */
    public static <T> T waitFor(Callable<T> found, String what) throws Exception {
        for (int i = 0; i < 1200; i++) {
            T t = found.call();
            if (t != null && !Boolean.FALSE.equals(t))
                return t;
            Thread.sleep(100);
        }
        // fail throws, so the null return is only there for the compiler.
        fail("timed out waiting for " + what);
        return null;
    }

    /** Waits for the program's worker threads, which end by showing the method selection again. */
    public static void settle() throws Exception {
        // Worker threads are recognised by class name: nested classes of ProcedureReview, or
        // Parameters$CombineMetadataThread. The wait ends once none of them is alive.
        waitFor(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.isAlive() && t.getClass().getName().matches("cometa\\.gui\\.(ProcedureReview\\$.*|Parameters\\$CombineMetadataThread)"))
                    return false;
            return true;
        }, "the workers");
    }

    /**
     * Searches depth-first. A matching container is listed before any matches inside it, and
     * nested containers are searched whatever their type.
     */
    public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c)))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(all((Container) c, type, test));
        }
        return found;
    }

    /**
     * Asserts that at least one component matches and returns the first one in depth-first order.
     */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = all(root, type, test);
        assertNotNull("no such " + type.getSimpleName(), found.isEmpty() ? null : found.get(0));
        return found.get(0);
    }

    public static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Only visible windows count, so window() keeps polling until the window is shown. The cast to
     * JDialog runs only for windows of the requested type that are not frames.
     */
    public static <T extends Window> T visible(Class<T> type, String title) {
        for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isVisible()
                    && title.equals(w instanceof JFrame ? ((JFrame) w).getTitle() : ((JDialog) w).getTitle()))
                return type.cast(w);
        return null;
    }

    public static <T extends Window> T window(Class<T> type, String title) throws Exception {
        return waitFor(() -> visible(type, title), "window " + title);
    }

    /** The text field beside the label of a parameter row. */
    public static JTextField field(Container root, String label) {
        // Assumes the label and its text field share a parent panel, and takes the first text
        // field in that panel.
        JLabel l = find(root, JLabel.class, x -> label.equals(x.getText()));
        return find(l.getParent(), JTextField.class, x -> true);
    }

    /** Answers the file chooser that a click opened. */
    public static void choose(File file) throws Exception {
        // Waits for any visible dialog that holds a JFileChooser. Selecting a file and approving
        // it on the event thread closes the chooser as an approve press would.
        JFileChooser chooser = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isVisible() && !all((Container) w, JFileChooser.class, x -> true).isEmpty())
                    return find((Container) w, JFileChooser.class, x -> true);
            return null;
        }, "file chooser");
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /**
     * Opens the method's configuration as the method selection window does, sets the output file
     * and the second observation's product, and combines.
     */
    public static Parameters configure(String methodID, String secondProduct, File outputFile) throws Exception {
        new Cometa();
        MetadataDB db = new MetadataDB();
        Parameters p = new Parameters(db.getMethodObjectWithID(methodID, true), db);
        SwingUtilities.invokeAndWait(() -> {
            field(p, "outputFile").setText(outputFile.getPath());
            // The second combo box in depth-first order is the one for the second observation's
            // product.
            List<JComboBox> boxes = all(p, JComboBox.class, x -> true);
            boxes.get(1).setSelectedItem(secondProduct);
        });
        return p;
    }

    public static CombProc combine(String methodID, String secondProduct, File outputFile) throws Exception {
        return combine(configure(methodID, secondProduct, outputFile), outputFile);
    }

    /**
     * The click only starts the work. settle waits for the worker threads, and waiting for the
     * cometa frame makes sure it is shown again before the procedure file is read.
     */
    public static CombProc combine(Parameters p, File outputFile) throws Exception {
        click(button(p, "Combine metadata"));
        settle();
        window(JFrame.class, "cometa");
        return (CombProc) JAXBContext.newInstance("cometa.translator.procedure").createUnmarshaller()
                .unmarshal(outputFile);
    }
}
