/*
 * Renders a dialog message taken from the "dialogMessageObject" binding and picks its icon and
 * buttons from the message's type and flags. Because synchronizesVariablesWithBindings returns
 * false, each bound value is read on demand through valueForBinding. appendToResponse lets the
 * message clear itself before the template asks for the icon and buttons.
 */
package com.bravelin.util;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class DialogMessageComponent extends WOComponent {
    private static Logger _logger = LoggerUtils.getLogger(DialogMessageComponent.class);
    public WordBreakerFormatter wordBreakerFormatter;
    private static final String _DIALOG_MESSAGE_KEY = "dialogMessageObject";
    private static final String _BACK_ACTION_KEY = "backAction";
    private static final String _BACK_BUTTON_TOOLTIP = "backButtonToolTip";
    public String dummy;

    public DialogMessageComponent(WOContext context) {
        super(context);
        wordBreakerFormatter = new WordBreakerFormatter(50);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        return super.invokeAction(aRequest, aContext);
    }


    /**
     * Caches the bound message; a null lookup is not cached, so the binding is read again on each
     * call until a message appears.
     */
    DialogMessage _dialogMessage = null;
    public DialogMessage dialogMessage() {
        if (_dialogMessage == null) {
            _dialogMessage = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_KEY);
        }
        return _dialogMessage;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        if (dialogMessage() != null) {
            // Runs before super renders the template, so a message that clears itself here is not
            // shown in this response.
            dialogMessage().clearIfStaleAndAutomatic();
        }
        super.appendToResponse(aResponse, aContext);
    }

    public String icon() {
        // Type 1 and any other unlisted type share the info icon; 2 gives warning and 3 gives
        // stop.
        switch (dialogMessage().messageType) {
            case 1:
                return "info_icon_small.gif";
            case 2:
                return "warning_icon_small.gif";
            case 3:
                return "stop_icon_small.gif";
            default:
                return "info_icon_small.gif";
        }
    }

    public WOComponent backAction() {
        _logger.debug("In DialogMessageComponent.backAction()...");
        return (WOComponent) valueForBinding(_BACK_ACTION_KEY);
    }

    public WOComponent closeDialog() {
        dialogMessage().clearMessage();
        // Returning null keeps the user on the current page, now drawn with the cleared message.
        return null;
    }

    public boolean showBackButton() {
        // Only type-1 messages get a back button, and only when the parent bound backAction at
        // all.
        if (dialogMessage().messageType == 1 && hasBinding(_BACK_ACTION_KEY)) {
            return true;
        }
        return false;
    }

    public boolean showCloseButton() {
        return dialogMessage().showButton;
    }

    public String backButtonTooltip() {
        String tooltip = (String) valueForBinding(_BACK_BUTTON_TOOLTIP);
        if (tooltip == null) {
            tooltip = "Return to list view";
        }
        return tooltip;
    }
}
