package com.bravelin.whd.report.ticket;

/**
 * Sorts the objects of a report (tickets...) into the items of one category, e.g. the
 * months of their report date or their problem types. A chart uses up to four providers:
 * minor, major, group and repeat category.
 */
public interface CategoryProvider
{

    /**
     * The category's name, shown on the chart axes (e.g. "Month").
     */
    public String name();

    /**
     * The item of this category the object belongs to.
     */
    public CategoryItem categoryItemForObject( Object anObject );


    /**
     * One item of a category: its label and the value it is ordered by (e.g. "Apr" and the
     * first day of April). Items are equal when both are equal.
     */
    public static class CategoryItem implements Comparable
    {
        private String _label;
        private Comparable _sortValue;

        /**
         * A null sortValue orders the item by its label.
         */
        public CategoryItem( String label, Comparable sortValue )
        {
            _label = label;
            _sortValue = ( sortValue == null ) ? label : sortValue;
        }

        public String label() { return _label; }

        public Comparable sortValue() { return _sortValue; }

        public int compareTo( Object other )
        {
            CategoryItem otherItem = (CategoryItem) other;
            if ( _sortValue == null ) return ( otherItem._sortValue == null ) ? 0 : -1;
            if ( otherItem._sortValue == null ) return 1;
            try {
                return _sortValue.compareTo( otherItem._sortValue );
            } catch ( ClassCastException e ) {
                return String.valueOf( _sortValue ).compareTo( String.valueOf( otherItem._sortValue ) );
            }
        }

        public boolean equals( Object other )
        {
            if ( !( other instanceof CategoryItem ) ) return false;
            CategoryItem otherItem = (CategoryItem) other;
            return _eq( _label, otherItem._label ) && _eq( _sortValue, otherItem._sortValue );
        }

        public int hashCode()
        {
            return ( _label == null ) ? 0 : _label.hashCode();
        }

        private static boolean _eq( Object a, Object b )
        {
            return ( a == null ) ? b == null : a.equals( b );
        }

        public String toString() { return _label; }
    }

}
