/*
 * Turns a method with two observations into shell and cinesat command lines for AMF displacement,
 * nowcast and verification. combineMetadata walks time slots from the first observation's "from"
 * to its "to". For each slot it looks up image names and times at build time through
 * executeCommand and appends the processing commands to the procedure's execute list. quality adds
 * the scoring commands and records one six-field row per slot in the shared output list.
 * postProcessing must run after those commands have made each quality.txt: it turns every row into
 * a result.txt and removes the files queued by delete.
 */
package cometa.combine;

import cometa.execute.ExecuteCombinationProcedure;
import cometa.translator.method.Method;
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
 * Class to represent a Combiner of metadata for the AMF events system.
 * This class extends Combiner.
 */
public class AMFEventRadar extends Combiner {
    /**
     * Parent folder of the outputFile parameter; copies, subfolders and results are placed beneath
     * it.
     */
    private String workingDirectory = null;
    /**
     * One row per processed slot, in the order postProcessing reads them: quality file,
     * patternSize, percentCold, grid, tolerance, radar threshold.
     */
    private ArrayList<String[]> output;
    /**
     * Paths queued by delete and removed only in postProcessing, after the queued commands have
     * used them.
     */
    private ArrayList<String> filesToDelete;
    private boolean radar = false;

    public AMFEventRadar() {
	this.output = new ArrayList<String[]>();
	this.filesToDelete = new ArrayList<String>();
    }

    /**
     * Needs at least two observations, otherwise the second next() throws NoSuchElementException.
     * Returns the same combProc, with its execute list extended.
     */
    @Override
    public CombProc combineMetadata(Method method, CombProc combProc) {
	System.out.println("AMF Event Radar combination method...");

	File outputFile = new File(method.getSimpleParamValue("outputFile"));
	workingDirectory = outputFile.getParent();
	super.setWorkingDirectory(workingDirectory);

	String numOfSteps = method.getSimpleParamValue("/STEPS");
	String tStep = method.getSimpleParamValue("/TSTEP");
	// Zero-pads the step to three digits, e.g. "5" becomes "005"; this tag is inserted into
	// nowcast file names.
	String tStepString = String.format("%03d", Integer.parseInt(tStep));
	String patternSize = method.getSimpleParamValue("patternSize");
	String projection = method.getSimpleParamValue("projection");
	String tolerance = method.getSimpleParamValue("tolerance");
	String radarThreshold = method.getSimpleParamValue("radarThreshold");
	// Parsed here so a non-integer threshold fails before any command is added.
	Integer threshold = Integer.parseInt(radarThreshold);

	// The live list of the procedure, so every add below lands in the returned combProc.
	List<String> exec = combProc.getExecute();

	List<Method.Parameters.Observation> obsList = method.getParameters().getObservation();
	Iterator<Method.Parameters.Observation> observations = obsList.iterator();
	// The first observation supplies the image pair for AMF matching; the second supplies the
	// image to extrapolate and the verification image.
	Method.Parameters.Observation amfObs = observations.next(); // gets the first observation
	    Product amfProduct = amfObs.getObservationType();
	    String amfDataArchive = amfProduct.getDataParamValue("archive");
	    String freq = amfProduct.getDataParamValue("frequency");
	    String amfDbList = amfProduct.getDataParamValue("db");
	    String amfCal = amfProduct.getDataParamValue("calibration");
	    String amfFromParam = amfObs.getParamValue("from");
	    String amfTo = amfObs.getParamValue("to");
	Method.Parameters.Observation extrObs = observations.next(); // gets the second observation
	Product extrProduct = extrObs.getObservationType();
	String extrDataArchive = extrProduct.getDataParamValue("archive");
	String extrDbList = extrProduct.getDataParamValue("db");
	String extrCal = extrProduct.getDataParamValue("calibration");

	String amfFrom = amfFromParam;
	Integer from = Integer.parseInt(amfFrom);
	Integer to = Integer.parseInt(amfTo);
	int checkInfiniteLoop = 0;
	// from advances to the next image time plus freq on each pass; the counter caps the run at 50
	// slots even when that time does not grow.
	while (from < to && checkInfiniteLoop++ < 50) {
	    try {
		// Finds the current image and the successive one in the archive
		String currImage = executeCommand(amfDbList
			                          + " " + amfDataArchive + " /AT " + amfFrom + " /FIRST");
		String succImage = executeCommand("cinesat dblist " + currImage
				+ " /NEXT " + freq + " minutes /FIRST");
		// Ends the whole run, not only this slot, when either image cannot be found.
		if (currImage == null || succImage == null || currImage.isEmpty() || succImage.isEmpty()) {
		    break;
		}
		// copy only queues the cp and returns the path in the working folder, so the project and
		// setcal commands below rewrite the copies.
		currImage = copy(currImage, workingDirectory, exec);
		succImage = copy(succImage, workingDirectory, exec);
		// Projects and calibrates the images in geographical projection
		exec.add("cinesat " + currImage + " = project " + currImage
				+ " " + projection);
		exec.add("cinesat " + succImage + " = project " + succImage
				+ " " + projection);
		exec.add("cinesat " + currImage + " = setcal " + currImage
				+ " " + amfCal);
		exec.add("cinesat " + succImage + " = setcal " + succImage
				+ " " + amfCal);
		// Creates the directory that will contain the output files
		String subDir = workingDirectory + "/" + "Grid-default";
		exec.add("mkdir " + subDir); // super directory
		subDir = subDir + "/" + amfFrom;
		// Each slot gets its own folder named after its start time, e.g.
		// <workingDirectory>/Grid-default/<amfFrom>.
		exec.add("mkdir " + subDir); // subdirectory

		// Computes the start time of the next iteration
		String nextFrom = executeCommand("cinesat show time " + currImage);
		    nextFrom = nextFrom.replaceAll(" ", "");
		    // Takes ten characters from index 2 of the space-free output; the same cut is applied
		    // to the successor time below.
		    nextFrom = nextFrom.substring(2, 12);
		    nextFrom = executeCommand("cinesat addtime " + nextFrom + " " + freq);
		// Gets the time of the successive image
		String toTime = executeCommand("cinesat show time " + succImage);
		    toTime = toTime.replaceAll(" ", "");
		    toTime = toTime.substring(2, 12);
		// The image to extrapolate is the one the second archive holds at the successor image's
		// time.
		String imgToExtrapolate = executeCommand(extrDbList + " " + extrDataArchive + " /AT " + toTime + " /FIRST");
		if (imgToExtrapolate == null) {
		    break;
		}
		imgToExtrapolate = copy(imgToExtrapolate, subDir, exec);
		// Marks the copied image for removal during post-processing
		delete(imgToExtrapolate);
		// Only names containing "radar2km" get a separate thresholded file; any other name maps to
		// itself, and the clear then overwrites the copy in place.
		String extrImgThreshold = imgToExtrapolate.replace("radar2km", "radar2km-threshold");
		exec.add("cinesat " + extrImgThreshold + " = clear " + imgToExtrapolate + " LT " + radarThreshold + " 0");
		imgToExtrapolate = extrImgThreshold;

		// adds timeSpan to get the image to be used for total error calculation
		int tStepInt = Integer.parseInt(tStep);
		int stepsInt = Integer.parseInt(numOfSteps);
		// E.g. TSTEP 5 and STEPS 12 give 60, so the verification image is looked up 60 after
		// toTime.
		int timeSpan = tStepInt * stepsInt;
		String verifTime = executeCommand("cinesat addtime " + toTime + " " + timeSpan);
		// Finds out the verification image
		String imgVerif = executeCommand(extrDbList + " " + extrDataArchive + " /AT " + verifTime + " /FIRST");
		if (imgVerif == null) {
		    break;
		}
		imgVerif = copy(imgVerif, subDir, exec);
		// Projects and calibrates the images in geographical projection
		exec.add("cinesat " + imgVerif + " = project " + imgVerif + " " + projection);
		exec.add("cinesat " + imgToExtrapolate + " = project " + imgToExtrapolate + " " + projection);
		exec.add("cinesat " + imgToExtrapolate + " = setcal " + imgToExtrapolate + " " + extrCal);
		exec.add("cinesat " + imgVerif + " = setcal " + imgVerif + " " + extrCal);
		// Executes AMF and nowcast
		String amfResult = subDir + "/" + "amf.tab";
		exec.add("cinesat " + amfResult + " = amf " + currImage + " "
				+ succImage + " " + "/MATCH=c " + patternSize);
		exec.add("cinesat nowcast " + imgToExtrapolate + " " + amfResult
				+ " " + "/RDIR=" + subDir + " " + "/TSTEP=" + tStep + " " + "/STEPS=" + numOfSteps);

		// Clears the values below the radar threshold
		File imgToExtrapolateFile = new File(imgToExtrapolate);
		// Name of the nowcast output: the tag goes after the first dot, e.g. "img.png" with step 5
		// becomes "img.005.png".
		String extrFilename = subDir + "/" + imgToExtrapolateFile.getName().replaceFirst("[.]", "." + tStepString + ".");
		exec.add("cinesat " + extrFilename + " = clear " + extrFilename + " LT " + radarThreshold + " 0");
		// After nowcasting extrapolation, the quality index is evaluated
		quality(exec, imgToExtrapolate, patternSize, subDir, imgVerif,
				projection, tolerance, tStepString, "default", "default", threshold.toString());

		// nextFrom must parse as an integer, otherwise NumberFormatException ends the run.
		from = Integer.parseInt(nextFrom);
		amfFrom = nextFrom;
	    } catch (IOException ioe) {
		// Lookup failures abort the whole combination as an unchecked exception.
		throw new UncheckedIOException(ioe);
	    }
	}
	return combProc;
    }

    /**
     * Adds the commands that compare the nowcast result with the verification image and stores a
     * row for postProcessing. quality.txt holds the total line count first and the good line count
     * second.
     */
    private void quality(List<String> exec, String imgToExtrapolate, String patternSize,
	    String subDir, String imgVerif, String projection, String tolerance,
	    String tStepString, String percentCold, String grid,
	    String radarThreshold) {

	// name of the image extrapolated by nowcast
	File imgToExtrapolateFile = new File(imgToExtrapolate);
	String extrFilename = subDir + "/" + imgToExtrapolateFile.getName().replaceFirst("[.]", "." + tStepString + ".");

	String amfVerif = subDir + "/amfVerif.tab"; // amf file transformed into vectors of displacement
	exec.add("cinesat " + amfVerif + " = amf " + extrFilename + " " + imgVerif);

	// creation of the plot
	String verifHp = subDir + "/" + "verif.hp";
	exec.add("cinesat " + verifHp + " = draw " + amfVerif + " /PRJ=" + projection);

	Integer toleranceInt = Integer.parseInt(tolerance);
	// The difference image is offset by 128, so an exact match lands on 128. Tolerance 10 counts
	// 118..138 as good pixels.
	Integer lowerFilter = 128 - toleranceInt;
	Integer upperFilter = 128 + toleranceInt;

	String qualityTxt = subDir + "/" + "quality.txt";
	String differenceImage = subDir + "/" + "diff." + tStepString + ".png";

	exec.add("cinesat " + imgVerif + " = clear " + imgVerif + " LT " + radarThreshold + " 0");
	String verifNoBg = subDir + "/" + "verifNoBg.png";
	// Zero pixels of the verification image become 100 before the difference is taken.
	exec.add("cinesat " + verifNoBg + " = clear " + imgVerif + " EQ 0 100"); // removes the uniform background
	exec.add("cinesat " + differenceImage + " = linComb "
		+ extrFilename + " 1 " + verifNoBg + " -1 128");
	String allPix = subDir + "/" + "allPix.tab";
	String goodPixels = subDir + "/" + "goodPixels.tab";
	// All pixels in the 80..180 band form the denominator of the quality index.
	exec.add("cinesat " + allPix + " = listpos " + differenceImage
		+ " 80 180");
	exec.add("cinesat " + goodPixels + " = listpos "
		+ differenceImage + " " + lowerFilter + " " + upperFilter);
	// counts the pixels of both lists into the quality file
	exec.add("wc -l " + allPix + " > " + qualityTxt);
	// The first line holds the total count and the second the good count; postProcessing depends
	// on this order.
	exec.add("wc -l " + goodPixels + " >> " + qualityTxt);
	delete(allPix);
	delete(goodPixels);
	exec.add("cinesat " + differenceImage + " = setlut " + differenceImage	+ " test_lorenzo-quality");

	// Field order must match the indices read in postProcessing.
	String[] output = new String[6];
	output[0] = qualityTxt;
	output[1] = patternSize;
	output[2] = percentCold;
	output[3] = grid;
	output[4] = tolerance;
	output[5] = radarThreshold;
	this.output.add(output);
    }

    @Override
    public void postProcessing() {
	// Each row yields quality = good / total, written as an XML block to result.txt next to its
	// quality file.
	for (String[] thisOutput : output) {
	    String filename = thisOutput[0];
	    String patternSize = thisOutput[1];
	    String percentCold = thisOutput[2];
	    String grid = thisOutput[3];
	    String tolerance = thisOutput[4];
	    String threshold = thisOutput[5];

	    File qualityFile = new File(filename); // quality txt
	    // file

	    try (BufferedReader in = new BufferedReader(new FileReader(qualityFile))) {
		String line;
		StringTokenizer tok;
		double qindex = 0;
		int lineCount = 0;
		// Starts at 1, so an empty file gives 0 instead of a division by zero.
		double totPixels = 1;
		double goodPixels = 0;
		while ((line = in.readLine()) != null) {
		    if (lineCount == 0) {
			tok = new StringTokenizer(line, " ");
			// The first token of a wc -l line is the count.
			totPixels = Double.parseDouble(tok.nextToken());
		    } else if (lineCount == 1) {
			tok = new StringTokenizer(line, " ");
			goodPixels = Double.parseDouble(tok.nextToken());
			// The quality file is removed once both counts have been read.
			executeCommand("rm " + filename);
			break;
		    }
		    lineCount++;
		}
		// E.g. 450 good of 600 total gives 0.75.
		qindex = goodPixels / totPixels;
		String qualityOut = qualityFile.getParentFile().getAbsolutePath() + "/result.txt";

		ExecuteCombinationProcedure.writeToFile(qualityOut,
			"<result>"
			+ "\n\t<grid>" + grid + "</grid>"
			+ "\n\t<patternSize>" + patternSize + "</patternSize>"
			+ "\n\t<percentCold>" + percentCold + "</percentCold>"
			+ "\n\t<quality>" + qindex + "</quality>"
			+ "\n\t<tolerance>" + tolerance + "</tolerance>"
			+ "\n\t<radarThreshold>" + threshold + "</radarThreshold>"
			+ "\n</result>"
		);
		// delete the temporary files generated during the process
		for (String fileToDelete : filesToDelete)
		    executeCommand("rm " + fileToDelete);
	    } catch (IOException e) {
		// Any read or write failure is reported as a missing file, and the loop goes on to the
		// next row.
		System.err.println("File " + filename + " not found!");
	    }
	}
    }

    /**
     * Queues the copy and returns the path it will have, e.g. "/a/img.png" into "/w" gives
     * "/w/img.png"; nothing is checked at build time.
     */
    private String copy(String filename, String newDir, List<String> exec) {
	exec.add("cp " + filename + " " + newDir);
	File file = new File(filename);
	filename = newDir + "/" + file.getName();
	return filename;
    }

    private void delete(String filename) {
	filesToDelete.add(filename);
    }
}
