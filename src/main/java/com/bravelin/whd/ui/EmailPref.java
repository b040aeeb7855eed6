/*
 * Edits the mail preferences of the Preference bound as "aPreference". This includes two
 * EmailTemplatePref objects that order the sections of client and tech e-mail messages. Those
 * objects are fetched lazily. When the preference has none, they are built with defaults and
 * marked new, and saveChanges inserts them and links them before saving. Each render repairs
 * layouts whose section orders are missing or clash, and clears the cached lists of offered
 * positions. The component also uploads and deletes the preference's logo image.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.AppProperties;
import com.bravelin.whd.EmailLogo;
import com.bravelin.whd.EmailTemplatePref;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;

public class EmailPref extends DetailComponent {

	/**
	 * Parallel to the values below: "Anonymous" pairs with SMTP_ANONYMOUS and "Simple" with
	 * SMTP_SIMPLE.
	 */
	public NSArray smtpAuthenticationLabels = new NSArray(new Object[] {"Anonymous", "Simple"});
	public NSArray smtpAuthenticationValues = new NSArray(
		new Object[] {Preference.SMTP_ANONYMOUS, Preference.SMTP_SIMPLE});

	/**
	 * setDefaultAction turns a true value straight back to false after leaving edit mode.
	 */
	public boolean defaultAction;

	public NSData aFileContents;
	public String aFilePath;

	public EmailPref(WOContext context) {
		super(context);
	}
	
	public void appendToResponse(WOResponse r, WOContext c) {

		// Reset layout prefs whose display orders are missing or clash,
		// so the form never comes up in a bad state.
		EmailTemplatePref etp = clientEmailTemplatePrefs();
		// The four section orders must all be present and pairwise distinct. For example, orders
		// 1, 2, 2, 4 make ticket info equal notes, so the whole layout is reset to defaults.
		Number clientInfoDisplayOrder = etp.clientInfoDisplayOrder();
		Number ticketInfoDisplayOrder = etp.ticketInfoDisplayOrder();
		Number notesDisplayOrder = etp.notesDisplayOrder();
		Number recipientsDisplayOrder = etp.recipientsDisplayOrder();
		boolean badValue = (clientInfoDisplayOrder == null ||
			ticketInfoDisplayOrder == null || notesDisplayOrder == null || recipientsDisplayOrder == null);

		if (!badValue) {
			// These six comparisons cover every pair of the four values.
			badValue |= clientInfoDisplayOrder.equals(ticketInfoDisplayOrder);
			badValue |= clientInfoDisplayOrder.equals(notesDisplayOrder);
			badValue |= clientInfoDisplayOrder.equals(recipientsDisplayOrder);
			badValue |= ticketInfoDisplayOrder.equals(notesDisplayOrder);
			badValue |= ticketInfoDisplayOrder.equals(recipientsDisplayOrder);
			badValue |= notesDisplayOrder.equals(recipientsDisplayOrder);
		}

		if (badValue) {
			_logger.warn(
				"EmailPref: E-mail message layout prefs for clients got corrupted somehow. Resetting to default values...");
			etp.setToDefaultValues();
		}

		// The same check is repeated for the tech message layout.
		etp = techEmailTemplatePrefs();
		clientInfoDisplayOrder = etp.clientInfoDisplayOrder();
		ticketInfoDisplayOrder = etp.ticketInfoDisplayOrder();
		notesDisplayOrder = etp.notesDisplayOrder();
		recipientsDisplayOrder = etp.recipientsDisplayOrder();
		badValue = (clientInfoDisplayOrder == null ||
			ticketInfoDisplayOrder == null || notesDisplayOrder == null || recipientsDisplayOrder == null);

		if (!badValue) {
			badValue |= clientInfoDisplayOrder.equals(ticketInfoDisplayOrder);
			badValue |= clientInfoDisplayOrder.equals(notesDisplayOrder);
			badValue |= clientInfoDisplayOrder.equals(recipientsDisplayOrder);
			badValue |= ticketInfoDisplayOrder.equals(notesDisplayOrder);
			badValue |= ticketInfoDisplayOrder.equals(recipientsDisplayOrder);
			badValue |= notesDisplayOrder.equals(recipientsDisplayOrder);
		}

		if (badValue) {
			_logger.warn(
				"EmailPref: E-mail message layout prefs for techs got corrupted somehow. Resetting to default values...");
			etp.setToDefaultValues();
		}


		// Must clear cached lists after syncing with ETP object
		_clientEmailMessagePartOrderingList = null;
		// Clearing these makes the position lists rebuild from the possibly reset prefs. It also
		// makes aPreference re-read its binding during this render.
		_techEmailMessagePartOrderingList = null;
		_aPreference = null;

		super.appendToResponse(r, c);
	}

	//////////////////////////////////
	// Bindings
	//////////////////////////////////

	public boolean synchronizesVariablesWithBindings() {
		// Bindings are not pushed into fields; aPreference pulls its value on demand.
		return false;
	}

	static private final String _A_PREFERENCE_KEY = "aPreference";
	private Preference _aPreference=null;
	public Preference aPreference() {
		// Cached until the next appendToResponse clears it.
		if (_aPreference==null) {
			_aPreference = (Preference)valueForBinding(_A_PREFERENCE_KEY);
		}
		return _aPreference;
	}

	//////////////////////////////////
	// Actions
	/////////////////////////////////

	public WOComponent updateDisplay() {
		// Reset the recipients display order when the recipients section is hidden.
		
		if (!(new Integer(1)).equals(clientEmailTemplatePrefs().showRecipientsSection())) {
			// Any value other than 1, including null, counts as hidden. The recipients order then
			// returns to its default while only positions 1 to 3 are offered.
			clientEmailTemplatePrefs().setRecipientsDisplayOrder(EmailTemplatePref.DEFAULT_RECIPIENTS_DISPLAY_ORDER);
		}
		if (!(new Integer(1)).equals(techEmailTemplatePrefs().showRecipientsSection())) {
			techEmailTemplatePrefs().setRecipientsDisplayOrder(EmailTemplatePref.DEFAULT_RECIPIENTS_DISPLAY_ORDER);
		}
		return null;
	}


	private NSArray _clientEmailMessagePartOrderingList=null;
	public NSArray clientEmailMessagePartOrderingList() {
		// Client positions are 1 to 4 when the recipients section is shown and 1 to 3 otherwise;
		// the list is kept until the next render.
		if (_clientEmailMessagePartOrderingList == null) {
	
			if ((new Integer(1)).equals(clientEmailTemplatePrefs().showRecipientsSection())) {
				_clientEmailMessagePartOrderingList = 
					new NSArray(new Object [] { new Integer(1), new Integer(2), new Integer(3), new Integer(4)});
			} else {
				_clientEmailMessagePartOrderingList = 
					new NSArray(new Object [] { new Integer(1), new Integer(2), new Integer(3)});
			}
		}
		return _clientEmailMessagePartOrderingList;
	}
	
	
	private NSArray _techEmailMessagePartOrderingList=null;
	public NSArray techEmailMessagePartOrderingList() {
		// Same rule as the client list, but driven by the tech layout's recipients setting.
		if (_techEmailMessagePartOrderingList == null) {
	
			if ((new Integer(1)).equals(techEmailTemplatePrefs().showRecipientsSection())) {
				_techEmailMessagePartOrderingList = 
					new NSArray(new Object [] { new Integer(1), new Integer(2), new Integer(3), new Integer(4)});
			} else {
				_techEmailMessagePartOrderingList = 
					new NSArray(new Object [] { new Integer(1), new Integer(2), new Integer(3)});
			}
		}
		return _techEmailMessagePartOrderingList;
	}

	
	// Store assignments so that modifications can be made before saving.	
	private EmailTemplatePref _clientEmailTemplatePrefs=null;
	public EmailTemplatePref clientEmailTemplatePrefs() {
		// The object is kept for the life of this component, so edits carry across requests until
		// saved. One built here stays outside the editing context until saveChanges inserts it.
		if (_clientEmailTemplatePrefs == null) {
			_clientEmailTemplatePrefs = aPreference().clientEmailTemplatePref();
			// First time, need to add properties and set default values
			if (_clientEmailTemplatePrefs == null) {
				_clientEmailTemplatePrefs = new EmailTemplatePref();
				_clientEmailTemplatePrefs.setToDefaultValues();
				_clientEmailTemplatePrefs.setIsNew(true);
			}
		}
		return _clientEmailTemplatePrefs; 
	}

	// Store assignments so that modifications can be made before saving.	
	private EmailTemplatePref _techEmailTemplatePrefs=null;
	public EmailTemplatePref techEmailTemplatePrefs() {
		if (_techEmailTemplatePrefs == null) {
			_techEmailTemplatePrefs = aPreference().techEmailTemplatePref();
			// First time, need to add properties and set default values
			if (_techEmailTemplatePrefs == null) {
				_techEmailTemplatePrefs = new EmailTemplatePref();
				_techEmailTemplatePrefs.setToDefaultValues();
				_techEmailTemplatePrefs.setIsNew(true);
			}
		}
		return _techEmailTemplatePrefs;
	}

	public WOComponent saveChanges() {

		// A missing address stops the save before anything is written.
		if (aPreference().email() == null) {
			dialogMessageObject().displayErrorMessage("You must supply an email address.");
			return null;
		}

		if (( (Session)session() ).demoMode() == true) {
			dialogMessageObject().displayErrorMessage("Preferences cannot be changed in the online demo.");
			// Demo mode discards every pending edit in the editing context.
			ec().revert();
			return null;
		}
			
		if (clientEmailTemplatePrefs().isNew()) {
			ec().insertObject(clientEmailTemplatePrefs());
			aPreference().setClientEmailTemplatePref(clientEmailTemplatePrefs());
			// isNew is cleared after linking, so a later save does not insert the same object
			// again.
			clientEmailTemplatePrefs().setIsNew(false);
		}

		if (techEmailTemplatePrefs().isNew()) {
			ec().insertObject(techEmailTemplatePrefs());
			aPreference().setTechEmailTemplatePref(techEmailTemplatePrefs());
			techEmailTemplatePrefs().setIsNew(false);
		}

		// Saving before the SMTP check stores the settings even when the server cannot be reached.
		ec().saveChanges();

		// Try to connect to the SMTP server.
		String msg = EmailUtils.messageForSmtpValidationFailure(aPreference());

		// When not hosted, a failure keeps the form in edit mode and shows a warning. When hosted,
		// the failure is not shown and the form leaves edit mode as on success.
		if (msg != null && !AppProperties.isHosted()) {
			if (!AppProperties.isHosted()) {
				dialogMessageObject().displayWarningMessage("Preferences were updated successfully. " +
					"However, the following error occurred while attempting a connection with the SMTP server: " +
					"<br><br><font color=\"red\">" + msg + "</font>");
			}
		} else {
			dialogMessageObject().displayInfoMessage("Preferences were updated successfully.");
			setEditMode(false);
		}

		((Session)session()).setAPreference(aPreference());

		return null;
	}

	public boolean defaultAction() {
		return defaultAction;
	}
	
	public void setDefaultAction(boolean newDefaultAction) {
		defaultAction = newDefaultAction;

		if (defaultAction) {
			// The field is reset right away, so defaultAction() reads false after any set.
			editMode = false;
			defaultAction = false;
		}
	}
	
	public WOComponent uploadLogo() {

		if (( (Session)session() ).demoMode() == true) {
			dialogMessageObject()
				.displayErrorMessage("Sorry, you cannot upload files in the online demo.");
			return null;
		}

		// A missing or empty upload leaves the logo untouched.
		if (aFileContents == null || aFileContents.length() <= 0) {
			return null;	
		}

		// A missing EmailLogo is inserted, linked both ways and saved first, so the image data is
		// set on a stored object. A failure of either save is reverted and turned into an error
		// message.
		try {
		if (aPreference().emailLogo() == null) {
			EmailLogo aEmailLogo = new EmailLogo();
			ec().insertObject(aEmailLogo);
			aPreference().addObjectToBothSidesOfRelationshipWithKey(aEmailLogo, "emailLogo");
			ec().saveChanges();
		}
		
		aPreference().emailLogo().setImageData(aFileContents);

			ec().saveChanges();
		} catch (Exception ex) {
			ec().revert();
			dialogMessageObject().displayErrorMessage("Problem uploading logo: " + ex);
			return null;
		}
		
		return null;
	}	

	public WOComponent clearFile() {
		aFileContents = null;
		return null;
	}

	public WOComponent deleteEmailLogo() {
		// Unlinks the logo from both sides of the relationship and saves.
		aPreference().removeObjectFromBothSidesOfRelationshipWithKey(aPreference().emailLogo(), "emailLogo");
		ec().saveChanges();
		
		return null;
	}
}
