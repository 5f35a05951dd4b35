/*
 * Builds a Swing window where the user fills in the parameters of a chosen method, saves or
 * reopens that window as a serialized session, and starts the metadata combination. The
 * constructor lays out the widgets, then creates one row of widgets per observation parameter and
 * per method parameter. The widgets themselves, not their text, are kept in two maps keyed by
 * parameter. Only when "Combine metadata" is pressed does a background thread copy the widget
 * contents into the parameters, resolve each observation's product type and pass the method to the
 * combination engine. Saving writes the whole frame with Java serialization, and opening reads a
 * frame back and shows it in place of this one.
 */
package cometa.gui;

import cometa.Cometa;
import cometa.combine.CombinationEngine;
import cometa.exist.MetadataDB;
import cometa.translator.method.Method;
import cometa.translator.method.SimpleParam;
import cometa.translator.product.Product;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Serializable so that the open and save handlers can write and read the whole frame, including
 * its widget maps and the method, as one session object.
 */
public class Parameters extends JFrame implements Serializable {
    private Method methodWithParameters;
    /**
     * Per observation, maps each of its parameters to the widget holding its value: a JTextField
     * for ordinary parameters and a JComboBox for the added runtime product type entry.
     */
    private HashMap<Method.Parameters.Observation, HashMap> selectedObsParams;    
    /**
     * Receives every parameter laid out by layoutParameters, observation parameters as well as
     * method parameters, each mapped to its JTextField.
     */
    private HashMap<SimpleParam, Object> selectedMethParams;    
    /**
     * The method's observations in their declared order; their list indexes number the runtime
     * product type parameters and are looked up again by the combination thread.
     */
    private List<Method.Parameters.Observation> obs;
    /**
     * Relative path, so the icon is read as a file relative to the process's working directory
     * when a perturbable parameter row is built.
     */
    private static String perturbateButtonIcon = "icons/screwdriver.png";
    private MetadataDB metadataDB;
    /**
     * Path of the last session file saved or opened; while it is null the "Save" menu item stays
     * disabled.
     */
    private String fileLocation = null;
    
    /** Creates the method configuration window */
    public Parameters(Method method, MetadataDB metadataDB) {
        // The maps must exist before myInit fills them through layoutParameters.
        selectedObsParams = new HashMap<Method.Parameters.Observation, HashMap>();
        selectedMethParams = new HashMap<SimpleParam, Object>();
        this.metadataDB = metadataDB;
        this.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        this.setLocation(300, 200);
        this.setResizable(false);
        // The method has to be stored first because myInitComponents reads its ID for the status
        // bar; myInitComponents must then run before myInit, which adds tabs to jTabbedPane1 and
        // listeners to the two buttons it creates.
        setMethodWithParameters(method);
        myInitComponents();
        myInit(method);
    }
    
    private void myInit(Method method) {
        this.setTitle("cometa - Method configuration");
        obs = method.getParameters().getObservation();
        int numOfObservations = obs.size();
        Iterator<Method.Parameters.Observation> oi = obs.iterator();
        JPanel observationsPanel = new JPanel();
        BoxLayout layoutObs = new BoxLayout(observationsPanel, BoxLayout.Y_AXIS);
        observationsPanel.setLayout(layoutObs);
        int totalParams = 0;
        while(oi.hasNext()) {
            HashMap<SimpleParam, Object> userSelectedParams = new HashMap<SimpleParam, Object>();
            Method.Parameters.Observation thisObs = oi.next();
            List<SimpleParam> obsParams = thisObs.getSimpleParam();
            // Counts one row per parameter plus one for the product type row; this total only
            // feeds the height estimate further down.
            totalParams = totalParams + obsParams.size() + 1;
            JLabel obsLabel = new JLabel();
            // One-based number for the label only; the runtime parameter name below uses the
            // zero-based index, so the first observation is labelled "Observation 1" but its
            // parameter is named "Observation0RuntimeProductType".
            int obsNum = obs.indexOf(thisObs) + 1;
            obsLabel.setText("Observation " + obsNum);
            observationsPanel.add(obsLabel);
            obsLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);
            //AS A DEFAULT I SHOW THE PRODUCT TYPES CONNECTED TO AN OBSERVATION
            JPanel jPanelPrdType = new JPanel();
            jPanelPrdType.setLayout(new GridLayout(1,2));
            JLabel prdType = new JLabel();
            prdType.setText("Product Type");
            // Offers the IDs of the products linked to this observation; the combination thread
            // later looks the selected ID up as an existing product.
            JComboBox productType = new JComboBox();
            Iterator<Product> prodIterator = thisObs.getProducts().iterator();
            while(prodIterator.hasNext()) {
                productType.addItem(prodIterator.next().getProductID());
            }
            jPanelPrdType.add(prdType);
            jPanelPrdType.add(productType);
            observationsPanel.add(jPanelPrdType);
            SimpleParam productTypeParam = new SimpleParam();
            productTypeParam.setName("Observation" + obs.indexOf(thisObs) + "RuntimeProductType");
            // The combo box is stored under a synthetic parameter so that the combination thread
            // can tell it apart by name from ordinary parameters.
            userSelectedParams.put(productTypeParam, productType);
            Iterator<SimpleParam> pi = obsParams.iterator();
            layoutParameters(pi, userSelectedParams, observationsPanel);
            // The synthetic parameter is appended to the observation's own list only after
            // layoutParameters has walked that list, so it never gets a text field row of its own.
            obsParams.add(productTypeParam);
            selectedObsParams.put(thisObs, userSelectedParams);             
        }
        jTabbedPane1.addTab("Observation parameters", observationsPanel);
        //LET'S DO THE METHOD PARAMETERS
        JPanel methodParamsPanel = new JPanel();
        List<SimpleParam> methodsParamList = method.getParameters().getSimpleParam();
        // With no method parameter list, the method tab stays empty and no height padding is done.
        if (methodsParamList != null) {//CASE1 WE HAVE SOME METHOD PARAMS
            Iterator<SimpleParam> methodsParams = methodsParamList.iterator();
            HashMap<SimpleParam, Object> selPars = new HashMap<SimpleParam, Object>();
            layoutParameters(methodsParams, selPars, methodParamsPanel);
            int methParamsCount = methodsParamList.size();
            // Adds one more row per observation for its heading label. Example: two observations
            // with three parameters each give (3+1)+(3+1)+2 = 10 rows, so heightObs = 280.
            totalParams = totalParams + numOfObservations;
            //PAD THE SHORTER TAB WITH DUMMY PANELS SO BOTH TABS HAVE A SIMILAR HEIGHT
            int heightObs = totalParams*28;
            int heightMeth = methParamsCount*20;
            int paramsDialogHeight = Math.max(heightObs, heightMeth);
            methodParamsPanel.setPreferredSize(new Dimension(350,paramsDialogHeight)); 
            // Continuing the example with 20 method parameters: heightMeth = 400, the maximum is
            // 400, and diff = 120 gives 120/28 = 4, so the loop up to and including 4 adds five
            // dummy panels to the observations tab. With equal heights neither branch pads.
            if(heightObs < paramsDialogHeight && heightObs != heightMeth) {
                int diff = paramsDialogHeight - heightObs;
                int numOfDummyPanels = diff / 28;
                for (int i = 0; i <= numOfDummyPanels; i++) {
                    JPanel dummyPanel = new JPanel();
                    dummyPanel.setSize(100,10);
                    observationsPanel.add(dummyPanel);
                }   
            } else if (heightMeth < paramsDialogHeight && heightObs != heightMeth) {
                int diff = paramsDialogHeight - heightMeth;
                int numOfDummyPanels = diff / 20;
                for (int i = 0; i <= numOfDummyPanels; i++) {
                    JPanel dummyPanel = new JPanel();
                    dummyPanel.setSize(100,10);
                    methodParamsPanel.add(dummyPanel);
                }
            }
        }
        //FINALLY WE ADD THE PANEL TO THE TABBED PANE 
        int numOfMethodParams = methodParamsPanel.getComponents().length;
        GridLayout layoutMethod = new GridLayout();
        layoutMethod.setColumns(1);
        layoutMethod.setRows(numOfMethodParams);
        methodParamsPanel.setLayout(layoutMethod);
        jTabbedPane1.addTab("Method parameters", methodParamsPanel);
        EmptyBorder normalBorder = new EmptyBorder(0, 2, 0, 2);
        observationsPanel.setBorder(normalBorder);
        methodParamsPanel.setBorder(normalBorder);
        // The buttons are wired here rather than in myInitComponents; both handlers hide this
        // window.
        jButton1.addMouseListener(new MyMouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                jButton1MouseClicked(evt);
            }
        });
        jButton2.addMouseListener(new MyMouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                jButton2MouseClicked(evt);
            }
        });        
        this.pack();
    }
    
    public Method getMethodWithParameters() {
        return methodWithParameters;
    }

    public void setMethodWithParameters(Method methodWithParameters) {
        this.methodWithParameters = methodWithParameters;
    }     
    
    /**
     * Shows the progress window and hands the work to a separate thread so that this handler
     * returns at once; the thread stops the progress window and restarts the application when it
     * finishes or fails.
     */
    private void jButton1MouseClicked(MouseEvent evt) {
        ExecutionProgress progressWindow = new ExecutionProgress("Combining metadata...");
        progressWindow.run();        
        // The thread reads the widget values itself, so whatever the fields hold at that moment is
        // what gets combined.
        new CombineMetadataThread(selectedMethParams, progressWindow).start();
        this.setVisible(false);        
    }    
    
    private void jButton2MouseClicked(MouseEvent evt) {
        // "Go back" abandons the configuration without reading any of the entered values.
        Cometa.restart();
        this.setVisible(false);
    }
    
    /**
     * Adds one row per parameter to pPanel and records its text field in both selPars and
     * selectedMethParams, so callers find every widget in either map.
     */
    private void layoutParameters(Iterator<SimpleParam> params, HashMap<SimpleParam, Object> selPars, JPanel pPanel) {
            while(params.hasNext()) {
                SimpleParam thisParam = params.next();
                String paramName = thisParam.getName();
                String paramType = thisParam.getType();
                String defaultValue = thisParam.getDefault();
                JPanel jPanelParam = new JPanel();
                //PARAMETERS WITH AN EXTRA BUTTON GET A THREE-COLUMN LAYOUT
                if (paramType.equalsIgnoreCase("file") || paramType.equalsIgnoreCase("XMLFile") || paramType.equalsIgnoreCase("directory") ||
                        thisParam.isPerturbable()) {
                    jPanelParam.setLayout(new GridLayoutVariable(1,3));
                } else {
                    jPanelParam.setLayout(new GridLayout(1,2));
                }
                JLabel paramLabel = new JLabel();         
                paramLabel.setText(paramName);
                paramLabel.setMinimumSize(new Dimension(125,10));
                paramLabel.setPreferredSize(new Dimension(125,10));
                JTextField paramValue = new JTextField();
                paramValue.setMinimumSize(new Dimension(138,10));
                paramValue.setPreferredSize(new Dimension(138,10));                
                // Without a default value, the field shows the parameter's type name as a hint,
                // and that text is what gets used if the user leaves it unchanged.
                if(defaultValue == null)    
                    paramValue.setText(paramType);
                else                                    
                    paramValue.setText(defaultValue);
                jPanelParam.add(paramLabel);
                jPanelParam.add(paramValue);
                if (paramType.equalsIgnoreCase("file")) {
                    // The text field is narrowed from 138 to 110 pixels to leave room for the
                    // 15-pixel button in the third column.
                    paramValue.setMinimumSize(new Dimension(110,10));
                    paramValue.setPreferredSize(new Dimension(110,10));
                    JButton jButtonFile = new JButton();
                    jButtonFile.setText("...");
                    // The listener gets the text field so that it can write the chosen path back
                    // into the row.
                    FileButtonMouseListener fbl = new FileButtonMouseListener(this, paramValue);
                    jButtonFile.addMouseListener(fbl);
                    jButtonFile.setMinimumSize(new Dimension(15,10));
                    jButtonFile.setPreferredSize(new Dimension(15,10));
                    jPanelParam.add(jButtonFile);                
                } else if (paramType.equalsIgnoreCase("directory")) {
                    paramValue.setMinimumSize(new Dimension(110,10));
                    paramValue.setPreferredSize(new Dimension(110,10));
                    JButton jButtonDir = new JButton();
                    jButtonDir.setText("...");
                    DirectoryButtonMouseListener fbl = new DirectoryButtonMouseListener(this, paramValue);
                    jButtonDir.addMouseListener(fbl);
                    jButtonDir.setMinimumSize(new Dimension(15,10));
                    jButtonDir.setPreferredSize(new Dimension(15,10));
                    jPanelParam.add(jButtonDir);                  
                } else if (paramType.equalsIgnoreCase("XMLFile")) {
                    paramValue.setMinimumSize(new Dimension(110,10));
                    paramValue.setPreferredSize(new Dimension(110,10));
                    JButton jButtonDir = new JButton();
                    jButtonDir.setText("...");
                    XMLFileParamMouseButtonListener fbl = new XMLFileParamMouseButtonListener(this, paramValue);
                    jButtonDir.addMouseListener(fbl);
                    jButtonDir.setMinimumSize(new Dimension(15,10));
                    jButtonDir.setPreferredSize(new Dimension(15,10));
                    jPanelParam.add(jButtonDir);                    
                } else if (thisParam.isPerturbable()) {
                    paramValue.setMinimumSize(new Dimension(110,10));
                    paramValue.setPreferredSize(new Dimension(110,10));                    
                    JButton jButtonPerturbate = new JButton();
                    ImageIcon screwdriver = new ImageIcon(perturbateButtonIcon);
                    jButtonPerturbate.setIcon(screwdriver);
                    jButtonPerturbate.setDisabledIcon(screwdriver);
                    jButtonPerturbate.setPressedIcon(screwdriver);
                    jButtonPerturbate.setSelectedIcon(screwdriver);
                    jButtonPerturbate.setDisabledSelectedIcon(screwdriver); 
                    //BUTTON
                    jButtonPerturbate.addMouseListener(new PerturbateButtonMouseListener(thisParam, paramValue));
                    jButtonPerturbate.setMinimumSize(new Dimension(15,10));
                    jButtonPerturbate.setPreferredSize(new Dimension(15,10));
                    jPanelParam.add(jButtonPerturbate);
                }  
                jPanelParam.setPreferredSize(new Dimension(280,5));
                pPanel.add(jPanelParam);
                // Only the widget is stored; its text is read later by the combination thread, not
                // here.
                selPars.put(thisParam, paramValue);
                selectedMethParams.put(thisParam, paramValue);
            }
    }
    
    /**
     * Window widgets created by myInitComponents; as fields they are written along with the frame
     * when a session is saved.
     */
    private JButton jButton1;
    private JButton jButton2;
    private JLabel jLabel1;
    private JMenu jMenu1;
    private JMenuBar jMenuBar1;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JMenuItem jMenuItem3;
    private JPanel jPanel1;
    private JTabbedPane jTabbedPane1;
    private JLabel statusBar;
    
    /**
     * Builds the fixed part of the window: the tab pane later filled by myInit, the button row,
     * the Session menu and a status bar showing the method ID.
     */
    private void myInitComponents() {

        jTabbedPane1 = new JTabbedPane();
        jPanel1 = new JPanel();
        jButton1 = new JButton();
        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu();
        jMenuItem1 = new JMenuItem();
        jMenuItem2 = new JMenuItem();
        jMenuItem3 = new JMenuItem();
        jButton2 = new JButton();
        jLabel1 = new JLabel();
        
        this.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        
        jButton1.setText("Combine metadata");
        jPanel1.add(jButton1);
        
        jLabel1.setText("or");
        jPanel1.add(jLabel1);
        
        jButton2.setText("Go back");
        jPanel1.add(jButton2);

        jMenu1.setText("Session");        
        
        jMenuItem1.setText("Save as");
        jMenuItem1.addActionListener(new MyActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        
        jMenuItem3.setText("Save");
        // fileLocation is always null during construction, so "Save" starts disabled until "Save
        // as" or "Open" has set a path.
        if(fileLocation == null)
            jMenuItem3.setEnabled(false);
        jMenuItem3.addActionListener(new MyActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jMenuItem3ActionPerformed(evt);
            }
        });        

        jMenuItem2.setText("Open");
        jMenuItem2.addActionListener(new MyActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });        
        
        jMenu1.add(jMenuItem2);
        jMenu1.add(jMenuItem1);
        jMenu1.add(jMenuItem3);

        jMenuBar1.add(jMenu1);

        this.setJMenuBar(jMenuBar1);       
        
        // Stacks the tabs, the button row, a spacer and the status bar vertically in the order
        // they are added below.
        BoxLayout bl = new BoxLayout(this.getContentPane(), BoxLayout.PAGE_AXIS);
        this.setLayout(bl);
        this.add(jTabbedPane1);
        this.add(jPanel1);
        JPanel statusPanel = new JPanel();
        JPanel whiteSpace = new JPanel();   
        
        BorderLayout statusLayout = new BorderLayout();
        statusPanel.setLayout(statusLayout);       
        whiteSpace.setSize(100, 30);
        Border grayBorder = BorderFactory.createMatteBorder(2, 0, 0, 0, Color.GRAY);
        statusPanel.setBorder(grayBorder);
        statusBar = new JLabel();
        // Reads the method set by the constructor before this method runs; without it this line
        // would fail with a null reference.
        statusBar.setText(" "+methodWithParameters.getMethodID());
        statusBar.setFont(new Font("Dialog", Font.PLAIN, 11));
        statusPanel.add(statusBar);
        this.add(whiteSpace);
        this.add(statusPanel);
        
        pack();
    }
    
    /**
     * Reads a saved frame from a file the user picks and, if that succeeds, hides this window and
     * shows the loaded one with its own widgets and entered values.
     */
    private void jMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {
        String path = System.getProperty("user.home");
        // The user named "demouser" always starts in a fixed sessions directory instead of the
        // home directory.
        if (System.getProperty("user.name").equalsIgnoreCase("demouser")) {
            path = "/home/demouser/test/sessions";
        }            
        JFileChooser fc = new JFileChooser(path);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileFilter ff = new FileFilter() {
            public boolean accept(File f) {
                // Accepts directories, files without any dot, and files whose name contains
                // ".mem". Example: "run.mem" and "notes" are shown, "run.txt" is hidden.
                if (f.isFile() && (f.getName().contains(".")) && 
                    (f.getName().contains(".mem") == false)) {
                    return false;
                }
                else
                    return true;
            }

            public String getDescription() {
                return "cometa files";
            }
        };        
        fc.addChoosableFileFilter(ff);        
        int returnVal = fc.showOpenDialog(this.getParent());
        ObjectInputStream in = null;
        FileInputStream fis = null;
        Parameters p = null;
        // Cancelling the dialog leaves p null, so the current window stays visible.
        if (fc.getSelectedFile() != null) {
            String file = fc.getSelectedFile().toString();
            if (file != null && returnVal == JFileChooser.APPROVE_OPTION) {
                try {
                    fis = new FileInputStream(file);
                    in = new ObjectInputStream(fis);
                    // A session holds only the window's own classes and the Swing, AWT and core classes it is made of.
                    in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                            "cometa.**;java.awt.**;javax.swing.**;java.lang.*;java.util.*;java.text.*;java.beans.PropertyChangeSupport;!*"));
                    // The cast fails with ClassCastException when the file holds some other
                    // allowed object; that case joins the I/O and class errors in the catch below.
                    p = (Parameters) in.readObject();
                    in.close();
                    // The loaded frame remembers where it came from, so its own "Save" item can
                    // now write back to the same file.
                    p.fileLocation = file;
                    p.jMenuItem3.setEnabled(true);
                    Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("CET"));
                    String hour = String.format("%02d", rightNow.get(Calendar.HOUR_OF_DAY));
                    String min = String.format("%02d", rightNow.get(Calendar.MINUTE));
                    // The method ID comes from this window's method, not from the loaded frame's;
                    // the time is the current hour and minute in the CET zone, each padded to two
                    // digits, such as [09:05].
                    p.statusBar.setText(" " + methodWithParameters.getMethodID() + " - Saved " + "[" + hour + ":" + min + "]");                    
                } catch (IOException | ClassNotFoundException | ClassCastException ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(this, "The session could not be opened.", "cometa", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Closing the file stream here also covers the case where readObject threw
                    // before in.close() ran.
                    close(fis);
                }
            }
        }
        if (p != null) {
            this.setVisible(false);
            p.setVisible(true);            
        }         
    }
    
    /**
     * Serializes this whole frame to a file the user chooses and from then on treats that file as
     * the session's location.
     */
    private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {
        String path = System.getProperty("user.home");
        if (System.getProperty("user.name").equalsIgnoreCase("demouser")) {
            path = "/home/demouser/test/sessions";
        }        
        JFileChooser f = new JFileChooser(path);
        f.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int returnVal = f.showSaveDialog(this.getParent());
        if (f.getSelectedFile() != null && returnVal == JFileChooser.APPROVE_OPTION) {
            String file = f.getSelectedFile().toString();
            if (file != null) {                
                FileOutputStream fos = null;
                ObjectOutputStream out = null;
                try {
                    // The suffix is added only when the name does not already contain ".mem"
                    // anywhere. Example: "session" becomes "session.mem", while "a.mem.bak" is
                    // kept as typed.
                    if(file.contains(".mem") == false) {
                        file += ".mem";
                    }
                    fos = new FileOutputStream(file);
                    out = new ObjectOutputStream(fos);
                    out.writeObject(this);
                    out.close(); 
                    // Set only after a successful write, so a failed save keeps the previous
                    // location and "Save" state.
                    fileLocation = file;
                    jMenuItem3.setEnabled(true);
                    Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("CET"));
                    String hour = String.format("%02d", rightNow.get(Calendar.HOUR_OF_DAY));
                    String min = String.format("%02d", rightNow.get(Calendar.MINUTE));
                    statusBar.setText(" " + methodWithParameters.getMethodID() + " - Saved " + "[" + hour + ":" + min + "]");
                } catch (IOException ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(this, "The session could not be saved.", "cometa", JOptionPane.ERROR_MESSAGE);
                } finally {
                    close(fos);
                }                
            }
        }                   
    }
    
    /**
     * Overwrites the remembered session file with the current frame without asking for a path;
     * while fileLocation is null nothing happens.
     */
    private void jMenuItem3ActionPerformed(java.awt.event.ActionEvent evt) {
        String file = null;
        if (fileLocation != null) {
            file = fileLocation;
            if (file != null) {                
                FileOutputStream fos = null;
                ObjectOutputStream out = null;
                try {
                    // Only a path that was opened rather than saved can lack the suffix, since
                    // "Save as" always stores it with ".mem".
                    if(file.contains(".mem") == false) {
                        file += ".mem";
                    }                    
                    fos = new FileOutputStream(file);
                    out = new ObjectOutputStream(fos);
                    out.writeObject(this);
                    out.close();   
                } catch (IOException ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(this, "The session could not be saved.", "cometa", JOptionPane.ERROR_MESSAGE);
                } finally {
                    close(fos);
                }                
            }
        }                   
    }
     
    /** Closes a session file's stream after a failed read or write too. */
    private static void close(Closeable stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the combination away from the event thread: it copies every widget's text into its
     * parameter, resolves the product type of each observation and then calls the combination
     * engine.
     */
    private class CombineMetadataThread extends Thread {
        
        /**
         * This field is initialised from the outer window's map of the same name, which also holds
         * the observation parameters.
         */
        private HashMap<SimpleParam, Object> selectedMethParams;
        private ExecutionProgress progressWindow;

        public CombineMetadataThread(HashMap<SimpleParam, Object> selectedMethParams, ExecutionProgress progressWindow) {
            this.selectedMethParams = selectedMethParams;
            this.progressWindow = progressWindow;
        }

        public void run() {
            try {
                // Waiting on a new local object that no one notifies simply pauses the thread for
                // about three seconds before any value is read.
                Object o = new Object();
                synchronized(o) {
                    try {
                        o.wait(3000);
                    } catch (InterruptedException iex) {
                        iex.printStackTrace();
                    }
                }
                // One MetadataDB is used both for the product lookups below and by the combination
                // engine, so both see the same database.
                MetadataDB comm = new MetadataDB();
                Set<Method.Parameters.Observation> obsKeys = selectedObsParams.keySet();
                Iterator<Method.Parameters.Observation> oi = obsKeys.iterator();
                while(oi.hasNext()) {
                    Method.Parameters.Observation thisObs = oi.next();
                    // The same zero-based index that built the runtime parameter's name in myInit,
                    // so the name comparison below matches only that observation's own combo box.
                    int obsIndex = obs.indexOf(thisObs);
                    HashMap<SimpleParam, Object> theseParams = selectedObsParams.get(thisObs);
                    Set<SimpleParam> obsParams = theseParams.keySet();
                    Iterator<SimpleParam> pi = obsParams.iterator();
                    while(pi.hasNext()) {
                        SimpleParam thisParam = pi.next();
                        Object currentParamValue = theseParams.get(thisParam);
                        if(currentParamValue instanceof JTextField) {
                            JTextField text = (JTextField)currentParamValue;
                            thisParam.setValue(text.getText());
                        } else if(currentParamValue instanceof JComboBox) {
                            JComboBox box = (JComboBox)currentParamValue;
                            String paramName = thisParam.getName();                        
                            if(paramName.equals("Observation" + obsIndex + "RuntimeProductType")) {
                                String baseName = box.getSelectedItem().toString();
                                //FIRST LETS GET THE PRODUCT THAT ALREADY EXIST THEREFORE IS NOT A DUMMY
                                thisObs.setObservationType(comm.getProductObjectWithID(baseName, false));
                                //WE ALSO NEED TO SET THE DATA FEATURES WITH THE PARAMETERS INHERITED FROM THE ALREADY EXISTENT BASENAME PRODUCT
                                Product.DataFeatures df = thisObs.getObservationType().getDataFeatures();
                                // The observation type's data features get the parameter list
                                // returned by inherit(), taken from the selected product.
                                List<Product.DataFeatures.DataParam> dp = df.inherit();
                                df.setDataParam(dp);
                            } else {
                                thisParam.setValue(box.getSelectedItem().toString());
                            }
                        }
                    }
                }
                
                // Since layoutParameters put observation parameters into this map as well, their
                // text fields are copied a second time here, together with the method's own
                // parameters.
                Set<SimpleParam> methParamsSet = selectedMethParams.keySet();
                Iterator<SimpleParam> methParams = methParamsSet.iterator();
                while(methParams.hasNext()) {
                    SimpleParam thisParam = methParams.next();
                    Object currentParamValue = selectedMethParams.get(thisParam);
                    if(currentParamValue instanceof JTextField) {
                        JTextField text = (JTextField)currentParamValue;
                        thisParam.setValue(text.getText());
                    } else if(currentParamValue instanceof JComboBox) {
                        JComboBox box = (JComboBox)currentParamValue;
                        thisParam.setValue(box.getSelectedItem().toString());
                    }
                }
                
                System.out.println("Start combination");
                CombinationEngine ce = new CombinationEngine(comm);
                // The method object carries all the values just set, because the parameters
                // updated above belong to it and its observations.
                ce.combineMetadata(methodWithParameters);                
            }  catch(Exception ex) {
               JOptionPane.showMessageDialog(null, "Sorry! There was an error.\nPlease try again.", "cometa", JOptionPane.ERROR_MESSAGE);
               ex.printStackTrace();
            } finally {
               // Runs on success and on failure alike, so the progress window always closes and
               // the application always restarts.
               progressWindow.stop();                
               Cometa.restart();               
            }
        }
    }      
}
