/*
 * Runs each combination method through the configuration window and reads back the procedure it
 * writes. Checks are made on the info lines and on the execute lines: the folders made below
 * Grid-default, and the copy and computation commands. One test sets perturbation ranges on two
 * parameters to check the nested folders they produce. Another shortens the windows with a larger
 * step count. The last calls executeCommand directly.
 */
package cometa.combine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cometa.GuiTest;
import cometa.gui.Parameters;
import cometa.translator.method.SimpleParam;
import cometa.translator.procedure.CombProc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class CombinationEngineTest extends GuiTest {

    /**
     * Window folder names in the order the procedure is expected to create them.
     */
    private static final List<String> WINDOWS = Arrays.asList("0907011200", "0907011215", "0907011230", "0907011245");

    /** The folders that the procedure makes below dir, in order. */
    private static List<String> folders(CombProc procedure, File dir) {
        // Keeps only the mkdir lines directly under dir/Grid-default/ and strips that prefix.
        // Nested folders keep their path, for example a window name followed by /Pattern8.
        List<String> folders = new ArrayList<String>();
        for (String line : procedure.getExecute())
            if (line.startsWith("mkdir " + dir + "/Grid-default/"))
                folders.add(line.substring(("mkdir " + dir + "/Grid-default/").length()));
        return folders;
    }

    /**
     * True if any execute line contains the text as a substring.
     */
    private static boolean runs(CombProc procedure, String part) {
        for (String line : procedure.getExecute())
            if (line.contains(part))
                return true;
        return false;
    }

    @Test
    public void amfEventOnASatelliteProductCoversEveryWindowUpToTheArchiveEnd() throws Exception {
        // The folder name contains a dot, so the names of extrapolated images are checked under a
        // path that already has one.
        File dir = tmp.newFolder("run.1");
        CombProc procedure = combine("AMFEvent", "MSG-PIC", new File(dir, "procedure.xml"));
        assertEquals(Arrays.asList("MSG-IR108: base product.", "MSG-PIC: base product."), procedure.getInfo());
        assertEquals(WINDOWS, folders(procedure, dir));
        assertTrue(runs(procedure, "cp archive/pic/msg_pic_0907011315_europe.png " + dir + "/Grid-default/0907011245"));
        // the time step goes into the extrapolated image's name, not into the dot of its folder
        assertTrue(runs(procedure, "amfVerif.tab = amf " + dir + "/Grid-default/0907011200/msg_pic_0907011215-8bit_europe.005.png "));
        // no radar threshold on a satellite image
        assertFalse(runs(procedure, "= clear"));
        assertTrue(runs(procedure, "cinesat show stat"));
        // The combiner is serialized to combiner.prc beside the procedure file.
        assertTrue(new File(dir, "combiner.prc").isFile());
    }

    @Test
    public void amfEventOnARadarProductNamesItsLineageAndThresholdsTheRadar() throws Exception {
        // Here the second observation is a radar product, so its info line names the product it
        // comes from and the method, instead of calling it a base product.
        CombProc procedure = combine("AMFEvent", "PJC-radar", new File(tmp.getRoot(), "procedure.xml"));
        assertEquals(Arrays.asList("MSG-IR108: base product.", "PJC-radar = OMC-radar MSG-IR108 [AMFEvent]"),
                procedure.getInfo());
        assertEquals(WINDOWS, folders(procedure, tmp.getRoot()));
        // deltaTime 7 of the satellite product is cut to 5 minutes: the radar image after 12:20
        assertTrue(runs(procedure, "cp archive/radar/swiss_radar2km_0907011230_omc.png " + tmp.getRoot() + "/Grid-default/0907011200"));
        assertTrue(runs(procedure, "radar2km-threshold_0907011230_omc.png = clear"));
        assertTrue(runs(procedure, "/verifNoBg.png"));
    }

    @Test
    public void amfEventCloudTopGivesEachPerturbedPatternAndLowValueItsOwnFolder() throws Exception {
        File out = new File(tmp.getRoot(), "procedure.xml");
        Parameters p = configure("AMFEventCloudTop", "MSG-PIC", out);
        SimpleParam pattern = p.getMethodWithParameters().getSimpleParam("patternSize");
        SimpleParam low = p.getMethodWithParameters().getSimpleParam("lowPixVal");
        // From 8 to 16 in steps of 8 gives the patterns 8 and 16. From 100 to 120 in steps of 20
        // gives the low values 100 and 120.
        pattern.setRangeFrom(8.0);
        pattern.setRangeTo(16.0);
        pattern.setStep(8.0);
        low.setRangeFrom(100.0);
        low.setRangeTo(120.0);
        low.setStep(20.0);
        CombProc procedure = combine(p, out);
        // For each of the 4 windows and each of the 2 patterns there is a pattern folder and 2
        // low-value folders, 24 entries in all. Windows vary slowest and low values fastest.
        List<String> expected = new ArrayList<String>();
        for (String window : WINDOWS)
            for (String patternDir : new String[] {"/Pattern8", "/Pattern16"}) {
                expected.add(window + patternDir);
                expected.add(window + patternDir + "/100-255");
                expected.add(window + patternDir + "/120-255");
            }
        List<String> folders = folders(procedure, tmp.getRoot());
        // Removing the top-level window folders leaves only the perturbation folders to compare.
        folders.removeAll(WINDOWS);
        assertEquals(expected, folders);
        assertTrue(runs(procedure, "/Pattern16/120-255/amf.tab = amf " + tmp.getRoot() + "/msg_ir108_0907011200-8bit_europe.png "
                + tmp.getRoot() + "/msg_ir108_0907011215-8bit_europe.png /MATCH=c 16 /GRID=default /RANGE=120 255"));
    }

    @Test
    public void amfEventRadarCalibratesAndExtrapolatesTheRadarOfEachWindow() throws Exception {
        CombProc procedure = combine("AMFEventRadar", "OMC-radar", new File(tmp.getRoot(), "procedure.xml"));
        assertEquals(Arrays.asList("MSG-IR108: base product.", "OMC-radar: base product."), procedure.getInfo());
        assertEquals(WINDOWS, folders(procedure, tmp.getRoot()));
        assertTrue(runs(procedure, "msg_ir108_0907011200_europe.png = setcal " + tmp.getRoot() + "/msg_ir108_0907011200_europe.png ir108"));
        assertTrue(runs(procedure, "/Grid-default/0907011245/swiss_radar2km_0907011315_omc.png = setcal"));
    }

    @Test
    public void aVerificationTimePastTheArchiveEndsTheWindowsThere() throws Exception {
        // Each row gives the method, the second product, and the label of that method's step-count
        // field, which differs between methods.
        String[][] runs = {{"AMFEvent", "MSG-PIC", "steps"}, {"AMFEventCloudTop", "MSG-PIC", "/STEPS"}, {"AMFEventRadar", "OMC-radar", "/STEPS"}};
        for (String[] run : runs) {
            File out = new File(tmp.newFolder(run[0]), "procedure.xml");
            Parameters p = configure(run[0], run[1], out);
            // 12 steps of 5 minutes: the verification of the 12:30 window lies past the archive
            SwingUtilities.invokeAndWait(() -> field(p, run[2]).setText("12"));
            // One amf.tab line is written per window, so counting those lines counts the windows.
            int windows = 0;
            for (String line : combine(p, out).getExecute())
                if (line.contains("/amf.tab = amf "))
                    windows++;
            assertEquals(run[0], 2, windows);
        }
    }

    @Test
    public void aCommandsTrimmedOutputOrNullWhenSilentEndsTheLoops() throws Exception {
        Combiner combiner = new AMFEventRadar();
        // Only standard output is captured and trimmed. The text written to standard error goes to
        // the console and is not part of the result.
        assertEquals("a b", combiner.executeCommand("printf '  a b \\n' ; echo oops >&2"));
        // A command that prints nothing gives null rather than an empty string.
        assertNull(combiner.executeCommand("cinesat dblist archive/msg /AT 0907011305 /FIRST"));
    }
}
