/*
 * Declares one operation that maps a message string to a new string.
 */
package com.welnetra.iridiumcolorapi.patterns;

public interface Pattern {

    String process(String message);
}
