/*
 * Shows a borderless 200 by 70 window holding a label and an indeterminate progress bar. run and
 * setVisible(true) show it, stop hides it, and setText swaps the label.
 */
package cometa.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class ExecutionProgress implements Runnable {

    private JDialog progressWindow = new JDialog();
    private JLabel text;
    private JProgressBar bar;

    public void setVisible(boolean value) {
        this.progressWindow.setVisible(value);
    }

    public ExecutionProgress(String text) {

        progressWindow.setSize(200, 70);
        progressWindow.setResizable(false);
        progressWindow.setUndecorated(true);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // On a 1920 by 1080 screen this places the top-left corner at (910, 522).
        progressWindow.setLocation((screen.width - 100) / 2, (screen.height - 35) / 2);
        this.text = new JLabel();
        this.text.setText(text);

        this.bar = new JProgressBar(0, 100);
        // Indeterminate mode animates the bar, so the 0 to 100 range is never shown as a value.
        this.bar.setIndeterminate(true);

        FlowLayout fl = new FlowLayout();
        progressWindow.setLayout(fl);

        progressWindow.add(this.text);
        progressWindow.add(this.bar);

    }

    public void setText(String newText) {
        this.text.setText(newText);
    }

    public void run() {
        this.progressWindow.setVisible(true);
    }

    public void stop() {
        this.progressWindow.setVisible(false);
    }
}
