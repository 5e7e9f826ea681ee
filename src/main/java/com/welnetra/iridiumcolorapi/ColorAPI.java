/*
 * Colours each character of a string with a hex code stepped linearly between two colours.
 */
package com.welnetra.iridiumcolorapi;

import java.awt.Color;

public class ColorAPI {

    public static String applyGradient(String text, Color start, Color end) {
        final StringBuilder result = new StringBuilder();
        // The divisor is at least 1, so one-character text gets the start colour without dividing
        // by zero. For three characters from 00 to ff, i=1 gives 255*1/2=127 (7f).
        final int last = Math.max(text.length() - 1, 1);
        for (int i = 0; i < text.length(); i++) {
            final int red = start.getRed() + (end.getRed() - start.getRed()) * i / last;
            final int green = start.getGreen() + (end.getGreen() - start.getGreen()) * i / last;
            final int blue = start.getBlue() + (end.getBlue() - start.getBlue()) * i / last;
            result.append("§x");
            // After the §x marker, each of the six lowercase hex digits gets its own § prefix.
            for (final char digit : String.format("%02x%02x%02x", red, green, blue).toCharArray())
                result.append('§').append(digit);
            result.append(text.charAt(i));
        }
        return result.toString();
    }
}
