/*
 * Checks the interval schedule calculator in two ways. First it runs the calculator's own main,
 * captures the trigger dates it prints to standard output, and parses them. Then it calls the
 * calculator directly with a monthly selection built from its nested test classes. Both checks
 * compare the resulting dates field by field through a Calendar in the default time zone.
 */
package com.bravelin.util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.webobjects.foundation.NSTimestamp;

import static org.junit.jupiter.api.Assertions.*;

/** The schedule self-test prints the triggers of a weekly Sunday + Wednesday 08:00 schedule. */
public class IntervalScheduleTest {

    @Test
    void weeklySelfTestTriggersOnSundaysAndWednesdaysAtEight() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        // System.out is swapped for a buffer and restored in finally, even if main throws.
        try { IntervalScheduleCalculator.main(new String[0]); } finally { System.setOut(old); }
        String out = buf.toString();

        Matcher m = Pattern.compile("Next trigger date: (\\S+ \\S+)").matcher(out);
        // The captured text is a date and a time such as MM/dd/yy 08:00AM, parsed with the US
        // locale so that the AM/PM marker is understood.
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yy hh:mma", Locale.US);
        List<Date> dates = new ArrayList<Date>();
        while (m.find()) dates.add(f.parse(m.group(1)));
        // Ten triggers must be printed, and the output must also report that no trigger is
        // currently due.
        assertEquals(10, dates.size(), out);
        assertTrue(out.contains("isTriggerDue? false"), out);
        Calendar cal = Calendar.getInstance();
        long prev = 0;
        for (Date d : dates) {
            cal.setTime(d);
            int dow = cal.get(Calendar.DAY_OF_WEEK);
            assertTrue(dow == Calendar.SUNDAY || dow == Calendar.WEDNESDAY, out);
            assertEquals(8, cal.get(Calendar.HOUR_OF_DAY), out);
            assertEquals(0, cal.get(Calendar.MINUTE), out);
            if (prev != 0) {
                // Rounding to whole days absorbs an hour gained or lost at a daylight saving
                // change; for example, 95 hours gives 3.96, which rounds to 4.
                long days = Math.round((d.getTime() - prev) / 86400000.0);
                // Sunday to Wednesday is 3 days and Wednesday to Sunday is 4, so any other gap
                // means a trigger was skipped or doubled.
                assertTrue(days == 3 || days == 4, out);
            }
            prev = d.getTime();
        }
        // the first trigger follows the last one, which lies about 20 days back
        assertTrue(dates.get(0).getTime() < System.currentTimeMillis() - 10L * 86400000L, out);
    }

    @Test
    void monthlyScheduleOnConsecutiveDaysTriggersOnTheNextDay() {
        IntervalScheduleCalculator.IntervalSelectionTest selection = new IntervalScheduleCalculator.IntervalSelectionTest();
        selection.setFrequency(1);
        selection.setMinuteOfDay(480);
        selection.setIntervalType(IntervalSelectionProvider.INTERVAL_TYPE_MONTHLY);
        selection.setDaysOfMonth("9;10"); // the 10th and the 11th
        Calendar cal = Calendar.getInstance();
        // The start is itself a trigger time, the 10th at 08:00, yet the expected result is the
        // 11th, so a trigger at the start instant is not returned again.
        cal.set(2026, Calendar.MARCH, 10, 8, 0, 0);
        NSTimestamp next = new IntervalScheduleCalculator(selection, new NSTimestamp(cal.getTime()),
                new IntervalScheduleCalculator.TimeZoneProviderTest()).nextTriggerDate();
        cal.setTime(next);
        assertEquals(Calendar.MARCH, cal.get(Calendar.MONTH), next.toString());
        assertEquals(11, cal.get(Calendar.DAY_OF_MONTH), next.toString());
        assertEquals(8, cal.get(Calendar.HOUR_OF_DAY), next.toString());
    }
}
