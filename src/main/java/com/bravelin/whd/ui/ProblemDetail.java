/*
 * Edits one problem type, the selected object of the inherited detail display group, and every
 * action reads and writes it through aProblemType(). save() first checks the locked name, a
 * present name, a lead technician and that the type is not its own parent. It then trims the name,
 * drops stale location links and commits the editing context. After the commit it invalidates the
 * techs and the type with its parent, clears the session's problem type and FAQ category arrays,
 * updates the subscriber's refresh flag and asks the enclosing ProblemList to refresh. The
 * save-and variants run save() first and use the dialog message's error state to decide the next
 * step. delete() marks the type deleted instead of removing it, using the same commit, invalidate
 * and refresh sequence.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Survey;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
* The ProblemDetail component controls adding and editing
* of problem types.
*/
public class ProblemDetail extends DetailComponent
{
        protected static Logger _logger = LoggerUtils.getLogger(ProblemDetail.class);

        public Tech aTech;
        
        public boolean showEditor;
        public boolean isParent;

        public String noParentSelection;
        public ProblemType aParent;
        public String refreshList;

        public Location aLocation;
        public PriorityType aPriorityType;
        public TechGroup aTechGroup;
        public WODisplayGroup listDG = new WODisplayGroup();

        public Survey aSurvey;

        /**
         * Evaluated once, when the component is constructed, not on each render.
         */
        public NSArray allProblemTypesArray = allProblemTypesArray();
        public LocationGroup aLocationGroup;
        /**
         * Group picked in the form whose locations filter() copies onto the problem type; while it
         * is null, filter() changes nothing.
         */
        public LocationGroup selectedLocationGroup;

        public DialogMessage dialogMessage;
        public Department aDepartment;
        public CustomFieldDefinition aCustomFieldDefinition;

        /**
         * Recomputed on every render from the problem type's specificCustomFields flag; a null
         * flag, like 0, gives false.
         */
        public boolean showCustomFieldOptions;
        public ApprovalProcess aApprovalProcess;
        
        public ProblemDetail(WOContext context)
        {
                super(context);
        }	/** end constructor **/
        
        /**
        * @override DetailComponent
        **/
        public void appendToResponse(WOResponse aResponse, WOContext aContext)
        {
                /* set specific custom fields -- this ensures the bindings will refresh when sync is set */
                showCustomFieldOptions = new Integer(1).equals(aProblemType().specificCustomFields());

                // Runs after the flag is set so the template renders the current value; no other
                // code here updates it.
                super.appendToResponse(aResponse, aContext);
        } /* end appendToResponse() */


        /** @override WOComponent */
        public boolean synchronizesVariablesWithBindings()
        {
                // Turns off WebObjects' automatic push and pull of binding values, so the public
                // fields here change only through code or the template's own bindings.
                return false;
        }


        /**
        * The problem type currently selected in the detail display group.
        */
        public ProblemType aProblemType()
        {
                // Every action below works on this object, so a ProblemType must be selected
                // before any of them runs.
                return (ProblemType) detailItemDG().selectedObject();
        }	/** end aProblemType() **/


        public NSArray locationArrayLocalInstance()
        {
                // Converts the inherited location list into local instances of ec() so they can be
                // related to the edited type; an empty or null list gives null, not an empty
                // array, so the template must cope with null.
                if (!MDSUtils.isEmptyOrNullArray(super.locationArray()))
                        return EOUtilities.localInstancesOfObjects(ec(), super.locationArray());
                else
                        return null;
        }	/** end locationArrayLocalInstance() **/


        public NSArray departmentArrayLocalInstance()
        {
                // Same pattern as the location list: ec() copies of the inherited departments, or
                // null when there are none.
                if (!MDSUtils.isEmptyOrNullArray(super.departmentArray()))
                        return EOUtilities.localInstancesOfObjects(ec(), super.departmentArray());
                else
                        return null;
        }	/** end departmentArrayLocalInstance() **/


        public NSArray customFieldDefArray()
        {
                // Only ticket-type custom field definitions for the current preference are
                // offered; an empty or null result also comes back as null.
                NSArray customFieldDefs = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(aPreference(), CustomField.TICKET_TYPE);
                if (!MDSUtils.isEmptyOrNullArray(customFieldDefs))
                        return EOUtilities.localInstancesOfObjects(ec(), customFieldDefs);
                else
                        return null;
        }	/** end customFieldDefArray() **/
        
        
        
        
        /**
        * @override DetailComponent
        */
        public WOComponent save()
        {
                // the locked E-Mail Report problem type may not be renamed
                if ( (new Integer(1).equals(aProblemType().locked())) &&
                        !("E-Mail Report".equals(aProblemType().problemTypeName()) ))
                {
                        // A locked type (locked == 1) may keep only the exact name E-Mail Report;
                        // this runs before the trim below, so a name such as "E-Mail Report " with
                        // a trailing space is also refused and reset.
                        dialogMessageObject().displayErrorMessage("You cannot change the E-Mail Report problem type name.");

                        //put the proper name back
                        aProblemType().setProblemTypeName("E-Mail Report");

                        // The restored name is only set in memory; nothing is committed on this
                        // path.
                        return null;
                }	/** end if **/

                else if (aProblemType().problemTypeName() == null)
                {
                        // Checked before the trim below, which would otherwise throw on a null
                        // name.
                        dialogMessageObject().displayErrorMessage("You must include a name for the problem type.");

                        return null;
                }	/** end else if **/


                // strip surrounding whitespace from the name
                aProblemType().setProblemTypeName(aProblemType().problemTypeName().trim());


                //early error testing
                if (aProblemType().client() == null)
                {
                        // client() holds the lead technician, and a type cannot be saved without
                        // one.
                        dialogMessageObject().displayErrorMessage("You must assign a lead technician.");

                        return null;
                }	/** end if **/

                // cannot be a parent to itself!
                if (MDSUtils.eoEqualsEo(aProblemType(), aProblemType().parent()))
                {
                        // Rejects a type that has been chosen as its own direct parent.
                        dialogMessageObject().displayErrorMessage("You cannot make a problem type a parent of itself.");
                        return null;
                }	// end if


                // clean up any associated locations for this problem types if it is not set to specific locations
                Enumeration enumerator = aProblemType().locations().objectEnumerator();

                // When specificLocations is 0, each linked location has this type removed from its
                // problemTypes relationship, so a type open to all locations keeps no leftover
                // links; e.g. with 0 and three linked locations, all three lose the type, while
                // with 1 they stay as chosen.
                while (enumerator.hasMoreElements())
                {
                        Location location = (Location) enumerator.nextElement();
                        _logger.debug("ProblemDetail.save(): Found a location: " + location.locationName());

                        if (aProblemType().specificLocations().intValue() == 0)
                        {
                                location.removeObjectFromPropertyWithKey(aProblemType(), "problemTypes");
                        }	/** end if **/
                }	/** end while **/



                try
                {
                        // Commits everything pending in ec(), including the location cleanup
                        // above; if this throws, none of the invalidation, session clearing or
                        // list refresh below happens.
                        ec().saveChanges();

                        /* invalidate the associated techs and problem types -- will pick up everything else */
                        invalidateTechs();
                        // Invalidation runs only after a successful commit, so the refetched
                        // objects carry the saved values.
                        invalidateProblemType(aProblemType());
                }
                catch(Exception ex)
                {
                        _logger.error("ERROR while saving problem type: " + ex, ex);

                        dialogMessageObject().displayErrorMessage("There was a problem saving the Problem Type: " + ex);
                        // The failed edits stay pending in ec(), so the user can correct them and
                        // save again.
                        return null;
                }

                // invalidate the problem types -- they may be changed!
                ((Session) session())._problemTypeArrayForCurrentTech = null;
                ((Session) session())._allProblemTypeArray = null;
                ((Session) session())._allFAQCategoriesArray = null;

                // Reached only after a successful commit and after the session arrays are cleared.
                RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);

                dialogMessageObject().displayInfoMessage("The entry was saved successfully.");


                ((ProblemList) parent()).refreshList();


                // save() returns null on every path, which keeps the current page; the refresh
                // call above casts parent(), so this component must sit directly inside a
                // ProblemList.
                return null;
        }	/** end save() **/


        /**
        * Save the problem type and return to the list.
        */
        public WOComponent saveAndReturnToList()
        {
                _logger.debug("Saving and returning to list...");
                // save() always returns null, so success or failure is read from the dialog
                // message's error state instead.
                save();

                if (dialogMessageObject().isShowingErrorMessage())
                        return null;

                // The page returned by the inherited cancel() is shown only after a successful
                // save.
                return cancel();
        }	/** end saveAndReturnToList() **/



        /**
        * Save the entry and create a new one.
        */
        public WOComponent saveAndNew()
        {
                save();

                if (! dialogMessageObject().isShowingErrorMessage())
                {
                        // After a successful save, a fresh ProblemType is inserted into ec(),
                        // given the current subscriber and selected, so the form now edits the new
                        // object.
                        ProblemType newProblem = new ProblemType();
                        ec().insertObject(newProblem);
                        newProblem.setSubscriber(subscriber());

                        detailItemDG().setSelectedObject(newProblem);

                        // Appends instead of replacing, so the success message from save() stays
                        // visible above this text.
                        dialogMessageObject().appendInfoMessage("<br>Editing new Problem Type.");
                }	/** end if **/

                return null;
        }	/** end saveAndNew()  **/
        




        /**
        * Copies the settings from the parent into the problem type.
        */
        public WOComponent copySettingsFromParent()
        {
                // Every value is read from parent(), so a parent must be set before this action
                // runs; nothing is committed until save().
                aProblemType().setTechgroup(aProblemType().parent().techgroup());
                aProblemType().setPriorityType(aProblemType().parent().priorityType());
                aProblemType().setDescriptionRequired(aProblemType().parent().descriptionRequired());
                aProblemType().setDefaultText(aProblemType().parent().defaultText());
                aProblemType().setShowClient(aProblemType().parent().showClient());
                aProblemType().setModelRequired(aProblemType().parent().modelRequired());

                // locations and departments
                aProblemType().setSpecificLocations(aProblemType().parent().specificLocations());
                // Locations are copied only when the parent uses specific locations (1). With 0,
                // the child's flag becomes 0 and its own location list is left as it was;
                // departments and custom fields below follow the same rule.
                if (new Integer(1).equals(aProblemType().specificLocations()))
                {
                        aProblemType().setLocations(aProblemType().parent().locations().mutableClone());
                }	// end if

                aProblemType().setSpecificDepartments(aProblemType().parent().specificDepartments());
                if (new Integer(1).equals(aProblemType().specificDepartments()))
                {
                        aProblemType().setDepartments(aProblemType().parent().departments().mutableClone());
                }	// end if

                // custom fields
                aProblemType().setSpecificCustomFields(aProblemType().parent().specificCustomFields());
                if (new Integer(1).equals(aProblemType().specificCustomFields()))
                {
                        aProblemType().setCustomFieldDefinitions(aProblemType().parent().customFieldDefinitions().mutableClone());
                }	// end if

                aProblemType().setClient(aProblemType().parent().client());
                aProblemType().setSurvey(aProblemType().parent().survey());
                aProblemType().setHideFromFaqs(aProblemType().parent().hideFromFaqs());
                aProblemType().setAttachmentsEnabled(aProblemType().parent().attachmentsEnabled());
                aProblemType().setApprovalProcess(aProblemType().parent().approvalProcess());

                // A warning, not an info message, because the copied values are still only pending
                // in ec().
                dialogMessageObject().displayWarningMessage("Parent settings copied -- changes not yet saved.");

                return null;
        }	/** end copySettingsFromParent() **/



        /**
        * Invalidates the ProblemType and its parent ProblemType so the changes are picked up.
        * @param aProblemType the problem type to invalidate
        */
        public void invalidateProblemType(ProblemType aProblemType)
        {
                // Collects the global IDs of the type and, when present, its parent, skipping any
                // object ec() has no ID for. It invalidates them in one call, so EOF discards
                // their snapshots and refetches them on next access.
                NSMutableArray objectsToInvalidate = new NSMutableArray();

                EOGlobalID problemTypeID = ec().globalIDForObject(aProblemType);

                if (problemTypeID != null)
                        objectsToInvalidate.addObject(problemTypeID);

                // invalidate the parent, if there is one
                if (aProblemType.parent() != null)
                {
                        // The parent is included because its children relationship can change when
                        // this type is saved or soft-deleted.
                        EOGlobalID parentID = ec().globalIDForObject(aProblemType.parent());

                        if (parentID != null)
                                objectsToInvalidate.addObject(parentID);
                }	// end if


                ec().invalidateObjectsWithGlobalIDs(objectsToInvalidate);

        }	/** end invalidateProblemType() **/


        /**
        * Will invalidate the techs to pick up the new changes.
        *
        */
        public void invalidateTechs()
        {
                // Gathers the global IDs of every tech in the inherited techArray(), skipping
                // objects without an ID, and invalidates them together in ec().
                NSMutableArray objectsToInvalidate = new NSMutableArray();


                Enumeration enumerator = techArray().objectEnumerator();

                while (enumerator.hasMoreElements())
                {
                        Tech aTech = (Tech) enumerator.nextElement();

                        EOGlobalID techId = ec().globalIDForObject(aTech);

                        if (techId != null)
                                objectsToInvalidate.addObject(techId);

                }	/** end while **/


                ec().invalidateObjectsWithGlobalIDs(objectsToInvalidate);

        }	/** end invalidateTechs() **/





        /**
        * @override DetailComponent
        */
        public WOComponent delete()
        {
                // This is the same locked flag that guards the E-Mail Report name in save(), so a
                // locked type can never be deleted.
                if (new Integer(1).equals(aProblemType().locked()))
                {
                        dialogMessageObject().displayErrorMessage("The E-Mail Report problem type cannot be deleted.");

                        return null;
                }

                // children cannot have a null parent
                if ( (aProblemType().children() != null) &&
                         (aProblemType().children().count() != 0) )
                {
                        // Only a type with no children may be deleted; a null children array
                        // counts as none.
                        dialogMessageObject().displayErrorMessage("This problem type has children and cannot be deleted.");

                        return null;
                } // end if


                // The row is kept and flagged with deleted set to 1; its tech group and parent
                // links are cleared before the commit.
                aProblemType().setDeleted(new Integer(1));

                            // Removing from both sides also takes this type out of the tech
                            // group's own relationship.
                            if (aProblemType().techgroup() != null)
                        aProblemType().removeObjectFromBothSidesOfRelationshipWithKey(aProblemType().techgroup(), "techgroup");

                ProblemType oldParent = aProblemType().parent();
                aProblemType().setParent(null);


                try
                {
                        ec().saveChanges();

                        invalidateTechs();
                        invalidateProblemType(aProblemType());
                        if (oldParent != null)
                                invalidateProblemType(oldParent);
                }
                catch(Exception ex)
                {
                        // On failure the page stays where it is, and the session arrays and
                        // refresh flag are left untouched.
                        dialogMessageObject().displayErrorMessage("There was a problem deleting the problem type: " + ex);

                        return null;
                }

                ((Session) session())._problemTypeArrayForCurrentTech = null;
                ((Session) session())._allProblemTypeArray = null;
                ((Session) session())._allFAQCategoriesArray = null;

                RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);


                // The page returned by cancel() is ignored; null keeps the current page.
                cancel();

                return null;
        }	/** end delete() **/




        public void setShowEditor(boolean newShowEditor)
        {
                showEditor = newShowEditor;
        }	/** end setShowEditor() **/


        /**
        * Sets the problem type's locations to those of the selected LocationGroup.
        */
        public WOComponent filter()
        {
                // With a group chosen, the type's locations are replaced wholesale by ec() copies
                // of the group's locations, not merged with the existing ones.
                if (selectedLocationGroup != null)
                {
                        aProblemType().setLocations(EOUtilities.localInstancesOfObjects(ec(), selectedLocationGroup.locations()).mutableClone());
                }	/** end if **/

                return null;
        }	/** end filter() **/	



        /**
        * A list of all the active Surveys available to the subscriber.
        */
        public NSMutableArray allActiveSurveys()
        {
                // Survey.NO_SURVEY() is appended after the subscriber's active surveys, so the
                // chooser always ends with a no-survey choice.
                NSMutableArray activeSurveys = ((Session) session()).subscriber().activeSurveys();

                // add a No Survey entry
                activeSurveys.addObject(Survey.NO_SURVEY());
                
                return activeSurveys;
        }	/** end allActiveSurveys() **/


        
        public NSArray approvalProcessArray()
        {
                // Fetches ApprovalProcess objects into ec() with the ApprovalProcesses fetch
                // specification, filling its qualifier from the inherited bindings().
                return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "ApprovalProcess", "ApprovalProcesses", bindings());
        }	/** end approvalProcessArray() **/	
	

}	/** end ProblemDetail **/
