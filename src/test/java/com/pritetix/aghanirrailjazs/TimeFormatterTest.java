/*
 * Checks TimeFormatter.format on milliseconds: 999 rounds down to 0:00, minutes are unpadded below
 * an hour, an hour or more gives h:mm:ss, and a negative value gives 0:00.
 */
package com.pritetix.aghanirrailjazs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMinutesHoursAndUnknownTimes() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:01", TimeFormatter.format(3601000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }
}
