/*
 * Formats today's date in the configured time zone: day.month.year when the configured language is
 * "ger" in any letter case, otherwise month/day/year with English locale.
 */
package main.serverRestart.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import main.serverRestart.config.PluginConfig;

public final class DateUtil {
    private DateUtil() {}

    public static String formattedDate(PluginConfig cfg) {
        LocalDate now = LocalDate.now(cfg.zoneId());
        if ("ger".equalsIgnoreCase(cfg.language())) {
            return now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        }
        return now.format(DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.ENGLISH));
    }
}
