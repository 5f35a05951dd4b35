package cometa.combine;

import cometa.translator.method.Method;
import cometa.translator.procedure.CombProc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * Base class of the metadata combiners. A combiner appends the commands of its method to the
 * combination procedure and is then persisted beside it, so that postProcessing can run once
 * the procedure has been executed.
 */
public abstract class Combiner implements Serializable {

    private String workingDirectory;

    /**
     * Appends the method's lines to the procedure and returns it.
     */
    public abstract CombProc combineMetadata(Method method, CombProc combProc);

    /**
     * Evaluates the output of the executed procedure.
     */
    public abstract void postProcessing();

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /**
     * Serializes this combiner to dir/combiner.prc. A failure is printed.
     */
    public void persist(String dir) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dir + "/combiner.prc"))) {
            out.writeObject(this);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the command line through the shell and waits for it. Standard error is passed on.
     * @return the trimmed standard output, or null when the command printed nothing
     */
    public String executeCommand(String command) throws IOException {
        Process process = new ProcessBuilder("/bin/sh", "-c", command)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String output;
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes(), Charset.defaultCharset()).trim();
        }
        try {
            process.waitFor();
        } catch (InterruptedException ex) {
            throw new InterruptedIOException(command);
        }
        return output.isEmpty() ? null : output;
    }
}
