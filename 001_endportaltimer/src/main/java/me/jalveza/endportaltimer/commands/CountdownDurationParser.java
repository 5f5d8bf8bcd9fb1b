/*
 * Parses compact durations such as "1h30m" into a Duration. The input must be a run of
 * number-and-unit segments that covers the whole string.
 */
package me.jalveza.endportaltimer.commands;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CountdownDurationParser {

    private static final Pattern SEGMENT_PATTERN = Pattern.compile("(\\d+)([smhd])");

    private CountdownDurationParser() {}

    static Duration parse(String input) {
        if (input == null || input.isBlank()) {
            throw new IllegalArgumentException("Duration is required");
        }

        String normalized = input.trim().toLowerCase(Locale.ROOT);
        Matcher matcher = SEGMENT_PATTERN.matcher(normalized);
        long seconds = 0;
        // Marks where the next segment has to start. find() skips text it cannot match, so this
        // check rejects gaps such as "1hx2m". For "1h30m", 3600 + 1800 gives 5400 seconds.
        int expectedStart = 0;

        try {
            while (matcher.find()) {
                if (matcher.start() != expectedStart) {
                    throw new IllegalArgumentException("Invalid duration format");
                }

                long value = Long.parseLong(matcher.group(1));
                long unitSeconds = secondsPerUnit(matcher.group(2).charAt(0));
                // Exact arithmetic makes overflow throw; the catch below reports it, and digit
                // runs too long for a long, as too large.
                seconds = Math.addExact(seconds, Math.multiplyExact(value, unitSeconds));
                expectedStart = matcher.end();
            }
        } catch (ArithmeticException | NumberFormatException exception) {
            throw new IllegalArgumentException("Duration is too large", exception);
        }

        // Rejects trailing text, input with no segment at all ("abc" leaves 0 against length 3),
        // and zero totals such as "0s". Repeated units add up, so "1m1m" is 120 seconds.
        if (expectedStart != normalized.length() || seconds <= 0) {
            throw new IllegalArgumentException("Invalid duration format");
        }
        return Duration.ofSeconds(seconds);
    }

    private static long secondsPerUnit(char unit) {
        return switch (unit) {
            case 's' -> 1L;
            case 'm' -> 60L;
            case 'h' -> 3_600L;
            case 'd' -> 86_400L;
            // The regex admits only s, m, h and d, so this branch is not reached from parse.
            default -> throw new IllegalArgumentException("Unsupported duration unit");
        };
    }
}
