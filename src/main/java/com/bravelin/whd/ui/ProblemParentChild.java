/*
 * Renders one row of a problem type tree and nests itself for the children, each nested instance
 * one level deeper. Binding values are read lazily and cached for a single render, then cleared at
 * the start of the next appendToResponse. An edit click climbs to the outermost instance of this
 * component and stores the clicked row's type, read from the binding, in that instance's
 * aProblemTypeToEdit binding. It then uses
 * reflection to call the no-argument action named by editActionName on the component that holds
 * the tree.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.ProblemType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class ProblemParentChild extends WOComponent
{
    private static Logger _logger = LoggerUtils.getLogger(ProblemParentChild.class);
    
    public ProblemType aProblemType;

    public boolean showEditor;

    public boolean showChildren;
    /**
     * Kept in step with showChildren by toggleChildren(): the up image when collapsed, the down
     * image when expanded.
     */
    public String disclosureTriangle = "/helpdesk/triangle_up.gif";
        
    public ProblemParentChild(WOContext context)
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

        

    /* Clears the caches for bindings */
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Cleared so each render reads the bindings afresh instead of reusing values from an
        // earlier response.
        _aParent = null;
        _editActionName = null;
        _currentLevel = null;

        super.appendToResponse(aResponse, aContext);
    }	/** end appendToResponse() **/

        
    
    /* Bindings */
    private ProblemType _aParent = null;

    public ProblemType aParent()
    {
        if (_aParent == null)
        {
            _aParent = (ProblemType) valueForBinding("aParent");
        }

        return _aParent;
    }
    
    private String _editActionName = null;

    public String editActionName()
    {
        if (_editActionName == null)
        {
            _editActionName = (String) valueForBinding("editActionName");
        }

        return _editActionName;
    }
    
    private Integer _currentLevel = null;

    public Integer currentLevel()
    {
        if (_currentLevel == null)
        {
            Integer currentLevelBinding = (Integer) valueForBinding("currentLevel");
            	
            if (currentLevelBinding == null)
            {
                currentLevelBinding = new Integer(0);
            }	// end if

            // Each instance reports one level below the value it was bound with: no binding gives
            // 1, and a binding of 1 gives 2.
            _currentLevel = new Integer(currentLevelBinding.intValue() + 1);
        }	// end if

        return _currentLevel;
    }
    
    public RowColorGenerator rowColorGenerator()
    {
        // Not cached, unlike the other bindings, so every call reads the binding again.
        return (RowColorGenerator) valueForBinding("rowColorGenerator");
    }	/** end rowColorGenerator() **/


                
        
    
    /* Actions */
    public WOComponent edit()
    {
        WOComponent topComponent = _topComponentInRecursion();
        WOComponent component = null;

                // set the editor binding to display
        topComponent.setValueForBinding(valueForBinding("aParent"), "aProblemTypeToEdit");


        Method method = null;
        WOComponent parent = topComponent.parent();

        // invoke the named edit action on the component containing the tree
        try
        {
            // Looks up a public method with no parameters. A missing name becomes a
            // RuntimeException naming the class and the action, and any other failure, including
            // one thrown inside the action, is rethrown wrapped.
            method = parent.getClass().getMethod(editActionName(), null);

            component = (WOComponent) method.invoke(parent, null);

        }	/** end try **/
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException("Component '" + parent.getClass().getName() + "' has no action named '" + editActionName() + "'.");
        }	/** end catch() **/
        catch (Exception e)
        {
            throw new RuntimeException(e.toString(), e);
        }

        return component;
    }
    
    public WOComponent toggleChildren()
    {
        if (showChildren)
        {
            showChildren = false;

            disclosureTriangle = "/helpdesk/triangle_up.gif";
        }	// end if
        else
        {
            showChildren = true;

            disclosureTriangle = "/helpdesk/triangle_down.gif";
        }	// end else 

        // Each toggle resets the shared generator so the rows start unshaded.
        rowColorGenerator().setStartRowShaded(false);

        return null;
    }	/** end toggleChildren() **/
    
    
    /* Helpers */
    public String indentWidth()
    {
        // 25 per level, e.g. level 3 gives "75".
        return String.valueOf(currentLevel().intValue() * 25);
    }
        
    /**
    * Traverse upward through iterative tree unless the parent is not
    * another ProblemParentChild object
    */
    private WOComponent _topComponentInRecursion()
    {
        WOComponent top = this;
        
        // Compares class names, so the first parent of any other class ends the climb; a top-level
        // row returns itself.
        while (top.parent().getClass().getName().equals( this.getClass().getName() ))
        {
            top = top.parent();
        }	// end while

        _logger.debug("Parent of top component is of type " + top.parent().getClass().getName());

        return top;
    }	/** end _topComponentInRecursion() **/
} // end class ProblemParentChild
