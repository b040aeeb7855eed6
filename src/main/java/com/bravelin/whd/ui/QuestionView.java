/*
 * Backs a job-ticket lookup that searches one subscriber's non-deleted tickets by text and problem
 * type, shows them in its own `ticketDG`, and can start a new FAQ from a ticket. `search` builds
 * the qualifier and fills `ticketDG`. `createFAQ` inserts a FAQ into the lazily created editing
 * context and selects it in `listDG`.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class QuestionView extends ListComponent {
    public ProblemType aProblemType;
    public JobTicket aJobTicket;
    public FAQ aFAQ;
    /**
     * Batch-size choices offered to the user, filled with 10, 25, 50 and 100 in the constructor.
     */
    public NSMutableArray maxDisplay;
    public String searchText;
    public WODisplayGroup ticketDG;
    
    public QuestionView(WOContext context) {
        super(context);
        maxDisplay = new NSMutableArray();
        ticketDG = new WODisplayGroup();
        setListVisible(true);
        maxDisplay.addObjects(new Integer[] {new Integer(10), new Integer(25), new Integer(50), new Integer(100)});
    }

    private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
        if(_ecCache == null) {
			_ecCache = MDSEditingContext.newEditingContext("questionViewEc");
        }
        return _ecCache;
    }

    public Boolean popupView() {
        return (Boolean) valueForBinding("popupView");
    }
    
    /**
     * Built on first call over `ticketDG` rather than `listDG`, so the panel shows the ticket
     * search results.
     */
    ListPanel _listPanel = null;
    public ListPanel listPanel() {
        if(_listPanel == null) {
            _listPanel = new ListPanel("QuestionView", currentTech(), ticketDG, (Session)session());
        }
        return _listPanel;
    }
    
    /**
     * Copies question text and problem type from `aJobTicket`, which must be set. The new FAQ is
     * credited to the current tech and subscriber.
     */
    public WOComponent createFAQ() {
        setListVisible(false);
        aFAQ = new FAQ();
        ec().insertObject(aFAQ);
        listDG().setSelectedObject(aFAQ);
        aFAQ.setQuestion(aJobTicket.questionText());
        aFAQ.setProblemtype(aJobTicket.problemtype());
        aFAQ.setTechCreator(currentTech());
        aFAQ.setSubscriber(((Session)session()).subscriber());
        return null;
    }
    
    public WOComponent search() {
        qualifierArray = new NSMutableArray();
        addEqualsQualifierToArray("subscriber", ((Session) session()).subscriber());
        EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
        qualifierArray.addObject(notDeletedQual);
        if(searchText != null) {
            // Wrapped in asterisks so the like comparisons match the text anywhere in the field.
            String asteriskedSearchText = MDSUtils.wrapWithAsterisks(searchText);
            NSMutableArray qualArray = new NSMutableArray(); // array of inner-level search qualifiers
            // Reused for both fields: each format string is parsed when called, so clearing and
            // refilling `args` does not change qualifiers already built.
            NSMutableArray args = new NSMutableArray(); // key and value arguments for each qualifier
            args.addObject("subject");
            args.addObject(asteriskedSearchText);
            EOQualifier qual1 = EOQualifier.qualifierWithQualifierFormat("%@ = %@", args);
            qualArray.addObject(qual1);
            EOQualifier qual2 = EOQualifier.qualifierWithQualifierFormat("%@ caseInsensitiveLike %@", args);
            qualArray.addObject(qual2);
            args.removeAllObjects();
            args.addObject("questionText");
            args.addObject(asteriskedSearchText);
            EOQualifier qual3 = EOQualifier.qualifierWithQualifierFormat("%@ = %@", args);
            qualArray.addObject(qual3);
            EOQualifier qual4 = EOQualifier.qualifierWithQualifierFormat("%@ caseInsensitiveLike %@", args);
            qualArray.addObject(qual4);
            // A ticket matches if its subject or question text equals the wrapped text or matches
            // it case-insensitively.
            EOOrQualifier orQual = new EOOrQualifier(qualArray);
            qualifierArray.addObject(orQual);
        }
        if(aProblemType != null) {
            // Also matches child problem types of the chosen one.
            qualifierArray.addObject(aProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
        }
        EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		// Uses distinct results, so a ticket is listed once.
		EOFetchSpecification ticketFetchSpec = new EOFetchSpecification("JobTicket", fetchQualifier, null, true, false, null);
		NSArray fetchResults = ec().objectsWithFetchSpecification(ticketFetchSpec);
        ticketDG.setObjectArray(fetchResults);
        // Batch size comes from the current tech's ticket-row preference.
        ticketDG.setNumberOfObjectsPerBatch(currentTech().ticketRowPref().intValue());
        return null;
    }
}
