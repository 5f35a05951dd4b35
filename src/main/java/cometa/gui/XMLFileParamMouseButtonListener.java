/*
 * Opens an unfiltered file chooser on click and writes the chosen path into a given text field,
 * adding .xml when the path lacks it. The starting directory follows the same rule as for XML
 * buttons: the home directory, or a fixed sample directory for one user name.
 */
package cometa.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * file browser listener
 */
public class XMLFileParamMouseButtonListener
    extends MouseAdapter  implements Serializable{

    private JTextField textField;
    private JFrame parent;

    public XMLFileParamMouseButtonListener(final JFrame parent,
                                      JTextField text) {
        this.setText(text);
        this.setParent(parent);
    }

    public void mouseClicked(MouseEvent evt) {
        String path = System.getProperty("user.home");
        if (System.getProperty("user.name").equalsIgnoreCase("demouser"))
            path = "/home/demouser/test/sample";

        JFileChooser f = new JFileChooser(path);
        f.setFileSelectionMode(JFileChooser.FILES_ONLY);

        int returnVal = f.showOpenDialog(this.getParent());
        if (f.getSelectedFile() != null &&
            returnVal == JFileChooser.APPROVE_OPTION) {
            String file = f.getSelectedFile().toString();
        if (file != null){
        // The test looks anywhere in the full path, so /tmp/out becomes /tmp/out.xml while
        // /data/set.xml/run is kept as it is.
        if (!file.contains(".xml")) {
                file += ".xml";
                        }
            this.getText().setText(file);}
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
