/*
 * Opens a file chooser when its button is clicked and, on approval, puts the chosen file's path
 * into a given text field. The chooser starts in the user's home directory, or in a fixed sample
 * directory for one particular user name. It also offers a filter that hides files with other
 * extensions.
 */
package cometa.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.Serializable;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Listener class for GUI buttons that choose an XML procedure file
 */
public class XMLFileButtonMouseListener
    extends MouseAdapter  implements Serializable {

    /**
     * Field whose text is replaced by the selected path.
     */
    private JTextField textField;
    private JFrame parent;

    public XMLFileButtonMouseListener(final JFrame parent,
                                      JTextField text) {
        this.setText(text);
        this.setParent(parent);
    }

    public void mouseClicked(MouseEvent evt) {
        String path = System.getProperty("user.home");
        if (System.getProperty("user.name").equalsIgnoreCase("demouser"))
            path = "/home/demouser/test/sample";
        JFileChooser fc = new JFileChooser(path);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

        FileFilter filter = new FileFilter() {

            // A file whose name has any dot is shown only if the name also contains ".xml".
            // Dotless files and all directories pass. For example, /data/run.1/proc is shown.
            public boolean accept(File f) {
                // For example notes.txt is hidden but old.xml.bak is shown, since the check looks
                // for .xml anywhere in the name.
                if (f.isFile() && f.getName().contains(".") &&
                    !f.getName().contains(".xml"))
                    return false;
                return true;
            }

            public String getDescription() {
                return "XML procedure files";
            }
        };
        fc.addChoosableFileFilter(filter);
        int returnVal = fc.showOpenDialog(this.getParent());
        // A cancelled or closed chooser leaves the text field unchanged.
        if (fc.getSelectedFile() != null &&
            returnVal == JFileChooser.APPROVE_OPTION) {
            String file = fc.getSelectedFile().toString();
            if (file != null)
                this.getText().setText(file);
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
