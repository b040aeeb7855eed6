/*
 * A menu bar component that decides which tabs the current tech may see, using that tech's
 * permission flags and the session's preferences. It also offers actions to open My Account and to
 * log out, and reports the test and SQL-debug modes. Its browserInfo is refreshed from each
 * request before rendering, and viewSpecificTicket is reset after every render, so a caller must
 * set it again for each response that needs it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class Menubar extends DetailComponent {


    /** Holds value of properties locationsSelected. */
    public boolean locationsSelected; 
    
    public WOComponent nextPage;
    
    public String divType;
    
    public MDSUtils.BrowserInfo browserInfo;
    public boolean viewSpecificTicket = false;

    private WOComponent preferencesPage = pageWithName("Preferences");
    
    /** Class constructor. */
    public Menubar(WOContext context) {
        super(context);
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Browser details are read from this request before the template renders, so the markup
        // can depend on them.
        browserInfo = MDSUtils.browserInfo(aContext.request());
        super.appendToResponse(aResponse, aContext);
        // Clear viewSpecificTicket, so it will not show up erroneously unless
        // it is explicitly set again.
        viewSpecificTicket = false;
    }
    
    /** Bindings are read and written explicitly instead of being
     *  synchronized automatically.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }

    /** Named indices of the various selectable tabs. */
    public static final int HOME_INDEX = 1;
    /**
     * Other components pick a tab by these numbers; MessageEditor, for example, sets
     * selectedTabIndex to HOME_INDEX.
     */
    public static final int TICKETS_INDEX = 2;
    public static final int TECHS_INDEX = 3;
    public static final int CLIENTS_INDEX = 4;
    public static final int ASSETS_INDEX = 5;
    public static final int PARTS_INDEX = 6;
    public static final int LOCATIONS_INDEX = 7;
    public static final int FAQS_INDEX = 8;
    public static final int REPORTS_INDEX = 9;
    public static final int PREFERENCES_INDEX = 10;

    /**
     * The tab is shown only when the billing preference equals 1 and the tech is an admin or has
     * allowTechPartEdit equal to 1; a null flag counts as not set.
     */
    public boolean partsTabVisible() {
        if (new Integer(1).equals(
             ((Session)session()).aPreference().billingEnabled()) &&
             (currentTech.isAdmin() ||
              new Integer(1).equals(currentTech().allowTechPartEdit()))) {
            return true;
        }
        return false;  
    }
    
    /**
     * Admins always see the tab; any other tech needs allowTechLocationEdit equal to 1.
     */
    public boolean locationsTabVisible() {
        if (!currentTech.isAdmin() &&
            !new Integer(1).equals(currentTech().allowTechLocationEdit())) {
            return false;
        }
        return true;
    }
    
    /**
     * Admins always see the tab; any other tech needs allowTechReports equal to 1.
     */
    public boolean reportsTabVisible() {
        if (!currentTech.isAdmin() &&
             !new Integer(1).equals(currentTech().allowTechReports())) {
            return false;
        }
        return true;
    }
    
    /**
     * Admins always see the tab; any other tech needs allowTechViewTechs equal to 1.
     */
    public boolean techsTabVisible() {
        if (!currentTech.isAdmin() &&
             !new Integer(1).equals(currentTech().allowTechViewTechs())) {
            return false;
        }
        return true;
    }
    
    /**
     * Admin status is not checked here: both the useAssets preference and the tech's
     * allowTechViewAssets must equal 1.
     */
    public boolean assetsVisible() {
        if (new Integer(1).equals(((Session)session()).aPreference().useAssets()) &&
            new Integer(1).equals(currentTech.allowTechViewAssets())) {
            return true;
        }
        return false;
    }

    /**
     * Unsaved edits in the editing context are discarded before switching to Home; returning null
     * re-renders the current page.
     */
    public WOComponent goMyAccount() {
        ec().revert();
        selectedTabName = "Home";
        ((Session)session()).isMyAccountSelected = true;
        return null;
    }


    public WOComponent logout() {
        // The session's preference object is handed to the logout page before it is returned.
        LogoutPage nextPage = (LogoutPage)pageWithName("LogoutPage");
        nextPage.preference = ((Session)session()).aPreference();
        return nextPage;
    }

    public boolean testMode() {
        return AppProperties.isTestMode();
    }

    public boolean sqlDebugMode() {
        Application application = (Application)WOApplication.application();
        return Application.sqlDebug();
    }

 }
