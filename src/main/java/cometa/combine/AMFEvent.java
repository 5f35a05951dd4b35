/*
 * Builds an AMF extrapolation experiment as a list of shell and cinesat command strings, and later
 * turns the results into quality scores. combineMetadata walks the first observation's time range
 * one image pair at a time. For every grid, pattern size and height combination it appends copy,
 * project, calibration, amf, nowcast and verification commands to the procedure's execute list. It
 * also runs lookup commands through executeCommand straight away, because their returned text
 * supplies image names and times. Each verification setup records a six-field row in output and
 * queues intermediate files in filesToDelete. postProcessing has to run after the queued commands
 * have written the quality.txt files, because it reads them, writes a result.txt beside each one
 * and removes the queued files.
 */
package cometa.combine;

import cometa.execute.ExecuteCombinationProcedure;
import cometa.translator.method.Method;
import cometa.translator.method.SimpleParam;
import cometa.translator.procedure.CombProc;
import cometa.translator.product.Product;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 
 * Provides the AMF combination method: extrapolates images over grids,
 * pattern sizes and heights and evaluates the quality of each result.
 * 
 */
public class AMFEvent extends Combiner
{
    /**
     * Parent directory of the configured output file. Every copy, grid directory and result goes
     * below it, and combineMetadata also hands it to the superclass.
     */
    private String workingDirectory = null;

    // This is the output that will be passed to
    // postProcessing();
    private ArrayList<String[]> output;

    // The files that will be deleted
    private ArrayList<String> filesToDelete;

    // If this is set to true, radar threshold + color scale script
    //  enabled
    private boolean radar = false;

    /**
     * Initializes the variables
     */
    public AMFEvent()
    {
        // output collects one row per quality evaluation for postProcessing, and filesToDelete
        // collects paths queued by delete. No method in this class clears either list, so both
        // keep growing across calls on the same instance.
        output = new ArrayList<String[]>();
        filesToDelete = new ArrayList<String>();
    }

    /**
     * @param method
     *            The current method object, previously retrieved
     * @param combProc the current CombProc object which has been previously read
     * @return the same object passed in input.
     */
    @Override
    public CombProc combineMetadata(Method method, CombProc combProc)
    {
        // Appends commands to combProc's execute list in place and returns that same object. This
        // method runs none of the appended commands, so paths it computes, such as those returned
        // by copy, name files that exist only once the list is executed.
        System.out.println("AMF Event combination method...");
        // 0 . Read values
        File outputFile = new File(method.getSimpleParamValue("outputFile"));
        // File.getParent returns null for a bare file name with no directory part, so outputFile
        // should carry a directory for the paths built below to make sense.
        workingDirectory = outputFile.getParent();
        super.setWorkingDirectory(workingDirectory);
        String numOfSteps = method.getSimpleParamValue("steps");
        String tStep = method.getSimpleParamValue("tstep");
        // tstep is zero-padded to three digits for use in file names, so 5 becomes "005" and 15
        // becomes "015". A non-numeric value throws NumberFormatException here, before any command
        // is appended.
        String tStepString = String.format("%03d", Integer.parseInt(tStep));
        String patternSize = method.getSimpleParamValue("patternSize");
        // The SimpleParam objects are kept alongside the plain values because their perturbation
        // flag, range and step decide which of the pattern and height loops below are used.
        SimpleParam patternParam = method.getSimpleParam("patternSize");
        String percentCold = method.getSimpleParamValue("height");
        SimpleParam percentColdParam = method.getSimpleParam("height");
        String projection = method.getSimpleParamValue("projection");
        String tolerance = method.getSimpleParamValue("tolerance");
        String radarThreshold = method.getSimpleParamValue("radarThreshold");
        String grid1 = method.getSimpleParamValue("grid1");
        String grid2 = method.getSimpleParamValue("grid2");
        String lowPixVal = method.getSimpleParamValue("lowPixVal");
        String highPixVal = method.getSimpleParamValue("highPixVal");

        // Bind this grid to the parameter...
        ArrayList<String> grids = new ArrayList<String>();
        // The grid list always starts with "default". grid1 and grid2 are added only when they are
        // non-null and longer than six characters, so a six-character value is silently skipped,
        // and duplicates are not filtered.
        grids.add("default");
        if (grid1 != null && !grid1.equalsIgnoreCase("")
                && grid1.length() > 6)
        {
            grids.add(grid1);
        }
        if (grid2 != null && !grid2.equalsIgnoreCase("")
                && grid2.length() > 6)
        {
            grids.add(grid2);
        }

        // Commands are appended directly to this list, so its order is the execution order. That
        // is why each mkdir below is queued before any cp that targets the new directory.
        List<String> exec = combProc.getExecute();

        List<Method.Parameters.Observation> obsList = method.getParameters().getObservation();
        Iterator<Method.Parameters.Observation> observations = obsList.iterator();

        // The first observation supplies the AMF image pairs and the time range, and the second
        // supplies the images to extrapolate and to verify against. With fewer than two
        // observations, next() throws NoSuchElementException.
        Method.Parameters.Observation amfObs = observations.next();
        Product amfProduct = amfObs.getObservationType();
        String amfDataArchive = amfProduct.getDataParamValue("archive");
        String freq = amfProduct.getDataParamValue("frequency");
        String amfDbList = amfProduct.getDataParamValue("db");
        // from and to bound the time cycle below, and both must parse as ints inside the grid
        // loop.
        String amfFromSuper = amfObs.getParamValue("from");
        String amfTo = amfObs.getParamValue("to");

        Method.Parameters.Observation extrObs = observations.next();
        Product extrProduct = extrObs.getObservationType();
        String extrDataArchive = extrProduct.getDataParamValue("archive");
        String extrDbList = extrProduct.getDataParamValue("db");
        String extrCal = extrProduct.getDataParamValue("calibration");

        int deltaT = 0;
        // A product ID containing OMC or PJC switches on radar mode. The field is never set back
        // to false, and quality and postProcessing also read it.
        if (extrProduct.getProductID().contains("OMC")
                || extrProduct.getProductID().contains("PJC"))
        {
            radar = true;
            int deltaRough = Integer.parseInt(amfProduct
                    .getDataParamValue("deltaTime"));
            // The delta time is rounded down to a multiple of five by integer division, so 17
            // gives 15 and 4 gives 0.
            deltaT = (deltaRough / 5) * 5;
        }

        // three nested procedures
        // 1) For every grid
        for (String grid : grids)
        {
            // Tracking down the AMF cycle...
            String amfFrom = amfFromSuper;
            // The time cycle restarts from the configured start for each grid, so every grid
            // repeats all lookups, copies, projections and recalibrations on its own.
            Integer from = Integer.parseInt(amfFrom);
            Integer to = Integer.parseInt(amfTo);
            // That's a fail-safe to avoid infinite loops
            int checkInfiniteLoop = 0;
            // The counter caps the cycle at 50 passes even if from never reaches to, for example
            // when the next time does not advance.
            while (from < to && checkInfiniteLoop++ < 50)
            {
                try
                {
                    // First, look for the image at the correct time and then
                    // for its successor
                    String currImage = executeCommand(amfDbList + " "
                            + amfDataArchive + " /AT " + amfFrom + " /FIRST");
                    String succImage = executeCommand("cinesat dblist "
                            + currImage + " /NEXT " + freq + " minutes /FIRST");

                    // Can't go on if images are null
                    if (currImage != null && succImage != null
                            && !currImage.isEmpty()
                            && !succImage.isEmpty())
                    {
                        // Copying and projecting
                        currImage = copy(currImage, workingDirectory, exec);
                        succImage = copy(succImage, workingDirectory, exec);
                        // project writes its output to the same path it reads, so each copy is
                        // replaced in place. Later cinesat steps in this class follow the same
                        // in-place pattern.
                        exec.add("cinesat " + currImage + " = project "
                                + currImage + " " + projection);
                        exec.add("cinesat " + succImage + " = project "
                                + succImage + " " + projection);

                        // Recalibrate, if available.
                        currImage = recalibrateSatelliteImage(currImage, exec);
                        // recalibrateSatelliteImage may queue a rename and return a new path, so
                        // the returned name must replace the old one before the amf commands use
                        // it.
                        succImage = recalibrateSatelliteImage(succImage, exec);

                        // And now, move to extrapolation...
                        // 2) new subdirectory: GRID <name>
                        String gridDir = grid.replaceAll(" ", "-");
                        // Spaces in the grid name become hyphens only in the directory name; for
                        // example "my grid" gives Grid-my-grid. The unchanged name is still passed
                        // to /GRID=.
                        String subDir = workingDirectory + "/Grid-" + gridDir;

                        exec.add("mkdir " + subDir);
                        // The per-time directory sits inside the grid directory, so the grid's
                        // mkdir has to be queued before this one.
                        subDir = subDir + "/" + amfFrom;
                        exec.add("mkdir " + subDir);

                        // Next hour that will be used in cycling the while
                        // statement...
                        String nextFrom = executeCommand("cinesat show time "
                                + currImage);
                        nextFrom = nextFrom.replaceAll(" ", "");
                        // After spaces are removed, only the ten characters at indexes 2 through
                        // 11 are kept as the time. Output shorter than 12 characters throws
                        // StringIndexOutOfBoundsException.
                        nextFrom = nextFrom.substring(2, 12);
                        // The next cycle start is the current image's time plus freq, as returned
                        // by cinesat addtime.
                        nextFrom = executeCommand("cinesat addtime " + nextFrom
                                + " " + freq);

                        String toTime = executeCommand("cinesat show time "
                                + succImage);
                        toTime = toTime.replaceAll(" ", "");
                        // toTime is the successor image's time, taken with the same ten-character
                        // cut. It anchors both the image to extrapolate and the verification time
                        // below.
                        toTime = toTime.substring(2, 12);

                        // Fetching the image to extrapolate
                        String imgToExtrapolate = "";
                        // In radar mode the image to extrapolate is looked up at toTime plus
                        // deltaT; otherwise it is looked up at toTime itself.
                        if (radar)
                        {
                            // Appending the delta time to radar images
                            String nextFromRad = executeCommand("cinesat addtime "
                                    + toTime + " " + deltaT);
                            imgToExtrapolate = executeCommand(extrDbList + " "
                                    + extrDataArchive + " /AT " + nextFromRad
                                    + " /FIRST");
                        }
                        else
                        {
                            imgToExtrapolate = executeCommand(extrDbList + " "
                                    + extrDataArchive + " /AT " + toTime
                                    + " /FIRST");
                        }
                        // Can't go on without the image to extrapolate
                        if (imgToExtrapolate == null)
                        {
                            // A null lookup result ends the whole time cycle for this grid, not
                            // just this pass, and the loop moves on to the next grid. An empty
                            // string is not caught by this check.
                            break;
                        }
                        imgToExtrapolate = copy(imgToExtrapolate, subDir, exec);

                        // Append time span
                        int timeSpan = Integer.parseInt(method
                                .getParamValue("timeSpan"));

                        // The verification image lies timeSpan after toTime, plus deltaT in radar
                        // mode. For example, timeSpan 30 and deltaT 15 give two addtime calls,
                        // adding 30 and then 15.
                        String imgVerif = "";
                        if (radar)
                        {
                            // Appending the time span and the delta time to radar images
                            String verifTime = executeCommand("cinesat addtime "
                                    + toTime + " " + timeSpan);
                            verifTime = executeCommand("cinesat addtime "
                                    + verifTime + " " + deltaT);

                            imgVerif = executeCommand(extrDbList + " "
                                    + extrDataArchive + " /AT " + verifTime
                                    + " /FIRST");
                        }
                        else
                        {
                            // Appending the time span
                            String verifTime = executeCommand("cinesat addtime "
                                    + toTime + " " + timeSpan);

                            imgVerif = executeCommand(extrDbList + " "
                                    + extrDataArchive + " /AT " + verifTime
                                    + " /FIRST");
                        }
                        // nor without the verification image
                        if (imgVerif == null)
                        {
                            break;
                        }
                        imgVerif = copy(imgVerif, subDir, exec);

                        // These projections are queued after the copies into subDir, because
                        // project works on the copied path rather than on the archive file.
                        exec.add("cinesat " + imgVerif + " = project "
                                + imgVerif
                        + " " + projection);
                        exec.add("cinesat " + imgToExtrapolate
                                + " = project "
                                + imgToExtrapolate + " " + projection);

                        // 2.5) Recalibrate maybe?
                        if (radar)
                        {
                            // Radar images get the configured calibration through setcal, while
                            // satellite images go through recalibrateSatelliteImage, which
                            // normalises and renames them.
                            exec.add("cinesat " + imgToExtrapolate
                                    + " = setcal " + imgToExtrapolate + " "
                                    + extrCal);
                            exec.add("cinesat " + imgVerif + " = setcal "
                                    + imgVerif + " " + extrCal);
                        }
                        else
                        {
                            imgToExtrapolate = recalibrateSatelliteImage(
                                    imgToExtrapolate, exec);
                            imgVerif = recalibrateSatelliteImage(imgVerif, exec);
                        }

                        // 3) New level: RADAR threshold
                        if (radar)
                        {
                            // The unthresholded copy is queued for removal in postProcessing, and
                            // a thresholded file produced by clear LT radarThreshold 0 takes its
                            // place. For example, a_radar2km_b.png becomes
                            // a_radar2km-threshold_b.png.
                            delete(imgToExtrapolate);
                            String imgToExtrCopy = imgToExtrapolate;
                            imgToExtrapolate = imgToExtrCopy.replace(
                                    "radar2km", "radar2km-threshold");
                            exec.add("cinesat " + imgToExtrapolate
                                    + " = clear " + imgToExtrCopy + " LT "
                                    + radarThreshold + " 0");
                        }

                        // 4 and 5) New levels: PATTERN AND HEIGHT
                        if (patternParam.isPerturbated())
                        {

                            // The pattern size is perturbated:
                            Double pfrom = patternParam.getRangeFrom();
                            Double pto = patternParam.getRangeTo();
                            Double pstep = patternParam.getStep();

                            // Range bounds and step are truncated to ints, so 2.9 becomes 2. Both
                            // bounds are inclusive, so 3 to 9 with step 3 gives 3, 6 and 9, and
                            // the loop relies on a positive step to end.
                            Integer patternFrom = pfrom.intValue();
                            Integer patternTo = pto.intValue();
                            Integer patternStep = pstep.intValue();

                            // Iterating...
                            for (Integer pattern = patternFrom; pattern <= patternTo; pattern += patternStep)
                            {
                                // New subdirectory must be created
                                String subSubDir = subDir + "/Pattern"
                                        + pattern;
                                exec.add("mkdir " + subSubDir);
                                // patternSize is overwritten with the current value so that the
                                // amf command and the row recorded by quality carry the size
                                // actually used.
                                patternSize = pattern.toString();

                                if (percentColdParam.isPerturbated())
                                {
                                    // Also the percentual cold is perturbated
                                    Double hfrom = percentColdParam
                                            .getRangeFrom();
                                    Double hto = percentColdParam.getRangeTo();
                                    Double hstep = percentColdParam.getStep();

                                    Integer heightFrom = hfrom.intValue();
                                    Integer heightTo = hto.intValue();
                                    Integer heightStep = hstep.intValue();

                                    // With both parameters perturbated, each combination gets its
                                    // own directory, Grid-name/time/Pattern p/Height h, holding
                                    // its amf.tab, nowcast output and quality files.
                                    for (Integer currHeight = heightFrom; currHeight <= heightTo; currHeight += heightStep)
                                    {

                                        String subSubSubDir = subSubDir
                                                + "/Height"
                                                + currHeight;
                                        exec.add("mkdir " + subSubSubDir);

                                        // Now it's time to run the functions
                                        String amfResult = subSubSubDir
                                                + "/amf.tab";
                                        // amf writes the motion field from the current and
                                        // successor images into amf.tab. nowcast then applies that
                                        // field to imgToExtrapolate, writing into the same
                                        // directory with tStep and numOfSteps.
                                        exec.add("cinesat " + amfResult
                                                + " = amf " + currImage + " "
                                                + succImage + " /MATCH=c "
                                                + patternSize + " /HEIGHT="
                                                + currHeight + " /GRID=" + grid
                                                + " /RANGE=" + lowPixVal + " " +
                                                highPixVal);
                                        exec.add("cinesat nowcast "
                                                + imgToExtrapolate + " "
                                                + amfResult + " /RDIR="
                                                + subSubSubDir + " /TSTEP=" +
                                                tStep + " /STEPS=" +
                                                numOfSteps);

                                        // ----------------------POST
                                        // PROCESSING-------------------------
                                        quality(exec, imgToExtrapolate,
                                                patternSize, subSubSubDir,
                                                imgVerif, projection,
                                                tolerance, tStepString,
                                                currHeight.toString(), grid,
                                                radarThreshold);
                                    }
                                }
                                else
                                {

                                    // Now it's time to run the functions
                                    String amfResult = subSubDir + "/amf.tab";
                                    // Only the pattern size varies here, so the fixed height value
                                    // goes to amf and is also recorded by quality.
                                    exec.add("cinesat " + amfResult
                                            + " = amf " + currImage + " "
                                            +
                                            succImage + " /MATCH=c "
                                            + patternSize + " /HEIGHT="
                                            + percentCold + " /GRID=" + grid
                                            + " /RANGE=" + lowPixVal + " " +
                                            highPixVal);
                                    exec.add("cinesat nowcast "
                                            + imgToExtrapolate + " "
                                            + amfResult + " /RDIR="
                                            + subSubDir + " /TSTEP=" + tStep +
                                            " /STEPS=" + numOfSteps);

                                    // ----------------------POST
                                    // PROCESSING-------------------------
                                    quality(exec, imgToExtrapolate,
                                            patternSize, subSubDir, imgVerif,
                                            projection, tolerance, tStepString,
                                            percentCold, grid, radarThreshold);
                                }

                            }

                        }
                        else
                        {
                            if (percentColdParam.isPerturbated())
                            {
                                // Only the percent cold is perturbated
                                Double hfrom = percentColdParam.getRangeFrom();
                                Double hto = percentColdParam.getRangeTo();
                                Double hstep = percentColdParam.getStep();

                                Integer heightFrom = hfrom.intValue();
                                Integer heightTo = hto.intValue();
                                Integer heightStep = hstep.intValue();

                                for (Integer currHeight = heightFrom; currHeight <= heightTo; currHeight += heightStep)
                                {
                                    // Only the height varies, so the Height directories sit
                                    // directly under the time directory.
                                    String subSubDir = subDir + "/Height"
                                            + currHeight;
                                    exec.add("mkdir " + subSubDir);

                                    // Now it's time to run the functions
                                    String amfResult = subSubDir + "/amf.tab";
                                    exec.add("cinesat " + amfResult + " = amf "
                                            + currImage + " " + succImage
                                            + " /MATCH=c " + patternSize
                                            + " /HEIGHT=" + currHeight
                                            + " /GRID=" + grid + " /RANGE="
                                            + lowPixVal + " " + highPixVal);
                                    exec.add("cinesat nowcast "
                                            + imgToExtrapolate + " " + amfResult
                                            + " /RDIR="
                                            + subSubDir + " /TSTEP=" + tStep
                                            + " /STEPS=" +
                                            numOfSteps);

                                    // ----------------------POST
                                    // PROCESSING-------------------------
                                    quality(exec, imgToExtrapolate, patternSize,
                                            subSubDir, imgVerif, projection,
                                            tolerance, tStepString,
                                            currHeight.toString(), grid,
                                            radarThreshold);
                                }

                            }
                            else
                            {

                                // Now it's time to run the functions
                                String amfResult = subDir + "/amf.tab";
                                // Neither parameter varies, so a single amf and nowcast run writes
                                // straight into the time directory.
                                exec.add("cinesat " + amfResult + " = amf "
                                + currImage +
                                        " " + succImage + " /MATCH=c "
                                        + patternSize + " /HEIGHT="
                                        + percentCold + " /GRID=" + grid
                                        + " /RANGE=" + lowPixVal + " " +
                                        highPixVal);
                                exec.add("cinesat nowcast " + imgToExtrapolate
                                        + " " +
                                        amfResult + " /RDIR=" + subDir
                                        + " /TSTEP=" + tStep + " /STEPS="
                                        + numOfSteps);

                                // ----------------------POST
                                // PROCESSING-------------------------
                                File imgToExtrapolateFile = new File(
                                        imgToExtrapolate);
                                // The nowcast output name inserts the padded step after the first
                                // dot, so img.png with tstep 15 gives img.015.png. In radar mode
                                // only this branch thresholds that output before quality runs.
                                String extrFilename = subDir + "/"
                                        + imgToExtrapolateFile.getName()
                                        .replaceFirst("[.]", "."
                                        + tStepString + ".");
                                if (radar)
                                {
                                    exec.add("cinesat " + extrFilename
                                            + " = clear " + extrFilename + " LT "
                                            + radarThreshold + " 0");
                                }

                                quality(exec, imgToExtrapolate, patternSize,
                                        subDir,
                                        imgVerif, projection, tolerance,
                                        tStepString, percentCold, grid,
                                radarThreshold);

                            }
                        }

                        // Go on with the while :)
                        from = Integer.parseInt(nextFrom);
                        // from and amfFrom advance together. The new time must parse as an int, or
                        // NumberFormatException ends the whole call.
                        amfFrom = nextFrom;
                    }
                    else
                        break;
                }
                catch (IOException ioe)
                {
                    // A failed lookup aborts the whole combination as an unchecked exception, and
                    // the commands already appended stay in exec.
                    throw new UncheckedIOException(ioe);
                }
            }

        }

        // ---------------END------------
        return combProc;
    }

    /**
     * Queues the verification commands for one run directory and records a row for postProcessing.
     * The extrapolated file name is rebuilt with the same first-dot rule as the nowcast output.
     * amf then compares it with the verification image, and draw renders that comparison.
     */
    private void quality(List<String> exec,
            String imgToExtrapolate, String patternSize, String subDir,
            String imgVerif,
            String projection, String tolerance, String tStepString,
            String percentCold, String grid, String radarThreshold)
    {
        File imgToExtrapolateFile = new File(imgToExtrapolate);
        String extrFilename = subDir + "/" + imgToExtrapolateFile.getName()
                .replaceFirst("[.]", "." + tStepString + ".");
        String amfVerif = subDir + "/amfVerif.tab";
        exec.add("cinesat " + amfVerif + " = amf " + extrFilename +
                " " + imgVerif);

        String verifHp = subDir + "/verif.hp";
        exec.add("cinesat " + verifHp + " = draw " + amfVerif + " /PRJ=" +
                projection);

        // Tolerance
        Integer toleranceInt = Integer.parseInt(tolerance);
        // The good-pixel band is centred on 128, the offset that linComb adds, so tolerance 10
        // gives 118 to 138. A non-numeric tolerance throws NumberFormatException.
        Integer lowerFilter = 128 - toleranceInt;
        Integer upperFilter = 128 + toleranceInt;

        String qualityTxt = subDir + "/quality.txt";
        String differenceImage = subDir + "/diff." + tStepString + ".png";
        // Then we calculate the area
        if (!radar)
        { // SATELLITE
            // linComb computes extrapolated minus verification plus 128, so identical pixels land
            // on 128 and listpos keeps the ones inside the band.
            exec.add("cinesat " + differenceImage + " = linComb " +
                    extrFilename + " 1 " + imgVerif + " -1 128");
            String goodPixels = subDir + "/goodPixels.tab";
            exec.add("cinesat " + goodPixels + " = listpos " +
                    differenceImage + " " + lowerFilter + " " + upperFilter);

            // quality.txt is appended to, first with the wc line counting good pixels and then
            // with the statistics in which postProcessing looks for NumberOfPixels.
            exec.add("wc -l " + goodPixels + " >> " + qualityTxt);
            exec.add("cinesat show stat " + differenceImage +
                    " >> " + qualityTxt);

            // Delete this file, since it'll not be used anymore
            delete(goodPixels);
        }
        else
        { // RADAR
            // 1) Threshold
            exec.add("cinesat " + imgVerif + " = clear " + imgVerif +
                    " LT " + radarThreshold + " 0");

            // 2) Background of the verification image set to 100
            String verifNoBg = subDir + "/verifNoBg.png";
            // Pixels equal to 0 after thresholding are set to 100 in a separate copy, and the
            // difference is taken against that copy rather than against imgVerif.
            exec.add("cinesat " + verifNoBg + " = clear " + imgVerif +
                    " EQ 0 100");

            exec.add("cinesat " + differenceImage + " = linComb " +
                    extrFilename + " 1 " + verifNoBg + " -1 128");

            String allPix = subDir + "/allPix.tab";
            String goodPixels = subDir + "/goodPixels.tab";
            exec.add("cinesat " + allPix + " = listpos " + differenceImage +
                    " 80 180");
            exec.add("cinesat " + goodPixels + " = listpos " +
                    differenceImage + " " + lowerFilter + " " + upperFilter);

            // The single > overwrites quality.txt with the allPix count, and the good-pixel count
            // is then appended. This fixes the line order that postProcessing reads in radar mode.
            exec.add("wc -l " + allPix + " > " + qualityTxt);
            exec.add("wc -l " + goodPixels + " >> " + qualityTxt);

            // Inform the combiner method to delete these files at
            // postProcessing()
            delete(allPix);
            delete(goodPixels);

            // setlut changes the difference image in place, and it is queued after both listpos
            // commands that count its pixels.
            exec.add("cinesat " + differenceImage + " = setlut "
                    + differenceImage + " " + "test_lorenzo-quality");

        }
        // The row layout shared with postProcessing is: quality file, pattern size, height, grid,
        // tolerance and radar threshold.
        String[] output = new String[6];
        output[0] = qualityTxt;
        output[1] = patternSize;
        output[2] = percentCold;
        output[3] = grid;
        output[4] = tolerance;
        output[5] = radarThreshold;
        this.output.add(output);
    }

    /**
     * Turns each recorded row into a quality index and writes it to a result.txt. It must be
     * called only after the queued commands have produced the quality files.
     */
    @Override
    public void postProcessing()
    {
    	// Reads each quality file and writes the matching result.txt
        for (String[] thisOutput : output)
        {
            String filename = thisOutput[0];
            String patternSize = thisOutput[1];
            String percentCold = thisOutput[2];
            String grid = thisOutput[3];
            String tolerance = thisOutput[4];
            String threshold = thisOutput[5];

            File qualityFile = new File(filename);

            try (BufferedReader in = new BufferedReader(
                        new FileReader(qualityFile)))
            {

                String line;
                double qindex = 0;

                // This changes a lot whether it's radar or not...
                if (radar)
                { // RADAR
                    // A radar quality file holds two wc lines, and the first token of each is a
                    // count. For example, 2000 total and 1500 good give a quality of 0.75.
                    int lineCount = 0;
                    // totPixels starts at 1, so an empty file gives 0 rather than NaN.
                    double totPixels = 1;
                    double goodPixels = 0;
                    while ((line = in.readLine()) != null)
                    {
                        if (lineCount == 0)
                        {
                            //First line (raws) + lines = Pixels
                            StringTokenizer tok =
                                    new StringTokenizer(line, " ");
                            totPixels =
                                    Double.parseDouble(tok.nextToken());
                        }
                        else if (lineCount == 1)
                        {
                            //Second line (raws) + lines = good Pixels
                            StringTokenizer tok =
                                    new StringTokenizer(line, " ");
                            goodPixels = Double.parseDouble(tok.nextToken());

                            // Both lines read. You can leave
                            // the reading loop.
                            executeCommand("rm " + filename);
                            // The quality file is removed only once both values have been read. A
                            // shorter file is left in place and still produces a result.
                            break;
                        }
                        lineCount++;
                    }

                    qindex = goodPixels / totPixels;
                }
                else
                { // SATELLITE
                    double totPixels = 1;
                    double goodPixels = 0;
                    int lineCount = 0;
                    while ((line = in.readLine()) != null)
                    {
                        // The first line's first token is the good-pixel count. Later lines are
                        // skipped until one contains NumberOfPixels, whose second token is the
                        // total. If no such line exists, the quality equals the good-pixel count.
                        if (lineCount++ == 0)
                        {
                            // this line contains the number of
                            // good pixels in the image. Next
                            //block searches for a line containing
                            // NumberOfPixels
                            StringTokenizer tok =
                                    new StringTokenizer(line, " ");
                            goodPixels = Double.parseDouble(tok.nextToken());
                        }
                        else if (line.contains("NumberOfPixels"))
                        {
                            StringTokenizer tok =
                                    new StringTokenizer(line, " ");
                            tok.nextToken();
                            totPixels = Double.parseDouble(tok.nextToken());
                            // Both lines read. You can leave
                            // the reading loop.
                            executeCommand("rm " + filename);
                            break;
                        }
                    }

                    // Quality index eventually
                    qindex = goodPixels / totPixels;
                }

                // Printing the output file...
                String qualityOut = qualityFile.getParentFile()
                        .getAbsolutePath() +
                        "/result.txt";
                // result.txt is written in the quality file's directory, with one tag for each
                // recorded field plus the computed quality.
                ExecuteCombinationProcedure.writeToFile(qualityOut,
                        "<result>\n\t<grid>"
                        + grid
                        + "</grid>" +
                        "\n\t<patternSize>"
                        + patternSize
                        + "</patternSize>" +
                        "\n\t<percentCold>"
                        + percentCold
                        + "</percentCold>" +
                        "\n\t<quality>"
                        + qindex
                        + "</quality>" +
                        "\n\t<tolerance>"
                        + tolerance
                        + "</tolerance>" +
                        "\n\t<radarThreshold>"
                        + threshold
                        + "</radarThreshold>" +
                        "\n</result>");

                // Every queued file gets an rm after each result is written, so with several rows
                // the same paths receive repeated rm commands.
                for (String file : filesToDelete)
                {
                    executeCommand("rm " + file);
                }

            }
            catch (IOException ioe)
            {
                // Any IOException, not only a missing file, is reported with this message.
                // Processing then continues with the next row.
                System.err.println("File " + filename + " not found!");
            }
        }
    }

    /**
     * Copies a given file to a directory and returns the new file name.
     * @param filename the name of the file to be copied
     * @param newDir the destination directory
     * @param exec the list of commands to execute
     * @return the name of the copied file.
     */
    private String copy(String filename, String newDir,
            List<String> exec)
    {
        // Only the cp command is queued here. The returned path, newDir plus the base name, exists
        // once that command has run.
        exec.add("cp " + filename + " " + newDir);
        File file = new File(filename);
        filename = newDir + "/" + file.getName();
        return filename;
    }

    private void delete(String filename)
    {
        // Removal is deferred to postProcessing so that queued commands which still read the file
        // run first.
        filesToDelete.add(filename);
    }

    private String recalibrateSatelliteImage(String currImage,
            List<String> exec)
    {
        // Names containing -8bit are treated as already normalised and returned unchanged, so
        // repeated calls do not rename a file twice.
        if (currImage.contains("-8bit"))
        {
            // Already recalibrated
            return currImage;
        }
        else
        {
            // The file is normalised in place and then renamed. The name is split on underscores
            // and needs at least four parts, otherwise NoSuchElementException is thrown.
            exec.add("csproduct norm " + currImage + " -o " + currImage);

            File currImageFilename = new File(currImage);
            StringTokenizer tokens = new StringTokenizer(currImageFilename.
                    getName(), "_");
            String firstPart = tokens.nextToken();
            String secondPart = tokens.nextToken();
            String thirdPart = tokens.nextToken();
            String fourthPart = tokens.nextToken();

            // -8bit is appended to the third part, so /w/a_b_c_d.png becomes /w/a_b_c-8bit_d.png.
            // Any parts after the fourth are dropped from the new name.
            thirdPart = thirdPart + "-8bit";
            String newName = currImageFilename.getParentFile().getAbsolutePath() +
                    "/" + firstPart + "_" + secondPart + "_" + thirdPart + "_" +
                    fourthPart;

            exec.add("mv " + currImage + " " + newName);

            return newName;
        }
    }
}
