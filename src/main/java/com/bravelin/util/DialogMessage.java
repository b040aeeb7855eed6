/*
 * Holds one dialog message with a severity (1 info, 2 warning, 3 error), a button flag and a
 * visibility flag. The display methods replace the message, the append methods join onto it and
 * keep the highest severity, and clearIfStaleAndAutomatic hides button-less messages once they
 * have been shown.
 */
package com.bravelin.util;

import org.apache.log4j.Logger;

public class DialogMessage implements MessageDisplayer {
	private static Logger _logger = LoggerUtils.getLogger(DialogMessage.class);

	public String message;
	// message types: 1 = info, 2 = warning, 3 = error
	public int messageType;
	public boolean showButton;
	public boolean showMessage;

	/**
	 * Counts calls to clearIfStaleAndAutomatic since the message was last set; display and append
	 * reset it to 0.
	 */
	int displayCount;

	public DialogMessage() {
		clearMessage();
	}

	public String message() {
		return message;
	}

	public boolean isShowingErrorMessage() {
		if (showMessage && messageType == 3) {
			return true;
		} else {
			return false;
		}
	}

	public void displayInfoMessage(String message) {
		displayMessage(message, 1, false);
	}

	public void displayWarningMessage(String message) {
		displayMessage(message, 2, false);
	}

	public void displayErrorMessage(String message) {
		displayMessage(message, 3, false);
	}

	public void displayErrorMessage(Throwable t) {
		displayErrorMessage(MDSUtils.beautifiedMessageForThrowable(t));
	}

	public void displayInfoMessageWithButtons(String message) {
		displayMessage(message, 1, true);
	}

	public void displayMessage(String message, int type, boolean showButton){
		// Empty or null text is ignored, leaving any current message in place.
		if (MDSUtils.isEmptyOrNullString(message)) {
			return;
		}

		this.message = message;
		this.messageType = type;
		this.showButton = showButton;
		this.showMessage = true;
		this.displayCount = 0;
	}

	public void appendInfoMessage(String message) {
		appendMessage(message, 1, false);
	}

	public void appendWarningMessage(String message) {
		appendMessage(message, 2, false);
	}

	public void appendErrorMessage(String message) {
		appendMessage(message, 3, false);
	}

	public void appendInfoMessageWithButtons(String message) {
		appendMessage(message, 1, true);
	}

	public void appendMessage(String message, int type, boolean showButton){
		if (MDSUtils.isEmptyOrNullString(message)) {
			return;
		}
		if (this.message == null) {
			this.message = "";
		}

		// Appending B to A gives A<br/><br/>B; appending onto an empty message gives just B.
		this.message = ("" + this.message + ("".equals(this.message) ? "" : "<br/><br/>")) + message;
		// Severity only rises: an info append after an error keeps type 3.
		this.messageType = Math.max(this.messageType, type);
		// The last call's button flag applies to the whole joined message.
		this.showButton = showButton;
		this.showMessage = true;
		this.displayCount = 0;
	}

	/**
	 * displayCount is left as it is; the next display or append resets it.
	 */
	public void clearMessage() {		
		message = "";
		showButton = false;
		messageType = 1;
		showMessage = false;
	}

	public void clearIfStaleAndAutomatic() {
		if (showMessage && !showButton) {
			// The first call after a message is set raises the count to 1 and keeps the message;
			// the second raises it to 2 and clears it, so it survives one render. Messages with
			// buttons are never cleared here.
			if (++displayCount > 1) {
				clearMessage();
			}
		}
	}

}
