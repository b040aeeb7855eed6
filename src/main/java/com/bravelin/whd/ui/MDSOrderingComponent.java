/*
 * Reorders marked sections of a rendered page by a display order written into HTML comments. After
 * the subcomponents render, the text from the first marker onward is scanned with a regex. Each
 * item's inner content goes into a slot array indexed by its order, with collisions pushed to the
 * next free slot. The marked chunks are then replaced, in document order, by the sorted contents.
 * Any failure keeps the original order, and in every case the marker comments are stripped before
 * the content is written back.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class MDSOrderingComponent extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(MDSOrderingComponent.class);


    public MDSOrderingComponent(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {return false;}

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
        
        String contentString = aResponse.contentString();
        
        // Only content from the first marker onward is rewritten; earlier markup is kept as
        // rendered.
        int indexOfFirstSortableItem = contentString.indexOf("<!--mdsOrderingItem");
        
        if (indexOfFirstSortableItem != -1) {
            
            // Split the contentString into the part that we do not want to sort
            // and the part we do want to sort
            
            String beginContentString = contentString.substring(0, indexOfFirstSortableItem);
            String sortablePartOfContentString = contentString.substring(indexOfFirstSortableItem);        
            
            // Get sorted version of sortable items
            contentString = beginContentString + _sortItemsInContentString(sortablePartOfContentString);
            
            // Content is replaced only when a marker exists, so pages without one keep super's
            // response untouched.
            aResponse.setContent(contentString.toCharArray());
        }
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    
    ////////////////////////////////////////////////    Helper methods    ////////////////////////////////////////////////////////////
    
    private static final int _MAX_ARRAY_SIZE = 50;
    
    /**
     * Slots are limited to 50, so display orders must fall between 1 and 50 after collisions are
     * resolved.
     */
    private String _sortItemsInContentString(String contentString) {
        String str = contentString;
        
        Matcher matcher = _pattern.matcher(str);
        
        try {        
            // matches() needs at least one complete opening and closing pair; without one nothing
            // is reordered, though markers are still stripped.
            if (matcher.matches()) {
                int order, i;
                String originalString;
                
                NSMutableArray originalItems = new NSMutableArray();
                String[] sortedItemsWithEmptySlots = new String[_MAX_ARRAY_SIZE];
                
                // Get each matched chunk of the whole string and place it by its display order
                for (i = 0; matcher.find(i); i = matcher.end(3)) {
                    // Each find restarts at the end of the previous item's inner content; group 1
                    // is the whole marked chunk, group 2 the order text and group 3 the inner
                    // content.
                    originalItems.addObject(matcher.group(1));
                    
                    try {
                        order = Integer.parseInt(matcher.group(2));
                    } catch (NumberFormatException e) {
                        // NOTE: If there is an issue, just put the item at the top of the list
                        order = 1;
                    }
                    
                    originalString = matcher.group(3);
                    
                    // Offset position by -1
                    i = order - 1;
                    
                    // Make sure that we don't overwrite a sorted item
                    while (sortedItemsWithEmptySlots[i] != null) {
                        // Equal orders keep document order, so two items with order 2 take slots 1
                        // and 2; an order of 0 or less, or a slot past 49, throws and lands in the
                        // catch.
                        i++;
                    }
                    // e.g. orders 3 then 1 put the first content in slot 2 and the second in slot
                    // 0.
                    sortedItemsWithEmptySlots[i] = originalString;
                }
                
                // Get sorted list without empty slots
                NSArray sortedItems = _arrayWithEmptySlotsRemoved(sortedItemsWithEmptySlots);
                
                // Each whole chunk, comments included, is swapped for bare inner content, so the
                // i-th chunk in the document receives the i-th sorted content.
                str = _replaceOriginalItemsWithSortedItemsInStr(originalItems, sortedItems, str);
            }
        }
        catch (Exception e) {
            _logger.warn("MDSOrderingComponent: Error while attempting to reorder:", e);
            _logger.warn("MDSOrderingComponent: Using default order...");
            
            // Restoring the input discards any partial reordering.
            str = contentString;
        }
        
        // Now that we no longer need them, remove all of the order comments
        str = str.replaceAll("<!--.*?mdsOrderingItem.*?-->", "");
        
        // Every comment mentioning mdsOrderingItem, opening or closing, is gone by here, whether
        // or not sorting succeeded.
        return str;       
    }
    
    private NSArray _arrayWithEmptySlotsRemoved(String[] sortedItemsWithEmptySlots) {
        // Get sorted list without empty slots
        NSMutableArray arrayWithEmptySlotsRemoved = new NSMutableArray();
        String aString;
        
        // Walking slots by index yields contents in display order with the gaps dropped.
        for (int i = 0; i < _MAX_ARRAY_SIZE; i++) {
            aString = sortedItemsWithEmptySlots[i];
            if (aString != null) {
                arrayWithEmptySlotsRemoved.addObject(aString);
            }
        }
        
        return arrayWithEmptySlotsRemoved;
    }
    
    private String _replaceOriginalItemsWithSortedItemsInStr(NSArray originalItems, NSArray sortedItems, String str) throws Exception {
        String anOriginalItem;
        int beginIndex, endIndex;
        String beginString, endString;
        
        for (int i = 0; i < originalItems.count(); i++) {
            anOriginalItem = (String)originalItems.objectAtIndex(i);
            // A chunk that cannot be found throws, so the caller falls back to the original order.
            beginIndex = str.indexOf(anOriginalItem);
            
            if (beginIndex < 0) {
                throw new Exception("Could not find sequence:\n\n" + anOriginalItem +  "\n\nin content string:\n\n" + str + "\n\n");
            }
            
            // endIndex is inclusive, the chunk's last character, and the checks below cover chunks
            // at the very start or end.
            endIndex = beginIndex + anOriginalItem.length() - 1;
            
            if ( (beginIndex - 1) < 0 ) {
                beginString = "";
            } else {
                beginString = str.substring(0, beginIndex);
            }
            
            if (str.length() < (endIndex + 1) ) {
                endString = "";
            } else {
                endString = str.substring(endIndex + 1, str.length());
            }
            
            // Swap out the item from the originalItems array with the item 
            // in the corresponding position in the sortedItems array
            str = beginString + (String)sortedItems.objectAtIndex(i) + endString;
        }
        return str;
    }
    
    ////////////////////////////////////////////////    Helper objects    ////////////////////////////////////////////////////////////
    
    private Pattern _pattern = Pattern.compile("(?s).*?(<!--mdsOrderingItem: displayOrder=(.*?)-->(.*?)<!--/mdsOrderingItem.*?-->).*");    
    
}
