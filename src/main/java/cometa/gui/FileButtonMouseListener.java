/*
 * Puts the path of a file chosen in a files-only chooser into a bound text field. The chooser is
 * modal over the given frame and starts in the same directories as in
 * DirectoryButtonMouseListener.
 */
package cometa.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class FileButtonMouseListener extends MouseAdapter implements Serializable {

    private JTextField textField;
    private JFrame parent;

    public FileButtonMouseListener(JFrame parent, JTextField text) {
        this.setText(text);
        this.setParent(parent);
    }

    @Override
    public void mouseClicked(MouseEvent evt) {

        String path = System.getProperty("user.home");

        if(System.getProperty("user.name").equalsIgnoreCase("testuser")){
            path = "/home/testuser/test/sample";
        }

        JFileChooser f = new JFileChooser(path);

        // FILES_ONLY keeps directories from being returned as the selection, while they stay
        // navigable.
        f.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int returnVal = f.showOpenDialog(this.getParent());

        // Only an approved, non-null selection reaches the field, so cancelling keeps its current
        // text.
        if (f.getSelectedFile() != null) {
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                String file = f.getSelectedFile().toString();
                if (file != null) {
                    this.getText().setText(file);
                }
            }
        }

    }

    /**
     * getText returns the bound field itself, not its contents.
     */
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
