/*
 * Stand-in for Termux's terminal-emulator library (see TerminalOutput): one screen of cells, a
 * code point and a style each, and the transcript of rows scrolled off its top, oldest first and
 * capped at the size it was made with (0 for the alternate screen).
 */
package com.termux.terminal;

import java.util.ArrayList;
import java.util.Arrays;

public final class TerminalBuffer {
    private final int maxTranscript;
    private final ArrayList<Row> transcript = new ArrayList<>();
    private Row[] lines;
    private int columns;

    TerminalBuffer(int columns, int rows, int maxTranscript) {
        this.columns = columns;
        this.maxTranscript = maxTranscript;
        lines = new Row[rows];
        for (int r = 0; r < rows; r++) lines[r] = new Row(columns, TextStyle.NORMAL);
    }

    public int getActiveTranscriptRows() {
        return transcript.size();
    }

    /** Row 0 is the top of the screen; -1 is the newest transcript row. */
    private Row row(int row) {
        return row >= 0 ? lines[row] : transcript.get(transcript.size() + row);
    }

    /** A space past the row's end, as in the transcript, whose rows keep the width they had. */
    public int getCodePointAt(int row, int col) {
        Row line = row(row);
        return col < line.text.length ? line.text[col] : ' ';
    }

    public int getStyleAt(int row, int col) {
        Row line = row(row);
        return col < line.style.length ? line.style[col] : TextStyle.NORMAL;
    }

    void set(int row, int col, int codePoint, int style) {
        lines[row].text[col] = codePoint;
        lines[row].style[col] = style;
    }

    /** Blanks columns from..to-1 of a screen row. */
    void erase(int row, int from, int to, int style) {
        Arrays.fill(lines[row].text, from, to, ' ');
        Arrays.fill(lines[row].style, from, to, style);
    }

    /** Moves the screen up a row; the top row goes to the transcript, dropping the oldest. */
    void scrollUp(int style) {
        keep(lines[0]);
        System.arraycopy(lines, 1, lines, 0, lines.length - 1);
        lines[lines.length - 1] = new Row(columns, style);
    }

    private void keep(Row row) {
        if (maxTranscript == 0) return;
        if (transcript.size() == maxTranscript) transcript.remove(0);
        transcript.add(row);
    }

    void clearTranscript() {
        transcript.clear();
    }

    /** Pushes the top shift rows to the transcript, then cuts or pads the rest to the new size. */
    void resize(int newColumns, int newRows, int shift) {
        Row[] next = new Row[newRows];
        for (int r = 0; r < shift; r++) keep(lines[r]);
        for (int r = 0; r < newRows; r++) {
            int from = r + shift;
            next[r] = from < lines.length ? lines[from].resized(newColumns) : new Row(newColumns, TextStyle.NORMAL);
        }
        lines = next;
        columns = newColumns;
    }

    private static final class Row {
        final int[] text;
        final int[] style;

        Row(int columns, int fill) {
            text = new int[columns];
            style = new int[columns];
            Arrays.fill(text, ' ');
            Arrays.fill(style, fill);
        }

        Row resized(int columns) {
            Row row = new Row(columns, TextStyle.NORMAL);
            int keep = Math.min(columns, text.length);
            System.arraycopy(text, 0, row.text, 0, keep);
            System.arraycopy(style, 0, row.style, 0, keep);
            return row;
        }
    }
}
