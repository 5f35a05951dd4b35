/*
 * Runs method procedures end to end from the selection window's "Review procedure" button. The
 * procedure written by combine is edited in the review window to append an execute step, then
 * saved and run. Afterwards, each time window's result.txt under Grid-default must hold a quality
 * strictly between 0 and 1, and working files must be gone. A missing procedure must give an error
 * dialog, with the selection window returning only after the run.
 */
package cometa.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cometa.GuiTest;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ProcedureReviewTest extends GuiTest {

    /**
     * Folder names under Grid-default, one for each time window whose results are checked, in
     * order.
     */
    private static final String[] WINDOWS = {"0907011200", "0907011215", "0907011230", "0907011245"};

    /** Reviews the procedure from the method selection window, appends a line, and runs it. */
    private static void review(File procedure, String extraLine) throws Exception {
        JFrame selection = window(JFrame.class, "cometa");
        SwingUtilities.invokeAndWait(() -> find(selection, JTextField.class, x -> true).setText(procedure.getPath()));
        click(button(selection, "Review procedure"));
        JFrame review = window(JFrame.class, "Review the procedure file");
        JTextArea text = find(review, JTextArea.class, x -> true);
        // String.replace adds the execute element before every closing combinationProcedure tag;
        // with no such tag, the text is unchanged.
        SwingUtilities.invokeAndWait(() -> text.setText(text.getText().replace("</combinationProcedure>",
                "<execute>" + extraLine + "</execute></combinationProcedure>")));
        click(button(review, "Save and execute procedure"));
    }

    /** Runs the procedure that the method writes and returns the quality of each window. */
    private double[] execute(String methodID, String secondProduct) throws Exception {
        File dir = tmp.getRoot();
        File procedure = new File(dir, "procedure.xml");
        combine(methodID, secondProduct, procedure);
        // The "edited" file exists afterwards only if the edited text, not the file as written,
        // was run.
        review(procedure, "touch " + dir + "/edited");
        settle();
        window(JFrame.class, "cometa");
        assertTrue(new File(dir, "edited").isFile());
        double[] quality = new double[WINDOWS.length];
        for (int i = 0; i < WINDOWS.length; i++) {
            File window = new File(dir, "Grid-default/" + WINDOWS[i]);
            // The first <quality> element of result.txt is parsed; a missing one fails the find
            // assertion.
            Matcher m = Pattern.compile("<quality>(.*)</quality>").matcher(
                    Files.readString(new File(window, "result.txt").toPath()));
            assertTrue(m.find());
            quality[i] = Double.parseDouble(m.group(1));
            assertTrue(quality[i] > 0 && quality[i] < 1);
            assertFalse(new File(window, "goodPixels.tab").exists());
            assertFalse(new File(window, "quality.txt").exists());
        }
        return quality;
    }

    /**
     * Counts distinct values through a set of boxed doubles; a result above 1 means the windows
     * did not all get the same quality.
     */
    private static int distinct(double[] values) {
        Set<Double> set = new HashSet<Double>();
        for (double v : values)
            set.add(v);
        return set.size();
    }

    @Test
    public void aSatelliteProcedureRunsToItsResults() throws Exception {
        assertTrue(distinct(execute("AMFEvent", "MSG-PIC")) > 1);
    }

    @Test
    public void aRadarProcedureRunsToItsResultsAndDeletesItsWorkingFiles() throws Exception {
        assertTrue(distinct(execute("AMFEvent", "PJC-radar")) > 1);
        // In the first window, the radar run keeps its threshold image but removes the pixel table
        // and the unthresholded image.
        File window = new File(tmp.getRoot(), "Grid-default/" + WINDOWS[0]);
        assertFalse(new File(window, "allPix.tab").exists());
        assertFalse(new File(window, "swiss_radar2km_0907011230_omc.png").exists());
        assertTrue(new File(window, "swiss_radar2km-threshold_0907011230_omc.005.png").isFile());
    }

    @Test
    public void aMissingProcedureShowsTheErrorAndReturns() throws Exception {
        new cometa.Cometa();
        cometa.Cometa.restart();
        File procedure = new File(tmp.getRoot(), "procedure.xml");
        // The procedure file was never created, so reading it fails.
        review(procedure, "true");
        JDialog error = window(JDialog.class, "cometa");
        assertEquals(JOptionPane.ERROR_MESSAGE, find(error, JOptionPane.class, x -> true).getMessageType());
        // the method selection comes back only once the run has ended
        assertNull(visible(JFrame.class, "cometa"));
        // the text that was never read is not saved in its place
        assertFalse(procedure.exists());
        // The dialog is disposed before waiting for the run to settle and the selection window to
        // come back.
        SwingUtilities.invokeAndWait(error::dispose);
        settle();
        window(JFrame.class, "cometa");
    }
}
