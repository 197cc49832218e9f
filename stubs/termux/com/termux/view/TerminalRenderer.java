/*
 * Stand-in for Termux's terminal-view library, which no registry here serves: a small replacement
 * written from this app's calls. It measures a monospace cell for a text size and typeface and
 * paints an emulator's rows, from the screen or, above it, the transcript, with the cursor.
 */
package com.termux.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.termux.terminal.TerminalBuffer;
import com.termux.terminal.TerminalEmulator;
import com.termux.terminal.TextStyle;

public final class TerminalRenderer {
    private final Paint paint = new Paint();
    private final float fontWidth;
    private final int fontLineSpacing;
    private final int fontAscent;

    public TerminalRenderer(int textSize, Typeface typeface) {
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        fontWidth = paint.measureText("X");
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        fontLineSpacing = metrics.descent - metrics.ascent;
        fontAscent = -metrics.ascent;
    }

    public float getFontWidth() {
        return fontWidth;
    }

    public int getFontLineSpacing() {
        return fontLineSpacing;
    }

    /**
     * topRow 0 shows the screen; a negative topRow starts that many rows back in the transcript.
     * The selection arguments are accepted for the library's signature; this view passes none.
     */
    public void render(TerminalEmulator emulator, Canvas canvas, int topRow,
                       int selectionY1, int selectionY2, int selectionX1, int selectionX2) {
        int[] palette = emulator.mColors.mCurrentColors;
        TerminalBuffer screen = emulator.getScreen();
        canvas.drawColor(palette[TextStyle.COLOR_INDEX_BACKGROUND]);
        int columns = emulator.getColumns();
        for (int r = 0; r < emulator.getRows(); r++) {
            int row = topRow + r;
            if (row < -screen.getActiveTranscriptRows()) continue;
            float top = r * fontLineSpacing;
            for (int col = 0; col < columns; col++) {
                int style = screen.getStyleAt(row, col);
                int fg = palette[TextStyle.foreground(style)];
                int bg = palette[TextStyle.background(style)];
                if (TextStyle.isInverse(style)) {
                    int swap = fg;
                    fg = bg;
                    bg = swap;
                }
                boolean cursor = row == emulator.getCursorRow() && col == emulator.getCursorCol();
                if (cursor) {
                    fg = palette[TextStyle.COLOR_INDEX_BACKGROUND];
                    bg = palette[TextStyle.COLOR_INDEX_CURSOR];
                }
                float left = col * fontWidth;
                if (cursor || bg != palette[TextStyle.COLOR_INDEX_BACKGROUND]) {
                    paint.setColor(bg);
                    canvas.drawRect(left, top, left + fontWidth, top + fontLineSpacing, paint);
                }
                int codePoint = screen.getCodePointAt(row, col);
                if (codePoint != ' ') {
                    paint.setColor(fg);
                    canvas.drawText(new String(Character.toChars(codePoint)), left, top + fontAscent, paint);
                }
            }
        }
    }
}
