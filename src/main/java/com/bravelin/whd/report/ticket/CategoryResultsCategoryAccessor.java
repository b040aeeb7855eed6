package com.bravelin.whd.report.ticket;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;
import java.util.TreeSet;

/**
 * Reads, over the whole tree of a chart's root container, the labels of the items of one
 * category level: each label once, in the order of the items.
 */
public class CategoryResultsCategoryAccessor
{

    // Depths below the root container: repeat 1, group 2, major 3, minor 4.
    private static final int _MAJOR_DEPTH = 3;
    private static final int _MINOR_DEPTH = 4;

    private CategoryResultsContainer _rootContainer;
    private NSArray _majorTitles;
    private NSArray _minorTitles;

    public CategoryResultsCategoryAccessor( CategoryResultsContainer rootContainer )
    {
        _rootContainer = rootContainer;
    }

    /**
     * The labels of the major category's items.
     */
    public NSArray majorTitles()
    {
        if ( _majorTitles == null ) _majorTitles = _titlesAtDepth( _MAJOR_DEPTH );
        return _majorTitles;
    }

    /**
     * The labels of the minor category's items.
     */
    public NSArray minorTitles()
    {
        if ( _minorTitles == null ) _minorTitles = _titlesAtDepth( _MINOR_DEPTH );
        return _minorTitles;
    }

    private NSArray _titlesAtDepth( int depth )
    {
        TreeSet<CategoryProvider.CategoryItem> items = new TreeSet<CategoryProvider.CategoryItem>();
        _collectItems( _rootContainer, 0, depth, items );
        NSMutableArray titles = new NSMutableArray();
        for ( CategoryProvider.CategoryItem item : items ) {
            if ( !titles.containsObject( item.label() ) ) titles.addObject( item.label() );
        }
        return titles;
    }

    private static void _collectItems( CategoryResultsContainer container, int containerDepth, int depth, TreeSet<CategoryProvider.CategoryItem> items )
    {
        if ( containerDepth == depth ) {
            if ( container.categoryItem() != null ) items.add( container.categoryItem() );
            return;
        }
        if ( container instanceof CategoryResultsSubcategoryContainer ) {
            Enumeration subEnum = ( (CategoryResultsSubcategoryContainer) container ).subCategoryContainers().objectEnumerator();
            while ( subEnum.hasMoreElements() ) {
                _collectItems( (CategoryResultsContainer) subEnum.nextElement(), containerDepth + 1, depth, items );
            }
        }
    }

}
