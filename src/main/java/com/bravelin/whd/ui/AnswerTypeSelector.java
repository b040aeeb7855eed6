package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * Pop-up for the answer type of a survey question or the display style of a custom field. The
 * constants are the stored type values that the pages compare against.
 */
public class AnswerTypeSelector extends WOComponent {

    public static final Integer TEXT = new Integer(0);
    public static final Integer POPUP = new Integer(1);
    public static final Integer CHECKBOX = new Integer(2);
    public static final Integer RADIO_BUTTON = new Integer(3);

    public AnswerTypeSelector(WOContext context) {
        super(context);
    }
}
