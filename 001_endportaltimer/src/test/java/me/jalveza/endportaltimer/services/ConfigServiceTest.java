/*
 * Checks ConfigService.parseUnlockDateTime, which turns date, time and zone strings into a
 * ZonedDateTime in that zone and throws DateTimeException on bad input.
 */
package me.jalveza.endportaltimer.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class ConfigServiceTest {

    @Test
    void parsesStrictAndFlexibleDatesInTheGivenZone() {
        ZoneId paris = ZoneId.of("Europe/Paris");
        // Month-day-year with padded fields, read as local time in the named zone.
        assertEquals(ZonedDateTime.of(2027, 12, 31, 18, 5, 9, 0, paris),
                ConfigService.parseUnlockDateTime("12-31-2027", "18:05:09", "Europe/Paris"));
        // Single-digit month, day, hour, minute and second are accepted too, so 1-2-2027 3:4:5 is
        // January 2 at 03:04:05.
        assertEquals(ZonedDateTime.of(2027, 1, 2, 3, 4, 5, 0, paris),
                ConfigService.parseUnlockDateTime("1-2-2027", "3:4:5", "Europe/Paris"));
    }

    @Test
    void rejectsImpossibleDatesMissingSecondsAndUnknownZones() {
        // February 30 does not exist and is refused rather than moved to March.
        assertThrows(DateTimeException.class, () -> ConfigService.parseUnlockDateTime("02-30-2027", "18:00:00", "UTC"));
        // Seconds are required; a time of only hours and minutes is refused.
        assertThrows(DateTimeException.class, () -> ConfigService.parseUnlockDateTime("12-31-2027", "18:00", "UTC"));
        // An unknown zone ID also ends in DateTimeException.
        assertThrows(DateTimeException.class, () -> ConfigService.parseUnlockDateTime("12-31-2027", "18:00:00", "Mars/Base"));
    }
}
