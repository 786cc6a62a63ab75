package dimes.gui.util;

import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Grid arrangements for containers that use a <code>SpringLayout</code>.
 */
public class SpringUtilities
{
	/**
	 * Lays out the first rows*cols components of <code>parent</code> (added row by row) in a
	 * grid where each column is as wide as its widest component and each row as high as its
	 * highest one. The grid starts at (initialX, initialY), the cells are xPad and yPad apart,
	 * and the parent is sized to hold the grid plus one pad on the right and bottom.
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX,
			int initialY, int xPad, int yPad)
	{
		SpringLayout layout = (SpringLayout) parent.getLayout();

		Spring x = Spring.constant(initialX);
		for (int c = 0; c < cols; c++)
		{
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++)
				width = Spring.max(width, getCell(parent, layout, r, c, cols).getWidth());
			for (int r = 0; r < rows; r++)
			{
				SpringLayout.Constraints cell = getCell(parent, layout, r, c, cols);
				cell.setX(x);
				cell.setWidth(width);
			}
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}

		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++)
		{
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++)
				height = Spring.max(height, getCell(parent, layout, r, c, cols).getHeight());
			for (int c = 0; c < cols; c++)
			{
				SpringLayout.Constraints cell = getCell(parent, layout, r, c, cols);
				cell.setY(y);
				cell.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}

		SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
		parentConstraints.setConstraint(SpringLayout.EAST, x);
		parentConstraints.setConstraint(SpringLayout.SOUTH, y);
	}

	private static SpringLayout.Constraints getCell(Container parent, SpringLayout layout,
			int row, int col, int cols)
	{
		return layout.getConstraints(parent.getComponent(row * cols + col));
	}
}
