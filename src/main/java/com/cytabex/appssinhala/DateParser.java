package com.cytabex.appssinhala;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the RFC 822 dates of podcast feeds ("Tue, 03 Jun 2008 11:05:30 GMT"), with or without the
 * day name and seconds, with a zone name or a numeric offset.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yy HH:mm:ss z",
            "EEE, d MMM yy HH:mm:ss Z",
    };

    private DateParser() {
    }

    /** The date, or null when the text is none of the forms above. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(trimmed);
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return null;
    }
}
