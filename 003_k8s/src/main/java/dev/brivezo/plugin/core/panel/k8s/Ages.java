package dev.brivezo.plugin.core.panel.k8s;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;

/** Human pod-list ages: {@code 45s}, {@code 12m}, {@code 7h}, {@code 3d}. */
final class Ages {

    private Ages() {}

    /** Age of an RFC-3339 instant measured against {@code now}, or {@code "-"}. */
    static String since(String timestamp, Instant now) {
        if (timestamp == null || timestamp.isBlank()) {
            return "-";
        }
        try {
            return format(Duration.between(Instant.parse(timestamp), now));
        } catch (DateTimeParseException bad) {
            return "-";
        }
    }

    static String format(Duration age) {
        // Negative ages (a timestamp ahead of the local clock) are clamped to 0s rather than shown
        // with a minus sign.
        long seconds = Math.max(0, age.toSeconds());
        // Each unit runs to twice the next one before switching. 119s stays "119s" and 120s
        // becomes "2m". 90,000s is 1,500m, which is 25h, so it shows "25h".
        if (seconds < 120) {
            return seconds + "s";
        }
        long minutes = seconds / 60;
        if (minutes < 120) {
            return minutes + "m";
        }
        long hours = minutes / 60;
        if (hours < 48) {
            return hours + "h";
        }
        return hours / 24 + "d";
    }
}
