/*
 * Builds the start window from a list of method IDs and the metadata store. Configuring looks up
 * the selected ID in the store, opens a Parameters window for that method object and hides this
 * window. Reviewing hands the path typed in the text field to a ProcedureReview, together with an
 * executor for the same path, and also hides this window. The store and the two input components
 * are kept in fields because the click handlers read them after construction. A status bar shows
 * how many IDs were passed in.
 */
package cometa.gui;

import cometa.exist.MetadataDB;
import cometa.execute.ExecuteCombinationProcedure;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * The first window: lists the combination methods of the metadata store, opens the
 * configuration of the chosen one, and opens the review of a procedure file to run it.
 */
public class MethodSelection extends JFrame {
    /**
     * The same store is passed on to the Parameters window, so both windows read from one store.
     */
    private MetadataDB metadataDB;
    private JList<String> methodList;
    private JTextField procedureFile;

    /** Creates the method selection window */
    public MethodSelection(ArrayList<String> methods, MetadataDB metadataDB) {
        this.metadataDB = metadataDB;
        this.setTitle("cometa");
        this.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        this.setLocation(300, 200);
        this.setResizable(false);
        myInitComponents(methods);
    }

    private void myInitComponents(ArrayList<String> methods) {
        JPanel methodPanel = new JPanel(new BorderLayout());
        methodPanel.setBorder(BorderFactory.createTitledBorder("Combination methods"));
        // The list model is built from an array copy, so later changes to the methods list do not
        // appear in the window.
        methodList = new JList<String>(methods.toArray(new String[0]));
        methodList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The first method is preselected so Configure works at once. An empty list has no
        // selection, and jButton1MouseClicked then does nothing.
        if (methods.size() > 0)
            methodList.setSelectedIndex(0);
        JScrollPane scroll = new JScrollPane(methodList);
        scroll.setPreferredSize(new Dimension(280, 100));
        methodPanel.add(scroll);
        JPanel jPanel1 = new JPanel();
        JButton jButton1 = new JButton();
        jButton1.setText("Configure method");
        // The handler is a mouseClicked listener, so it runs on mouse clicks, and tests drive it
        // by dispatching MOUSE_CLICKED events.
        jButton1.addMouseListener(new MyMouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                jButton1MouseClicked(evt);
            }
        });
        jPanel1.add(jButton1);

        //THE PROCEDURE TO REVIEW AND EXECUTE
        JPanel procedurePanel = new JPanel();
        procedurePanel.setBorder(BorderFactory.createTitledBorder("Combination procedure"));
        // One row of three cells. The preferred widths set below (125, 110, 15) decide how the
        // row's width is shared between label, field and button.
        procedurePanel.setLayout(new GridLayoutVariable(1, 3));
        JLabel procedureLabel = new JLabel("Procedure file");
        procedureLabel.setPreferredSize(new Dimension(125, 20));
        procedureFile = new JTextField();
        procedureFile.setPreferredSize(new Dimension(110, 20));
        JButton jButtonFile = new JButton("...");
        jButtonFile.setPreferredSize(new Dimension(15, 20));
        jButtonFile.addMouseListener(new XMLFileButtonMouseListener(this, procedureFile));
        procedurePanel.add(procedureLabel);
        procedurePanel.add(procedureFile);
        procedurePanel.add(jButtonFile);
        JPanel jPanel2 = new JPanel();
        JButton jButton2 = new JButton();
        jButton2.setText("Review procedure");
        jButton2.addMouseListener(new MyMouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                jButton2MouseClicked(evt);
            }
        });
        jPanel2.add(jButton2);

        // Setting the layout on the frame goes to its content pane. The content pane stacks the
        // method and procedure panels, the review button and the status bar from top to bottom.
        BoxLayout bl = new BoxLayout(this.getContentPane(), BoxLayout.PAGE_AXIS);
        this.setLayout(bl);
        EmptyBorder normalBorder = new EmptyBorder(0, 2, 0, 2);
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
        content.setBorder(normalBorder);
        content.add(methodPanel);
        content.add(jPanel1);
        content.add(procedurePanel);
        this.add(content);
        this.add(jPanel2);
        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, Color.GRAY));
        JLabel statusBar = new JLabel(" " + methods.size() + " methods");
        statusBar.setFont(new Font("Dialog", Font.PLAIN, 11));
        statusPanel.add(statusBar);
        this.add(statusPanel);
        // The window is sized to its preferred size and is not resizable, so that size stays
        // fixed.
        pack();
    }

    /**
     * A null selection can only come from an empty list. It returns before any lookup in the
     * store.
     */
    private void jButton1MouseClicked(MouseEvent evt) {
        String methodID = methodList.getSelectedValue();
        if (methodID == null)
            return;
        Parameters parameters = new Parameters(metadataDB.getMethodObjectWithID(methodID, true), metadataDB);
        parameters.setVisible(true);
        this.setVisible(false);
    }

    /**
     * The field's text is used as it stands, even when empty. The review window and the executor
     * receive the same path.
     */
    private void jButton2MouseClicked(MouseEvent evt) {
        String file = procedureFile.getText();
        new ProcedureReview(file, new ExecuteCombinationProcedure(file)).setVisible(true);
        this.setVisible(false);
    }
}
