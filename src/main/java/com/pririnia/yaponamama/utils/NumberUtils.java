/*
 * Converts price strings to numbers and numbers to display text. getNumber strips plain spaces
 * before parseDouble, so "12 000" becomes 12000.0, and other non-numeric text throws
 * NumberFormatException. formatNumber groups digits by Russian locale rules and appends the
 * currency suffix.
 */
package com.pririnia.yaponamama.utils;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberUtils {
    public static Double getNumber(String price)
    {
        return Double.parseDouble(price
                .replace(" ", ""));
    }

    public static String formatNumber(String price)
    {
        return formatNumber(getNumber(price));
    }

    public static String formatNumber(Double number)
    {
        return getNumberFormat().format(number) + " сум";
    }

    private static NumberFormat getNumberFormat()
    {
        NumberFormat numberFormat = NumberFormat.getInstance(new Locale("ru"));
        numberFormat.setGroupingUsed(true);
        return numberFormat;
    }
}
