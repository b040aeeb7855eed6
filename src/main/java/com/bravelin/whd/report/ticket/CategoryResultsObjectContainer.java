package com.bravelin.whd.report.ticket;

import com.webobjects.foundation.NSArray;

/**
 * The container of the innermost category: it holds the report's objects of its item.
 */
public class CategoryResultsObjectContainer extends CategoryResultsContainer
{

    private NSArray _objects;

    public CategoryResultsObjectContainer( CategoryProvider.CategoryItem categoryItem, NSArray objects, ValueDefinition valueDefinition )
    {
        super( categoryItem, valueDefinition );
        _objects = ( objects == null ) ? NSArray.EmptyArray : objects;
    }

    public NSArray objects()
    {
        return _objects;
    }

}
