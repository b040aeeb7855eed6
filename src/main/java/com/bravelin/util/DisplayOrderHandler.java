package com.bravelin.util;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps the display order numbers of a list of objects (the attribute named orderAttributeName)
 * at 1, 2, 3... without gaps or doubles. The current item, whose number was just chosen, keeps the
 * place it asked for; the others keep their relative order around it.
 */
public class DisplayOrderHandler {
    private static Logger _logger = LoggerUtils.getLogger(DisplayOrderHandler.class);

    private final NSArray _list;
    private final String _orderAttributeName;
    private final NSKeyValueCoding _currentItem;

    public DisplayOrderHandler(NSArray list, String orderAttributeName, NSKeyValueCoding currentItem) {
        _list = (list == null) ? new NSArray() : list;
        _orderAttributeName = orderAttributeName;
        _currentItem = currentItem;
    }

    /** The possible order numbers, 1 to the number of items. */
    public NSArray orders() {
        NSMutableArray orders = new NSMutableArray();
        for (int i = 1; i <= _list.count(); i++) {
            orders.addObject(Integer.valueOf(i));
        }
        return orders;
    }

    /**
     * Renumbers the items: sorted by their current number (items without one last, in list order),
     * the current item put at its chosen position, then numbered from 1. Only changed numbers are
     * set.
     */
    public void refreshOrdering() {
        List<NSKeyValueCoding> items = new ArrayList<NSKeyValueCoding>();
        for (int i = 0; i < _list.count(); i++) {
            NSKeyValueCoding item = (NSKeyValueCoding)_list.objectAtIndex(i);
            if (item != _currentItem) {
                items.add(item);
            }
        }
        final List<Object> listOrder = new ArrayList<Object>(items);
        Collections.sort(items, new Comparator<NSKeyValueCoding>() {
            public int compare(NSKeyValueCoding a, NSKeyValueCoding b) {
                Number na = _order(a);
                Number nb = _order(b);
                if (na == null && nb == null) return listOrder.indexOf(a) - listOrder.indexOf(b);
                if (na == null) return 1;
                if (nb == null) return -1;
                int result = Double.compare(na.doubleValue(), nb.doubleValue());
                return (result != 0) ? result : listOrder.indexOf(a) - listOrder.indexOf(b);
            }
        });
        if (_currentItem != null && _list.containsObject(_currentItem)) {
            Number chosen = _order(_currentItem);
            int position = (chosen == null) ? items.size() : Math.max(0, Math.min(items.size(), chosen.intValue() - 1));
            items.add(position, _currentItem);
        }
        for (int i = 0; i < items.size(); i++) {
            NSKeyValueCoding item = items.get(i);
            Integer newOrder = Integer.valueOf(i + 1);
            Number oldOrder = _order(item);
            if (oldOrder == null || oldOrder.intValue() != newOrder.intValue()) {
                _logger.debug("Display order of " + item + " set to " + newOrder);
                item.takeValueForKey(newOrder, _orderAttributeName);
            }
        }
    }

    private Number _order(NSKeyValueCoding item) {
        Object value = item.valueForKey(_orderAttributeName);
        return (value instanceof Number) ? (Number)value : null;
    }
}
