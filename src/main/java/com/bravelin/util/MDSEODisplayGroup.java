package com.bravelin.util;

import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

/**
 * Display group of enterprise objects. When a new array of objects is set (a refetch, possibly in
 * another editing context), the selection moves to the objects of the new array that stand for
 * the same records; selected records that are gone are deselected.
 */
public class MDSEODisplayGroup extends WODisplayGroup {

    public void setObjectArray(NSArray objects) {
        NSMutableArray kept = new NSMutableArray();
        if (objects != null) {
            Enumeration selectedEnum = selectedObjects().objectEnumerator();
            while (selectedEnum.hasMoreElements()) {
                Object selected = selectedEnum.nextElement();
                Object match = (selected instanceof EOEnterpriseObject)
                    ? MDSUtils.eoInArrayMatchingEo(objects, (EOEnterpriseObject)selected)
                    : (objects.containsObject(selected) ? selected : null);
                if (match != null) {
                    kept.addObject(match);
                }
            }
        }
        setSelectedObjects(kept);
        super.setObjectArray(objects);
    }
}
