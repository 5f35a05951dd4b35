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
 * AMF EventCloudTop combination method
 */
public class AMFEventCloudTop extends Combiner {

	/**
	 * Set from the parent of outputFile. Images are copied here so archive files are never
	 * altered.
	 */
	private String workingDirectory = null;
	private ArrayList<String[]> output;
	private ArrayList<String> filesToDelete;
	private boolean radar = false;

	public AMFEventCloudTop(){
		super();
		this.output = new ArrayList<String[]>();
		this.filesToDelete = new ArrayList<String>();
	}
	
	@Override
	public CombProc combineMetadata(Method method, CombProc combProc) {
		System.out.println("AMF EventCludTop combination method...");
		
		//--------------------------------------
		/**
		 * Start: initialize variables
		 */
		
		// working directory initialization
		File outputFile = new File(method.getSimpleParamValue("outputFile"));
		workingDirectory = outputFile.getParent();
		super.setWorkingDirectory(workingDirectory);

		// number of prediction steps
		String numOfSteps = method.getSimpleParamValue("/STEPS");
		
		// time step
		String tStep = method.getSimpleParamValue("/TSTEP");
		// Zero-pads the step to three digits, e.g. 5 becomes "005". Each forecast file name
		// carries this string.
		String tStepString = String.format("%03d", Integer.parseInt(tStep) );
					
		// block split patternSize
		String patternSize = method.getSimpleParamValue("patternSize");
		SimpleParam patternParam = method.getSimpleParam("patternSize");
					
		// projection
		String projection = method.getSimpleParamValue("projection");
		
		// tolerance
		String tolerance = method.getSimpleParamValue("tolerance");
		
		// radarThreshold
		String radarThreshold = method.getSimpleParamValue("radarThreshold");
					
		// low pixel value
		String lowPixVal = method.getSimpleParamValue("lowPixVal");
		SimpleParam lowPixValParam = method.getSimpleParam("lowPixVal");
					
		// high pixel value
		String highPixVal = method.getSimpleParamValue("highPixVal");
					
		// grid array is not involved in the perturbation!
		ArrayList<String> grids = new ArrayList<String>();
		grids.add("default");
		
		
		/**
		 * End: initialize variables
		 * --------------------------------------------
		 */
		
					
		// execList contains the instructions for the final execution
		List<String> exec = combProc.getExecute();
					
		// METHOD PARAMETERS
		List<Method.Parameters.Observation> obsList = method.getParameters().getObservation();
		// Observation order matters: the first is the AMF product and the second the extrapolation
		// product. Fewer than two makes next() throw NoSuchElementException.
		Iterator<Method.Parameters.Observation> observations = obsList.iterator();
			
		// AMF OBSERVATION
		Method.Parameters.Observation amfObs = observations.next();
		Product amfProduct = amfObs.getObservationType();
		String amfDataArchive = amfProduct.getDataParamValue("archive");
		String freq = amfProduct.getDataParamValue("frequency");
		String amfDbList = amfProduct.getDataParamValue("db");
		String amfFromSuper = amfObs.getParamValue("from");
		String amfTo = amfObs.getParamValue("to");
		
		// EXTRAPOLATION PRODUCT (PIC, TCD, ...)
		Method.Parameters.Observation extrObs = observations.next();
		Product extrProduct = extrObs.getObservationType();
		String extrDataArchive = extrProduct.getDataParamValue("archive");
		String extrDbList = extrProduct.getDataParamValue("db");
		String extrCal = extrProduct.getDataParamValue("calibration");
		
		
		// special case: radar input image!
		int deltaT = 0;
		// Radar mode is chosen only by these substrings in the extrapolation product ID. Once set,
		// the flag also controls quality() and postProcessing().
		if (extrProduct.getProductID().contains("OMC") || extrProduct.getProductID().contains("PJC")) {
			radar = true;

			int deltaRough = Integer.parseInt( amfProduct.getDataParamValue("deltaTime") );
			// force radar image delta time to be a multiple of 5
			deltaT = (deltaRough / 5) * 5;
		}
						
		// grids holds only "default", so this body runs once. Each grid restarts the time window
		// at amfFromSuper.
		for (String grid : grids) {

		// LOOP NOWCASTING

		
			
		String amfFrom = amfFromSuper;

		Integer from = Integer.parseInt( amfFrom );
		Integer to = Integer.parseInt( amfTo );
					
		// Caps the time loop at 50 passes, so a time that never advances cannot keep it running;
		// the cap counts from the first pass of each grid.
		int checkInfiniteLoop = 0;

		// STEP I
		while ( ( from < to ) && ( checkInfiniteLoop++ < 50 ) ) {
			
			try {	
				// current image
				String currImage = executeCommand(	amfDbList + " " +
							amfDataArchive + " " +
							"/AT " + amfFrom + " /FIRST" );
	
					
				// successive image
				String succImage = executeCommand(	"cinesat dblist " + currImage + " " +
							"/NEXT " + freq + " minutes /FIRST");
					
				// Both images must be found. Otherwise the loop ends through the break below and
				// no later window is tried.
				if ((currImage != null) && (succImage != null) && !currImage.isEmpty() && !succImage.isEmpty()) {
					
					// copy & projection satellite images
					currImage = copy(currImage, workingDirectory, exec);
					// copy() only queues the cp command. The returned path refers to the copy in
					// the working directory.
					succImage = copy(succImage, workingDirectory, exec);
						
					exec.add("cinesat " +  currImage + " = project " + currImage + " " + projection);
					exec.add("cinesat " +  succImage + " = project " + succImage + " " + projection);
	
					// recalibrate satellite images (white degrees -> 8 bit)
					currImage = recalibrateSatelliteImage (currImage, exec);
					succImage = recalibrateSatelliteImage (succImage, exec);
					
						
					// create subdirectory for each grid
					String gridDir = grid.replaceAll(" ", "-");
					String subDir = workingDirectory + "/" + "Grid-" + gridDir; 
					exec.add("mkdir " + subDir);
					// create subdirectory for each time interval
					subDir = subDir + "/" + amfFrom;
					exec.add("mkdir " + subDir);
						
					// compute next amfFrom
					String nextFrom = executeCommand("cinesat show time " + currImage);
					nextFrom = nextFrom.replaceAll(" ", "");
					// Keeps the ten characters from index 2 to 11 of the space-free time output.
					// Shorter output throws StringIndexOutOfBoundsException, which the IOException
					// catch below does not handle.
					nextFrom = nextFrom.substring(2,12);
					// The next window starts freq minutes after the current image's time. It is
					// parsed as an integer further down, so this output must be purely numeric.
					nextFrom = executeCommand("cinesat addtime " + nextFrom + " " + freq);
					
					
					// STEP II extract extrapolation targets (2 targets)
					// target 1) extract image for extrapolation
					String toTime = executeCommand("cinesat show time " + succImage );
					toTime = toTime.replaceAll(" ", "");
					toTime = toTime.substring(2,12);
					String imgToExtrapolate = ""; 
					
					if (radar) {
						String nextFromRad = executeCommand("cinesat addtime " + toTime + " " + deltaT );
						imgToExtrapolate = executeCommand(	extrDbList + " " + 
								extrDataArchive + " " +
						 		"/AT " + nextFromRad + " /FIRST"  );	
					}
					else {
						imgToExtrapolate = executeCommand(	extrDbList + " " +
								extrDataArchive + " " +
								"/AT " + toTime + " /FIRST"  );						
					}
					// without the image to extrapolate the loop ends, like without the images above
					if (imgToExtrapolate == null) {
						break;
					}
					imgToExtrapolate = copy(imgToExtrapolate, subDir, exec);
						
					// target 2) verification target
					// int datetime based on toTime (chosen succImage)
					// timespan for verification: tStep * numOfSteps
					int tStepInt = Integer.parseInt(tStep);
					int stepsInt = Integer.parseInt(numOfSteps);
					// The verification image lies this many minutes after toTime, e.g. tStep 5 and
					// 12 steps give 60.
					int timeSpan = tStepInt * stepsInt;
						
					String imgVerif = "";
					if (radar) {
						String verifTime = executeCommand("cinesat addtime " + toTime + " " + timeSpan );
						verifTime = executeCommand("cinesat addtime " + verifTime + " " + deltaT );
						imgVerif = executeCommand(	extrDbList + " " + 
							extrDataArchive + " " +
							"/AT " + verifTime + " /FIRST"  ); 
					} else {

						String verifTime = executeCommand("cinesat addtime " + toTime + " " + timeSpan );
						imgVerif = executeCommand(	extrDbList + " " + 
							extrDataArchive + " " +
							"/AT " + verifTime + " /FIRST"  ); 
					}
					// and likewise without the verification image
					if (imgVerif == null) {
						break;
					}
					
					imgVerif = copy(imgVerif, subDir, exec);
						
					// project verification & input images
					exec.add( "cinesat " + imgVerif + " = project " + imgVerif + " " + projection);
					exec.add( "cinesat " + imgToExtrapolate + " = project " + imgToExtrapolate + " " + projection);
					
					
					// special case: radar input
					if (radar) {
						// calibrate extrapolation/verification image (positive 8bit)
						exec.add( "cinesat " + imgToExtrapolate + " = setcal " + imgToExtrapolate + " " + extrCal );
						exec.add( "cinesat " + imgVerif + " = setcal " + imgVerif + " " + extrCal );
					} else {
						// recalibrate satellite images (white degrees -> 8 bit)
						imgToExtrapolate = recalibrateSatelliteImage (imgToExtrapolate, exec);
						imgVerif = recalibrateSatelliteImage (imgVerif, exec);
					}
					
					if (radar) {
						
						// mark the positive-8bit image for deletion
						delete(imgToExtrapolate);
						// The threshold target is the same name with "radar2km" replaced. If the
						// name lacks "radar2km", target and source are the same path.
						// apply threshold
						String extrImgThreshold = imgToExtrapolate.replace("radar2km", "radar2km-threshold");
						exec.add( "cinesat " + extrImgThreshold + " = clear " + imgToExtrapolate + " LT " + radarThreshold + " 0" );
						imgToExtrapolate = extrImgThreshold;
					}

					if (patternParam.isPerturbated()) {
						Double pfrom = patternParam.getRangeFrom();
						Double pto = patternParam.getRangeTo();
						Double pstep = patternParam.getStep();
						Integer patternFrom = pfrom.intValue();
						Integer patternTo = pto.intValue();
						Integer patternStep = pstep.intValue();
						// Range bounds and step are truncated by intValue(), e.g. 8.9 gives 8. The
						// step must be at least 1 or the loop never ends; both ends are inclusive.
						for (Integer pattern = patternFrom; pattern <= patternTo; pattern += patternStep) {
							
							String subSubDir = subDir + "/Pattern" + pattern; 
							exec.add("mkdir " + subSubDir);
							patternSize = pattern.toString();
							
							if (lowPixValParam.isPerturbated()) {
								Double hfrom = lowPixValParam.getRangeFrom();
								Double hto = lowPixValParam.getRangeTo();
								Double hstep = lowPixValParam.getStep();
								Integer lowFrom = hfrom.intValue();
								Integer lowTo = hto.intValue();
								Integer lowStep = hstep.intValue();
								for (Integer currLow = lowFrom; currLow <= lowTo; currLow += lowStep) {
									String subSubSubDir = subSubDir + "/" + currLow + "-255";
									exec.add("mkdir " + subSubSubDir);
									
									String amfResult = subSubSubDir + "/amf.tab";
									exec.add( "cinesat " + amfResult + " = amf " + currImage + " " + succImage 
											+ " /MATCH=c " + patternSize + " " + "/GRID=" + grid + " /RANGE=" + currLow + " " + highPixVal );
	
									exec.add( "cinesat nowcast " + imgToExtrapolate + " " + amfResult + " " + "/RDIR=" + subSubSubDir + " /TSTEP=" + tStep + " /STEPS=" + numOfSteps );
									
									quality(exec, imgToExtrapolate, patternSize, subSubSubDir, imgVerif, projection, tolerance, tStepString, currLow.toString(), grid, radarThreshold );
								}
							} else {
								
								String amfResult = subSubDir + "/amf.tab";
								exec.add( "cinesat " + amfResult + " = amf " + currImage + " " + succImage 
										+ " /MATCH=c " + patternSize + " " + "/GRID=" + grid + " /RANGE=" + lowPixVal + " " + highPixVal );

								exec.add( "cinesat nowcast " + imgToExtrapolate + " " + amfResult + " " + "/RDIR=" + subSubDir + " /TSTEP=" + tStep + " /STEPS=" + numOfSteps );
								// lowPixVal must parse as an integer, or NumberFormatException
								// escapes the catch.
								Integer currLow = Integer.parseInt( lowPixVal );
								quality(exec, imgToExtrapolate, patternSize, subSubDir, imgVerif, projection, tolerance, tStepString, currLow.toString(), grid, radarThreshold );
							}
						}
					} else {
						if (lowPixValParam.isPerturbated()) {
							Double hfrom = lowPixValParam.getRangeFrom();
							Double hto = lowPixValParam.getRangeTo();
							Double hstep = lowPixValParam.getStep();
							Integer lowFrom = hfrom.intValue();
							Integer lowTo = hto.intValue();
							Integer lowStep = hstep.intValue();
							for (Integer currLow = lowFrom; currLow <= lowTo; currLow += lowStep) {
								String subSubDir = subDir + "/" + currLow + "-255";
								exec.add("mkdir " + subSubDir);
								
								String amfResult = subSubDir + "/amf.tab";
								exec.add( "cinesat " + amfResult + " = amf " + currImage + " " + succImage 
										+ " /MATCH=c " + patternSize + " " + "/GRID=" + grid + " /RANGE=" + currLow + " " + highPixVal );

								exec.add( "cinesat nowcast " + imgToExtrapolate + " " + amfResult + " " + "/RDIR=" + subSubDir + " /TSTEP=" + tStep + " /STEPS=" + numOfSteps );
								
								quality(exec, imgToExtrapolate, patternSize, subSubDir, imgVerif, projection, tolerance, tStepString, currLow.toString(), grid, radarThreshold );
							}
						} else {
							
							String amfResult = subDir + "/amf.tab";
							exec.add( "cinesat " + amfResult + " = amf " + currImage + " " + succImage 
									+ " /MATCH=c " + patternSize + " " + "/GRID=" + grid + " /RANGE=" + lowPixVal + " " + highPixVal );

							exec.add( "cinesat nowcast " + imgToExtrapolate + " " + amfResult + " " + "/RDIR=" + subDir + " /TSTEP=" + tStep + " /STEPS=" + numOfSteps );

							// use clear to remove negative false alarms
							File imgToExtrapolateFile = new File( imgToExtrapolate );
							String extrFilename = subDir + "/" + imgToExtrapolateFile.getName().replaceFirst("[.]", "." + tStepString + ".");
							exec.add("cinesat " + extrFilename + " = clear " + extrFilename + " LT " + radarThreshold + " 0" );

							quality(exec, imgToExtrapolate, patternSize, subDir, imgVerif, projection, tolerance, tStepString, lowPixVal.toString(), grid, radarThreshold);
						}
					}
					
					// update checking values for the next cycle
					from = Integer.parseInt( nextFrom );
					amfFrom = nextFrom;

				} else {
					break; // no more anything for a firstTime
				}
					
			} catch (IOException ioe) {
				throw new UncheckedIOException(ioe);
			}
					
		}
		
		} // for GRID
		
		return combProc;
	}
		

	/**
	 * Verification step, step IV
	 * 
	 * After the AMF nowcasting we have to compare if our extrapolation results match the
	 * expectated verification image. This is done by using the cinesat draw command 
	 *  
	 * 
	 * @param exec
	 * @param patternSize
	 * @param projection
	 * @param tolerance
	 * @param tStepString
	 * @param subDir
	 */
	private void quality(List<String> exec,
			String imgToExtrapolate,
			String patternSize,
			String subDir,
			String imgVerif,
			String projection,
			String tolerance,
			String tStepString,
			String lowPixVal,
			String grid, String radarThreshold) {

		File imgToExtrapolateFile = new File( imgToExtrapolate );
		String extrFilename = subDir + "/" + imgToExtrapolateFile.getName().replaceFirst("[.]", "." + tStepString + ".");
		
		// create amf tab extrapolation
		String amfVerif = subDir + "/amfVerif.tab";
		exec.add( "cinesat " + amfVerif + " = amf " + extrFilename + " " + imgVerif );
		// create hp color image
		String verifHp = subDir + "/verif.hp";
		exec.add( "cinesat " + verifHp + " = draw " + amfVerif + " /PRJ=" + projection);

	 
		Integer toleranceInt = Integer.parseInt(tolerance);
		// linComb adds 128, so an unchanged pixel lands on 128. A tolerance of 10 counts values
		// 118 to 138 as good.
		Integer lowerFilter = 128 - toleranceInt;
		Integer upperFilter = 128 + toleranceInt;
	 
		// path where final quality values are written to
		String qualityTxt = subDir + "/quality.txt";
		String differenceImage = subDir + "/diff." + tStepString + ".png";
		
		if (radar) {
			
			// case: radar
			// radar has no completely covered images, so we take the
			// background into account as well. Values below 1 mm/h (=0)
			// or islands of recurrent noise

			// apply threshold to verification image
			exec.add("cinesat " + imgVerif + " = clear " + imgVerif + " LT " + radarThreshold + " 0");
			
			String verifNoBg = subDir + "/verifNoBg.png";
			//create a pic with all pixels that are 0 (no rain)
			exec.add("cinesat " + verifNoBg + " = clear " + imgVerif + " EQ 0 100");

			 
			// map background subtracted image to the color "0" in 100% filter (all pixels)
			exec.add("cinesat " + differenceImage + " = linComb "+extrFilename+" 1 " + verifNoBg + " -1 128");
			
			// count background pixels (0)
			String allPix = subDir + "/allPix.tab";
			String goodPixels = subDir + "/goodPixels.tab";
			// differenceImage needs to be considered for the listpos command, because there could be "30" pixels for example
			exec.add("cinesat " + allPix + " = listpos " + differenceImage + " 80 180");

			exec.add("cinesat " + goodPixels + " = listpos " + differenceImage + " " + lowerFilter + " " + upperFilter);
			// write out allPix & goodPixels count
			exec.add("wc -l " + allPix + " > " + qualityTxt);
			exec.add("wc -l " + goodPixels + " >> " + qualityTxt);
			
			delete(allPix);
			delete(goodPixels);
			exec.add("cinesat " + differenceImage + " = setlut " + differenceImage + " test_analyst-quality");
		}
		else {
			// almost every non-radar image has nothing around zero, so we only 
			// consider pixels which are covered by the images
			// map the bacgkround subtracted image to the color "0" in filter range -> count pixels
			// in that rage
			exec.add("cinesat " + differenceImage + " = linComb "+extrFilename+" 1 " + imgVerif + " -1 128");
			String goodPixels = subDir + "/goodPixels.tab";
			// differenceImage needs to be considered for the listpos command, because there could be "30" pixels for example
			exec.add("cinesat " + goodPixels + " = listpos " + differenceImage + " " + lowerFilter + " " + upperFilter);
			// Non-radar only appends, so line 1 is the good count and the stat output follows.
			// Leftover content in quality.txt would shift this order.
			exec.add("wc -l " + goodPixels + " >> " + qualityTxt);
			// Get quality index from this image -> used to determine if this was a good choice 
			exec.add("cinesat show stat " + differenceImage + " >> " + qualityTxt);
			
			delete( goodPixels );
		}
		
		// Index order must match the reads in postProcessing(): file, pattern size, low value,
		// grid, tolerance, threshold.
		String[] output = new String[6];
		output[0] = qualityTxt;
		output[1] = patternSize;
		output[2] = lowPixVal;
		output[3] = grid;
		output[4] = tolerance;
		output[5] = radarThreshold;
		this.output.add( output );
	}


	@Override
	public void postProcessing(){
		for (String[] thisOutput : output) {
		
		String filename = thisOutput[0];
		String patternSize = thisOutput[1];
		String lowPixVal = thisOutput[2];
		String grid = thisOutput[3];
		String tolerance = thisOutput[4];
		String threshold = thisOutput[5];
		
		// read quality.txt
		File qualityFile = new File(filename);
		try (BufferedReader in = new BufferedReader(new FileReader(qualityFile))) {
			String line;
			// example: quality.txt
			// 528 xyz png
			// 700832 xyz png
			//
			// 528 -> amount of 128-128 (0-0) in diff.png (number of pixels)
			// 700832 -> amount of every content in diff.png (number of pixels)
			
			double qindex = 0;
			if (radar) {
				int lineCount = 0;
				// Starting at 1 avoids division by zero when the count line is missing. qindex
				// then equals goodPixels.
				double allExistingRain = 1;
				double goodPixels = 0;
				while((line = in.readLine()) != null) {
					// read first line
					if (lineCount == 0){
						// wc output: pixel count followed by the file name
						StringTokenizer tok = new StringTokenizer(line, " ");
						allExistingRain = Double.parseDouble( tok.nextToken() ); 
					}
					// read second line
					else if (lineCount == 1) {
						// wc output: pixel count followed by the file name
						StringTokenizer tok = new StringTokenizer(line, " ");
						goodPixels = Double.parseDouble( tok.nextToken() );
						// quality.txt is removed only after both counts were read, so an
						// incomplete file stays on disk.
						executeCommand("rm " + filename);
						
						break;
					}
					lineCount++; 
				}
				
				// For example, 700832 pixels in range and 528 good give about 0.00075.
				qindex = goodPixels / allExistingRain;
			} else {
				double allExistingRain = 1;
				double goodPixels = 0;
				int lineCount = 0;
				while((line = in.readLine()) != null) {
					// Only the first line holds the good-pixel count; later lines come from "show
					// stat".
					if (lineCount++ == 0) {
						// read first line
						/**
						 * 528 PNG 48x48 1-bit color 0x0x0 +1+1
						 */
						StringTokenizer tok = new StringTokenizer(line, " ");
						goodPixels = Double.parseDouble( tok.nextToken() ); 
					} else {
						// consider lines from show stat command
						if (!line.contains("NumberOfPixels"))
							continue;

						// find line with "NumberOfPixels" otherwise
						/**
						 * Pixel
						 * NumberOfPixels: 1152
						 * All: 141696
						 * Min: 0
						 * Max: 255
						 */
						StringTokenizer tok = new StringTokenizer(line, " ");
						// Skips the "NumberOfPixels:" label; the next token is the count.
						tok.nextToken();
						allExistingRain = Double.parseDouble( tok.nextToken() ); 
						executeCommand("rm " + filename);
						
						break;
					}
				}
	
				
				qindex = goodPixels / allExistingRain;
			}
				
			String qualityOut = qualityFile.getParentFile().getAbsolutePath() + "/result.txt";
			ExecuteCombinationProcedure.writeToFile(qualityOut, "<result>" +
					"\n\t<grid>" + grid + "</grid>" +
					"\n\t<patternSize>" + patternSize + "</patternSize>" +
					"\n\t<range>" + lowPixVal + "-255</range>" +
					"\n\t<quality>" + qindex + "</quality>" +
					"\n\t<tolerance>" + tolerance + "</tolerance>" +
					"\n\t<radarThreshold>" + threshold + "</radarThreshold>" + "\n</result>");
			
			// Runs inside the per-output loop, so every registered file gets an rm for each output
			// entry.
			for (String file : filesToDelete) {
				executeCommand("rm " + file ); 
			}
		} catch (IOException e) {
			// Any IOException, read errors included, is reported as file not found, and the next
			// entry is processed.
			System.err.println("File " + filename + " not found!");
		}
		}
	}
	
	
	/**
	 * "Do not touch the dataarchive elements" - principle
	 * 
	 * We have to search for our AMF images in the archive and then copy
	 * them to a working directory. The image thereafter
	 * can be manipulated, e.g. re-calibrated, without having any impact
	 * to the dataarchive elements
	 * 
	 * @param exec
	 */
	private String copy(String filename, String newDir, List<String> exec) {
		
		// The command is only queued; the file exists at the returned path once the exec list
		// runs.
		exec.add("cp " + filename + " " + newDir);
		
		File file = new File( filename );
		filename = newDir + "/" + file.getName();
		
		return filename;
	}
	
	/**
	 * Registers a file to be removed during post processing
	 * 
	 * @param filename
	 */
	private void delete(String filename) {
		this.filesToDelete.add( filename );
	}

	
	/**
	 * A name that already contains "-8bit" is returned unchanged, so calling this twice queues no
	 * second normalisation.
	 */
	private String recalibrateSatelliteImage (String currImage, List<String> exec) {
		
		// check if image was recalibrated already
		if (currImage.contains("-8bit"))
			return currImage;
		
		// The image is normalised in place before the rename below.
		exec.add("csproduct norm " + currImage + " -o " + currImage);

		File currImageFilename = new File( currImage );
		// The file name needs at least four '_'-separated parts, or nextToken() throws
		// NoSuchElementException. Parts after the fourth are dropped, e.g. "a_b_c_d.png" becomes
		// "a_b_c-8bit_d.png".
		StringTokenizer tokens = new StringTokenizer(currImageFilename.getName(), "_");
		String firstPart = tokens.nextToken();
		String secondPart = tokens.nextToken();
		String thirdPart = tokens.nextToken();
		String fourthPart = tokens.nextToken();
		
		thirdPart = thirdPart + "-8bit";
		String newName = currImageFilename.getParentFile().getAbsolutePath() + "/" + firstPart + "_" + secondPart + "_" + thirdPart + "_" + fourthPart;
		
		exec.add("mv " + currImage + " " + newName);
		
		return newName;
	}
}
