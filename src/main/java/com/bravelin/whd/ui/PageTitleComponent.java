/*
 * Builds the page title from the preference's default page title, or from
 * Preference.DEFAULT_PAGE_TITLE when the session has no preference. When the optional "title"
 * binding is present it is appended after " - ". For example, "Portal" with title "Login" gives
 * "Portal - Login".
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

/**
 * This component supplies a default page title.
 * The optional binding "title" will be appended to the defaultPageTitle contained
 * in the application Preference object.
 */

public class PageTitleComponent extends MDSDynamicBindingsComponent {
  private static String _TITLE_KEY = "title";

  public PageTitleComponent(WOContext context) {
    super(context);
  }

  /**
   * Returning false leaves the bindings unpushed into fields, so title() pulls the binding itself
   * through valueForBinding on each call.
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    super.appendToResponse(aResponse,aContext);
  }

  public String title() {
    Preference aPreference = ((Session)session()).aPreference();
    String title;
    if (aPreference == null) {
      title= Preference.DEFAULT_PAGE_TITLE;
    } else {
      title = aPreference.defaultPageTitle();
    }
    String titleBinding = (String)valueForBinding(_TITLE_KEY);
    // A null binding leaves the default title unchanged, with no separator added.
    if (titleBinding != null) {
      title+= " - "+titleBinding;
    }
    return title;
  }

}
