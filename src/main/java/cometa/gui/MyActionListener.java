package cometa.gui;

import java.awt.event.ActionListener;
import java.io.Serializable;

/**
 * An action listener that can be saved with a session.
 */
public abstract class MyActionListener implements ActionListener, Serializable {
}
