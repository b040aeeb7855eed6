package com.bravelin.whd.report.composite;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.bravelin.whd.report.ReportEngine;
import com.bravelin.whd.report.ReportRegistry;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * A report made of other saved reports. The ids of the sub-reports are kept in the composite
 * report's arguments under SUB_REPORT_IDS_KEY; each sub-report is produced by its own plug-in
 * engine for the same technician.
 */
public class CompositeReport
{
    private static Logger _logger = LoggerUtils.getLogger( CompositeReport.class );

    /** Argument key of the array of sub-report ids. */
    public static final String SUB_REPORT_IDS_KEY = "subReportIds";

    private Report _report;
    private Tech _tech;

    public CompositeReport( Report report, Tech tech )
    {
        _report = report;
        _tech = tech;
    }

    /**
     * The sub-reports that still exist and are not deleted, by name. The composite report
     * itself is left out.
     */
    public NSArray sortedSubReports()
    {
        NSMutableArray subReports = new NSMutableArray();
        NSArray ids = (NSArray) _report.argsDict().objectForKey( SUB_REPORT_IDS_KEY );
        if ( ids != null ) {
            for ( Enumeration idEnum = ids.objectEnumerator(); idEnum.hasMoreElements(); ) {
                Object id = idEnum.nextElement();
                Report aReport;
                try {
                    aReport = (Report) EOUtilities.objectWithPrimaryKeyValue( _report.editingContext(), "Report", id );
                } catch ( RuntimeException e ) {
                    _logger.warn( "Sub-report " + id + " of report '" + _report.name() + "' is missing: " + e );
                    continue;
                }
                boolean isDeleted = aReport.deleted() != null && aReport.deleted().intValue() != 0;
                if ( aReport != _report && !isDeleted && !subReports.containsObject( aReport ) ) {
                    subReports.addObject( aReport );
                }
            }
        }
        return EOSortOrdering.sortedArrayUsingKeyOrderArray( subReports
                  , new NSArray( EOSortOrdering.sortOrderingWithKey( "name", EOSortOrdering.CompareCaseInsensitiveAscending ) ) );
    }

    /**
     * One engine per report, initialized with that report and this composite report's
     * technician, in the order of the reports; reports whose plug-in is not loaded are skipped.
     */
    public NSArray createReportEnginesForReports( NSArray reports )
    {
        NSMutableArray engines = new NSMutableArray();
        for ( Enumeration reportEnum = reports.objectEnumerator(); reportEnum.hasMoreElements(); ) {
            Report aReport = (Report) reportEnum.nextElement();
            ReportEngine engine = ReportRegistry.getDefaultInstance().pluginEngineForPluginId( aReport.pluginId() );
            if ( engine == null ) {
                _logger.error( "Could not instantiate report engine for sub-report '" + aReport.name() + "'. Skipping..." );
                continue;
            }
            engine.init( aReport, _tech );
            engines.addObject( engine );
        }
        return engines;
    }
}
