/*
 * Renders a composite report as a WebObjects component, building a CompositeReport from the given
 * report and the session's current tech and turning each subreport's ReportEngine into a chart or
 * FO subcomponent. While rendering, nested composite components share one set of already generated
 * reports through the response's userInfo, so a subreport produced at an outer level is skipped
 * further in. subReportComponents reads that set, which is only assigned inside appendToResponse.
 * Subcomponent lists are cached per component instance.
 */
package com.bravelin.whd.report.composite;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.whd.Report;
import com.bravelin.whd.Session;
import com.bravelin.whd.report.ReportEngine;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSSet;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CompositeReportComponent extends MDSPlugInComponent
{
  protected static Logger _logger = LoggerUtils.getLogger(CompositeReportComponent.class);
  
  private final static String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
  private final static String _REPORTS_GENERATED_SO_FAR_KEY = "reportsGeneratedSoFar";

  /**
   * With automatic synchronization off, bindings are read explicitly, as dialogMessageObject does
   * with valueForBinding.
   */
  public boolean synchronizesVariablesWithBindings() {  return (false);  }

  private boolean _refreshReport;
  
  public CompositeReportComponent(Report report, WOContext context)
  {
    super(context);
    _logger.debug("Constructing ComponentReportComponent...");
    _report = report;
    _refreshReport = true;
  }  
 
  /*
  *  This report may contain other composite reports.  Only the head component of a
  * nested composite structure creates the set of reports generated so far and puts it
  * into the userInfo dictionary of the WOResponse; nested components pick up that set,
  * so that each subreport is only generated once.
  */
  public void appendToResponse(WOResponse aResponse, WOContext aContext) 
  {
    NSDictionary userInfo = aResponse.userInfo();
    // A response without userInfo is treated as empty, which makes this component the head.
    if(userInfo == null) userInfo = new NSDictionary();
    _reportsGeneratedSoFar = (NSMutableSet)userInfo.objectForKey(_REPORTS_GENERATED_SO_FAR_KEY);
    boolean isHeadComponent = _reportsGeneratedSoFar == null;
    if(isHeadComponent)  { //Create, set
      _reportsGeneratedSoFar = new NSMutableSet();
      // The response's NSDictionary cannot be changed in place, so a mutable copy carrying the new
      // set replaces it.
      NSMutableDictionary newUserInfo = userInfo.mutableClone();
      newUserInfo.setObjectForKey(_reportsGeneratedSoFar, _REPORTS_GENERATED_SO_FAR_KEY);
      aResponse.setUserInfo(newUserInfo);
    }//else pick up set in userInfo dictionary
    super.appendToResponse(aResponse, aContext);
    if(isHeadComponent)  
      _reportsGeneratedSoFar = null;//head component must NULL set ivar
  }
  
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext){
    super.takeValuesFromRequest(aRequest, aContext);
  }
  
  DialogMessage _dialogMessageObjectCache = null;
  
  public DialogMessage dialogMessageObject()
  {
    if(_dialogMessageObjectCache == null){
      // The binding is read only once; if it is unbound or null, a fresh DialogMessage is created
      // and cached, so every later call returns that same object.
      _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
      if(_dialogMessageObjectCache == null)
        _dialogMessageObjectCache = new DialogMessage();
    }
    
    return _dialogMessageObjectCache;
  }
  
  private Report _report;
  
  public Report report()
  {
    return _report;
  }
  
  private CompositeReport _compositeReport;
  
  public CompositeReport compositeReport()
  {
    if(_compositeReport == null) {
      // Built lazily on first use and kept for the rest of this component's life.
      _compositeReport = new CompositeReport(report(), ((Session)session()).currentTech());
    }
    
    return _compositeReport;
  }
   
  public WOComponent aSubReportComponent;
  private NSArray _subReportChartComponents;
  private NSArray _subReportFoComponents;
  private NSMutableSet _reportsGeneratedSoFar;
  
  public NSArray subReportComponents(NSSelector componentAccessorSelector){
    NSMutableArray components = new NSMutableArray();
    NSArray reports = compositeReport().sortedSubReports();
 
    //selected subreports that still need to be displayed in this level
    NSMutableArray undisplayedReports = new NSMutableArray(); 
    for(Enumeration objEnum = reports.objectEnumerator(); objEnum.hasMoreElements();){
      Report aReport = (Report)objEnum.nextElement();
      // For example, if an outer level already put report A in the set and the sorted subreports
      // are A and B, only B goes on to get an engine.
      if( !_reportsGeneratedSoFar.containsObject(aReport)) 
        undisplayedReports.addObject(aReport);
    }
       
    for(Enumeration objEnum = compositeReport().createReportEnginesForReports(undisplayedReports).objectEnumerator(); objEnum.hasMoreElements();) {
      ReportEngine anEngine = (ReportEngine)objEnum.nextElement();
      // Null engines are skipped, so the result can hold fewer components than undisplayedReports.
      if(anEngine != null) {
        Object component;
        try {
          // Invokes chartComponent(WOContext) or foComponent(WOContext) on the engine; any
          // reflective or engine failure is logged and rethrown unchecked, which aborts rendering.
          component = componentAccessorSelector.invoke(anEngine, new Object[]{context()});
          components.addObject(component);
        } 
        catch(Exception e) { 
          _logger.error("INTERNAL ERROR: " + e, e); 
          throw new RuntimeException("INTERNAL ERROR: " + e, e); 
        }
      }
    }
    
    // Recording these reports lets any nested composite rendered later in this response exclude
    // them.
    _reportsGeneratedSoFar.unionSet(new NSSet(undisplayedReports));//now we've shown all of these subReports at this level
    return components;
  }
  
  public NSArray subReportChartComponents(){
    // Because the first call adds its subreports to the shared set, a later call to
    // subReportFoComponents on this instance in the same render filters out the same reports.
    if(_subReportChartComponents == null)
      _subReportChartComponents = subReportComponents(new NSSelector("chartComponent", 
            new Class[]{WOContext.class}));
    
    return _subReportChartComponents;
  }
 
  public NSArray subReportFoComponents(){
    if(_subReportFoComponents == null)
      _subReportFoComponents = subReportComponents(new NSSelector("foComponent", 
            new Class[]{WOContext.class}));
    
    return _subReportFoComponents;
  }
}
