package com.bravelin.util;

import com.bravelin.whd.TimeZoneProvider;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.text.Format;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Computes the next run time of an interval trigger (daily, weekly or monthly) in the provider's
 * time zone. minuteOfDay counts minutes after midnight, so 480 means 08:00.
 */
public class IntervalScheduleCalculator {
    protected static Logger _logger = LoggerUtils.getLogger(IntervalScheduleCalculator.class);
    private IntervalSelectionProvider intervalProvider;
    private final NSTimestamp lastTriggerDate;
    private TimeZoneProvider timeZoneProvider;
    private Calendar cal;
    private int frequency;
    private int minuteOfDay;

    public IntervalScheduleCalculator(IntervalSelectionProvider intervalProvider,
                                    NSTimestamp lastTriggerDate, TimeZoneProvider timeZoneProvider) {
        this.intervalProvider = intervalProvider;
        // A last trigger of DistantPast is handled the same as one that has never run.
        this.lastTriggerDate = lastTriggerDate == NSTimestamp.DistantPast ? null : lastTriggerDate;
        this.timeZoneProvider = timeZoneProvider;
        // frequency() must not return null.
        this.frequency = intervalProvider.frequency().intValue();
        //in case bindings don't specify frequency, set it to 1:
        if (frequency == 0) {
            frequency = 1;
        }
        // A null minuteOfDay means midnight.
        this.minuteOfDay = intervalProvider.minuteOfDay() == null ? 0 : intervalProvider.minuteOfDay().intValue();
        this.cal = MDSCalendarUtils.newGregorianCalendarFromNSTimeZone(this.timeZoneProvider.timeZoneObject());
    }
    
    /**
     * @return true if the trigger is due to be executed, false otherwise
     */
    public boolean isTriggerDue() {
        boolean isDue = false;
        NSTimestamp nextTriggerDate = nextTriggerDate();
        // A trigger is due once the current time reaches or passes the next trigger date.
        isDue = ! (new NSTimestamp().before(nextTriggerDate));
        return isDue;
    }
    
    /**
     * Calculates the next trigger date from the interval type of the intervalProvider.
     * If lastTriggerDate is null, the trigger hasn't been run yet.
     * @return the next trigger date
     */
    public NSTimestamp nextTriggerDate() {
        NSTimestamp nextTriggerDate = NSTimestamp.DistantFuture;
        Number intervalType = intervalProvider.intervalType();
        if (intervalType ==  null) {
            throw new IllegalArgumentException("IntevalSelectionProvider returned a null value for intervalType()");
        }
        if (IntervalSelectionProvider.INTERVAL_TYPE_DAILY.equals(intervalType)) {
            nextTriggerDate = nextDailyTriggerDate();
        }
        else if (IntervalSelectionProvider.INTERVAL_TYPE_WEEKLY.equals(intervalType)) {
            nextTriggerDate = nextWeeklyTriggerDate();
        }
        else if (IntervalSelectionProvider.INTERVAL_TYPE_MONTHLY.equals(intervalType)) {
            nextTriggerDate = nextMonthlyTriggerDate();
        }
        else {
            throw new IllegalArgumentException("Unrecognized intervalType: " + intervalType);
        }
        return nextTriggerDate;
    }
    
    /**
     * Calculates the trigger date where X days have elapsed from the previous trigger date.
     * The trigger date falls on the 'minuteOfDay'th minute of day.
     * @return The next daily trigger date.
     */
    private NSTimestamp nextDailyTriggerDate() {
        NSTimestamp date = null;
        
        //if the last trigger date is null, then start from today
        //(or, if the current time is past minuteOfDay, from tomorrow)
        if (lastTriggerDate == null) {
            cal.setTime(new NSTimestamp());
            // A time already at or past minuteOfDay pushes the first run to tomorrow. With 480 at
            // 09:15 (minute 555), the run is tomorrow at 08:00.
            if (MDSCalendarUtils.minuteOfDay(cal) >= minuteOfDay) {
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        else {
            cal.setTime(lastTriggerDate);
            //add the frequency for the time increment
            cal.add(Calendar.DAY_OF_YEAR, frequency);
        }
        //reset trigger time to be minuteOfDay minute of day
        MDSCalendarUtils.setCalendarToMinuteOfDay(cal, minuteOfDay);
        date = new NSTimestamp(cal.getTime());
        return date;
    }
    
    /**
     * Calculates the trigger date where X weeks have elapsed from the previous trigger date.
     * The trigger date falls on the 'minuteOfDay'th minute of day, and the
     * IntervalProvider determines which days of the week can be selected.
     * 
     * @return The next weekly trigger date.
     */
    private NSTimestamp nextWeeklyTriggerDate() {
        NSTimestamp date = null;
        //get the days of the week of the triggers from the interval provider
        NSArray daysOfWeek = NSArray.componentsSeparatedByString(intervalProvider.daysOfWeek(), ";");
        if (daysOfWeek.count() == 0) {
            throw new IllegalArgumentException("daysOfWeek() method of IntervalSelectionProvider must include at least one selection.");
        }
        if (lastTriggerDate == null) {
            cal.setTime(new NSTimestamp());
            //if today's minute of day is past minuteOfDay, then bump up to tomorrow
            
            if (MDSCalendarUtils.minuteOfDay(cal) >= minuteOfDay) {
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }
            //advance the date by 1 day at a time until we hit the date in interval.daysOfWeek
            while (! daysOfWeek.containsObject(Integer.toString(cal.get(Calendar.DAY_OF_WEEK)-1))) {
                cal.add(Calendar.DAY_OF_WEEK, 1);
            }
        }
        else {
            cal.setTime(lastTriggerDate);
            //if the last trigger date is less than the last of the days of the week,
            //then simply advance to the next selected day of the week
            if (cal.get(Calendar.DAY_OF_WEEK) < Integer.parseInt((String)daysOfWeek.lastObject()) + 1) {
                //set the day of the week to be the next highest value
                int curDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                int indexOfNextDayOfWeekStr = indexOfNextHighestValue(daysOfWeek, Integer.toString(curDayOfWeek - 1));
                String nextDayOfWeekStr = (String)daysOfWeek.objectAtIndex(indexOfNextDayOfWeekStr);
                cal.set(Calendar.DAY_OF_WEEK, Integer.parseInt(nextDayOfWeekStr)+1);
            }
            else {
                //otherwise, advance by frequency weeks...
                cal.add(Calendar.WEEK_OF_MONTH, frequency);
                //next, set the day of week to the lowest entry in daysOfWeek
                cal.set(Calendar.DAY_OF_WEEK, Integer.parseInt((String)daysOfWeek.objectAtIndex(0)) + 1);
            }
        }
        MDSCalendarUtils.setCalendarToMinuteOfDay(cal, minuteOfDay);
        date = new NSTimestamp(cal.getTime());
        return date;
    }

    /**
     * Calculates the trigger date where X months have elapsed from the previous trigger date.
     * The trigger date falls on the 'minuteOfDay'th minute of day, and the
     * IntervalProvider determines either the week and day of week or the days of the month.
     * 
     * @return The next monthly trigger date.
     */
    private NSTimestamp nextMonthlyTriggerDate() {
        NSTimestamp date = null;
        // Only an exact value of 1 selects the week-of-month and weekday mode. null or any other
        // value uses the list of days of the month.
        if (new Integer(1).equals(intervalProvider.isMonthlyDayOfWeekSelection())) {
            //monthly week and weekday selection has been set, do that logic
            int week = intervalProvider.monthlyWeek().intValue();
            // monthlyDayOfWeek goes straight into Calendar.DAY_OF_WEEK, so it uses Calendar's
            // 1-based values, unlike the zero-based weekly list.
            int dayOfWeek = intervalProvider.monthlyDayOfWeek().intValue();
            if (lastTriggerDate == null) {
                //start from the current time
                cal.setTime(new NSTimestamp());
                //if the current minute of day is past minuteOfDay, then the
                //first trigger date will be tomorrow, not today
                if (MDSCalendarUtils.minuteOfDay(cal) >= minuteOfDay) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }
                // A clone is used so cal keeps the earliest allowed start for the comparison
                // below.
                Calendar newCal = (Calendar)cal.clone();
                newCal.set(Calendar.WEEK_OF_MONTH, week);
                newCal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                MDSCalendarUtils.setCalendarToMinuteOfDay(newCal, minuteOfDay);
                //if the current date is after our newly-calculated date, increment month and recalculate date
                if (cal.after(newCal)) {
                    // The month is added before week and weekday are set, so the slot is resolved
                    // inside the new month.
                    cal.add(Calendar.MONTH, 1);
                    cal.set(Calendar.WEEK_OF_MONTH, week);
                    cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                    MDSCalendarUtils.setCalendarToMinuteOfDay(cal, minuteOfDay);
                }
                else {
                    //the new date is in the future, so set the current trigger date to the new date
                    cal.setTime(newCal.getTime());
                }
                date = new NSTimestamp(cal.getTime());
            }
            else {
                cal.setTime(lastTriggerDate);
                //add frequency number of months
                cal.add(Calendar.MONTH, frequency);
                //with the new date setting the week and day of week to the selected values
                cal.set(Calendar.WEEK_OF_MONTH, week);
                cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                MDSCalendarUtils.setCalendarToMinuteOfDay(cal, minuteOfDay);
                date = new NSTimestamp(cal.getTime());
            }
        }
        else {
            //monthly date selection has been selected, do that logic
            //get the days of the month of the triggers from the interval provider
            NSArray daysOfMonth = NSArray.componentsSeparatedByString(intervalProvider.daysOfMonth(), ";");
            if (daysOfMonth.count() == 0) {
                throw new IllegalArgumentException("daysOfMonth() method of IntervalSelectionProvider must include at least one selection.");
            }
            if (lastTriggerDate == null) {
                cal.setTime(new NSTimestamp());
                //if today's minute of day is past minuteOfDay, then bump up to tomorrow
                
                if (MDSCalendarUtils.minuteOfDay(cal) >= minuteOfDay) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }
                //advance the date by 1 day at a time until we hit the date in interval.daysOfMonth
                while (! daysOfMonth.containsObject(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)-1))) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            else {
                cal.setTime(lastTriggerDate);
                //if the day of month is less than the last of the days of the month,
                //then simply advance to the next selected day of the month
                if (cal.get(Calendar.DAY_OF_MONTH) < Integer.parseInt((String)daysOfMonth.lastObject()) + 1) {
                    //set the day of the month to be the next highest value
                    int curDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                    int indexOfNextDayOfMonthStr = indexOfNextHighestValue(daysOfMonth, Integer.toString(curDayOfMonth - 1));
                    String nextDayOfMonthStr = (String)daysOfMonth.objectAtIndex(indexOfNextDayOfMonthStr);
                    cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(nextDayOfMonthStr)+1);
                }
                else {
                    //otherwise, advance by frequency months...
                    cal.add(Calendar.MONTH, frequency);
                    //next, set the day of month to the lowest entry in daysOfMonth
                    cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt((String)daysOfMonth.objectAtIndex(0)) + 1);
                }
            }
            MDSCalendarUtils.setCalendarToMinuteOfDay(cal, minuteOfDay);
            date = new NSTimestamp(cal.getTime());
        }
        
        return date;
    }
    
    /**
     * Returns the index in values of the first string representing an integer 
     * greater than curValueStr, e.g., values = [2, 4, 5], curValueStr = 4, then the returned
     * index would be 2 for the '5'. If no value is greater, -1 is returned.
     * @param values
     * @param curValueStr
     * @return
     */
    private int indexOfNextHighestValue(NSArray values, String curValueStr) {
        int index = -1;
        int curValue = Integer.parseInt(curValueStr);
        for (int i = 0; i < values.count(); i++) {
            String aValueStr = (String)values.objectAtIndex(i);
            int aValue = Integer.parseInt(aValueStr);
            if (aValue > curValue) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Chains numTriggers calculations, feeding each result back in as the last trigger date, and
     * prints each date to standard output.
     */
    public void performTestTriggers(int numTriggers) {
        NSTimestamp triggerDate = this.lastTriggerDate;
        System.out.println("Last trigger date: " + timeZoneProvider.dateTimeFormatter().format(triggerDate));
        System.out.println("Frequency: " + intervalProvider.frequency());
        System.out.println("Minute of day: " + intervalProvider.minuteOfDay());
        System.out.println("Interval type: " + intervalProvider.intervalType());
        System.out.println("Days of week: " + intervalProvider.daysOfWeek());
        System.out.println("IsMonthlyDayOfWeekSelection: " + intervalProvider.isMonthlyDayOfWeekSelection());
        System.out.println("Monthly week: " + intervalProvider.monthlyWeek());
        System.out.println("Monthly day of week: " + intervalProvider.monthlyDayOfWeek());
        System.out.println("Days of month: " + intervalProvider.daysOfMonth());
        
        for (int i = 0; i < numTriggers; i++) {
            IntervalScheduleCalculator calc = new IntervalScheduleCalculator(this.intervalProvider, triggerDate, this.timeZoneProvider);
            triggerDate = calc.nextTriggerDate();
            System.out.println("Next trigger date: " + timeZoneProvider.dateTimeFormatter().format(triggerDate));
        }
    }
    
    
    /**
     * A plain provider whose settings are filled in through its setters, used by main.
     */
    public static class IntervalSelectionTest implements IntervalSelectionProvider {
        private String _daysOfMonth;
        private String _daysOfWeek;
        private Number _frequency;
        private Number _intervalType;
        private Number _isMonthlyDayOfWeekSelection;
        private Number _minuteOfDay;
        private Number _monthlyDayOfWeek;
        private Number _monthlyWeek;
        
        public String daysOfMonth() {
            return _daysOfMonth;
        }
        
        public void setDaysOfMonth(String value) {
            this._daysOfMonth = value;
        }
        
        public String daysOfWeek() {
            return _daysOfWeek;
        }
        
        public void setDaysOfWeek(String value) {
            this._daysOfWeek = value;
        }
        
        public Number frequency() {
            return _frequency;
        }
        
        public void setFrequency(Number value) {
            this._frequency = value;
        }
        
        public Number intervalType() {
            return _intervalType;
        }
        
        public void setIntervalType(Number value) {
            this._intervalType = value;
        }
        
        public Number isMonthlyDayOfWeekSelection() {
            return _isMonthlyDayOfWeekSelection;
        }
        
        public void setIsMonthlyDayOfWeekSelection(Number value) {
            this._isMonthlyDayOfWeekSelection = value;
        }
        
        public Number minuteOfDay() {
            return _minuteOfDay;
        }
        
        public void setMinuteOfDay(Number value) {
            this._minuteOfDay = value;
        }
        
        public Number monthlyDayOfWeek() {
            return _monthlyDayOfWeek;
        }
        
        public void setMonthlyDayOfWeek(Number value) {
            this._monthlyDayOfWeek = value;
        }
        
        public Number monthlyWeek() {
            return _monthlyWeek;
        }
        
        public void setMonthlyWeek(Number value) {
            this._monthlyWeek = value;
        }
    }
    
    public static class TimeZoneProviderTest implements TimeZoneProvider {
        
        public WorkCalendar newWorkCalendarForTimestamp(NSTimestamp time) {
            WorkCalendar cal = new WorkCalendar();
            cal.setTime(time);
            return cal;
        }

        public NSTimestampFormatter dateTimeFormatter() {
            return dateTimeFormatter(false);
        }

        public NSTimestampFormatter dateTimeFormatter(boolean includeTimeZone) {
            NSTimestampFormatter formatter = new MDSTimestampFormatter(
                    dateFormatter().pattern() + " " + timeFormatter(includeTimeZone).pattern());
            //set the appropriate timezones on the formatters
            if (this.timeZone() != null) {
                formatter.setDefaultFormatTimeZone(timeZoneObject());
                formatter.setDefaultParseTimeZone(timeZoneObject());
            }
            return formatter;
        }

        public NSTimestampFormatter dateFormatter() {
            NSTimestampFormatter formatter = new MDSTimestampFormatter("%m/%d/%y");
            //set the appropriate timezones on the formatters
            if (this.timeZone() != null) {
                formatter.setDefaultFormatTimeZone(timeZoneObject());
                formatter.setDefaultParseTimeZone(timeZoneObject());
            }
            return formatter;
        }

        public NSTimestampFormatter timeFormatter() {
            return timeFormatter(false);
        }

        public NSTimestampFormatter timeFormatter(boolean includeTimeZone) {
            String pattern = "%I:%M%p" + (includeTimeZone ? " %Z" : "");
            NSTimestampFormatter formatter = new MDSTimestampFormatter(pattern);
            //set the appropriate timezones on the formatters
            if (this.timeZone() != null) {
                formatter.setDefaultFormatTimeZone(timeZoneObject());
                formatter.setDefaultParseTimeZone(timeZoneObject());
            }
            return formatter;
        }

        public Format currencyFormatter() {
            return null;
        }

        public Format integerFormatter() {
            return null;
        }

        public Format percentFormatter() {
            return null;
        }

        /**
         * With no zone name (timeZone() always returns null here), the default NSTimeZone is used,
         * and the formatters keep their own zone settings.
         */
        public NSTimeZone timeZoneObject() {
            if (!MDSUtils.isEmptyOrNullString(this.timeZone())) {
                return NSTimeZone.timeZoneWithName(this.timeZone(), true);
            }
            else {
                return NSTimeZone.defaultTimeZone();
            }
        }
        
        public String timeZone() { return null; }
    }
    
    public static void main(String[] args) {
        //test the calculations
        
        IntervalSelectionTest selection = new IntervalSelectionTest();
        selection.setFrequency(1);
        selection.setMinuteOfDay(480);
        selection.setIntervalType(IntervalSelectionProvider.INTERVAL_TYPE_WEEKLY);
        // Weekly on Sunday and Wednesday at 08:00.
        selection.setDaysOfWeek("0;3"); //0= Sunday
        TimeZoneProviderTest timeZoneProvider = new TimeZoneProviderTest();
        IntervalScheduleCalculator calc = new IntervalScheduleCalculator(selection, null, timeZoneProvider);
        NSTimestamp nextTriggerDate = calc.nextTriggerDate();
        System.out.println("next trigger date = " + nextTriggerDate);
        System.out.println("isTriggerDue? " + calc.isTriggerDue());
        nextTriggerDate = new NSTimestamp(new NSTimestamp().getTime() - 1778065408L);
        System.out.println("last trigger date = " + nextTriggerDate);
        calc = new IntervalScheduleCalculator(selection, nextTriggerDate, timeZoneProvider);
        System.out.println("isTriggerDue? " + calc.isTriggerDue());
        calc.performTestTriggers(10);
    }

}
