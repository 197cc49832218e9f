/*
 * Stand-in for Termux's terminal-emulator library (see TerminalOutput): palette indices and the
 * packing of a cell's style (foreground, background, inverse) into one int.
 */
package com.termux.terminal;

public final class TextStyle {
    /** Indices 0-255 are the xterm palette; these three follow it. */
    public static final int COLOR_INDEX_FOREGROUND = 256;
    public static final int COLOR_INDEX_BACKGROUND = 257;
    public static final int COLOR_INDEX_CURSOR = 258;
    public static final int NUM_INDEXED_COLORS = 259;

    static final int INVERSE = 1 << 18;
    static final int NORMAL = encode(COLOR_INDEX_FOREGROUND, COLOR_INDEX_BACKGROUND, false);

    private TextStyle() {
    }

    static int encode(int foreground, int background, boolean inverse) {
        return foreground | (background << 9) | (inverse ? INVERSE : 0);
    }

    public static int foreground(int style) {
        return style & 0x1ff;
    }

    public static int background(int style) {
        return (style >> 9) & 0x1ff;
    }

    public static boolean isInverse(int style) {
        return (style & INVERSE) != 0;
    }
}
