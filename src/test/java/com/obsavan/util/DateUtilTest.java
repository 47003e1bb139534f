/*
 * Checks DateUtil's parsing of relative durations and of yyyy/MM/dd dates.
 */
package com.obsavan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class DateUtilTest {

    @Test
    public void durationCountsMinutesAndMovesFromNow() throws Exception {
        // 1w is 7 × 24 × 60 = 10080 minutes, and 2h is 120 minutes. The leading minus applies to
        // both, giving -10200.
        assertEquals(-10200, DateUtil.getMinutes("-1w 2h"));
        assertTrue(DateUtil.isValidateDate("-1w 2h"));
        long expected = System.currentTimeMillis() - 10200L * 60 * 1000;
        // The date is that many minutes before now, with 5 seconds allowed for the test's own
        // running time.
        assertEquals(expected, DateUtil.getDate("-1w 2h").getTime(), 5000);
    }

    @Test
    public void dateParsesAndImpossibleOrEmptyTextIsRejected() throws Exception {
        assertTrue(DateUtil.isValidateDate("2024/03/15"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-15"), DateUtil.getDate("2024/03/15"));
        // A day that does not exist, empty text and a doubled space are all rejected.
        assertFalse(DateUtil.isValidateDate("2020/02/30"));
        assertFalse(DateUtil.isValidateDate(""));
        assertFalse(DateUtil.isValidateDate("1w  2d"));
    }
}
