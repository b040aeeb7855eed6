/*
 * Tests that category result charts render as PNG and as SVG, that a large number of categories is
 * spread over more than one bar chart, and that a pie chart renders. The images helper builds two
 * rows per tech, each holding hours, groups them by status and tech through two key-based
 * providers, and calls generateImages on a CategoryResultsChart.
 */
package com.bravelin.whd.report.ticket;

import static org.junit.jupiter.api.Assertions.*;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.text.DecimalFormat;

import org.junit.jupiter.api.Test;

/** Bar and pie charts of category results rendered as PNG and SVG. */
public class CategoryResultsChartTest {

	/**
	 * Reads the row's value for the key and passes that value as both CategoryItem arguments.
	 */
	static CategoryProvider provider(final String key) {
		return new CategoryProvider() {
			public String name() { return key; }
			public CategoryItem categoryItemForObject(Object o) {
				String v = (String) ((NSDictionary) o).objectForKey(key);
				return new CategoryItem(v, v);
			}
		};
	}

	/**
	 * With techs = 3 this builds six rows: Tech 100 to Tech 102, each with an Open and a Closed
	 * row, holding hours 1, 2 and 3.
	 */
	static NSArray images(int techs, boolean pie, boolean svg) {
		NSMutableArray rows = new NSMutableArray();
		for (int t = 0; t < techs; t++)
			for (String status : new String[] { "Open", "Closed" })
				rows.addObject(new NSDictionary(new Object[] { "Tech " + (100 + t), status, Integer.valueOf(t + 1) },
					new Object[] { "tech", "status", "hours" }));
		// Status comes first and tech second; the last two slots are left null.
		CategoryProvider[] providers = { provider("status"), provider("tech"), null, null };
		CategoryResultsContainer root = new CategoryResultsSubcategoryContainer(rows, providers,
			new CategoryResultsContainer.ValueDefinition("Hours", "hours", new DecimalFormat("0.0")));
		// The svg flag chooses SVG output over PNG; the result holds one data object per image.
		return new CategoryResultsChart(null, root, providers, pie).generateImages(svg);
	}

	@Test
	void chartsRenderAsPngAndSvg() {
		NSArray png = images(3, false, false);
		assertEquals(1, png.count());
		byte[] bytes = ((NSData) png.objectAtIndex(0)).bytes();
		// A PNG file starts with byte 0x89 followed by the letters PNG.
		assertEquals((byte) 0x89, bytes[0]);
		assertEquals("PNG", new String(bytes, 1, 3));

		NSArray svg = images(3, false, true);
		String text = new String(((NSData) svg.objectAtIndex(0)).bytes());
		assertTrue(text.contains("<svg"), text.substring(0, Math.min(200, text.length())));
		assertTrue(text.contains("</svg>"));

		// many major categories are split over several bar charts; a pie chart renders too
		assertTrue(images(40, false, false).count() > 1);
		assertTrue(images(3, true, false).count() >= 1);
	}
}
