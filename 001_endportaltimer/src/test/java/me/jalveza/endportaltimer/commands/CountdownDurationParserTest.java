/*
 * Checks that CountdownDurationParser.parse adds up number-and-unit segments into a Duration and
 * throws IllegalArgumentException for malformed, empty, zero or overflowing input.
 */
package me.jalveza.endportaltimer.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class CountdownDurationParserTest {

    @Test
    void addsTheSegmentsOfEveryUnitInAnyCase() {
        // Surrounding spaces are trimmed and units may be upper or lower case: 1 day, 2 hours, 3
        // minutes and 4 seconds give 86400 + 7200 + 180 + 4 = 93784 seconds.
        assertEquals(Duration.ofSeconds(86_400 + 7_200 + 180 + 4), CountdownDurationParser.parse(" 1D2h3m4S "));
    }

    @Test
    void rejectsGapsTrailingTextNothingZeroAndOverflow() {
        // A space between segments, a number with no unit, leading text, empty input, a total of
        // zero and numbers too large for the unit are each rejected.
        for (String input : new String[] {"1h 30m", "1h30", "x1h", "", "0s", "0h0m", "99999999999999999999s", "999999999999999d"}) {
            assertThrows(IllegalArgumentException.class, () -> CountdownDurationParser.parse(input), input);
        }
    }
}
