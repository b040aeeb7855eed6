/*
 * Edits a single tech note on a job ticket inside its own peer editing context, so changes stay
 * apart from the caller's context until an action saves them. When the initEditor binding is true,
 * appendToResponse clears that flag, hands this editor back through the noteEditor binding and
 * builds the peer context. It then copies the ticket, current tech and session billing rates into
 * that context and either creates a new note or takes a local copy of the bound one. The save,
 * cancel, delete and FAQ actions all work on those local instances and then save or revert the
 * peer context; most of them end by setting editNote false. Errors and notices go through a
 * DialogMessage that comes from a binding or is made here.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class TechNoteEditor extends WOComponent {
	
    protected static Logger _logger =LoggerUtils.getLogger(TechNoteEditor.class); 
	
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    public BillingRate aBillingRate;
    public String rowDisplayType = "table-row";
    public Integer dateOverride;
    public MDSUtils.BrowserInfo browserInfo;
    private NSTimestamp noteDate;
    
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _TECH_NOTE_KEY = "aTechNoteToEdit";
    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _EDIT_NOTE_KEY = "editNote";
    private static final String _CURRENT_TECH_KEY = "currentTech";
    private static final String _INIT_EDITOR_KEY = "initEditor";
    private static final String _NOTE_EDITOR = "noteEditor";

    /**
     * Returning false means bindings are read and written only through explicit valueForBinding
     * and setValueForBinding calls, which is why the accessors below fetch and cache binding
     * values themselves.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }
    
    /**
     * After logging, the rejected value is still pushed onto the key path so the entered value is
     * not lost; if that push fails with IllegalArgumentException it is only logged, and nothing is
     * rethrown.
     */
    public void validationFailedWithException(Throwable aThrowable, Object anObject, String aString) {
    	_logger.error(getClass().getName() + ".validationFailedWithException(): " + aThrowable + " (" + aString + " = " + anObject + ")");
    	try {
    		this.takeValueForKeyPath(anObject, aString);
    	} catch (IllegalArgumentException iae) {
    		_logger.error("  " + getClass().getName() + ".validationFailedWithException(): After receiving validation error, attempt to call takeValueForKeyPath() failed: " + iae, iae);
    	}
    }
    
    
    
    /**
     * Created only in an initializing render; every action method uses it, so they all depend on a
     * render with initEditor true having happened first, since the field starts out null.
     */
    EOEditingContext peerEc;
    
    public TechNoteEditor(WOContext _context) {
        super(_context);
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clearing the cache makes the next parentEc() call read the ec binding again on this
        // render.
        _ecCache = null;
        
        //We'll be creating a peer EC to work with here.
        Boolean initEditor = (Boolean)valueForBinding(_INIT_EDITOR_KEY);
        // Boolean.TRUE.equals treats a missing (null) binding as false. Resetting the binding to
        // false makes this setup run once per editing session, and later renders reuse the same
        // peer context and local instances.
        if (Boolean.TRUE.equals(initEditor)) {
        	setValueForBinding(Boolean.FALSE, "initEditor");
        	setValueForBinding(this, _NOTE_EDITOR);
        	
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            
            //Create a new peer EC for editing the TechNote
            peerEc = MDSEditingContext.newEditingContext("TechNoteEc");
            
            // The problem type is copied from the bound ticket onto the local copy, so the local
            // copy carries the value that ticket holds in its own context.
            aJobTicketLocalInstance = (JobTicket)EOUtilities.localInstanceOfObject(peerEc, aJobTicket());
            aJobTicketLocalInstance.setProblemtype(aJobTicket().problemtype());
            currentTechLocalInstance = MDSUtils.localInstanceOfObject(peerEc, (Tech)valueForBinding("currentTech"));
            // The rates are localized because the new note's billing rate must live in the same
            // peer context as the note.
            billingRateArrayLocalInstance = EOUtilities.localInstancesOfObjects(peerEc, ((Session)session()).billingRateArray());
            
            TechNote aTechNoteToEdit = (TechNote)valueForBinding("aTechNoteToEdit");
            if (aTechNoteToEdit == null) { //New note -- need to create one, if the caller hasn't passed one in, of course
                aTechNoteToEditLocalInstance = _createNewTechNote(peerEc, aJobTicketLocalInstance, currentTechLocalInstance, billingRateArrayLocalInstance, 
                        ((Session)session()).aPreference().noteVisibleDefault());
            } else { //Get a local instance of the passed-in note to edit in the peer EC
                aTechNoteToEditLocalInstance = MDSUtils.localInstanceOfObject(peerEc, aTechNoteToEdit);
            }
            // Reset on each initialization; saveTechNote treats only the value 1 as the user
            // having overridden the note date.
            dateOverride = new Integer(0);
        }
        
        // The row style is switched to "block" for IE and is never set back, so it keeps that
        // value for the life of the component.
        browserInfo = MDSUtils.browserInfo(aContext.request());
        if (browserInfo.isIE) { 
            rowDisplayType = "block";
        }
        // This runs on every render and dereferences the local note, so the first render must have
        // initEditor true or this line fails on null.
        noteDate = aTechNoteToEditLocalInstance.date(); //Cached for dateOverrideAction()
        super.appendToResponse(aResponse, aContext);
    }
    
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
    	return super.invokeAction(aRequest, aContext);
    }
    
    /**
     * The note is inserted into ec before its relationships are set, so the related objects it is
     * linked to must already be local to ec, as the caller arranges. The hidden flag takes the
     * preference default as given.
     */
    private static TechNote _createNewTechNote(EOEditingContext ec, JobTicket aJobTicket, Tech currentTech, NSArray billingRateArray,
            Number noteVisibleDefault) {
        TechNote newTechNote = new TechNote();
        ec.insertObject(newTechNote);
        newTechNote.addObjectToBothSidesOfRelationshipWithKey(aJobTicket, "jobticket"); 
        newTechNote.setClientTech(currentTech);
        newTechNote.setHidden(noteVisibleDefault);
        
        // For the billing rate, the asset's rate comes first and the location's rate is the
        // fallback. For example, an asset with a null rate and a location with rate R gives the
        // note rate R, while an asset rate A wins even if the location has a rate.
        if (aJobTicket.asset() != null) {
        	newTechNote.setBillingRate(aJobTicket.asset().billingRate());
        } 
        if (newTechNote.billingRate() == null && aJobTicket.location() != null && aJobTicket.location().billingRate() != null) { //Get the job's location billing rate if the job's asset's billing rate is null
        	newTechNote.setBillingRate(aJobTicket.location().billingRate());
        }
        
        return newTechNote;
    }
    
    /**
     * This is not cached, so each call reads the current binding value.
     */
    public JobTicket aJobTicket() {
    	return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    /**
     * True when the note's creator and the current tech are different objects in the peer context;
     * saveTechNote uses this to decide whether to write an "edited by" history entry.
     */
    public boolean currentUserNotCreator() {
        return !MDSUtils.eoEqualsEo(aTechNoteToEditLocalInstance.creatorObject(), currentTechLocalInstance);
    }
    
    
    /**
     * Read from the binding once and then cached, so later setValueForBinding calls on editNote
     * made from this class do not change what this getter returns.
     */
    Boolean _editNote = null;
    public Boolean editNote() {
        if (_editNote == null) {
            _editNote = (Boolean)valueForBinding(_EDIT_NOTE_KEY);
        }
        return _editNote;
    }
    
    
    private EOEditingContext _ecCache = null;
    /**
     * Falls back to the session's default editing context when no ec binding is given, and caches
     * the result until the next appendToResponse clears it.
     */
    public EOEditingContext parentEc() {
        if (_ecCache == null) { 
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if (_ecCache == null)  {
                _logger.debug("TechNoteEditor: No 'ec' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        return _ecCache;
    }
    
    
    DialogMessage _dialogMessageObjectCache = null;
    public TechNote aTechNoteToEditLocalInstance;
    public JobTicket aJobTicketLocalInstance;
    public Tech currentTechLocalInstance;
    public NSArray billingRateArrayLocalInstance;

    /**
     * When no dialogMessageObject binding is given, a private DialogMessage is created and reused,
     * so messages are then shown only through this component.
     */
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) { 
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null)  {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }
        return _dialogMessageObjectCache;
    }

    
    /**
     * Creates a FAQ from the note's text and the ticket's question in a temporary editing context
     * that shares the peer context's coordinator, then saves the note through saveTechNote. The
     * FAQ is rejected when the ticket's problem type has hideFromFaqs equal to 1; a null value
     * counts as allowed.
     */
    public WOComponent createFAQFromNote() {
        // The ticket is localized and its problem type copied again, so the check below uses the
        // bound ticket's current problem type and not the one seen at initialization.
        aJobTicketLocalInstance = (JobTicket)EOUtilities.localInstanceOfObject(peerEc, aJobTicket());
        aJobTicketLocalInstance.setProblemtype(aJobTicket().problemtype());
        // These final copies let the anonymous client below capture the peer-context instances.
        final JobTicket aJobTicket = aJobTicketLocalInstance;
        final TechNote aTechNoteToEditTempInstance = aTechNoteToEditLocalInstance;
        
        try {
        	// The cast requires the peer context's root object store to be an
        	// EOObjectStoreCoordinator; the temporary context is built on it so the ticket can be
        	// faulted into it by localInstanceOfObject.
        	TemporaryEditingContext.execute((EOObjectStoreCoordinator)peerEc.rootObjectStore(), new TemporaryEditingContext.Client() {
        		public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
        			JobTicket aJobTicketTempInstance = MDSUtils.localInstanceOfObject(ec, aJobTicket);
                   
        			if (new Integer(1).equals(aJobTicketLocalInstance.problemtype().hideFromFaqs())) {
                       // The Throwable's message becomes the error text shown in the catch below.
                       throw new Throwable("The ticket's request type cannot be used in a FAQ.");
                    } else {
                    	aJobTicketTempInstance.setProblemtype(aJobTicketLocalInstance.problemtype());
                        Subscriber subscriberTempInstance = MDSUtils.localInstanceOfObject(ec, ((Session)session()).subscriber());
                        
                        aTechNoteToEditTempInstance.updateNoteCost();
                        aJobTicketTempInstance.setLastUpdated(new NSTimestamp());
                        aJobTicketTempInstance.updateJobTimeValue();
                        
                        FAQ aFAQ = new FAQ();
                        ec.insertObject(aFAQ);
                        aFAQ.setQuestion(aJobTicketTempInstance.questionText());
                        aFAQ.setAnswer(aTechNoteToEditTempInstance.noteText());
                        aFAQ.setSubscriber(subscriberTempInstance);
                        aFAQ.setProblemtype(aJobTicketTempInstance.problemtype());
                        aFAQ.setDate(new NSTimestamp());
                        aFAQ.setDeleted(new Integer(0));
                        aFAQ.setTechCreator(aTechNoteToEditTempInstance.clientTech());
                        
                        // The success message is set before the save, so it is already showing if
                        // the save later throws.
                        dialogMessageObject().displayInfoMessage("The FAQ was created successfully -- Administrator approval is required before the FAQ is visible to Clients.");
                        ec.saveChanges();
                    }
                    
        		}
        	});
        } catch (Throwable t) {
        	// Any failure, including a hidden request type, returns here before saveTechNote, so
        	// the note's edits stay unsaved in the peer context and the editor stays open.
        	dialogMessageObject().displayErrorMessage(t.getMessage());
        	return null;
        }
        
        // This runs only after the FAQ has been committed; saveTechNote then commits the note in
        // the peer context and closes the editor if no error is showing.
        saveTechNote();
        
        return null;
    }
    
    public WOComponent showFaqPopupWindow() {
        FaqSearchPopup nextPage = (FaqSearchPopup)pageWithName("FaqSearchPopup");
        // The chosen FAQ goes into the note text field of the editor's form.
        nextPage.init("TechNoteForm", "noteText", aJobTicket().problemtype());
        return nextPage;
    }
    
    
    public WOComponent cancelAction() {
        // This only reverts the peer context; unlike cancelTechNote it leaves the editNote binding
        // alone, so the editor stays open.
        peerEc.revert();
        return null;
    }
    
    
    public WOComponent deleteTechNote() {
        _logger.info("Deleting Tech Note . . .");
        // The history entry is built first, while the note's date and creator can still be read;
        // creatorObject must be a Tech, or the cast fails.
        _makeTechNoteDeletedHistoryEntry(aTechNoteToEditLocalInstance.date(), ((Tech)aTechNoteToEditLocalInstance.creatorObject()).fullName(), currentTechLocalInstance.fullName());
        aJobTicketLocalInstance.removeObjectFromBothSidesOfRelationshipWithKey(aTechNoteToEditLocalInstance, "technotes");
        peerEc.deleteObject(aTechNoteToEditLocalInstance);
        // Job time is recomputed after the note is removed from the ticket, and one saveChanges
        // then commits the history entry, the deletion and the ticket update together.
        aJobTicketLocalInstance.updateJobTimeValue();
        peerEc.saveChanges();
        setValueForBinding(Boolean.FALSE, _EDIT_NOTE_KEY);
        return null;
    }

    private void _makeTechNoteDeletedHistoryEntry(NSTimestamp noteCreationDate, String noteCreatedBy, String noteDeletedBy) {
        // Date and time are formatted in the business zone of the session's current tech, giving
        // text such as "The Tech Note created by X on <date> at <time> was deleted by Y".
        String dateString = ((Session)session()).currentTech().resolvedBusinessZone().dateFormatter().format(noteCreationDate);
        String timeString = ((Session)session()).currentTech().resolvedBusinessZone().timeFormatter().format(noteCreationDate);
        aJobTicketLocalInstance.createHistoryEntry(peerEc, 
                new StringBuilder("The Tech Note created by ")
                    .append(noteCreatedBy).append(" on ")
                    .append(dateString).append(" at ")
                    .append(timeString).append(" was deleted by ")
                    .append(noteDeletedBy)
                    .toString(), 
                currentTechLocalInstance);
    }
    
    
    public WOComponent cancelTechNote() {
        // needsSave is cleared before the revert, so the note is no longer marked as needing a
        // save when the editor closes.
        aTechNoteToEditLocalInstance.setNeedsSave(false);
        peerEc.revert();
        setValueForBinding(Boolean.FALSE, _EDIT_NOTE_KEY);
        return null;
    }
    
    public WOComponent noAction() {
        //Don't do anything here...
        return null;
    }
    
    /**
     * Commits the note and its ticket in the peer context. It first discards an empty new note,
     * then stamps dates, writes history, updates costs and ticket flags, saves and refreshes, and
     * closes the editor only when no error is showing.
     */
    public WOComponent saveTechNote() {
        // A new note with null text and zero billing minutes is dropped through cancelTechNote. A
        // note with text but 0 minutes, or with minutes but no text, is still saved.
        if (aTechNoteToEditLocalInstance.isNew()
        		&& aTechNoteToEditLocalInstance.noteText() == null
        		&& aTechNoteToEditLocalInstance.billingMinutes().intValue() == 0) {
        	cancelTechNote();  //Nothing to save
        	return null;
        }
        
        try {
            aJobTicketLocalInstance.setLastUpdated(new NSTimestamp());
            aJobTicketLocalInstance.updateJobTimeValue();
            
            // A new note saved without a date override gets "now" as both its creation date and
            // its date. With dateOverride equal to 1, the date the user entered is kept.
            if (aTechNoteToEditLocalInstance.isNew() && !new Integer(1).equals(dateOverride)) {
                aTechNoteToEditLocalInstance.setCreationDate(new NSTimestamp());
                aTechNoteToEditLocalInstance.setDate(aTechNoteToEditLocalInstance.creationDate());
            }
            
            //Make sure the note always has a date
            if (aTechNoteToEditLocalInstance.date() == null) {
                aTechNoteToEditLocalInstance.setDate(new NSTimestamp());
            }
            // The flag is only ever set to 1 here and never cleared, so a note once marked as
            // overridden stays marked.
            if (new Integer(1).equals(dateOverride) && !aTechNoteToEditLocalInstance.date().equals(aTechNoteToEditLocalInstance.creationDate())) { //Don't set the override flag if the  date has not been changed
                aTechNoteToEditLocalInstance.setDateOverride(new Integer(1));
            }
            
            // The entry records the editor's name when someone other than the creator saves; the
            // note's own creator saving writes no history.
            if (currentUserNotCreator()) {
                aJobTicketLocalInstance.createHistoryEntry(peerEc, 
                    new StringBuilder("Tech Note #")
                        .append(aTechNoteToEditLocalInstance.id())
                        .append(" created by ")
                        .append(aTechNoteToEditLocalInstance.clientTech().fullName())
                        .append(" was edited by ")
                        .append(currentTechLocalInstance.fullName())
                        .toString()
                    , currentTechLocalInstance
                );
            }
            aTechNoteToEditLocalInstance.updateNoteCost();
            aTechNoteToEditLocalInstance.setNeedsSave(false);

            aJobTicketLocalInstance.updateJobCost();
            aJobTicketLocalInstance.setUpdatedFlag(new Integer(0)); //Changing tech notes does NOT mark the ticket as "Updated" for clients
            if (!aTechNoteToEditLocalInstance.isHidden()) { //Set a job's 'unread' flag when saving a non-hidden note
                aJobTicketLocalInstance.setUpdatedByTechFlag(new Integer(1));        //Flag the job ticket as "updated by the tech" when saving the note
            }
            // The first-response date is set only once, on the first note saved while the ticket
            // still has none.
            if (aJobTicketLocalInstance.firstResponseDate() == null) {
                aJobTicketLocalInstance.setAndLogFirstResponseDate(new NSTimestamp());
            }
            
            //Save to the peer editing context only
            peerEc.saveChanges();
            // The refreshes reload the note and the ticket in the peer context after the commit.
            peerEc.refreshObject(aTechNoteToEditLocalInstance);
            peerEc.refreshObject(aJobTicketLocalInstance);
        } catch (Exception e) {
            _logger.error("Error saving tech note: " + e, e);
            dialogMessageObject().displayErrorMessage("Error saving the tech note: " + e);
        }
        
        if (!dialogMessageObject().isShowingErrorMessage()) {
            
            //Notify (non-blocking) when time was deducted (the note's billing minutes) from a location that has no hours available.
            boolean isServiceTimeEnabled = ((Session)session()).aPreference().serviceTimeEnabledBoolean() && aJobTicketLocalInstance.serviceTimeEnabledBoolean();
            boolean isServiceTimeOverdrawn = aJobTicketLocalInstance.location() != null && aJobTicketLocalInstance.location().serviceTimeOverdrawn();
            // All three conditions must hold. For example, 30 billing minutes on a ticket whose
            // location is overdrawn, with service time enabled both in the session preference and
            // on the ticket, shows the warning. The save still stands and the editor still closes.
            if (aTechNoteToEditLocalInstance.billingMinutes().intValue() > 0 && isServiceTimeEnabled && isServiceTimeOverdrawn) {
                //Use a non-blocking warning message that does not interrupt the normal flow
                dialogMessageObject().displayWarningMessage(aJobTicketLocalInstance.location().locationName() + " has no service time available, however time was still deducted.");
            }
        
            setValueForBinding(Boolean.FALSE, _EDIT_NOTE_KEY);
        }
        
        return null;
    }
    
    /** Restores the note date to its current value, which was cached during the
     appendToResponse cycle. */
    public WOComponent dateOverrideAction() {
        aTechNoteToEditLocalInstance.setDate(noteDate);
        return null;
    }
    
    
}
