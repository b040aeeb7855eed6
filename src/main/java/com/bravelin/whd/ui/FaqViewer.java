/*
 * Builds the FAQ list a client sees. filterFAQs fetches FAQs from the database using the session's
 * subscriber and the optional search fields (FAQ number, search text, model), newest first. It
 * then narrows the results in memory to those matching the bound client's locations and
 * departments, and optionally to a chosen problem type and its children, before loading listDG.
 * clearSearchParameters resets those fields and empties the list. appendToResponse adds RSS and
 * Atom feed links to the page head and clears the cached translation dictionary before each
 * render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.CookieListHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.FAQAttachment;
import com.bravelin.whd.Model;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import er.extensions.eof.ERXFetchSpecification;
import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXAndQualifier;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class FaqViewer extends ListComponent {

	private static Logger _logger = LoggerUtils.getLogger(FaqViewer.class);

	public ProblemType aProblemType;
	public FAQ aFAQ;
	public FAQAttachment aFAQAttachment;
    public String searchText;
    public Model aModel, selectedModel;
    /**
     * When set, restricts the fetch to the FAQ with this faqId.
     */
    public Integer faqNumber;
    /**
     * Rebuilt from scratch by every filterFAQs call, so it always holds the most recent query.
     */
    public ERXFetchSpecification<EOEnterpriseObject> faqFetchSpec;
    private CookieListHandler _cookieListHandler;
    private NSDictionary _translationDict;
    
	public FaqViewer(WOContext context) {
        super(context);
		// Row shading changes every three rows, and the first group is shaded.
		rowColorGenerator.setNumberOfRowsBetweenColorChanges(3);
		rowColorGenerator.setStartRowShaded(true);
    }
	
    public void appendToResponse(WOResponse response, WOContext context) {
    	_translationDict = null;
    	super.appendToResponse(response, context);
    	// The (?i) flag makes the first <head> match regardless of case; a page without that tag
    	// is returned unchanged.
    	response.setContent(response.contentString().replaceFirst("(?i)<head>", new StringBuilder("<head>\n").append(_feedLinkString()).toString()));
   	}

    /**
     * Created lazily from the current request and reused for the life of this component; it reads
     * the "faqRatings" cookie.
     */
    public CookieListHandler cookieListHandler() {
    	if (_cookieListHandler == null)
    		_cookieListHandler = new CookieListHandler("faqRatings",context().request());
    	return _cookieListHandler;
    }
    
    public NSDictionary translationDict() {
    	if (_translationDict == null)
    		_translationDict = ((Session)session()).translationDict();
    	return _translationDict;
    }

    /**
     * Returning false means no field is pushed from or pulled to the bindings automatically;
     * aClient is read on demand through valueForBinding.
     */
    public boolean synchronizesVariablesWithBindings() {return false;}

    public Client aClient() {
    	// filterFAQs dereferences this result for locations and departments, so the aClient
    	// binding must be set before filtering.
    	return (Client) valueForBinding("aClient");
    }

    public WOComponent filterFAQs() {
    	EOQualifier qualifier;
    	
    	// Replaced on every call, so criteria from an earlier search never carry over.
    	qualifierArray = new NSMutableArray();

        // put here all qualification stuff that must be put on before going back to the db for new objects;
        // this will replace the filtered qualifier from before
        qualifierArray.addObject(ERXQ.equals("subscriber", ((Session)session()).subscriber()));
        // A null deleted flag counts the same as 0 (not deleted).
        qualifierArray.addObject(ERXQ.or(ERXQ.isNull("deleted"), ERXQ.equals("deleted", new Integer(0))));

        // Only public FAQs: isPrivate must be 0 or null.
        qualifierArray.addObject(ERXQ.or(ERXQ.equals("isPrivate", new Integer(0)), ERXQ.isNull("isPrivate")));        
		qualifierArray.addObject(ERXQ.equals("approved", new Integer(1)));
		qualifierArray.addObject(ERXQ.equals("problemtype.showClient", new Integer(1)));
		// Keeps FAQs that have no expiration date or expire after the moment this call runs.
		qualifierArray.addObject(ERXQ.or(ERXQ.greaterThan("expirationDate", new NSTimestamp()),ERXQ.isNull("expirationDate")));
        
        if (faqNumber != null) {
        		qualifierArray.addObject(ERXQ.equals("faqId", faqNumber));
        }

        // Matches if any of the search words appear in either the question or the answer.
        if (searchText != null) {
        		qualifier = ERXQ.or(
        			ERXQ.containsAny("question", searchText),
        			ERXQ.containsAny("answer", searchText));
        		qualifierArray.addObject(qualifier);
        }

        // Keeps only FAQs whose models relationship includes the selected model.
        if (selectedModel != null)
			qualifierArray.addObject(ERXQ.equals("models", selectedModel));
        

        // put the full qualifier on the fetch spec
        ERXAndQualifier fetchQualifier = new ERXAndQualifier(qualifierArray);
        // Unsorted and unqualified by anything beyond fetchQualifier here; sort orderings are
        // attached just below.
        faqFetchSpec = new ERXFetchSpecification<EOEnterpriseObject>("FAQ", fetchQualifier, null,true,false,null);
        // Objects already in the editing context are overwritten with fresh database values rather
        // than served stale.
        faqFetchSpec.setRefreshesRefetchedObjects(true);

        // order FAQs
        EOSortOrdering faqOrder = EOSortOrdering.sortOrderingWithKey("faqId", EOSortOrdering.CompareDescending);
		NSArray<EOSortOrdering> orderings = new NSArray<EOSortOrdering>(faqOrder);
		// Highest faqId first.
		faqFetchSpec.setSortOrderings(orderings);
		
        // apply fetch limit
        Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
        // The limit applies to the database fetch, before the in-memory filters. A limit of 50 can
        // therefore leave fewer than 50 rows shown even when more matching FAQs exist.
        if (fetchLimit != null)
        		faqFetchSpec.setFetchLimit(fetchLimit.intValue());

        // fetch FAQs
        NSArray fetchResults = ec().objectsWithFetchSpecification(faqFetchSpec);

        // filter out those not matching client's location info
        WODisplayGroup faqs = new WODisplayGroup(); 
        // Zero means a single batch holding every object.
        faqs.setNumberOfObjectsPerBatch(0);
        NSMutableArray filteredFaqs = new NSMutableArray();
        // mutableClone discards the empty array made on the line above and gives ERXQ.filter an
        // array it can prune in place.
        filteredFaqs = fetchResults.mutableClone();
        // An FAQ survives if it is tied to one of the client's locations, or if specificLocations
        // is 0, meaning it applies to every location.
        ERXQ.filter(filteredFaqs, ERXQ.or(
        		    ERXQ.hasValues("locations",aClient().locations()),
        			ERXQ.equals("specificLocations", new Integer(0))));

        // filter out those not matching client's department info
        ERXQ.filter(filteredFaqs, ERXQ.or(
	    		    ERXQ.hasValues("departments",aClient().departments()),
	    			ERXQ.equals("specificDepartments", new Integer(0))));

       // filter out those whose prob type doesn't match client's location or dept info
        ERXQ.filter(filteredFaqs, qualifier = ERXQ.and(
   	    		ERXQ.or(
   	        		    ERXQ.hasValues("problemtype.locations",aClient().locations()),
   	        			ERXQ.equals("problemtype.specificLocations", new Integer(0))),
   	        	ERXQ.or(
   	        		    ERXQ.hasValues("problemtype.departments",aClient().departments()),
   	        			ERXQ.equals("problemtype.specificDepartments", new Integer(0)))
            ));
        
        // load the filtered FAQs into the display group
        faqs.setObjectArray(filteredFaqs);
        // No qualifier is set on this group, so this only refreshes displayedObjects to match the
        // new array.
        faqs.qualifyDisplayGroup();

        // if prob type was selected, filter out all FAQs that don't match it
        if (aProblemType != null){
        	// Uses a throwaway display group so the problem-type qualifier, which covers the type
        	// and all its children, can be applied to the already filtered list.
        	WODisplayGroup problemTypeResults = new WODisplayGroup();
        	problemTypeResults.setObjectArray(faqs.displayedObjects());
        	problemTypeResults.setQualifier(aProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
        	problemTypeResults.updateDisplayedObjects();
        	faqs.setObjectArray(problemTypeResults.displayedObjects());
        }
        
        // The visible list pages through results ten at a time.
        listDG.setObjectArray(faqs.displayedObjects());
        listDG.setNumberOfObjectsPerBatch(10);
    	// Resets shading so each new result list starts on a shaded group.
    	rowColorGenerator.setStartRowShaded(true);

        // Returning null redisplays this same page.
        return null;
    }
    
    public WOComponent clearSearchParameters() {
		faqNumber = null;
		searchText = null;
		selectedModel = null;
		aProblemType = null;
		// The list stays empty until filterFAQs runs again.
		listDG.setObjectArray(NSArray.EmptyArray);
		return null;
    }

    /**
     * Set to 1 once any FAQ with a model is found; it stays null otherwise.
     */
    private Integer _modelCount = null;
    
    public boolean showModelPopup() {
    	boolean showModelPopup = false;
    	// While _modelCount is null, the fetch and scan rerun on every call. A subscriber whose
    	// FAQs have no models therefore pays for the query on each render.
    	if (_modelCount == null) {
    		// Copies the component bindings and adds "today" so the PublicApprovedFAQs fetch
    		// specification can compare against the current time.
    		NSMutableDictionary faqBindings = new NSMutableDictionary(bindings());
    		faqBindings.setObjectForKey(new NSTimestamp(), "today");
    		NSArray publicApprovedFaqs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "FAQ", "PublicApprovedFAQs", faqBindings);
    		for (Enumeration enumerator = publicApprovedFaqs.objectEnumerator(); enumerator.hasMoreElements();) {
    			FAQ aFaq = (FAQ) enumerator.nextElement();
    			// The first FAQ with at least one model is enough to show the popup, so the loop
    			// stops there.
    			if (aFaq.models() != null && aFaq.models().count() > 0) {
    				_modelCount = new Integer(1);
    				showModelPopup = true;
    				break;
    			}
    		}
    	}
    	else
    		showModelPopup = true;
    	return showModelPopup;
    }
    
    private String _feedLinkString() {
    	// Produces two alternate link tags, one RSS and one Atom, both titled "RSS".
    	return new StringBuilder("<link rel=\"alternate\" type=\"application/rss+xml\" title=\"RSS\" href=\"").append(_feedUrl("rss")).append("\" />")
    		.append("\n<link rel=\"alternate\" type=\"application/atom+xml\" title=\"RSS\" href=\"").append(_feedUrl("atom")).append("\" />").toString();
    }
    
    private String _feedUrl(String type) {
    	// The action path carries the feed type (atom when null) and the subscriber id. For
    	// example, _feedUrl("rss") yields FaqActions/rss?type=rss&id= followed by the subscriber
    	// id, under a protocol prefixed with "feed:".
    	String href = MDSUtils.directActionURLForActionNamed(new StringBuilder("feed:").append(
        	aPreference.httpProtocolStringForNonLoginPage()).toString(),
        	aPreference.hostAddressAndPortForLinks(),aPreference.appUrl(),
        	new StringBuilder("FaqActions/rss?type=").append(type == null ? "atom" : type).append("&id=").append(aPreference.subscriberId()).toString(), null);
        return href;
    }
    
    public WOComponent toggleAnswerVisibility() {
    	// Flips the flag on the current FAQ so its answer shows or hides on the next render.
    	aFAQ.answerVisible = !aFAQ.answerVisible;
    	return null;
    }
    
    public String toggleActionTitle() {
    	// The button label follows the flag: hide text while the answer is visible, show text
    	// otherwise.
    	return aFAQ.answerVisible ?
			(String)((Session)session()).translationDict().valueForKey("btn.hideAnswer") : (String)((Session)session()).translationDict().valueForKey("btn.showAnswer");
    }
    
}
