package com.bravelin.whd.report.ticket;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCodingAdditions;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Enumeration;

/**
 * The objects of a report that fall in one category item, with the statistics a chart
 * shows for them. Subclasses hold either the objects themselves (the innermost category) or
 * containers of the next inner category.
 */
public abstract class CategoryResultsContainer
{

    private CategoryProvider.CategoryItem _categoryItem;
    private ValueDefinition _valueDefinition;
    private Statistics _statistics;

    protected CategoryResultsContainer( CategoryProvider.CategoryItem categoryItem, ValueDefinition valueDefinition )
    {
        _categoryItem = categoryItem;
        _valueDefinition = valueDefinition;
    }

    /**
     * The item of this container, or null when its category is not used.
     */
    public CategoryProvider.CategoryItem categoryItem() { return _categoryItem; }

    public ValueDefinition valueDefinition() { return _valueDefinition; }

    /**
     * All objects of this container.
     */
    public abstract NSArray objects();

    public Statistics statistics()
    {
        if ( _statistics == null ) _statistics = new Statistics( this );
        return _statistics;
    }


    /**
     * What a chart counts: the number of objects (null key path) or the sum of a number the
     * objects give for a key path (e.g. minutes worked), its label and its format (null: plain
     * numbers).
     */
    public static class ValueDefinition
    {
        private String _label;
        private String _keyPath;
        private NumberFormat _format;

        public ValueDefinition( String label, String keyPath, NumberFormat format )
        {
            _label = label;
            _keyPath = keyPath;
            _format = format;
        }

        public String label() { return _label; }
        public String keyPath() { return _keyPath; }
        public NumberFormat format() { return _format; }
    }


    /**
     * The value of a container for a chart.
     */
    public static class Statistics
    {
        private CategoryResultsContainer _container;
        private Number _value;

        public Statistics( CategoryResultsContainer container )
        {
            _container = container;
        }

        public Number valueForChart()
        {
            if ( _value == null ) {
                NSArray objects = _container.objects();
                String keyPath = _container.valueDefinition().keyPath();
                if ( keyPath == null ) {
                    _value = new Integer( objects.count() );
                } else {
                    BigDecimal sum = BigDecimal.ZERO;
                    for ( Enumeration objEnum = objects.objectEnumerator(); objEnum.hasMoreElements(); ) {
                        Object anObject = objEnum.nextElement();
                        Object value = NSKeyValueCodingAdditions.Utility.valueForKeyPath( anObject, keyPath );
                        if ( value instanceof Number ) sum = sum.add( new BigDecimal( value.toString() ) );
                    }
                    _value = new Double( sum.doubleValue() );
                }
            }
            return _value;
        }

        public String valueLabelForChart()
        {
            return _container.valueDefinition().label();
        }

        public NumberFormat valueFormatForChart()
        {
            return _container.valueDefinition().format();
        }
    }

}
