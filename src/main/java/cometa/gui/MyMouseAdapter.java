package cometa.gui;

import java.awt.event.MouseAdapter;
import java.io.Serializable;

/**
 * A mouse adapter that can be saved with a session.
 */
public class MyMouseAdapter extends MouseAdapter implements Serializable {
}
