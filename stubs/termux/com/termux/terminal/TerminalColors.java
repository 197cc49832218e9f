/*
 * Stand-in for Termux's terminal-emulator library (see TerminalOutput): the live palette, which
 * escape sequences (OSC 10/11) and the host may change, and its defaults.
 */
package com.termux.terminal;

public final class TerminalColors {
    public final int[] mCurrentColors = new int[TextStyle.NUM_INDEXED_COLORS];

    private static final int[] BASE = {
        0xff000000, 0xffcd0000, 0xff00cd00, 0xffcdcd00, 0xff6495ed, 0xffcd00cd, 0xff00cdcd, 0xffe5e5e5,
        0xff7f7f7f, 0xffff0000, 0xff00ff00, 0xffffff00, 0xff5c5cff, 0xffff00ff, 0xff00ffff, 0xffffffff,
    };

    TerminalColors() {
        reset();
    }

    /** The 16 base colours, the 6x6x6 colour cube, the grey ramp, then white on black. */
    void reset() {
        System.arraycopy(BASE, 0, mCurrentColors, 0, 16);
        for (int i = 16; i < 232; i++) {
            int n = i - 16;
            mCurrentColors[i] = 0xff000000 | (level(n / 36) << 16) | (level(n / 6 % 6) << 8) | level(n % 6);
        }
        for (int i = 232; i < 256; i++) {
            int v = 8 + (i - 232) * 10;
            mCurrentColors[i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }
        mCurrentColors[TextStyle.COLOR_INDEX_FOREGROUND] = 0xffffffff;
        mCurrentColors[TextStyle.COLOR_INDEX_BACKGROUND] = 0xff000000;
        mCurrentColors[TextStyle.COLOR_INDEX_CURSOR] = 0xffffffff;
    }

    private static int level(int step) {
        return step == 0 ? 0 : 55 + step * 40;
    }

    /** Parses "#rrggbb" or "rgb:rr/gg/bb" (1 to 4 hex digits a part); null when neither. */
    static Integer parse(String spec) {
        try {
            if (spec.startsWith("#") && spec.length() == 7) {
                return 0xff000000 | Integer.parseInt(spec.substring(1), 16);
            }
            if (spec.startsWith("rgb:")) {
                String[] parts = spec.substring(4).split("/");
                if (parts.length != 3) return null;
                int rgb = 0;
                for (String part : parts) {
                    if (part.isEmpty() || part.length() > 4) return null;
                    int max = (1 << (4 * part.length())) - 1;
                    rgb = (rgb << 8) | (Integer.parseInt(part, 16) * 255 / max);
                }
                return rgb | 0xff000000;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }
}
