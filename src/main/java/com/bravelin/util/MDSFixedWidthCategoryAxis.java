package com.bravelin.util;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.axis.CategoryLabelWidthType;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.text.TextBlock;
import org.jfree.ui.RectangleEdge;

/**
 * A category axis that reserves room for its labels as if one of them were a given label (the
 * longest label of a set of charts), so that charts drawn side by side or one after another get
 * label areas of the same size and their bars line up.
 */
public class MDSFixedWidthCategoryAxis extends CategoryAxis {
    private String _widestLabel;

    public MDSFixedWidthCategoryAxis(String label, String widestLabel) {
        super(label);
        _widestLabel = widestLabel == null ? "" : widestLabel;
    }

    /**
     * Makes the ticks of the categories as usual, then raises the label size the axis space is
     * reserved for to the size of the widest label, laid out the way a category label would be.
     */
    public List refreshTicks(Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge) {
        List ticks = super.refreshTicks(g2, state, dataArea, edge);
        Plot plot = getPlot();
        if (_widestLabel.length() == 0 || dataArea.getHeight() <= 0 || dataArea.getWidth() <= 0
                || !(plot instanceof CategoryPlot)) {
            return ticks;
        }
        int categoryCount = ((CategoryPlot) plot).getCategoriesForAxis(this).size();
        if (categoryCount == 0) {
            return ticks;
        }
        CategoryLabelPosition position = getCategoryLabelPositions().getLabelPosition(edge);
        float width;
        if (position.getWidthType() == CategoryLabelWidthType.CATEGORY) {
            width = (float) calculateCategorySize(categoryCount, dataArea, edge);
        } else if (RectangleEdge.isLeftOrRight(edge)) {
            width = (float) dataArea.getWidth();
        } else {
            width = (float) dataArea.getHeight();
        }
        TextBlock block = createLabel(_widestLabel, width * position.getWidthRatio(), edge, g2);
        double size;
        if (RectangleEdge.isTopOrBottom(edge)) {
            size = calculateTextBlockHeight(block, position, g2);
        } else {
            size = calculateTextBlockWidth(block, position, g2);
        }
        state.setMax(Math.max(state.getMax(), size));
        return ticks;
    }
}
