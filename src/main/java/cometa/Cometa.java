package cometa;

import cometa.exist.MetadataDB;
import cometa.gui.MethodSelection;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * The class <code>Cometa</code> launches the application.
 * It retrieves all methods from the metadata database
 * and shows the <code>MethodSelection</code> panel.
 * @see MethodSelection
 */
public class Cometa
{
    private static MethodSelection ms;
    private static MetadataDB comm;
    private static ArrayList<String> allMethods;


    /**
     * Creates a new instance of <code>Cometa</code>.
     */
    public Cometa()
    {
        comm = new MetadataDB();
        allMethods = comm.getAllMethods();

        // Create the GUI panels
        ms = new MethodSelection(allMethods, comm);
    }


    /**
     *  Shows the method selection panel again.
     */
    public static void restart()
    {
        ms.setVisible(true);
    }

    
    /**
     * Launches the application.
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {

        try
        {
            new Cometa();
            restart();
        }
        catch (Exception ex)
        {
            // Something has gone seriously wrong
            JOptionPane.showMessageDialog(null,
                    "Sorry! There was an error.\nPlease try again.",
                    "cometa", JOptionPane.WARNING_MESSAGE);
            ex.printStackTrace();
        }
    }

}
