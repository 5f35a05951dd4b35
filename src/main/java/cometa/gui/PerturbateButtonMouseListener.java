package cometa.gui;

import cometa.translator.method.SimpleParam;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;

import javax.swing.JTextField;

/**
 * Listener of the perturbation button: a click opens the perturbation dialog of the parameter.
 */
public class PerturbateButtonMouseListener extends MouseAdapter implements Serializable {

    private SimpleParam param;
    private JTextField field;

    public PerturbateButtonMouseListener(SimpleParam param, JTextField field) {
        this.param = param;
        this.field = field;
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        new PerturbateDialog(param, field).setVisible(true);
    }
}
