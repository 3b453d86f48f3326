// Stand-in for the framework's SpringLayout helper: lays the children of a panel out as a grid
// whose columns and rows are as wide and as tall as their largest cell.
package com.tallezo.mathdoc.dialog;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

public class WmiSpringUtilities {

    private WmiSpringUtilities() {
    }

    /**
     * Lays out the first rows*cols children of parent (which gets a SpringLayout if it has none)
     * row by row, starting at (initialX, initialY) with xPad and yPad between cells.
     */
    public static void makeCompactGrid(Container parent, int rows, int cols,
            int initialX, int initialY, int xPad, int yPad) {
        SpringLayout layout;
        if (parent.getLayout() instanceof SpringLayout) {
            layout = (SpringLayout) parent.getLayout();
        } else {
            layout = new SpringLayout();
            parent.setLayout(layout);
        }
        if (parent.getComponentCount() < rows * cols) {
            throw new IllegalArgumentException("makeCompactGrid: fewer than " + rows * cols + " children");
        }

        Spring x = Spring.constant(initialX);
        for (int c = 0; c < cols; c++) {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++) {
                width = Spring.max(width, layout.getConstraints(cell(parent, r, c, cols)).getWidth());
            }
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints cons = layout.getConstraints(cell(parent, r, c, cols));
                cons.setX(x);
                cons.setWidth(width);
            }
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }

        Spring y = Spring.constant(initialY);
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++) {
                height = Spring.max(height, layout.getConstraints(cell(parent, r, c, cols)).getHeight());
            }
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints cons = layout.getConstraints(cell(parent, r, c, cols));
                cons.setY(y);
                cons.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }

        SpringLayout.Constraints pCons = layout.getConstraints(parent);
        pCons.setConstraint(SpringLayout.SOUTH, y);
        pCons.setConstraint(SpringLayout.EAST, x);
    }

    private static Component cell(Container parent, int row, int col, int cols) {
        return parent.getComponent(row * cols + col);
    }
}
