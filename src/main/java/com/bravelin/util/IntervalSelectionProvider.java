package com.bravelin.util;

/**
 * Supplies the settings of a daily, weekly or monthly schedule to IntervalScheduleCalculator.
 * Days of week are ';'-separated numbers with 0 for Sunday; days of month are ';'-separated
 * numbers with 0 for the first of the month. minuteOfDay counts minutes after midnight.
 */
public interface IntervalSelectionProvider {

    public static final Integer INTERVAL_TYPE_DAILY = new Integer(0);
    public static final Integer INTERVAL_TYPE_WEEKLY = new Integer(1);
    public static final Integer INTERVAL_TYPE_MONTHLY = new Integer(2);

    public Number intervalType();

    /** Number of days, weeks or months between two triggers. */
    public Number frequency();

    public Number minuteOfDay();

    public String daysOfWeek();

    public String daysOfMonth();

    /** 1 when a monthly schedule runs on the n-th weekday of the month rather than on dates. */
    public Number isMonthlyDayOfWeekSelection();

    public Number monthlyWeek();

    /** A Calendar.DAY_OF_WEEK value (1 for Sunday). */
    public Number monthlyDayOfWeek();
}
