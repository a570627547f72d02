package app.contact.converter;

import java.util.Date;

/**
 * Dates are stored as epoch milliseconds in INTEGER columns; null stays null both ways.
 */
public class DateConverter {
    /**
     * Unboxing happens only after the null check, so a null column never throws.
     */
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
