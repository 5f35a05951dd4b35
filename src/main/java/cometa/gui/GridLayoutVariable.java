/*
 * Places the parent's components in a grid, filled row by row. Each column is as wide as the
 * widest preferred width of the components in that column, and those widths are scaled to the
 * parent's actual width. Every row gets the same height. The preferred and minimum sizes add up
 * the column widths, and multiply the tallest component's height by the fixed row count.
 */
package cometa.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

/**
 * A grid whose columns are as wide as their widest component's preferred width, shared out in
 * proportion when the container is wider or narrower. Rows share the height equally, as in
 * GridLayout.
 */
public class GridLayoutVariable implements LayoutManager, Serializable {

    private int rows;
    private int cols;

    public GridLayoutVariable(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Component i goes to column i % cols, so cols must be positive. With 3 columns and 5
     * components, components 0 and 3 share column 0, and that column takes the larger of their
     * widths.
     */
    private int[] columnWidths(Container parent, boolean preferred) {
        int[] widths = new int[cols];
        Component[] components = parent.getComponents();
        for (int i = 0; i < components.length; i++) {
            Dimension d = preferred ? components[i].getPreferredSize() : components[i].getMinimumSize();
            widths[i % cols] = Math.max(widths[i % cols], d.width);
        }
        return widths;
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        int width = 0;
        for (int w : columnWidths(parent, preferred)) {
            width += w;
        }
        int height = 0;
        // Height comes from the single tallest component and is multiplied by rows, not by the
        // number of rows the components actually fill.
        for (Component c : parent.getComponents()) {
            Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
            height = Math.max(height, d.height);
        }
        Insets insets = parent.getInsets();
        return new Dimension(width + insets.left + insets.right, height * rows + insets.top + insets.bottom);
    }

    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        int width = parent.getWidth() - insets.left - insets.right;
        // Integer division. Pixels left over below the last row stay empty, and rows must be
        // positive.
        int rowHeight = (parent.getHeight() - insets.top - insets.bottom) / rows;
        int[] widths = columnWidths(parent, true);
        int total = 0;
        for (int w : widths) {
            total += w;
        }
        // Boundaries come from the running sum, so rounding never adds up across columns and the
        // last edge lands exactly at insets.left + width. For widths 125, 110 and 15 in 500
        // pixels, the edges are at 0, 250, 470 and 500 past the left inset.
        int[] x = new int[cols + 1];
        x[0] = insets.left;
        int sum = 0;
        for (int c = 0; c < cols; c++) {
            sum += widths[c];
            // If every preferred width is zero, the columns share the width equally instead of
            // dividing by zero.
            x[c + 1] = insets.left + (total == 0 ? width * (c + 1) / cols : width * sum / total);
        }
        Component[] components = parent.getComponents();
        for (int i = 0; i < components.length; i++) {
            int c = i % cols;
            // The row is i / cols, so components beyond rows * cols are placed below the parent's
            // visible area.
            components[i].setBounds(x[c], insets.top + (i / cols) * rowHeight, x[c + 1] - x[c], rowHeight);
        }
    }
}
