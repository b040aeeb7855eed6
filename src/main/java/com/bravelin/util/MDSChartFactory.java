package com.bravelin.util;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.urls.StandardPieURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.util.TableOrder;

/**
 * Builds charts that JFreeChart's ChartFactory does not offer in the form the reports need.
 */
public class MDSChartFactory {

    /**
     * Creates a chart with one 3D pie per row (or column) of the dataset. Each pie is drawn by the
     * sub-chart returned by the plot's getPieChart(), whose plot is a PiePlot3D; the sub-chart
     * shows the pie's key as its title and has no legend of its own.
     *
     * @param title the chart title, or null for none
     * @param order TableOrder.BY_ROW for a pie per row, BY_COLUMN for a pie per column
     * @param legend whether the chart shows a legend of the pie sections
     * @param tooltips whether the sections get tool tips
     * @param urls whether the sections get URLs for image maps
     */
    public static JFreeChart createMultiplePieChart3D(String title, CategoryDataset dataset, TableOrder order,
            boolean legend, boolean tooltips, boolean urls) {
        if (order == null) {
            throw new IllegalArgumentException("A data extract order is required.");
        }
        MultiplePiePlot plot = new MultiplePiePlot(dataset);
        plot.setDataExtractOrder(order);

        PiePlot3D piePlot = new PiePlot3D(null);
        if (tooltips) {
            piePlot.setToolTipGenerator(new StandardPieToolTipGenerator());
        }
        if (urls) {
            piePlot.setURLGenerator(new StandardPieURLGenerator());
        }
        JFreeChart pieChart = new JFreeChart(piePlot);
        pieChart.removeLegend();
        pieChart.setTitle(new TextTitle("", JFreeChart.DEFAULT_TITLE_FONT.deriveFont(12f)));
        pieChart.setBackgroundPaint(null);
        plot.setPieChart(pieChart);

        JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend);
        ChartFactory.getChartTheme().apply(chart);
        return chart;
    }
}
