package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSChartFactory;
import com.bravelin.util.MDSFixedWidthCategoryAxis;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableArray;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.svg.SVGGraphics2D;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.SubCategoryAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.GroupedStackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.KeyToGroupMap;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.CategoryToPieDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;
import org.jfree.util.Rotation;
import org.jfree.util.TableOrder;

/**
 * Creates chart images from CategoryProviders.  
 * <p>
 * This is a rather complicated class due to the fact that JFreeChart doesn't expand
 * beyond support for two levels of data ("categories"); we need to support four
 * (minor category, major category, group category, repeat category).
 */
 
public class CategoryResultsChart {

	private static Logger _logger = LoggerUtils.getLogger(CategoryResultsChart.class);
	private static final float _CATEGORY_MARGIN = 0.20f;
	private static final int _MAX_MAJOR_LABELS_PER_CHART = 18;
	private static final int _BAR_WIDTH = 32;
	
	
		private CategoryResultsContainer _resultsContainer;
		private CategoryProvider[] _categories;
		private _ChartInfo _chartInfo;
		private boolean _isPieChart;
		private Report _report;
		

		/**
		 * @param categoryProviders	an array of CategoryProviders,
		 * ordered from "inside" to "outside"--i.e., from
		 * minor category to repeat category.
		 */
		public CategoryResultsChart(Report report, CategoryResultsContainer resultsContainer, CategoryProvider[] categoryProviders, boolean isPieChart) {
			_report = report;
			_resultsContainer = resultsContainer;
			_categories = categoryProviders;
			_chartInfo = new _ChartInfo(resultsContainer,categoryProviders);
			_isPieChart = isPieChart;
			// Index 0 is minor, 1 major, 2 group and 3 repeat, as _ChartInfo reads them. A null
			// entry marks a level that is not used.
			if (categoryProviders==null || categoryProviders.length!=4) {
				throw new RuntimeException("INTERNAL ERROR: Invalid CategoryProviders array; must contain four elements (repeat, group, major, minor).");
			}
		}


		public NSArray generateImages() {
			return generateImages(false);
		}


		/**
		 * Make the x and y axes all roughly match (they'll differ in the actual labels, but we
		 * want maximum and interval values to be the same).
		 * <p>
		 * PIE CHARTS: no need to adjust value axes, because such charts don't have rectangular axes.
		 * <p>
		 * NOTE that this also sets up the values in the charts to have the proper formats.
		 * @param charts	an array of JFreeCharts
		 * @param valueFormat the NumberFormat to use to format the values on the axes, and the value
		 * labels.  Null will indicate no formatter.
		 */
		private void _normalizeAxes(NSArray charts, NumberFormat valueFormat) {

			// getCategoryPlot and the NumberAxis casts below apply only to bar charts, so pies
			// must leave here.
			if (_isPieChart) { return; /*No need to adjust value axes for pie charts*/ }

			// We need to make two passes through the charts:
			// first, we find the maximum, which we set as the range axis upper bound
			// (and the interval) for all charts;
			double maxRangeUpperBound = 0;
			// and then find the longest category item, which we pad out to for each category axis.
			String longestCategoryLabel = "";
			// The first pass must finish before the second starts, since every chart gets the
			// maximum over all charts.
			Enumeration objEnum = charts.objectEnumerator();
			while(objEnum.hasMoreElements()) {
				JFreeChart chart = (JFreeChart)objEnum.nextElement();

				CategoryPlot plot = chart.getCategoryPlot();
				
				// --> Axis Range
				NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
				double rangeUpperBound = rangeAxis.getRange().getUpperBound();
				if (rangeUpperBound > maxRangeUpperBound) {
					maxRangeUpperBound = rangeUpperBound;
				}
				
				// --> Category Width
				List categories = plot.getCategories();
				Iterator iterator = categories.iterator();
				while(iterator.hasNext()) {
					Comparable category = (Comparable)iterator.next();
					if (category.toString().length() > longestCategoryLabel.length()) {
						longestCategoryLabel = category.toString();
					}
				}
			}
			
			objEnum = charts.objectEnumerator();
			while(objEnum.hasMoreElements()) {
				JFreeChart chart = (JFreeChart)objEnum.nextElement();

				CategoryPlot plot = chart.getCategoryPlot();
				
				// --> Axis Range
				NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
				// The lower bound is always 0 and the upper bound at least 10, so an all-zero
				// chart still has a usable axis. The tick unit set below uses the unfloored
				// maximum.
				rangeAxis.setRange(0, Math.max(10,maxRangeUpperBound));

				// --> Value Labels
				_setValueItemFormatForBarRenderingPlot(maxRangeUpperBound,valueFormat,plot);

				
				// --> Axis Category Widths
				CategoryAxis domainAxis = plot.getDomainAxis();
				if (domainAxis instanceof SubCategoryAxis) { continue; }

				// Every chart is padded to the longest label across all charts, so the bars line
				// up from image to image. This replaces the domain axis set earlier, carrying over
				// only its label text; group charts keep their SubCategoryAxis with the major labels.
				CategoryAxis newDomainAxis = new MDSFixedWidthCategoryAxis(domainAxis.getLabel(),longestCategoryLabel);
				newDomainAxis.setMaximumCategoryLabelLines(2);
				
				plot.setDomainAxis(newDomainAxis);
			}
		}
		
		
		/**
		 * Renders each JFreeChartInfo into image data.  Essentially,
		 * a JFreeChartInfo represents a "mini-chart" for a given range
		 * of data (either the entire range, or major categories A through B).
		 */
		public NSArray _generateImagesFromJFreeChartInfoObjects(NSArray jFreeChartInfoObjects, boolean useSvg) {

			NSMutableArray images = new NSMutableArray();
			Enumeration enumObj = jFreeChartInfoObjects.objectEnumerator();
			while(enumObj.hasMoreElements()) {
				JFreeChartInfo info = (JFreeChartInfo)enumObj.nextElement();
				
				NSData image = useSvg? _svgDataForJFreeChart(info) : _imageDataForJFreeChart(info);
				
				images.addObject(image);
			}
			return images;
		}
		
		/**
		 * Returns an NSArray of NSData objects, each denoting an image
		 * (PNG or SVG) representing a chart of data.
		 */
		 
		public NSArray generateImages(boolean useSvg) {

			// Generate individual JFreeChart objects for all data elements in the repeat category.
			NSMutableArray jFreeChartInfoObjects = new NSMutableArray();
			// The root container is expected to hold one subcontainer per repeat item, and each of
			// those holds group, major and minor containers in turn.
			CategoryResultsSubcategoryContainer rootContainer = (CategoryResultsSubcategoryContainer)_resultsContainer;
			Enumeration objEnum = rootContainer.subCategoryContainers().objectEnumerator();
			while(objEnum.hasMoreElements()) {
				CategoryResultsSubcategoryContainer repeatContainer = (CategoryResultsSubcategoryContainer)objEnum.nextElement();
				jFreeChartInfoObjects.addObjectsFromArray(_generateJFreeChartInfoObjectsForRepeatCatContainer(repeatContainer));
			}
			
			// Set the maximum values and value intervals to be the same for all charts.
			// This will also set the value item format for the charts--i.e. their labels.
			if (jFreeChartInfoObjects.count()>0) {
				// The formats come from the root container's statistics, while each chart's title
				// and initial labels use its repeat item's statistics. valueForKey collects the
				// chart field of every JFreeChartInfo.
				_normalizeAxes((NSArray)jFreeChartInfoObjects.valueForKey("chart"), rootContainer.statistics().valueFormatForChart());
			}
			
			return _generateImagesFromJFreeChartInfoObjects(jFreeChartInfoObjects, useSvg);
		}
		

		private void _addData(DefaultCategoryDataset dataset, Number value, Comparable series, Comparable category) {
				dataset.addValue(value, series, category);
				_logger.debug("Added value " + value + " to series '" + series + "', cat '" + category + "'");
		}

		
		public NSArray _generateJFreeChartInfoObjectsForRepeatCatContainer(CategoryResultsSubcategoryContainer repeatCatContainer) {

			NSMutableArray infoObjects = new NSMutableArray();
			
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			KeyToGroupMap groupMap = null;
			boolean isSplitChart = false;
			NSMutableArray majorLabels = null;
			
			// Iterate over the group containers.
			Enumeration groupEnum = repeatCatContainer.subCategoryContainers().objectEnumerator();
			while (groupEnum.hasMoreElements()) {
				CategoryResultsSubcategoryContainer groupCatContainer = (CategoryResultsSubcategoryContainer)groupEnum.nextElement();
				String groupName = (groupCatContainer.categoryItem()==null)? "" : groupCatContainer.categoryItem().label();
				
				// majorLabels restarts for each group, while the dataset and group map carry on
				// across the groups of the same repeat item.
				majorLabels = new NSMutableArray();
				int majorLabelCount = 0;
				int adjustedMaxMajorLabelsPerChart = _MAX_MAJOR_LABELS_PER_CHART;
				if (_chartInfo.isMinorCatChart()) {
					// Set the adjusted max labels; the # of minor titles eats up screen real estate, of course.
					int minorTitlesCount = _chartInfo.accessor().minorTitles().count();
					// Each two minor titles beyond eight take one major label off the per-chart
					// limit. With 20 minor titles, (20-8)/2 = 6, so a chart holds 18 - 6 = 12
					// majors. Nine or fewer minor titles take nothing off.
					adjustedMaxMajorLabelsPerChart = adjustedMaxMajorLabelsPerChart - Math.max(0, (minorTitlesCount-8)/2);
					// The limit never drops below four. That floor is reached at 36 minor titles,
					// where 18 - 14 = 4.
					adjustedMaxMajorLabelsPerChart = Math.max(4, adjustedMaxMajorLabelsPerChart);
				}
				
				// Iterate over the major category containers.
				Enumeration majorEnum = groupCatContainer.subCategoryContainers().objectEnumerator();
				while (majorEnum.hasMoreElements()) {
					CategoryResultsSubcategoryContainer majorCatContainer = (CategoryResultsSubcategoryContainer)majorEnum.nextElement();
					String majorCatName = (majorCatContainer.categoryItem()==null)? "" : majorCatContainer.categoryItem().label();

					majorLabelCount++;
					// Pie charts are never split. Once a bar chart splits, isSplitChart stays true
					// for every later chart of this repeat item, including the final one.
					if (  !_isPieChart && (majorLabelCount > adjustedMaxMajorLabelsPerChart) ) {
						// Finish this chart, and start up a new one.
						isSplitChart = true;
						majorLabelCount = 1;
						// The chart is flushed before the current major item is added, so that
						// item opens the next chart. The group map is not renewed, so all charts
						// of this repeat item share it.
						infoObjects.addObject(_jFreeChartInfoForValues(repeatCatContainer, majorLabels, dataset, groupMap, isSplitChart));
						majorLabels = new NSMutableArray();
						dataset = new DefaultCategoryDataset();
					}


					majorLabels.addObject(majorCatName);
					
					String key = null;
					String series = null;
					String cat = null;
					
					// 1. Create the KeyToGroupMap, if not yet created (the keys
					// are mapped to their groups during iteration in the code below)
					if (groupMap==null && _chartInfo.isGroupChart()) {
						// The first major item name becomes the map's default group. The group
						// branches below call mapKeyToGroup without a null check, so they rely on
						// this map having been created first.
						groupMap = new KeyToGroupMap(majorCatName);
					}
					
					
					// 2. Add values; the dataset and KeyToGroupMap are populated at this time.
					if (_chartInfo.isMajorCatChart() && (_isPieChart || !_chartInfo.isMinorCatChart())) {
						Number value = majorCatContainer.statistics().valueForChart();
						if (!_chartInfo.isGroupChart()) {
							series = _chartInfo.majorCategory().name();
							cat = majorCatName;
							_addData(dataset, value, series, cat);
						} else {
							key = majorCatName;
							cat = groupName;
							// For pies the row key becomes the group name and the column becomes
							// the major name. The multiple pie chart reads by row, so it draws one
							// pie per group with one slice per major item.
							if (_isPieChart) { // transpose
								String temp = key;
								key = cat;
								cat = temp;
							}
							_addData(dataset, value, key, cat);
							groupMap.mapKeyToGroup(key,majorCatName);
							_logger.debug("Added key '" + key + "' to group '" + majorCatName);
						}
					} else if (_chartInfo.isMinorCatChart()) {
						// Iterate over minor category containers.
						Enumeration minorEnum = majorCatContainer.subCategoryContainers().objectEnumerator();
						while (minorEnum.hasMoreElements()) {
							CategoryResultsObjectContainer minorCatContainer = (CategoryResultsObjectContainer)minorEnum.nextElement();
							String minorCatName = (minorCatContainer.categoryItem()==null)? "" : minorCatContainer.categoryItem().label();
							
							Number value = minorCatContainer.statistics().valueForChart();
							if (!_chartInfo.isGroupChart()) {
								series = minorCatName;
								cat = (_chartInfo.isMajorCatChart())? majorCatName : _chartInfo.minorCategory().name();
							_addData(dataset, value, series, cat);
							} else {
								// add major/minor combo
								series = ((_chartInfo.isMajorCatChart())? majorCatName + " " : "") + minorCatName;
								cat = groupName;
								_addData(dataset, value, series, cat);
								groupMap.mapKeyToGroup(series,majorCatName);
								_logger.debug("Added key '" + series + "' to group '" + majorCatName + "'");
							}
						}
					}
				} // end iteration over major category containers
			} // end iteration over group containers

			// Whatever was collected after the last split becomes the last chart. When no split
			// happened, that is everything.
			infoObjects.addObject(_jFreeChartInfoForValues(repeatCatContainer,majorLabels,dataset,groupMap, isSplitChart));
			
			return infoObjects;
		}
		
		
		private JFreeChartInfo _jFreeChartInfoForValues(CategoryResultsSubcategoryContainer repeatCatContainer, NSArray majorLabels, DefaultCategoryDataset dataset, KeyToGroupMap groupMap, boolean isSplitChart) {
					
			String catLabel =	  (_chartInfo.isMajorCatChart())? _chartInfo.majorCategory().name() :
								  (_chartInfo.isMinorCatChart())? _chartInfo.minorCategory().name() : "";

			// With group "Site" and major "Month", the axis label reads "Site / Month". With
			// neither major nor minor, it ends in "/ ".
			if (_chartInfo.isGroupChart()) { catLabel = _chartInfo.groupCategory().name() + " / " + catLabel; }

			String valueLabel = repeatCatContainer.statistics().valueLabelForChart();
			NumberFormat valueFormat = repeatCatContainer.statistics().valueFormatForChart();
			// Unlike the group and major items, the repeat item is not null-checked here, so a
			// repeat chart expects one.
			String chartTitle = (_chartInfo.isRepeatChart())? repeatCatContainer.categoryItem().label() + " " + valueLabel : valueLabel;


			JFreeChartInfo info = new JFreeChartInfo();
			info.isSplitChart = isSplitChart;
			info.chart = _createChartForDataset(chartTitle, catLabel, valueLabel, valueFormat, dataset, groupMap, majorLabels);
			info.dataset = dataset;
			info.groupMap = groupMap;

			return info;
		}


		/**
		 * Returns the largest sum of the values of a single column over all rows.
		 */
		private double _getMaxColumnTotal(CategoryDataset dataset) {
			List rowKeys = dataset.getRowKeys();
			List columnKeys = dataset.getColumnKeys();
			
			double datasetMax = 0;
			Iterator colIter = columnKeys.iterator();
			while(colIter.hasNext()) {
				Comparable colKey = (Comparable)colIter.next();
				double colTotal = 0;
				Iterator rowIter = rowKeys.iterator();
				while(rowIter.hasNext()) {
					Comparable rowKey = (Comparable)rowIter.next();
					colTotal += dataset.getValue(rowKey,colKey).floatValue();
				}
				datasetMax = (colTotal > datasetMax)? colTotal : datasetMax;
			}
			
			return datasetMax;
		}


		/**
		 * Returns a Dimension representing the height and width of the
		 * supplied chart (in pixels).
		 */
		private Dimension _dimensionForJFreeChart(JFreeChartInfo info) {

			Dimension dim = new Dimension(0,0);

			// Determine the # of rows and columns in the dataset.
			float numColumns = info.dataset.getColumnCount();

			// Account for groups (we want to resize the graph based on the # of categories).
			if (_chartInfo.isGroupChart()) {
				if(info.groupMap==null) { return dim; }
				// Each group adds one extra slot: 3 columns in 4 groups count as (3 + 1) * 4 = 16.
				// A group chart with no group map gets a 0x0 size.
				numColumns = (numColumns + 1) * info.groupMap.getGroupCount();
			}
			
			int numRows = info.dataset.getRowKeys().size();

			int legendHeight = 0;
			if (!_isPieChart && _chartInfo.isMinorCatChart()) {

				// Estimate the legend height as 15 pixels per legend item.
				LegendTitle legendTitle = info.chart.getLegend();
				LegendItemSource[] sources = legendTitle.getSources();
				int totalItems = 0;
				for (int i=0; i<sources.length; i++) {
					totalItems += sources[i].getLegendItems().getItemCount();
				}
				legendHeight = totalItems * 15;
				_logger.debug("  chart.getLegend().getItemContainer().getHeight() = " + (int) info.chart.getLegend().getItemContainer().getHeight());
			}
			_logger.debug("CategoryResultsChart._imageDataForJFreeChart(): " 
													+ "legendHeight: " + legendHeight 
													+ " numRows: " + numRows 
													+ " numColumns: " + numColumns );
			_logger.debug("   CategoryDataset.getColumnCount() = " + info.dataset.getColumnCount());
			_logger.debug("   KeyToGroupMap.getGroupCount() = " + ((info.groupMap==null)?"N/A":""+info.groupMap.getGroupCount()));
			
			// Pie charts are laid out two per row (we only scale the height).
			int numPieRows = (int)Math.ceil(numRows/2.0);
			_logger.debug("   numRows = " + numRows + " numPieRows = " + numPieRows);

			int width = 600;
			// Pies: 5 rows give 3 pie rows, or 900 pixels. Bars: 5 columns give (1 + 5) * (32 + 5)
			// = 222. At 16 columns the 5-pixel extra is dropped, giving 17 * 32 = 544. The bar
			// minimum is 100, and the legend height is added in both cases.
			int height =  (_isPieChart)? 
					numPieRows*300 + legendHeight :
					(int) Math.max(100,(1f+numColumns) * ( (_BAR_WIDTH+((numColumns>10)?0:5)) )) + legendHeight;	
			return new Dimension(width,height);
		}
		
		
		private NSData _svgDataForJFreeChart(JFreeChartInfo info) {
			ByteArrayOutputStream bos = null;
			NSData data = new NSData();

			Dimension dim = _dimensionForJFreeChart(info);
			
			try {
				bos = new ByteArrayOutputStream();

				Properties p = new Properties();
				
				VectorGraphics g = new SVGGraphics2D(bos, dim);
				g.startExport();
				info.chart.draw(g, new Rectangle2D.Double(0, 0, dim.getWidth(), dim.getHeight()), null);
				g.endExport();

                String str = bos.toString();
                
                // Strip the <desc> element from the generated SVG.
                int startIdx = str.indexOf("<desc");
                int endIdx = str.indexOf("</desc>") + "</desc>".length();
                
                // Removes the text from the first "<desc" up to the end of the first "</desc>".
                str = str.substring(0,startIdx) + str.substring(endIdx);
                
                
				// toString and getBytes both use the platform default charset, so the text
				// round-trips in one encoding.
				data = new NSData(str.getBytes());

			} catch(Exception e) {
				_logger.error("ERROR: " + e,e);

			} finally {
				try { if (bos!=null) { bos.close(); } }
				catch (Exception e) { _logger.error("ERROR while closing output stream: " +e,e); }
			}
			// On any error an empty NSData is returned rather than null, so the image array keeps
			// one entry per chart.
			return data;
		}

		private NSData _imageDataForJFreeChart(JFreeChartInfo info) {
			ByteArrayOutputStream bos = null;
			NSData data = new NSData();

			Dimension dim = _dimensionForJFreeChart(info);
			
			try {
				bos = new ByteArrayOutputStream();
				
				ChartUtilities.writeChartAsPNG(bos, info.chart, (int)dim.getWidth(), (int)dim.getHeight());
				
				data = new NSData(bos.toByteArray());
			} catch(Exception e) {
				_logger.error("ERROR: " + e,e);
			} finally {
				try { if (bos!=null) { bos.close(); } }
				catch (Exception e) { _logger.error("ERROR while closing output stream: " +e,e); }
			}
			return data;
		}


		/**
		 * This method creates the monster chart.
		 * <p>
		 * There is quite a bit of trickiness to this method in order to support
		 * both group and non-group stacked bar charts.
		 *
		 * @param majorCatLabel Label for the main category (e.g. "Month" in:
		 * 							Apr May Jun Jul Aug Sep ...
		 * @param valueFormat the NumberFormat to use to format the values on the axes, and the value
		 * labels.  Null will indicate no formatter.
		 * @param groupMap the KeyToGroupMap that maps keys to the appropriate group(s) to display.
		 * a null value indicates a non-group chart.
		 * @param majorLabels NSArray of String values representing the titles of each column:
		 * 						Apr May Jun Jul ...
		 */
		private JFreeChart _createChartForDataset(String chartTitle, String majorCatLabel, String valueLabel, NumberFormat valueFormat, CategoryDataset dataset, KeyToGroupMap groupMap, NSArray majorLabels) {
			JFreeChart chart = null;

			// Include the legend only for non-pie charts with minor categories.
			boolean includeLegend = _chartInfo.isMinorCatChart() && !_isPieChart;

			if (_isPieChart) {

				PiePlot p;
				Object plot;
				
				if (_chartInfo.isGroupChart()) {
					chart = MDSChartFactory.createMultiplePieChart3D(null, // no title
																		 dataset,
																		 TableOrder.BY_ROW,
																		 includeLegend,  // include legend
																		 true,  // tooltips
																		 false  // URLs?
																		 );
					
					plot = chart.getPlot();
					
					// Get the Pie Plot that describes an individual pie in the group.
					JFreeChart subchart = ((MultiplePiePlot)plot).getPieChart();
					p = (PiePlot)subchart.getPlot();
					
				} else {

					// Row 0 of the dataset becomes the pie, and its columns are the slices; with minor
					// items but no major category, column 0 becomes the pie and its rows are the slices.
					PieDataset pieDataset = new CategoryToPieDataset(dataset, (_chartInfo.isMinorCatChart() && !_chartInfo.isMajorCatChart())? TableOrder.BY_COLUMN : TableOrder.BY_ROW, 0);
					// Slices below 5% of the total are merged into one "Other" slice.
					pieDataset = DatasetUtilities.createConsolidatedPieDataset(pieDataset, "Other", 0.05, 3);
					chart = ChartFactory.createPieChart3D(null, pieDataset, includeLegend, true, false);
					plot = p = (PiePlot)chart.getPlot();
	
				}

				((Plot)plot).setForegroundAlpha(0.6f);
				((Plot)plot).setOutlinePaint(null);

				p.setCircular(true);
				p.setLabelGenerator(valueFormat==null?
										new StandardPieSectionLabelGenerator("{0}: {1} ({2})") :
										new StandardPieSectionLabelGenerator("{0}:\n{1} ({2})", valueFormat, NumberFormat.getPercentInstance()));
				p.setLabelOutlinePaint(null);
				p.setLabelBackgroundPaint(null);
				p.setLabelShadowPaint(null);
				p.setShadowXOffset((double)5f);
				p.setShadowYOffset((double)3f);
				p.setLabelPaint(new Color(0,0,0,0.5f));
				p.setLabelLinkPaint(new Color(0,0,0,0.5f));
				
				p.setInteriorGap(_chartInfo.isGroupChart() ? 0.3d : 0.05d);
				p.setLabelGap(.01d);
				
				p.setIgnoreNullValues(true);
				// Zero and null values get no slice and no label.
				p.setIgnoreZeroValues(true);
				
				p.setMinimumArcAngleToDraw(.01d);
				
				p.setInsets(new RectangleInsets(20,10,10,10));
				
				if (!_chartInfo.isGroupChart()) {
					p.setOutlinePaint(null);
				}
				
				p.setStartAngle(290);
				p.setDirection(Rotation.CLOCKWISE);
				p.setForegroundAlpha(0.5f);



				// Set the colors for each of the sections (index based).
				int numSeries;
				// Section colors are set by index: one per row for minor charts, and one per major
				// column otherwise.
				if (_chartInfo.isMinorCatChart()) {
					numSeries = dataset.getRowKeys().size();
				} else {
					// The number of series we need is going to be the number of columns, which
					// is the same as the number of major cats.
					numSeries = dataset.getColumnKeys().size();
				}
				for (int i=0; i<numSeries; i++) {
					p.setSectionPaint( i, _colorForItemIndex(i) );
				}
				
				
				if ((Object)p instanceof PiePlot3D) {
					((PiePlot3D)(Object)p).setDepthFactor(0.035d);
				}

				p.setNoDataMessage("None.");
				
			} else if (!_chartInfo.isGroupChart()) {
				
				// Create the chart with a CategoryData object
				chart = ChartFactory.createStackedBarChart3D(null, // no title
																	 majorCatLabel, // category axis label
																	 null, // value axis label
												 					 dataset,
																	 PlotOrientation.HORIZONTAL, // orientation
																	 includeLegend,  // include legend
																	 true,  // tooltips
																	 false  // URLs?
																	 );
				CategoryPlot plot = chart.getCategoryPlot();
				plot.setBackgroundPaint(Color.white);
				plot.setDomainGridlinesVisible(false);
				plot.setRangeGridlinesVisible(true);
				plot.setRangeGridlinePaint(Color.lightGray);

				plot.setForegroundAlpha(0.6f);


				// Create the renderer.
				BarRenderer3D renderer = (BarRenderer3D) new StackedBarRenderer3D(5,3);
				renderer.setDrawBarOutline(true);
				renderer.setMaximumBarWidth(0.67d);

				renderer.setItemLabelsVisible(true);

				renderer.setWallPaint(new Color(0.9f, 0.9f, 0.9f, 0.5f));
				renderer.setOutlinePaint(new Color(0.2f, 0.2f, 0.2f, 0.2f));
				
				renderer.setItemLabelGenerator(valueFormat==null?
												new StandardCategoryItemLabelGenerator() :
												new StandardCategoryItemLabelGenerator("{2}", valueFormat));
				
				
				renderer.setItemLabelsVisible(true);
				renderer.setItemLabelPaint(Color.white);
				renderer.setItemLabelFont(new Font(BarRenderer3D.DEFAULT_VALUE_LABEL_FONT.getName(),
												   Font.BOLD,
												   BarRenderer3D.DEFAULT_VALUE_LABEL_FONT.getSize()));
				ItemLabelPosition p = new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER);
				renderer.setPositiveItemLabelPosition(p);
				
				
				
				
				// rows = series (color groupings)
				int numSeries = dataset.getRowKeys().size();
	
				// For our own purposes, we'll have the minor category be the series.
				if (_chartInfo.isMinorCatChart()) {
					numSeries = dataset.getRowKeys().size();
				} else {
					numSeries = dataset.getColumnKeys().size();
				}
				for (int i=0; i<numSeries; i++) {
					renderer.setSeriesPaint( i, _colorForItemIndex(i) );
				}
				
	
					plot.setRenderer(renderer);
	


				// Set the appropriate intervals on the range axis.
				NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();

				// Integer ticks apply until _normalizeAxes sets a fixed tick unit, which it does
				// only when a value format is given.
				rangeAxis.setStandardTickUnits(plot.getOrientation()==PlotOrientation.VERTICAL?
													NumberAxis.createIntegerTickUnits() :
													NumberAxis.createIntegerTickUnits());

			} else {
				
				/// Stacked chart with Groups.
				
				// Create the chart object
				chart = ChartFactory.createStackedBarChart(null, // no title
																	 majorCatLabel, // category axis label
																	 null, // value axis label
																	 dataset,
																	 PlotOrientation.HORIZONTAL, // orientation
																	 includeLegend,  // include legend
																	 true,  // tooltips
																	 false  // URLs?
																	 );
				// Get a handle to the the plot.
				CategoryPlot plot = chart.getCategoryPlot();
				plot.setBackgroundPaint(Color.white);
				plot.setDomainGridlinesVisible(false);
				plot.setRangeGridlinesVisible(true);
				plot.setRangeGridlinePaint(Color.lightGray);
				plot.setForegroundAlpha(0.6f);
				
				// Create the renderer.
				GroupedStackedBarRenderer renderer = new GroupedStackedBarRenderer();
				renderer.setSeriesToGroupMap(groupMap);
	
				renderer.setDrawBarOutline(true);
				renderer.setItemLabelsVisible(true);
				renderer.setOutlinePaint(new Color(0.2f, 0.2f, 0.2f, 0.2f));
				renderer.setItemLabelGenerator(new StandardCategoryItemLabelGenerator());
				renderer.setItemLabelsVisible(true);
				renderer.setItemLabelPaint(Color.white);
				renderer.setItemLabelFont(new Font(GroupedStackedBarRenderer.DEFAULT_VALUE_LABEL_FONT.getName(),
												   Font.BOLD,
												   GroupedStackedBarRenderer.DEFAULT_VALUE_LABEL_FONT.getSize()));
	
				ItemLabelPosition p = new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER);
				renderer.setPositiveItemLabelPosition(p);

				
				int numMajorCats = (_chartInfo.isMajorCatChart())? _chartInfo.accessor().majorTitles().count() : 1;
				int numMinorCats = (_chartInfo.isMinorCatChart())? _chartInfo.accessor().minorTitles().count() : 1;
				
				// The series keys are ordered by major item, then minor item;
				// the color of each series depends only on its minor item:
				//  majorItem1: (minorItem1: color1Index, minorItem2: color2Index)
				//  majorItem2: (minorItem1: color1Index, minorItem2: color2Index)
				for (int cat=0; cat<numMinorCats; cat++) {
					for (int major=0; major<numMajorCats; major++) {
						renderer.setSeriesPaint(cat + (major*numMinorCats),
												_colorForItemIndex(cat));
					}
				}

				plot.setRenderer(renderer);

				// Set the appropriate intervals on the range axis.
				NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
				rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
	
					
				// Create the SubCategoryAxis which allows us
				// to add labels to the category axis.
				SubCategoryAxis domainAxis = new SubCategoryAxis(majorCatLabel);
				
				// Rotate the category labels and set the margin between categories.
				domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
				domainAxis.setCategoryMargin(_CATEGORY_MARGIN);
				
				// Add all of the major labels which are to be used in the charts.
				Enumeration en = majorLabels.objectEnumerator();
				while(en.hasMoreElements()) {
					String label = (String)en.nextElement();
					_logger.debug("CategoryResultsChart._createChartForDataset(): Adding subcategory '" + label + "'...");
					// Pad each label with trailing spaces.
					domainAxis.addSubCategory(label+"  ");
				}
				plot.setDomainAxis(domainAxis);
				
				
				
				// Create the legend items for the minor category names.
				if (includeLegend) {
					// Series keys are major/minor combinations, so a fixed legend lists just the
					// minor titles. Index i gets the same color that the series loop above gives
					// minor item i.
					plot.setFixedLegendItems(_createGroupChartLegendItems(_chartInfo.accessor().minorTitles()));
				}
			}
			
			// Create the subtitle to display
			chart.addSubtitle( new TextTitle(chartTitle + " by " + majorCatLabel) );

			// Add an empty subtitle to force space between title and graph
			chart.addSubtitle( new TextTitle(" ") );
			
			chart.setBackgroundPaint(Color.white);
			
			if (includeLegend) {
				// Set the border, margin and padding for the legend
				LegendTitle legend = chart.getLegend();
	
				legend.setBorder(BlockBorder.NONE);

				legend.setMargin(7, 0, 0, 0);

				legend.setItemLabelPadding(new RectangleInsets(0, 3, 0, 8));
			}
			return chart;
		}
		
		
		
		private LegendItemCollection _createGroupChartLegendItems(NSArray categoryTitles) {
			LegendItemCollection result = new LegendItemCollection();
			for (int i=0; i<categoryTitles.count(); i++) {
				String title = (String)categoryTitles.objectAtIndex(i);
				LegendItem item = new LegendItem(title,
												 null,  // description
												 null,  // URL text
												 null,   // tool tip
												 Plot.DEFAULT_LEGEND_ITEM_BOX,
												 _colorForItemIndex(i)
												);
				result.add(item);
			}
			return result;
		}
		
		
		
		private static Color _colorForItemIndex(int itemIdx) {

			Color[] colors = {
				new Color(0x6d,0x94,0xeb),
				new Color(0xae,0x94,0xe1),
				new Color(0xb6,0xb4,0xb0),
				new Color(0x8e,0xae,0xc6),
				new Color(0x75,0xB0,0x86),
				new Color(0x71,0x86,0xb2),
				new Color(0x8f,0x97,0x64),
				new Color(0xe0,0xb9,0xd6)
			};
	
			// Indexes wrap round the eight colors, so item 8 shares the color of item 0. Legend
			// items and series use the same index, so their colors match.
			return colors[itemIdx % colors.length];
		}


		/**
		 * Sets the value label format of a bar chart plot and, if a format is
		 * given, the tick unit of its range axis.
		 */
		private static void _setValueItemFormatForBarRenderingPlot(double maxValue, NumberFormat valueFormat, CategoryPlot plot) {
			BarRenderer renderer = (BarRenderer) plot.getRenderer();
			renderer.setItemLabelGenerator(valueFormat==null?
											new StandardCategoryItemLabelGenerator() :
											new StandardCategoryItemLabelGenerator("{2}", valueFormat));

			NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
			rangeAxis.setNumberFormatOverride(valueFormat);
			if (valueFormat!=null) {
				// Aim for about eight ticks, rounded up to a multiple of 60 (an hour).
				int tickUnit = (int)(maxValue/8);
				_logger.debug("CategoryResultsChart: tickUnit before aligning to hour: " + tickUnit);
				tickUnit = Math.max(1, (int)Math.ceil(tickUnit/60f)) * 60;
				_logger.debug("CategoryResultsChart: tickUnit after aligning to hour: " + tickUnit);
				rangeAxis.setTickUnit(new NumberTickUnit(tickUnit, valueFormat));
			}
		}


		private static class _ChartInfo {
			private CategoryProvider[] _categories;
			private CategoryResultsContainer _resultsContainer;
			private CategoryResultsCategoryAccessor _accessor;

			public _ChartInfo(CategoryResultsContainer container, CategoryProvider[] categoryProviders) {
				_resultsContainer = container;
				_categories = categoryProviders;
				_accessor = new CategoryResultsCategoryAccessor(container);
			}

			public CategoryResultsCategoryAccessor accessor() { return _accessor; }
			
			public boolean isRepeatChart() {
				return _categories[3] != null;
			}
			public boolean isGroupChart() {
				return _categories[2] != null;
			}
			public boolean isMajorCatChart() {
				return _categories[1] != null;
			}
			public boolean isMinorCatChart() {
				return _categories[0] != null;
			}

			public CategoryProvider repeatCategory() {
				return _categories[3];
			}
			public CategoryProvider groupCategory() {
				return _categories[2];
			}
			public CategoryProvider majorCategory() {
				return _categories[1];
			}
			public CategoryProvider minorCategory() {
				return _categories[0];
			}
		}

	
		/**
		 * A generated chart, together with its dataset and group map.
		 */
		public static class JFreeChartInfo {
			public JFreeChart chart;
			public boolean isSplitChart;
			public CategoryDataset dataset;
			public KeyToGroupMap groupMap;
		}
}
