/*
 * Shows a small window where the user enters a lower bound, an upper bound and a step width for
 * one SimpleParam, and writes them into that parameter when OK is clicked. The constructor builds
 * the components, then fills the three fields from the parameter if it is already perturbated. The
 * click handler parses the fields and stores either the parsed values or zeros. It also toggles
 * the editability of a text field passed in by the caller: that field is locked when a full range
 * is stored and unlocked when the range is reset.
 */
package cometa.gui;

import cometa.translator.method.SimpleParam;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 *
 * GUI dialog for parameter perturbation.
 */
public class PerturbateDialog
    extends JFrame {
    /**
     * The parameter being edited; the click handler writes its range and step straight into it, so
     * the caller sees the change without any return value.
     */
    private SimpleParam parameter;
    /**
     * Field owned by the calling window; this dialog only switches it between editable and
     * read-only.
     */
    private JTextField fieldToDeactivate;
    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JTextField jTextField1;
    private JTextField jTextField2;
    private JTextField jTextField3;

    public PerturbateDialog(SimpleParam param, JTextField fieldToDeactivate) {
        this.parameter = param;
        this.fieldToDeactivate = fieldToDeactivate;
        // The components must exist before the label and fields below are filled, since
        // initComponents creates them.
        initComponents();
        this.setLocation(300,200);
        jLabel1.setText(parameter.getName());
        // A parameter that is not perturbated leaves all three fields empty, so clicking OK at
        // once resets its range to zeros.
        if (parameter.isPerturbated()) {
            Double from = parameter.getRangeFrom();
            Double to = parameter.getRangeTo();
            Double step = parameter.getStep();
            jTextField1.setText(from.toString());
            jTextField2.setText(to.toString());
            jTextField3.setText(step.toString());
        }
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jTextField1 = new JTextField();
        jTextField2 = new JTextField();
        jTextField3 = new JTextField();
        jButton1 = new JButton();

        setTitle("Perturbate");

        // The placeholder is overwritten with the parameter's name by the constructor.
        jLabel1.setText("jLabel1");

        jLabel2.setText("Lower bound");

        jLabel3.setText("Upper bound");

        jLabel4.setText("Steps width");

        jTextField1.setMinimumSize(new Dimension(20, 20));

        jButton1.setText("OK");
        jButton1.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jButton1MouseClicked(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The three fields share one non-resizable column whose width follows jTextField1's
        // preferred 60 pixels, and the OK button sits to their right after a gap of at least 30
        // pixels.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel1)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabel2)
                            .add(jLabel3)
                            .add(jLabel4))
                        .add(27, 27, 27)
                        .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                            .add(jTextField3)
                            .add(jTextField2)
                            .add(jTextField1, GroupLayout.DEFAULT_SIZE, 60, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.RELATED, 30, Short.MAX_VALUE)
                        .add(jButton1)))
                .addContainerGap())
        );
        // Each label shares a baseline with its field, while the button is placed by a separate
        // trailing group with fixed gaps, so it does not line up with any row.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(jTextField3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(18, Short.MAX_VALUE))
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
            .addContainerGap(52, Short.MAX_VALUE)
            .add(jButton1)
            .add(46, 46, 46))
        );

        pack();
    }

    private void jButton1MouseClicked(MouseEvent evt) {
        // An empty field skips parsing and goes straight to the reset branch at the end.
        if(!jTextField1.getText().isEmpty() && !jTextField2.getText().isEmpty() && !jTextField3.getText().isEmpty()){
        Double from = null, to = null, step = null;
            // A parse failure stops at that field and is swallowed, leaving it and any later
            // values null; for example "0", "1,5" and "0.1" parse only the lower bound, which
            // leads to the reset branch.
            try{from = Double.parseDouble(jTextField1.getText());
                to = Double.parseDouble(jTextField2.getText());
                step = Double.parseDouble(jTextField3.getText());
            }catch(Exception e){}
        // Values are stored only when all three parsed; for example "0", "10" and "0.5" give a
        // range from 0.0 to 10.0 with step 0.5, and the caller's field is locked.
        if(from != null && to != null && step != null){
               this.parameter.setRangeFrom(from);
               this.parameter.setRangeTo(to);
               this.parameter.setStep(step);
               fieldToDeactivate.setEditable(false);}
        else{fieldToDeactivate.setEditable(true);
        this.parameter.setRangeFrom(0.0);
        this.parameter.setRangeTo(0.0);
        this.parameter.setStep(0.0);
        }}
        else{fieldToDeactivate.setEditable(true);
        this.parameter.setRangeFrom(0.0);
        this.parameter.setRangeTo(0.0);
        this.parameter.setStep(0.0);
        }
        // The dialog is only hidden, so the same instance keeps its field text if it is shown
        // again.
        this.setVisible(false);
    }
}
