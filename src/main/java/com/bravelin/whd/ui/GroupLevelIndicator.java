/*
 * Renders a ticket's level in its tech group as a CSS class name read from the levelNumber
 * binding. Levels 5 and above share one class.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;

import org.apache.log4j.Logger;

/**
 * Indicates the level of this ticket in its current tech group.
 */


public class GroupLevelIndicator extends WOComponent {

	protected static Logger _logger = LoggerUtils.getLogger(GroupLevelIndicator.class);

	
/****************************************  Constants  *******************************************/

	private static final String _LEVEL_NUMBER	= "levelNumber";	
	
	
/**************************************  WO Life Cycle   ******************************************/    
    
	
	
	public GroupLevelIndicator(WOContext context) {
        super(context);
    }

	
	/* (non-Javadoc)
	 * @see com.webobjects.appserver.WOComponent#synchronizesVariablesWithBindings()
	 */
	public boolean synchronizesVariablesWithBindings() {
		// Bindings are not pushed into fields, so groupLevel reads the levelNumber binding itself
		// on each call.
		return false;
	}

	
	/* (non-Javadoc)
	 * @see com.webobjects.appserver.WOComponent#takeValuesFromRequest(com.webobjects.appserver.WORequest, com.webobjects.appserver.WOContext)
	 */
	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	

/***************************************  Accessors  **********************************************/    


	public Number groupLevel() {	 
		// Reads the binding's current value on each call, with no cache.
		return (Number) valueForBinding(_LEVEL_NUMBER);
	}
	
	
	/**
	 * Levels of 5 and above share the same style.
	 */
	public String cssClass() {
		
		// For example, level 3 gives group_level_3, and levels 5 and 7 both give group_level_5.
		if (groupLevel().intValue() >= 5) {
			return "group_level_5";
		}
		
		return "group_level_" + groupLevel();
	}

}
