/*
 * Presents the upload form for a help desk import. The importer wrapper and an optional dialog
 * message come from bindings. The file, sync column and error options come from form fields and
 * are handed to a new ImporterProgressComponent, which runs the import. Before an import or a
 * template download, the preference's editing context is saved and the importer's charset is set
 * from the preference. A demo-mode session is turned away before anything is saved or imported.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.Importer;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;

import org.apache.log4j.Logger;

public class ImporterComponent extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(ImporterComponent.class);

	public boolean defaultAction;
	public NSData aFileContents;
	public String filePath;
	/**
	 * A null index means no sync column, which the progress page turns into -1.
	 */
	public Integer syncKeyIndex;	// index of the field to match on if syncing
	public boolean abortOnFirstError;
	public boolean errIfRelationshipNotFound = true;
	public NSArray charsets = MDSUtils.availableCharsets();
	public String aCharset;
	public DialogMessage dialogMessage;
	/**
	 * Holds the binding value last adopted, compared by identity. A render replaces dialogMessage
	 * only when the parent binds a different object, so a locally created message survives later
	 * renders.
	 */
	private DialogMessage _prevDialogMessageBinding = null;
	public Boolean ignoreBlankFields = new Boolean(true);	// whether blank fields in the imported file are ignored

	public HelpDeskImporter whdImporter;

	public String aRequiredColumnName;

	public ImporterComponent(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

   	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		whdImporter = (HelpDeskImporter)valueForBinding("helpDeskImporter");

		DialogMessage currentDialogMessageBinding = (DialogMessage)valueForBinding("dialogMessage");
		if (currentDialogMessageBinding != _prevDialogMessageBinding) {
			dialogMessage = currentDialogMessageBinding;
			_prevDialogMessageBinding = dialogMessage;
		}
		// Example: with nothing bound, the first render sees null equal to null, leaves
		// dialogMessage alone and creates a new one here. Later renders keep that same object.
		if (dialogMessage == null) {
			dialogMessage = new DialogMessage();
		}

		super.appendToResponse(aResponse, aContext);
	}

	public WOComponent redrawComponent() {
		return null;
	}

	public WOComponent importFile() {
		if (((Session)session()).demoMode()) {
			dialogMessage.displayMessage("Sorry, you cannot import in the online demo.", 3, true);
			return null;
		}

		_saveChanges();

		// A missing or empty upload returns null, which redraws this page with no message.
		if (aFileContents != null && aFileContents.length() > 0) {
			_logger.debug("ImporterComponent: Received uploaded file.");

			ImporterProgressComponent progressComponent = (ImporterProgressComponent)pageWithName("ImporterProgressComponent");
			progressComponent.setFileContents(aFileContents);
			progressComponent.setSyncColumnIndex(syncKeyIndex);
			// Passing this component lets the progress page return to its top component once the
			// import ends or is canceled.
			progressComponent.setCallingComponent(this);
			progressComponent.setDialogMessageObject(dialogMessage);
			whdImporter.importer().setCharset(((Session)session()).aPreference().importerCharset());
			progressComponent.setImporter(whdImporter.importer());
			progressComponent.setIgnoreBlankFields(ignoreBlankFields);
			// Boxed because the progress page reads null specially: a null abort flag means false,
			// and a null relationship flag means true.
			progressComponent.setAbortOnFirstError(new Boolean(abortOnFirstError));
			progressComponent.setErrIfRelationshipNotFound(new Boolean(errIfRelationshipNotFound));

			return progressComponent;
		} else {
			_logger.debug("ImporterComponent: Upload file was null or length was 0.");
			return null;
		}
	}

	/**
	 * Save failures are logged and swallowed, so the import or template download continues anyway.
	 */
	private void _saveChanges() {
		try {
			((Session)session()).aPreference().editingContext().saveChanges();
		} catch (Exception e) {
			_logger.error("Error while saving changes to importer: " + e, e);
		}
	}

	public WOComponent clearFile() {
		return null;
	}

	public WOComponent templateDownload() {
		_saveChanges();

		Importer importer = whdImporter.importer();
		importer.setCharset(((Session)session()).aPreference().importerCharset());
		return importer.templateWithFilename(context(), whdImporter.templateFilename());
	}

}
