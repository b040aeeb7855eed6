/*
 * A button that runs one of up to four bound actions, chosen by whether ALT, SHIFT or both were
 * held when it was clicked. On each click, the captureKeyInfo script named in the onclick handler
 * receives the event and the names of two inputs. Their values come back in isAltPressedString and
 * isShiftPressedString, and buttonAction() uses them to pick which binding to call. The input
 * names end in a numeric suffix taken from a static counter that advances on every render.
 * isFirstOfThisComponentTypeOnPage() tells whether the shared script's flag text has already been
 * written into the response.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

/**
 * This component will accept custom bindings for the following method names:
 * 
 *     altAction
 *     shiftAction
 *     altShiftAction
 *     defaultAction
 *     
 * The component contains some javascript that will store the values of the ALT
 * and SHIFT keys in the page.
 */
public class MultiActionButton extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger( MultiActionButton.class );
	
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
	private static final String _ALT_ACTION_KEY = "altAction";
	private static final String _SHIFT_ACTION_KEY = "shiftAction";
	private static final String _BOTH_ACTION_KEY = "altShiftAction";
	private static final String _REGULAR_ACTION_KEY = "defaultAction";
	private static final String _TITLE_KEY = "title";
    
    public MultiActionButton(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public String isShiftPressedString;
    public String isAltPressedString;
    @Override
    public void appendToResponse (WOResponse aResponse, WOContext aContext) {
    	/* Clears the key state taken from the previous request and advances
    	 * the id used to make the input names unique.
    	 */
    	isAltPressedString = null;
    	isShiftPressedString = null;
    	// id is static, so every MultiActionButton shares one counter. It goes up once per render
    	// and wraps after 32000. Example: 32000 + 1 = 32001, which is over the limit, so the
    	// counter resets to 0 and suffixes run from 0 to 32000.
    	id = id + 1;
    	if ( id > 32000 ) {
    		id = 0;
    	}
    	_renderedId = id;
        super.appendToResponse( aResponse, aContext );
    }
    
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    public static int id = 0;
    
    private int _renderedId = 0;
    
    /**
     * The counter is advanced and saved for this button before super.appendToResponse, so the input
     * names and onClickString built while this button renders, and read back on submission, all
     * use the same suffix.
     */
    public String uniquefier () {
    	return String.valueOf( _renderedId );
    }
    
    public String title () {
    	return (String)valueForBinding( _TITLE_KEY );
    }
    
    public String isAltKeyPressedInputName () {
    	return "IsAltKeyPressed" + uniquefier();
    }
    
    public String isShiftKeyPressedInputName () {
    	return "IsShiftKeyPressed" + uniquefier();
    }

    /**
     * With id 7 this yields captureKeyInfo( event, 'IsAltKeyPressed7','IsShiftKeyPressed7'),
     * linking the click handler to this button's own inputs.
     */
    public String onClickString () {
    	return "captureKeyInfo( event, '" 
    		+ isAltKeyPressedInputName()
    		+ "','"
    		+ isShiftKeyPressedInputName()
    		+ "')";
    }
    
    /**
     * Scans all response content written so far. It returns false only if the flag text already
     * appears in that content.
     */
    public boolean isFirstOfThisComponentTypeOnPage () {
    	/* The component adds some JavaScript to the page, which should
    	 * only be added to the page once.
    	 */
    	if ( context().response().contentString().indexOf( sharedJavaScriptHasBeenWrittenFlag ) == -1 ) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    public String sharedJavaScriptHasBeenWrittenFlag = "__MultiActionButton_sharedJavaScript__";
    
	public WOComponent buttonAction() {
		_logger.debug( "In buttonAction()..." );
		_logger.debug( "hasBinding( " + _SHIFT_ACTION_KEY + " ) = " + hasBinding( _SHIFT_ACTION_KEY ) );
		_logger.debug( "hasBinding( " + _ALT_ACTION_KEY + " ) = " + hasBinding( _ALT_ACTION_KEY ) );
		_logger.debug( "hasBinding( " + _BOTH_ACTION_KEY + " ) = " + hasBinding( _BOTH_ACTION_KEY ) );
		_logger.debug( "hasBinding( regularAction ) = " + hasBinding( _REGULAR_ACTION_KEY ) );
		_logger.debug( "isShiftPressedString = " + isShiftPressedString + ", isAltPressedString = " + isAltPressedString );
		
		
		WOComponent nextPage = null;
		String bindingName = null;
		// Only the exact string "1" counts as pressed. Null, which appendToResponse sets before
		// each render, or any other value means not pressed.
		boolean isShiftPressed = "1".equals( isShiftPressedString );
		boolean isAltPressed = "1".equals( isAltPressedString );
		// We check whether someone is pressing multiple keys first, to make sure that 
		// if they select a combo we will do the right thing:
		if (isShiftPressed && isAltPressed && hasBinding( _BOTH_ACTION_KEY ) ) {
			bindingName = _BOTH_ACTION_KEY;
		} else if ( isShiftPressed && hasBinding( _SHIFT_ACTION_KEY ) ) {
			bindingName = _SHIFT_ACTION_KEY;
		} else if ( isAltPressed && hasBinding( _ALT_ACTION_KEY ) ) {
			bindingName = _ALT_ACTION_KEY;
		} else if ( hasBinding( _REGULAR_ACTION_KEY ) ) {
			bindingName = _REGULAR_ACTION_KEY;
		}
		if ( bindingName != null ) {
			_logger.debug( "Calling action for binding '" + bindingName + "'..." );
			// Reading an action binding calls the parent's bound method and returns the page it
			// gives. With no matching binding, null is returned and the current page stays.
			nextPage = (WOComponent)valueForBinding( bindingName );
		}
		return nextPage;
	}
	
}
