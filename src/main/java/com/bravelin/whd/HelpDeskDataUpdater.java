package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * Brings the data of every subscriber in line with what the running application expects, once
 * per start of the application (the first time the login page finds a usable database).
 */
public class HelpDeskDataUpdater {

    private static Logger _logger = LoggerUtils.getLogger(HelpDeskDataUpdater.class);

    /**
     * Unless already done since the application started, adds to each subscriber's data what it
     * lacks (refresh flag, admin-only tech group, field permissions) and saves.
     */
    public void updateAtEachStartup() {
        synchronized (HelpDeskDataUpdater.class) {
            if (AppProperties.hasPerformedStartupDataUpdate())
                return;

            _logger.info("Performing startup data update...");
            EOEditingContext ec = MDSEditingContext.newEditingContext("startupDataUpdateEc");
            try {
                NSArray subscribers = ec.objectsWithFetchSpecification(new EOFetchSpecification("Subscriber", null, null));
                int updated = 0;
                for (int i = 0; i < subscribers.count(); i++) {
                    if (HelpDeskDBLoader.ensureSubscriberData(ec, (Subscriber) subscribers.objectAtIndex(i)))
                        updated++;
                }
                if (ec.hasChanges())
                    ec.saveChanges();
                AppProperties.setHasPerformedStartupDataUpdate(true);
                _logger.info("Startup data update done (" + updated + " of " + subscribers.count() + " subscribers updated).");
            } catch (RuntimeException e) {
                _logger.error("Startup data update failed: " + e, e);
                ec.revert();
            } finally {
                ec.dispose();
            }
        }
    }
}
