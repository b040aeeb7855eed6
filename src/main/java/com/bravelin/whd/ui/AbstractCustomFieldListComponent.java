/*
 * Base of the custom field lists: the handler of the entity's custom fields is the
 * customFieldHandler binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.CustomFieldHandler;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class AbstractCustomFieldListComponent extends WOComponent {

    public AbstractCustomFieldListComponent(WOContext aContext) {
        super(aContext);
    }

    public CustomFieldHandler customFieldHandler() {
        return (CustomFieldHandler) valueForBinding("customFieldHandler");
    }
}
