package cometa.execute;

import cometa.translator.procedure.CombProc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Runs the execute lines of a combination procedure file, in order, through the shell.
 */
public class ExecuteCombinationProcedure {

    private String procedureFile;

    public ExecuteCombinationProcedure(String procedureFile) {
        this.procedureFile = procedureFile;
    }

    /**
     * Reads the procedure and runs each execute line, waiting for each before the next. A line
     * that fails does not stop the others; its output goes to the console.
     */
    public void combineData() throws JAXBException, IOException {
        JAXBContext jaxbContext = JAXBContext.newInstance("cometa.translator.procedure");
        CombProc procedure = (CombProc) jaxbContext.createUnmarshaller().unmarshal(new File(procedureFile));
        for (String line : procedure.getExecute()) {
            System.out.println(line);
            Process process = new ProcessBuilder("/bin/sh", "-c", line).inheritIO().start();
            try {
                process.waitFor();
            } catch (InterruptedException ex) {
                throw new InterruptedIOException(line);
            }
        }
    }

    /**
     * Writes content to the file, replacing what it held.
     */
    public static void writeToFile(String filename, String content) throws IOException {
        try (FileWriter out = new FileWriter(filename)) {
            out.write(content);
        }
    }
}
