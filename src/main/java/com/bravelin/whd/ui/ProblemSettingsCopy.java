/*
 * Copies a parent problem type's settings onto its children and commits them. copySettings() walks
 * the bound type's sorted children and calls copySettingsToChild() for each one; with copyType 1
 * that call recurses through every descendant. All edits go into one editing context, taken from
 * the ec binding or the session default, and are committed by a single saveChanges(). After the
 * commit the session's problem type and FAQ category arrays are cleared. The context and the
 * dialog message are cached on the component, and on a first view the cached context is dropped so
 * the next ec() call looks it up again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
<p>Copies the settings from a parent problem to its children.</p>

<p>The following bindings are accepted:</p>

<ul>
<li><tt>ec</tt> - The editing context to be used. If not set, then the Session's default editing context
will be used.</li>

<li><tt>aProblemType</tt> - The parent problem's settings that are to be copied to all of its children.</li>

<li><tt>dialogMessageObject</tt> (optional) - The {@link DialogMessage} object to insert any feedback messages into. If not set,
then no feedback messages will be displayed.</li>

<li><tt>isFirstView</tt> - Treated as <tt>true</tt> unless set to <tt>false</tt>. On the first view the
cached editing context is cleared and, if settable, this binding is set to <tt>false</tt>.</li>
</ul>

*/
public class ProblemSettingsCopy extends WOComponent
{
    protected static Logger _logger = LoggerUtils.getLogger(ProblemSettingsCopy.class);

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    /** use a nested ec, if possible, or no nesting?  Default is false **/
    private static boolean _USE_NESTED_EC = false;

    /** Container for radio form element. 1 = children of children. */
    public Integer copyType = new Integer(1);
    
    /**
     * Binding names shared by the lookups and setters below.
     */
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _IS_FIRST_VIEW_KEY = "isFirstView";
    private static final String _PROBLEM_TYPE_KEY = "aProblemType";
	
    
    public ProblemSettingsCopy(WOContext context)
    {
        super(context);
    }
    
    /**
    * @override WOComponent
    */
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

        
    /** @override WOComponent
    * On the first view, marks the isFirstView binding as false and clears
    * the cached ec.
    */

    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        if (_isFirstView())
        {
            // Setting the binding back to false, where the parent allows it, stops later renders
            // from clearing the cached ec again; if it cannot be set, every render counts as a
            // first view.
            if (canSetValueForBinding(_IS_FIRST_VIEW_KEY))
            {
                setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
            } // end if

            _onFirstView();
        } // end if

        super.appendToResponse(aResponse, aContext);

    }	/** end appendToResponse() **/
	
    

    /* Request/response cycle */

    /** @override WOComponent */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);

    }
    
	
    
    /* Bindings */

    /** @binding */
    public ProblemType aProblemType()
    {
        // Read on every call, never cached; the copy methods call it once for each setting.
        return (ProblemType) valueForBinding(_PROBLEM_TYPE_KEY);
    }

    /**
    * The cached ec. It is taken from the ec binding or, if none is
    * provided, the Session's defaultEditingContext. If _USE_NESTED_EC
    * is set to true, a new ec is created from it -- nested if possible.
    */
    private EOEditingContext _ec = null;
    public EOEditingContext ec()
    {
        if (_ec == null)
        {
            // Cached after the first lookup, so later changes to the binding are ignored until
            // _onFirstView() clears it.
            _ec = (EOEditingContext) valueForBinding(_EC_KEY);

            if (_ec == null)
            {
                _logger.debug("ProblemSettingsCopy: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
                _ec = session().defaultEditingContext();
            }	// end if

            /**
                If _USE_NESTED_EC, then _ec will be a newly-created
                editing context, nested, if possible.
            */
            if (_USE_NESTED_EC)
            {
                // _USE_NESTED_EC is false and is never changed in this class, so the bound or
                // session context is used directly.
                _ec = MDSEditingContext.newEditingContext(_ec);
            }   // end if
        }   // end if

        return _ec;
    }   /** end ec() **/




	
    DialogMessage _dialogMessageObjectCache = null;

    /** @binding */
    public DialogMessage dialogMessageObject()
    {
        if (_dialogMessageObjectCache == null)
        {
            // The fallback object is cached too, so repeated calls return the same instance.
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);

            if (_dialogMessageObjectCache == null)
            {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }	/** end if **/

        return _dialogMessageObjectCache;
    }	/** end dialogMessageObject() **/
	

    
    /**
     * Called by the 'Copy' form submission action.
     */
    public WOComponent copySettings()
    {
        
        // With no children nothing is copied, yet saveChanges() still runs and the success message
        // is shown.
        if (aProblemType().hasChildren())
        {
            java.util.Enumeration childEnum = aProblemType().sortedChildren().objectEnumerator();
            while (childEnum.hasMoreElements())
            {
                ProblemType childType = (ProblemType)childEnum.nextElement();
                
                copySettingsToChild(childType);
                
            } // end while
        } // end if
        
        
        // save all the changes to the database
        try
        {
            // One commit covers every descendant changed above; if it fails, the error is shown
            // and the copied values stay pending in ec().
            ec().saveChanges();
        }	// end try

        catch(Exception ex)
        {
            dialogMessageObject().displayErrorMessage("There was a problem copying the settings: " + ex);
            
            return null;
        }	// end catch


        ((Session)session())._problemTypeArrayForCurrentTech = null;
        ((Session) session())._allProblemTypeArray = null;
        ((Session) session())._allFAQCategoriesArray = null;
        
        dialogMessageObject().displayInfoMessage("Settings copied to children successfully.");

        return null;
    }	// end copySettings()

    
    /**
    * Copies over the parent's settings to the child.
    */
    public void copySettingsToChild (ProblemType childType)
    {
        // Every value is read from the bound type, not from the child's immediate parent, so even
        // grandchildren receive the top type's settings.
        childType.setTechgroup(aProblemType().techgroup());
        childType.setPriorityType(aProblemType().priorityType());
        childType.setDescriptionRequired(aProblemType().descriptionRequired());
        childType.setDefaultText(aProblemType().defaultText());
        childType.setShowClient(aProblemType().showClient());
        childType.setModelRequired(aProblemType().modelRequired());

        // locations and departments
        childType.setSpecificLocations(aProblemType().specificLocations());
        // Locations are replaced only when the parent uses specific locations (1); otherwise the
        // child's flag takes the parent's value and its own list stays as it was, and the same
        // holds for departments and custom fields.
        if (new Integer(1).equals(childType.specificLocations()))
        {
            childType.setLocations(aProblemType().locations().mutableClone());
        }	// end if

        childType.setSpecificDepartments(aProblemType().specificDepartments());
        if (new Integer(1).equals(childType.specificDepartments()))
        {
            childType.setDepartments(aProblemType().departments().mutableClone());
        }	// end if
        
        // custom fields
        childType.setSpecificCustomFields(aProblemType().specificCustomFields());
        if (new Integer(1).equals(childType.specificCustomFields()))
        {
            childType.setCustomFieldDefinitions(aProblemType().customFieldDefinitions());
        }   // end if

        childType.setClient(aProblemType().client());
        childType.setHideFromFaqs(aProblemType().hideFromFaqs());
        childType.setAttachmentsEnabled(aProblemType().attachmentsEnabled());
        childType.setSurvey(aProblemType().survey());
        childType.setApprovalProcess(aProblemType().approvalProcess());
        
        
        // if the copyType is type 'All children'
        if (new Integer(1).equals(copyType) && childType.hasChildren())
        {
            // With copyType 1 the walk reaches every level, e.g. parent P, child C, grandchild G:
            // both C and G get P's settings. Any other copyType stops at the direct children.
            Enumeration childEnum = childType.sortedChildren().objectEnumerator();
            while (childEnum.hasMoreElements())
            {
                ProblemType problemType = (ProblemType) childEnum.nextElement();
                copySettingsToChild(problemType);
            }   // end while
        }
    }	// end copySettingsToChild()
    

    /**
     * Will be yes until we set it otherwise.
     */
    private boolean _isFirstView()
    {
        // Anything except Boolean.FALSE, including null when the binding is unset, counts as a
        // first view.
        return (! Boolean.FALSE.equals(valueForBinding(_IS_FIRST_VIEW_KEY)));
    } /** end _isFirstView() */

        
   /**
    Clears the cached editing context so it is looked up again.
    */
    private void _onFirstView()
    {
        // Only the cached ec is reset; the cached dialog message is kept.
        _ec = null;
    } // end _onFirstView()
        
}
