package com.cymelia.compliancycheck.Toronto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The time set that the requirements reader builds for a station's tph restriction: the half
 * hours at or over the threshold are added, those under it cut back out.
 */
class TorontoTimeSetTest {

    @Test
    void removingARangeKeepsTheTimeOutsideIt() {
        TorontoTimeSet tts = new TorontoTimeSet("Oakville", true);
        // 06:00-08:00, then the half hours 06:30-07:00 and 07:45-08:15 cut out.
        tts.addTimePeriod(21600, 28800);
        tts.removeTimePeriod(23400, 25200);
        tts.removeTimePeriod(27900, 29700);
        assertEquals(List.of(true, false, true, false), List.of(21600, 24300, 26100, 28800).stream().map(tts::containsTime).toList());
    }
}
