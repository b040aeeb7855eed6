/*
 * The Preferences tab of the tech's menu bar: hosts the preference panels (LoginPref,
 * AccountPrefs, EmailPref, EmailReceivePref, TechPref, JobTicketPrefs, StatusTypePrefs,
 * ProblemList, CustomLogoPref, CustomFieldsDefinitionListComponent, LdapConfigListPanel,
 * AssetDiscoveryEditor, DBConfigPanel, ApprovalsContainer...) under tabs; the admin-only panels
 * are offered to admins only. The chosen panel is made with pageWithName and shares the
 * session's editing context.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class Preferences extends WOComponent {

    /** Tab label and panel component name, in tab order; the flag marks admin-only panels. */
    private static final Object[][] _PANELS = {
        { "General", "TechPref", Boolean.FALSE },
        { "Login", "LoginPref", Boolean.TRUE },
        { "Accounts", "AccountPrefs", Boolean.TRUE },
        { "E-Mail", "EmailPref", Boolean.TRUE },
        { "Incoming E-Mail", "EmailReceivePref", Boolean.TRUE },
        { "Tickets", "JobTicketPrefs", Boolean.TRUE },
        { "Status Types", "StatusTypePrefs", Boolean.TRUE },
        { "Request Types", "ProblemList", Boolean.TRUE },
        { "Approvals", "ApprovalsContainer", Boolean.TRUE },
        { "Custom Fields", "CustomFieldsDefinitionListComponent", Boolean.TRUE },
        { "Logo", "CustomLogoPref", Boolean.TRUE },
        { "LDAP", "LdapConfigListPanel", Boolean.TRUE },
        { "Asset Discovery", "com.bravelin.whd.discovery.AssetDiscoveryEditor", Boolean.TRUE },
        { "Database", "DBConfigPanel", Boolean.TRUE },
    };

    public String selectedTabName;
    private WOComponent _selectedPanel;

    public Preferences(WOContext aContext) {
        super(aContext);
        NSArray tabs = tabNames();
        selectedTabName = tabs.count() > 0 ? (String) tabs.objectAtIndex(0) : null;
    }

    public EOEditingContext ec() {
        return session().defaultEditingContext();
    }

    public Preference aPreference() {
        return ((Session) session()).aPreference();
    }

    /** Labels of the tabs the logged-in tech may open. */
    public NSArray tabNames() {
        Tech tech = ((Session) session()).currentTech();
        boolean isAdmin = tech != null && tech.isAdmin();
        NSMutableArray tabs = new NSMutableArray();
        for (Object[] panel : _PANELS) {
            if (isAdmin || !((Boolean) panel[2]).booleanValue()) {
                tabs.addObject(panel[0]);
            }
        }
        return tabs;
    }

    public void setSelectedTabName(String name) {
        if (name != null && !name.equals(selectedTabName) && tabNames().containsObject(name)) {
            selectedTabName = name;
            _selectedPanel = null;
        }
    }

    /** The panel of the selected tab. */
    public WOComponent selectedPanel() {
        if (_selectedPanel == null && selectedTabName != null) {
            for (Object[] panel : _PANELS) {
                if (panel[0].equals(selectedTabName)) {
                    _selectedPanel = pageWithName((String) panel[1]);
                }
            }
        }
        return _selectedPanel;
    }
}
