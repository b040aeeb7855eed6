/*
 * Drives the FAQ list screen. filterFAQs builds an AND of qualifiers from the search fields and
 * fetches matching FAQs into this component's editing context. It then hides private FAQs from
 * non-admin techs outside their groups, optionally narrows the result by problem type in memory,
 * and loads the list display group. newFAQ and editFAQ select an FAQ and hide the list to show its
 * detail, and hideDetail goes back to the list. A bound initialProblemType triggers one automatic
 * filter on the first render, and makeSpreadsheet exports whatever the display group shows.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Department;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.FAQAttachment;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.importer.FaqImporter;
import com.bravelin.whd.importer.HelpDeskExporter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import er.extensions.eof.ERXFetchSpecification;
import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXAndQualifier;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 Component builds the FAQ listing screen and search fields, allows creating and updating FAQs.

 Bindings:
 popupView - Boolean

 initialProblemType - ProblemType - If set, the list is filtered once by this problem type.
 */

public class FAQView extends ListComponent
{
    // Logging
    protected static Logger _logger =
        LoggerUtils.getLogger(FAQView.class);

    /**
     * aFAQ is the row that editFAQ, toggleAnswerVisibility and toggleActionTitle act on;
     * aFAQToEdit holds the last FAQ created by newFAQ, which is inserted in ec().
     */
    public FAQ aFAQ;                // for looping
    public FAQ aFAQToEdit;        // new FAQs
    /**
     * aProblemType is both a filter field and the target of initialProblemType; when it is
     * non-null, filterFAQs keeps only FAQs whose problem type is this one or one of its children.
     */
    public ProblemType aProblemType;
    public String searchText;
    public FAQAttachment aFAQAttachment;

    public NSMutableArray maxDisplay = new NSMutableArray();
    public Location aLocation;
    /**
     * Each selected* field narrows the fetch to FAQs whose to-many locations, departments or
     * models include that object; null applies no restriction.
     */
    public Location selectedLocation;
    public Model aModel;
    public Model selectedModel;
    public MDSUtils.BrowserInfo browserInfo;
    public Department aDepartment;
    public Department selectedDepartment;
    /**
     * Only the value 1 has an effect: it limits results to FAQs whose expirationDate is before
     * now. Any other value, including null, applies no expiry filter.
     */
    public Integer isExpired;
    /**
     * Null applies no filter, "Yes" selects approved FAQs (approved = 1), and any other string
     * selects unapproved ones (approved = 0); approvalOptions supplies the two choices.
     */
    public String approved;
    public NSMutableArray approvalOptions = new NSMutableArray();

    public ERXFetchSpecification<EOEnterpriseObject> faqFetchSpec;


    /**
     * When true, every word of searchText must appear in the question or in the answer; when
     * false, any one word is enough.
     */
    public boolean searchTextAndBoolean = true;
    /**
     * Set after the first filter run for initialProblemType, so later renders do not refilter and
     * overwrite the user's own choices.
     */
    private boolean popupFiltered;

    // Constructor
    public FAQView(WOContext context)
    {
        super(context);
        // The component starts in list mode; newFAQ and editFAQ switch to detail mode and
        // hideDetail switches back.
        setListVisible(true);

        approvalOptions.addObjects(new String[]{
            "Yes", "No"
            });
    }


    // Methods

    public boolean synchronizesVariablesWithBindings()
    {
        // Bindings are read explicitly through valueForBinding in popupView and appendToResponse
        // instead of being pushed into fields.
        return false;
    }


    public void appendToResponse(WOResponse r, WOContext c)
    {
        // Created once, on the first render, from the current tech, the list display group and the
        // session; later renders reuse it.
        if (listPanel == null)
        {
            listPanel = new ListPanel("FAQView", currentTech(), listDG(), (Session) session());
        }

        // Runs the filter once for a bound problem type before super renders, so the first
        // response already shows the filtered list. The type is first brought into ec(), where the
        // FAQs are fetched.
        if (( ProblemType ) valueForBinding("initialProblemType") != null && !popupFiltered)
        {
            ProblemType initialProblemType = ( ProblemType ) valueForBinding("initialProblemType");
            this.aProblemType = MDSUtils.localInstanceOfObject(ec(), initialProblemType);
            this.popupFiltered = true;
            filterFAQs();
        }
        super.appendToResponse(r, c);
    }


    private EOEditingContext _ecCache = null;


    /**
     * Lazily creates one editing context per component instance, named "faqViewEc"; fetches, new
     * FAQs and edits all go through it rather than through the session's default editing context.
     */
    public EOEditingContext ec()
    {
        if (_ecCache == null)
        {
            _ecCache = MDSEditingContext.newEditingContext("faqViewEc");
        }
        return _ecCache;
    }


    //--------------------------------------------------------------
    public void takeValuesFromRequest(WORequest req, WOContext c)
    {
        // Captured before super processes the form, so browserInfo matches the current request by
        // the time actions run.
        browserInfo = MDSUtils.browserInfo(req);
        super.takeValuesFromRequest(req, c);
    }


    //--------------------------------------------------------------
    public Boolean popupView()
    {
        return ( Boolean ) valueForBinding("popupView");
    }


    //--------------------------------------------------------------
    public WOComponent newFAQ()
    {
        // The FAQ is inserted into ec() before its subscriber and creator are set, so those
        // relationships are assigned on a registered object. Selecting it makes the detail view
        // edit it.
        aFAQToEdit = new FAQ();
        ec().insertObject(aFAQToEdit);
        aFAQToEdit.setSubscriber(subscriber);
        aFAQToEdit.setTechCreator(currentTech());

        listDG().setSelectedObject(aFAQToEdit);
        setListVisible(false);
        return null;
    }


    //--------------------------------------------------------------
    public WOComponent editFAQ()
    {
        listDG().setSelectedObject(aFAQ);
        setListVisible(false);
        return null;
    }


    //--------------------------------------------------------------
    public WOComponent filterFAQs()
    {
        // Every fetch is restricted to the session's subscriber and to FAQs that are not deleted;
        // a null deleted value counts as not deleted.
        qualifierArray = new NSMutableArray();
        qualifierArray.addObject(ERXQ.equals("subscriber", (( Session ) session()).subscriber()));
        qualifierArray.addObject(ERXQ.or(ERXQ.isNull("deleted"), ERXQ.equals("deleted", new Integer(0))));

        // The question and the answer are tested separately. For example, "printer jam" with
        // searchTextAndBoolean true matches a FAQ whose question has both words, or whose answer
        // has both, but not one with one word in each.
        if (searchText != null)
        {
            EOQualifier searchTextQualifier;
            if (searchTextAndBoolean)
            {
                searchTextQualifier = ERXQ.or(ERXQ.containsAll("question", searchText), ERXQ.containsAll("answer", searchText));
            }
            else
            {
                searchTextQualifier = ERXQ.or(ERXQ.containsAny("question", searchText), ERXQ.containsAny("answer", searchText));
            }
            qualifierArray.addObject(searchTextQualifier);
        }

        if (selectedLocation != null)
        {
            qualifierArray.addObject(ERXQ.equals("locations", selectedLocation));
        }
        if (selectedDepartment != null)
        {
            qualifierArray.addObject(ERXQ.equals("departments", selectedDepartment));
        }
        if (selectedModel != null)
        {
            qualifierArray.addObject(ERXQ.equals("models", selectedModel));
        }

        if (new Integer(1).equals(isExpired))
        {
            qualifierArray.addObject(ERXQ.lessThan("expirationDate", new NSTimestamp()));
        }
        if (approved != null)
        {
            if (approved.equals("Yes"))
            {
                qualifierArray.addObject(ERXQ.equals("approved", new Integer(1)));
            }
            else
            {
                // asks to not show approved
                qualifierArray.addObject(ERXQ.equals("approved", new Integer(0)));
            }
        }

        // All collected conditions must hold; the array always holds at least the subscriber and
        // deleted conditions.
        EOQualifier fetchQualifier =
            new ERXAndQualifier(qualifierArray);

        // Fetches FAQ with distinct rows, since joins through the to-many location, department and
        // model keys could repeat an FAQ, and without subentities. Refreshing refetched objects
        // makes the fetch replace stale snapshots already held in ec().
        faqFetchSpec = new ERXFetchSpecification<EOEnterpriseObject>(
            "FAQ", fetchQualifier, null, true, false, null);
        faqFetchSpec.setRefreshesRefetchedObjects(true);

        // Highest faqId first; because the limit applies to this ordering, a limit of 100 keeps
        // the 100 highest faqId values.
        EOSortOrdering faqOrder = EOSortOrdering.sortOrderingWithKey("faqId", EOSortOrdering.CompareDescending);
        NSArray<EOSortOrdering> orderings = new NSArray<EOSortOrdering>(faqOrder);
        faqFetchSpec.setSortOrderings(orderings);

        // A null preference leaves the fetch unlimited.
        Number fetchLimit = (( Session ) session()).aPreference().maxFetchResults();
        if (fetchLimit != null)
        {
            faqFetchSpec.setFetchLimit(fetchLimit.intValue());
        }


        NSArray fetchResults = ec().objectsWithFetchSpecification(faqFetchSpec);

        // A batch size of 0 puts every fetched object in one batch, so the steps below see the
        // whole result; updateBatching restores paging at the end.
        listDG().setNumberOfObjectsPerBatch(0);
        listDG().setObjectArray(fetchResults);

        // Non-admin techs see an FAQ unless it is private (isPrivate equal to 1) and tied to tech
        // groups. In that case it is kept only if the tech shares at least one group, and a tech
        // with no groups sees none of them. The break adds each FAQ once.
        if (!currentTech().isAdmin())
        {
            NSMutableArray filteredFaqs = new NSMutableArray();
            Enumeration enumerator = listDG().allObjects().objectEnumerator();

            while (enumerator.hasMoreElements())
            {
                FAQ aFAQ = ( FAQ ) enumerator.nextElement();
                NSArray faqTechGroups = aFAQ.techGroups();
                if (new Integer(1).equals(aFAQ.isPrivate()) && faqTechGroups != null && faqTechGroups.count() > 0)
                {
                    NSArray currentTechGroups = currentTech().techGroups();
                    if (currentTechGroups != null && currentTechGroups.count() != 0)
                    {
                        Enumeration techGroups = currentTechGroups.objectEnumerator();
                        while (techGroups.hasMoreElements())
                        {
                            TechGroup aTechGroup = ( TechGroup ) techGroups.nextElement();
                            if (MDSUtils.eoArrayContainsEo(faqTechGroups, aTechGroup))
                            {
                                filteredFaqs.addObject(aFAQ);
                                break;
                            }
                        }
                    }
                }
                else
                {
                    filteredFaqs.addObject(aFAQ);
                }
            }
            listDG().setObjectArray(filteredFaqs);
        }

        // Applies the display group's own query settings, including the queryMatch values that
        // clearFilterSelections empties, on top of the fetched list.
        listDG().qualifyDisplayGroup();

        // Problem type filtering runs in memory on the displayed objects, matching the type or its
        // children under the problemtype key. Because it runs after the fetch limit, only FAQs
        // within the limited fetch can match.
        if (aProblemType != null)
        {
            WODisplayGroup problemTypeResults = new WODisplayGroup();
            problemTypeResults.setObjectArray(listDG().displayedObjects());
            EOQualifier problemTypeQualifier = aProblemType.orQualifierForProblemTypeAndChildren("problemtype");
            problemTypeResults.setQualifier(problemTypeQualifier);
            problemTypeResults.updateDisplayedObjects();
            listDG().setObjectArray(problemTypeResults.displayedObjects());
        }


        updateBatching();
        return null;
    }


    //--------------------------------------------------------------
    public WOComponent clearFilterSelections()
    {
        // Resets every filter field and the display group's query values and empties the list
        // without refetching. popupFiltered stays set, so the initial problem type is not applied
        // again.
        searchText = null;
        aProblemType = null;
        selectedDepartment = null;
        selectedLocation = null;
        selectedModel = null;
        isExpired = null;
        approved = null;
        listDG().queryMatch().removeAllObjects();
        listDG().setObjectArray(NSArray.EmptyArray);
        return null;
    }


    //--------------------------------------------------------------
    public WOComponent hideDetail()
    {
        // Returns to the list; an existing FAQ that was edited keeps its changes in ec().
        setListVisible(true);
        if (listDG().selectedObject() != null && (( FAQ ) listDG().selectedObject()).isNew())
        {
            // discard a new FAQ that was never saved
            listDG().deleteSelection();
        }
        return null;
    }


    //--------------------------------------------------------------
    public void updateBatching()
    {
        // The tech's ticketRowPref sets the page size, and row shading restarts so the first row
        // is unshaded.
        listDG().setNumberOfObjectsPerBatch(currentTech().ticketRowPref().intValue());
        rowColorGenerator.setStartRowShaded(false);
    }


    //--------------------------------------------------------------
    public WOComponent updateMaxDisplayCount()
    {
        updateBatching();
        return null;
    }


    //--------------------------------------------------------------
    public WOComponent makeSpreadsheet()
    {
        WOComponent nextPage = null;
        // The exporter comes from a FaqImporter built with this component's aPreference and the
        // current tech.
        HelpDeskExporter faqExporter = new FaqImporter(this.aPreference, ( ( Session )session() ).currentTech());
        TsvExporter exporter = faqExporter.exporter();
        // Paging is turned off so displayedObjects holds every filtered FAQ, not just the current
        // page. It is turned back on after the try, so the list pages again even when the export
        // fails; in that case null keeps the user on this page.
        listDG().setNumberOfObjectsPerBatch(0);
        listDG().updateDisplayedObjects();
        try
        {
            nextPage = exporter.performExport(listDG().displayedObjects(), context(), this.aPreference.exporterCharset());
        }
        catch (ExporterException e)
        {
            _logger.error("Error while exporting client data as TSV: " + e);
            nextPage = null;
        }
        listDG().setNumberOfObjectsPerBatch(currentTech().ticketRowPref().intValue());
        listDG().updateDisplayedObjects();
        return nextPage;
    }


    //--------------------------------------------------------------
    public WOComponent toggleAnswerVisibility()
    {
        // Flips the flag only on the FAQ in aFAQ; the flag lives on that object, so other rows are
        // unaffected.
        aFAQ.answerVisible = !aFAQ.answerVisible;
        return null;
    }


    //--------------------------------------------------------------
    public String toggleActionTitle()
    {
        // The label follows the current state: btn.hideAnswer while the answer is shown,
        // btn.showAnswer otherwise.
        return aFAQ.answerVisible ?
            ( String ) ( (Session ) session()).translationDict().valueForKey("btn.hideAnswer") :
            ( String ) ( (Session ) session()).translationDict().valueForKey("btn.showAnswer");
    }

}// FAQView
