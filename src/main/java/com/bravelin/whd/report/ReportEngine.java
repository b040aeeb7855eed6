package com.bravelin.whd.report;

import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * <p>A report plug-in's engine. The ReportRegistry makes one per use; init(...) gives it the
 *  saved report (type, arguments, date range) and the technician it runs for, then it hands
 *  out the components that show the report.</p>
 */
public interface ReportEngine
{

    /**
     * <p>Prepares the engine to produce the given report for the given technician.</p>
     */
    public void init( Report report, Tech tech );

    /**
     * <p>The component that writes the report as an XSL-FO document (for PDF output).</p>
     */
    public WOComponent foComponent( WOContext context );

    /**
     * <p>The component that shows the report's charts in a page.</p>
     */
    public WOComponent chartComponent( WOContext context );

}
