/*
 * Fills a text field with a directory picked from a chooser, which opens over a parent frame when
 * the bound component is clicked.
 */
package cometa.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class DirectoryButtonMouseListener extends MouseAdapter implements Serializable {

    private JTextField textField;
    private JFrame parent;

    public DirectoryButtonMouseListener(JFrame parent, JTextField text) {

        this.setText(text);
        this.setParent(parent);

    }

    @Override
    public void mouseClicked(MouseEvent evt) {

        // The chooser starts in the user's home directory, or in a fixed sample directory when the
        // login name matches one value, ignoring case.
        String path = System.getProperty("user.home");

        if(System.getProperty("user.name").equalsIgnoreCase("testuser")){
            path = "/home/testuser/test/sample";
        }

        JFileChooser f = new JFileChooser(path);

        f.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = f.showOpenDialog(this.getParent());

        // The field changes only when the user approves a selection; cancelling or closing the
        // chooser leaves it as it was. showOpenDialog blocks until then.
        if (f.getSelectedFile() != null) {
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                String directory = f.getSelectedFile().toString();
                if (directory != null) {
                    this.getText().setText(directory);
                }
            }
        }
    }

    public JTextField getText() {
        return textField;
    }

    public void setText(JTextField text) {
        this.textField = text;
    }

    public JFrame getParent() {
        return parent;
    }

    public void setParent(JFrame parent) {
        this.parent = parent;
    }
}
