/*
 * Static, stateless helpers that turn stored values into Dutch display text. Both price methods
 * share one parser that accepts a comma or a point as the decimal mark, and both fall back to the
 * raw text when it does not parse. getTimeAgo places the time since a date in a single unit.
 */
package nl.cyvanix.app;

import com.parse.ParseObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

/**
 * Text helpers for the screens: first names, prices as typed shown in euros, and how long ago.
 */
public class fbFunctions {

    /**
     * The first word of the public profile's "username": "Jan de Vries" gives "Jan".
     */
    public static String getFirstName(ParseObject publicUser) {
        // Trimming before splitting on runs of whitespace keeps leading or double spaces from
        // giving an empty first word.
        return publicUser.getString("username").trim().split("\\s+")[0];
    }

    /**
     * The price as people typed it, with a comma or a point, in Dutch form: "1250.5" and "1250,5"
     * give "€ 1.250,50". Text that is not a number comes back as it was.
     */
    public static String formatCurrency(String price) {
        try {
            return "€ " + format(price, "#,##0.00");
        } catch (NumberFormatException e) {
            return price;
        }
    }

    /**
     * The price for the edit field, without the euro sign and without grouping, so that it reads
     * back as the same number when it is saved again: "1250.5" gives "1250,50".
     */
    public static String formatCurrencyWithoutEuroSign(String price) {
        try {
            return format(price, "0.00");
        } catch (NumberFormatException e) {
            return price;
        }
    }

    private static String format(String price, String pattern) {
        // Only one kind of separator is swapped: "1.250,5" becomes "1.250.5", which BigDecimal
        // rejects, so that text is shown as typed.
        BigDecimal amount = new BigDecimal(price.trim().replace(',', '.'));
        // Dutch symbols give a comma for decimals and a point for grouping. DecimalFormat rounds
        // half-even by default, so "2.345" shows as "2,34".
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(new Locale("nl", "NL"))).format(amount);
    }

    /**
     * How long ago, in Dutch: "zojuist", "5 minuten geleden", "1 uur geleden", "3 dagen geleden",
     * "2 maanden geleden", "1 jaar geleden".
     */
    public static String getTimeAgo(Date date) {
        // Integer division floors, so 119 seconds counts as 1 minute. A date in the future gives a
        // negative count and ends in "zojuist".
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
        long hours = minutes / 60, days = hours / 24;
        if (minutes < 1) {
            return "zojuist";
        } else if (hours < 1) {
            return minutes + (minutes == 1 ? " minuut" : " minuten") + " geleden";
        } else if (days < 1) {
            // "uur" has no plural form, so there is no singular branch here.
            return hours + " uur geleden";
        } else if (days < 30) {
            return days + (days == 1 ? " dag" : " dagen") + " geleden";
        } else if (days < 365) {
            // Months are 30-day blocks: 59 days gives "1 maand", 60 gives "2 maanden" and 364
            // gives 12.
            return days / 30 + (days < 60 ? " maand" : " maanden") + " geleden";
        }
        // From 365 days on, years are whole 365-day blocks: 729 days still gives 1.
        return days / 365 + " jaar geleden";
    }
}
