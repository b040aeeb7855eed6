package com.bravelin.whd.report.ticket;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A container whose objects are split by the next inner category into sub-containers.
 * <p>
 * The root container of a chart is made from all the report's objects and the four category
 * providers, ordered from inside to outside (minor, major, group, repeat): it holds one
 * container per repeat item, each of those one per group item, then one per major item, and
 * these hold object containers, one per minor item. A level whose provider is null has a
 * single container with a null item. Sub-containers are ordered by their items.
 */
public class CategoryResultsSubcategoryContainer extends CategoryResultsContainer
{

    private NSArray _objects;
    private NSArray _subCategoryContainers;

    /**
     * The root container of a chart.
     */
    public CategoryResultsSubcategoryContainer( NSArray objects, CategoryProvider[] categoryProviders, ValueDefinition valueDefinition )
    {
        this( null, objects, categoryProviders, categoryProviders.length, valueDefinition );
    }

    /**
     * The container of one item; its sub-containers split its objects by
     * categoryProviders[level - 1].
     */
    protected CategoryResultsSubcategoryContainer( CategoryProvider.CategoryItem categoryItem, NSArray objects
                                                 , CategoryProvider[] categoryProviders, int level, ValueDefinition valueDefinition )
    {
        super( categoryItem, valueDefinition );
        _objects = ( objects == null ) ? NSArray.EmptyArray : objects;

        int subLevel = level - 1;
        CategoryProvider provider = categoryProviders[subLevel];

        // Group the objects by their item of the sub-level's category, keeping the first
        // appearance order until the items are sorted.
        Map<CategoryProvider.CategoryItem, NSMutableArray> groups = new LinkedHashMap<CategoryProvider.CategoryItem, NSMutableArray>();
        if ( provider == null ) {
            groups.put( null, new NSMutableArray( _objects ) );
        } else {
            for ( Enumeration objEnum = _objects.objectEnumerator(); objEnum.hasMoreElements(); ) {
                Object anObject = objEnum.nextElement();
                CategoryProvider.CategoryItem item = provider.categoryItemForObject( anObject );
                NSMutableArray group = groups.get( item );
                if ( group == null ) {
                    group = new NSMutableArray();
                    groups.put( item, group );
                }
                group.addObject( anObject );
            }
        }

        List<CategoryProvider.CategoryItem> items = new ArrayList<CategoryProvider.CategoryItem>( groups.keySet() );
        Collections.sort( items, new java.util.Comparator<CategoryProvider.CategoryItem>() {
            public int compare( CategoryProvider.CategoryItem a, CategoryProvider.CategoryItem b )
            {
                if ( a == null ) return ( b == null ) ? 0 : -1;
                if ( b == null ) return 1;
                return a.compareTo( b );
            }
        } );

        NSMutableArray containers = new NSMutableArray();
        for ( CategoryProvider.CategoryItem item : items ) {
            NSArray group = groups.get( item );
            if ( subLevel == 0 ) {
                containers.addObject( new CategoryResultsObjectContainer( item, group, valueDefinition ) );
            } else {
                containers.addObject( new CategoryResultsSubcategoryContainer( item, group, categoryProviders, subLevel, valueDefinition ) );
            }
        }
        _subCategoryContainers = containers;
    }

    public NSArray objects()
    {
        return _objects;
    }

    /**
     * The containers of the next inner category, ordered by their items.
     */
    public NSArray subCategoryContainers()
    {
        return _subCategoryContainers;
    }

}
