/*
 * Checks that GradientPattern turns GRADIENT tag pairs into per-character colour codes and keeps
 * the text around them.
 */
package com.welnetra.iridiumcolorapi.patterns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GradientPatternTest {

    @Test
    void processColoursEveryGradientTagAndKeepsTheRest() {
        // The tag's hex case does not matter: FFFFFF becomes ff, and the middle b gets 7f from
        // integer halving.
        assertEquals("Hi §x§0§0§f§f§0§0S§x§0§0§0§0§f§fo and §x§0§0§0§0§0§0a§x§7§f§7§f§7§fb§x§f§f§f§f§f§fc!",
                new GradientPattern().process("Hi <GRADIENT:00ff00>So</GRADIENT:0000ff> and <GRADIENT:000000>abc</GRADIENT:FFFFFF>!"));
    }

    @Test
    void processFollowsTheTagRules() {
        final GradientPattern pattern = new GradientPattern();
        assertEquals("§x§f§f§0§0§0§0H§x§8§0§0§0§7§fe§x§0§0§0§0§f§fy!", pattern.process("<GRADIENT:ff0000>Hey</GRADIENT:0000ff>!"));
        // A colour with non-hex digits leaves the whole tagged text as it is.
        assertEquals("<GRADIENT:ff00zz>x</GRADIENT:0000ff>", pattern.process("<GRADIENT:ff00zz>x</GRADIENT:0000ff>"));
        // Empty content drops both tags and adds no colour codes.
        assertEquals("ab", pattern.process("a<GRADIENT:ff0000></GRADIENT:0000ff>b"));
        // A single character takes only the start colour.
        assertEquals("§x§1§2§3§4§5§6x", pattern.process("<GRADIENT:123456>x</GRADIENT:abcdef>"));
    }
}
