/*
 * Shows the text of a procedure file for editing, then on a button press saves the edits and runs
 * the combination step in a background thread. The constructor reads the file into a text area and
 * records whether that read succeeded. The click handler writes the text back only in that case,
 * calls combineData on the supplied ExecuteCombinationProcedure, deserializes a Combiner from
 * combiner.prc next to the procedure file, and calls its postProcessing. A progress window covers
 * the work, and Cometa.restart is called whatever the outcome.
 */
package cometa.gui;

import cometa.Cometa;
import cometa.combine.Combiner;
import cometa.execute.ExecuteCombinationProcedure;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * GUI interface for procedure revision before combining data
 */
public class ProcedureReview
    extends JFrame {
    /**
     * Path used both for saving the edited text and for locating combiner.prc; the worker reads it
     * only when it runs, so setProcFile affects later saves.
     */
    private String procedureFile;
    private ExecuteCombinationProcedure execCombProc;
    private JButton jButton1;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;
    /**
     * Set only after the whole file has been read, so a failed read keeps the text area from
     * overwriting the file.
     */
    private boolean procedureRead = false;

    /**
     * The whole procedure file is read into the text area. On an IOException the trace is printed,
     * fileContent stays null and saving leaves the file as it is.
     */
    public ProcedureReview(String procFile, ExecuteCombinationProcedure execProcedure) {
        this.procedureFile = procFile;
        this.execCombProc = execProcedure;
        File file = new File(procFile);
        String fileContent = null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            String content = "", line = null;
            // Every line gets a trailing \n, so a saved file always ends with a newline and any
            // \r\n line endings become \n.
            while ((line = in.readLine()) != null)
                content += line + "\n";
            fileContent = content;
            procedureRead = true;
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        initComponents();
        this.setLocation(300,200);
        jTextArea1.setText(fileContent);
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jPanel1 = new JPanel();
        jButton1 = new JButton();

        setTitle("Review the procedure file");

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        jButton1.setText("Save and execute procedure");
        jButton1.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jButton1MouseClicked(evt);
            }
        });
        jPanel1.add(jButton1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, jScrollPane1, GroupLayout.DEFAULT_SIZE, 613, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, jPanel1, GroupLayout.DEFAULT_SIZE, 613, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The scroll pane takes all extra height from its preferred 410 pixels, while the button
        // panel keeps its preferred height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 410, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }

    /**
     * The worker saves the edited text, combines the data, then loads the serialized Combiner and
     * post-processes it. Cometa.restart is called in the worker's finally block.
     */
    private void jButton1MouseClicked(MouseEvent evt) {
        // The progress window is started on the event thread before the worker begins, and only
        // the worker's finally block stops it.
        final ExecutionProgress progressWindow = new ExecutionProgress("Combining data...");
        progressWindow.run();
        // Locking the text area and copying its contents here gives the worker a fixed string, so
        // it never reads the Swing component.
        jTextArea1.setEditable(false);
        final String fileContent = jTextArea1.getText();
        new Thread() {
            public void run() {
                try {
                    // The edited text replaces the file contents before combineData runs, if the
                    // file was read.
                    if (procedureRead) {
                        // The copied text replaces the whole file, written in the platform default
                        // encoding by PrintStream.
                        FileOutputStream fout = new FileOutputStream(getProcFile());
                        new PrintStream(fout).print(fileContent);
                        fout.close();
                    }

                    // The combiner file is opened only after combineData returns.
                    execCombProc.combineData();
                    Combiner comb = null;
                    FileInputStream fis = null;
                    ObjectInputStream in = null;
                    File procFile = new File(getProcFile());
                    // The combiner file is looked for in the procedure file's directory; a bare
                    // name with no parent makes getParentFile return null, and the resulting
                    // exception ends in the error dialog.
                    String filename = procFile.getParentFile().getAbsolutePath() +
                            "/combiner.prc";
                    fis = new FileInputStream(filename);
                    try {
                        in = new ObjectInputStream(fis);
                        // A combiner holds only strings and lists of them.
                        in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                                "cometa.combine.*;java.util.ArrayList;java.lang.Object;java.lang.String;!*"));
                        // Any class outside the filter's list is rejected by the trailing !*, and
                        // an object that is not a Combiner fails the cast; both cases fall to the
                        // error dialog.
                        comb = (Combiner) in.readObject();
                    } finally {
                        // The file stream is closed whether or not reading succeeds.
                        fis.close();
                    }
                    System.out.print("Finalizing...");
                    comb.postProcessing();
                    System.out.println(" done!");
                } catch (Exception ex) {
                    // Any exception from saving, combining, loading or post-processing ends here;
                    // the message has no parent window.
                    JOptionPane.showMessageDialog(null, "Sorry!" +
                        " There was an error.\nPlease try again.",
                        "cometa", JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace();
                } finally {
                    progressWindow.stop();
                    // Runs after success and failure alike, so every click ends with the progress
                    // window stopped and a restart.
                    Cometa.restart();
                }
            }

        }.start();
        // The review window hides at once while the worker keeps running.
        this.setVisible(false);
    }

    public String getProcFile() {
        return procedureFile;
    }

    /**
     * Changes only the path used by later saves and loads, not the text already shown.
     */
    public void setProcFile(String procFile) {
        this.procedureFile = procFile;
    }
}
