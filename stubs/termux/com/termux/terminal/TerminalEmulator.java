/*
 * Stand-in for Termux's terminal-emulator library (see TerminalOutput): a small VT100/xterm
 * emulator written from this app's calls. append decodes UTF-8 program output and runs printable
 * text with autowrap, the C0 controls CR, LF, BS, TAB and BEL, CSI cursor moves (A B C D H f),
 * erases (J K), SGR colours, the alternate screen (DECSET 47, 1047, 1049), mouse tracking (DECSET
 * 1000, 1002, 1003), bracketed paste (DECSET 2004), device status reports
 * (CSI 5n, 6n) and OSC 0/2 titles, 52 clipboard copies and 10/11 colour changes. Other sequences
 * are read to their end and ignored.
 */
package com.termux.terminal;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class TerminalEmulator {
    private static final int GROUND = 0, ESCAPE = 1, CSI = 2, OSC = 3, OSC_ESCAPE = 4;

    public final TerminalColors mColors = new TerminalColors();
    private final TerminalOutput output;
    private final TerminalBuffer mainBuffer;
    private TerminalBuffer altBuffer;
    private TerminalBuffer screen;
    private int columns;
    private int rows;
    private int cursorRow = 0;
    private int cursorCol = 0;
    /** Set after a character lands in the last column; the next one wraps to a new line first. */
    private boolean aboutToWrap = false;
    private int style = TextStyle.NORMAL;
    private int savedRow = 0;
    private int savedCol = 0;
    private String title;
    private boolean mouseTracking = false;
    private boolean bracketedPaste = false;

    private int state = GROUND;
    /** The parameters of a CSI sequence, the text of an OSC one, or an escape's intermediates. */
    private final StringBuilder sequence = new StringBuilder();
    private int utf8Code = 0;
    private int utf8Remaining = 0;

    /** The client is accepted for the library's signature; this emulator reports through output. */
    public TerminalEmulator(TerminalOutput output, int columns, int rows, int transcriptRows,
                            TerminalSessionClient client) {
        this.output = output;
        this.columns = columns;
        this.rows = rows;
        mainBuffer = new TerminalBuffer(columns, rows, transcriptRows);
        altBuffer = new TerminalBuffer(columns, rows, 0);
        screen = mainBuffer;
    }

    public TerminalBuffer getScreen() {
        return screen;
    }

    public boolean isAlternateBufferActive() {
        return screen == altBuffer;
    }

    public boolean isMouseTrackingActive() {
        return mouseTracking;
    }

    public boolean isBracketedPasteMode() {
        return bracketedPaste;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getCursorRow() {
        return cursorRow;
    }

    public int getCursorCol() {
        return cursorCol;
    }

    /** UTF-8 sequences split between calls are completed by the next call. */
    public void append(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            int b = buffer[i] & 0xff;
            if (utf8Remaining > 0) {
                if ((b & 0xc0) == 0x80) {
                    utf8Code = (utf8Code << 6) | (b & 0x3f);
                    if (--utf8Remaining == 0) process(utf8Code);
                    continue;
                }
                utf8Remaining = 0;
                process(0xfffd);
            }
            if (b < 0x80) {
                process(b);
            } else if ((b & 0xe0) == 0xc0) {
                utf8Code = b & 0x1f;
                utf8Remaining = 1;
            } else if ((b & 0xf0) == 0xe0) {
                utf8Code = b & 0x0f;
                utf8Remaining = 2;
            } else if ((b & 0xf8) == 0xf0) {
                utf8Code = b & 0x07;
                utf8Remaining = 3;
            } else {
                process(0xfffd);
            }
        }
    }

    private void process(int c) {
        switch (state) {
            case ESCAPE:
                escape(c);
                return;
            case CSI:
                if (c >= 0x40 && c <= 0x7e) {
                    state = GROUND;
                    csi((char) c);
                } else if (c == 27) {
                    startEscape();
                } else if (c >= 0x20) {
                    sequence.appendCodePoint(c);
                }
                return;
            case OSC:
                if (c == 7) {
                    state = GROUND;
                    osc();
                } else if (c == 27) {
                    state = OSC_ESCAPE;
                } else {
                    sequence.appendCodePoint(c);
                }
                return;
            case OSC_ESCAPE:
                // ESC \ ends the OSC; ESC and anything else ends it and starts a new escape.
                state = GROUND;
                osc();
                if (c != '\\') {
                    startEscape();
                    escape(c);
                }
                return;
            default:
                break;
        }
        switch (c) {
            case 7:
                output.onBell();
                break;
            case 8:
                if (cursorCol > 0) cursorCol--;
                aboutToWrap = false;
                break;
            case 9:
                // Tab stops are fixed every 8 columns in this stub, while the Termux emulator
                // keeps settable tab stops (ESC H sets one, CSI g clears them) and moves to the
                // next one that is set.
                cursorCol = Math.min(columns - 1, (cursorCol / 8 + 1) * 8);
                break;
            case 10:
            case 11:
            case 12:
                lineFeed();
                break;
            case 13:
                cursorCol = 0;
                aboutToWrap = false;
                break;
            case 27:
                startEscape();
                break;
            default:
                if (c >= 32 && c != 127) print(c);
        }
    }

    private void print(int c) {
        if (aboutToWrap) {
            cursorCol = 0;
            lineFeed();
        }
        screen.set(cursorRow, cursorCol, c, style);
        if (cursorCol == columns - 1) {
            aboutToWrap = true;
        } else {
            cursorCol++;
        }
    }

    private void lineFeed() {
        aboutToWrap = false;
        if (cursorRow == rows - 1) {
            screen.scrollUp(style);
        } else {
            cursorRow++;
        }
    }

    private void startEscape() {
        state = ESCAPE;
        sequence.setLength(0);
    }

    private void escape(int c) {
        // Intermediates (as in ESC ( B) wait for the final byte, which then ends the sequence.
        if (c >= 0x20 && c <= 0x2f) {
            sequence.appendCodePoint(c);
            return;
        }
        boolean plain = sequence.length() == 0;
        state = GROUND;
        sequence.setLength(0);
        // Plain escapes such as ESC 7 and ESC 8 (save and restore the cursor), ESC M (reverse
        // index) and ESC c (full reset) do nothing in this stub, though the Termux emulator acts
        // on each of them.
        if (plain && c == '[') state = CSI;
        if (plain && c == ']') state = OSC;
    }

    /** Parameters as numbers, -1 where one is left empty. */
    private static int[] params(String text) {
        if (text.isEmpty()) return new int[0];
        String[] parts = text.split("[;:]", -1);
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                values[i] = parts[i].isEmpty() ? -1 : Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                values[i] = -1;
            }
        }
        return values;
    }

    /** The i-th parameter, or the default when it is missing or 0. */
    private static int arg(int[] params, int i, int fallback) {
        return i < params.length && params[i] > 0 ? params[i] : fallback;
    }

    private void csi(char command) {
        String text = sequence.toString();
        char marker = !text.isEmpty() && "?<=>".indexOf(text.charAt(0)) >= 0 ? text.charAt(0) : 0;
        int[] p = params(marker != 0 ? text.substring(1) : text);
        switch (command) {
            case 'A':
                moveCursor(cursorRow - arg(p, 0, 1), cursorCol);
                break;
            case 'B':
                moveCursor(cursorRow + arg(p, 0, 1), cursorCol);
                break;
            case 'C':
                moveCursor(cursorRow, cursorCol + arg(p, 0, 1));
                break;
            case 'D':
                moveCursor(cursorRow, cursorCol - arg(p, 0, 1));
                break;
            case 'H':
            case 'f':
                moveCursor(arg(p, 0, 1) - 1, arg(p, 1, 1) - 1);
                break;
            case 'J':
                eraseDisplay(arg(p, 0, 0));
                break;
            case 'K':
                eraseLine(arg(p, 0, 0));
                break;
            case 'm':
                if (marker == 0) selectGraphicRendition(p);
                break;
            case 'n':
                if (marker == 0 && arg(p, 0, 0) == 6) {
                    reply("\033[" + (cursorRow + 1) + ";" + (cursorCol + 1) + "R");
                } else if (marker == 0 && arg(p, 0, 0) == 5) {
                    reply("\033[0n");
                }
                break;
            case 'h':
            case 'l':
                if (marker == '?') {
                    for (int mode : p) privateMode(mode, command == 'h');
                }
                break;
            default:
                break;
        }
    }

    private void moveCursor(int row, int col) {
        cursorRow = Math.max(0, Math.min(rows - 1, row));
        cursorCol = Math.max(0, Math.min(columns - 1, col));
        aboutToWrap = false;
    }

    private void eraseDisplay(int mode) {
        if (mode == 3) {
            screen.clearTranscript();
            return;
        }
        int blank = blankStyle();
        if (mode == 0) {
            screen.erase(cursorRow, cursorCol, columns, blank);
            for (int r = cursorRow + 1; r < rows; r++) screen.erase(r, 0, columns, blank);
        } else if (mode == 1) {
            for (int r = 0; r < cursorRow; r++) screen.erase(r, 0, columns, blank);
            screen.erase(cursorRow, 0, cursorCol + 1, blank);
        } else {
            for (int r = 0; r < rows; r++) screen.erase(r, 0, columns, blank);
        }
    }

    private void eraseLine(int mode) {
        int from = mode == 0 ? cursorCol : 0;
        int to = mode == 1 ? cursorCol + 1 : columns;
        screen.erase(cursorRow, from, to, blankStyle());
    }

    /** Erased cells keep the current background, as xterm does. */
    private int blankStyle() {
        return TextStyle.encode(TextStyle.COLOR_INDEX_FOREGROUND, TextStyle.background(style), false);
    }

    /**
     * Only the foreground, the background and inverse reach the style here. Bold, italic,
     * underline and the other attributes that the Termux emulator keeps are ignored, and so are
     * 24-bit colours, which Termux stores in the style.
     */
    private void selectGraphicRendition(int[] p) {
        if (p.length == 0) p = new int[]{0};
        int fg = TextStyle.foreground(style);
        int bg = TextStyle.background(style);
        boolean inverse = TextStyle.isInverse(style);
        for (int i = 0; i < p.length; i++) {
            int code = Math.max(0, p[i]);
            if (code == 0) {
                fg = TextStyle.COLOR_INDEX_FOREGROUND;
                bg = TextStyle.COLOR_INDEX_BACKGROUND;
                inverse = false;
            } else if (code == 7 || code == 27) {
                inverse = code == 7;
            } else if (code >= 30 && code <= 37) {
                fg = code - 30;
            } else if (code >= 90 && code <= 97) {
                fg = code - 90 + 8;
            } else if (code >= 40 && code <= 47) {
                bg = code - 40;
            } else if (code >= 100 && code <= 107) {
                bg = code - 100 + 8;
            } else if (code == 39) {
                fg = TextStyle.COLOR_INDEX_FOREGROUND;
            } else if (code == 49) {
                bg = TextStyle.COLOR_INDEX_BACKGROUND;
            } else if ((code == 38 || code == 48) && i + 2 < p.length && p[i + 1] == 5) {
                // 256-colour index.
                if (code == 38) fg = p[i + 2] & 0xff; else bg = p[i + 2] & 0xff;
                i += 2;
            } else if ((code == 38 || code == 48) && i + 1 < p.length && p[i + 1] == 2) {
                // A direct RGB colour is read past and not kept.
                i += 4;
            }
        }
        style = TextStyle.encode(fg, bg, inverse);
    }

    /** 1049 also saves the cursor on entry and restores it on leaving; 47 and 1047 do not. */
    private void privateMode(int mode, boolean set) {
        // One flag serves all three modes here, so resetting any one of them ends tracking. The
        // Termux emulator keeps each mode as its own bit, so clearing 1000 leaves 1002 on.
        if (mode == 1000 || mode == 1002 || mode == 1003) mouseTracking = set;
        if (mode == 2004) bracketedPaste = set;
        if (mode != 47 && mode != 1047 && mode != 1049) return;
        if (set == isAlternateBufferActive()) return;
        if (set) {
            if (mode == 1049) {
                savedRow = cursorRow;
                savedCol = cursorCol;
            }
            altBuffer = new TerminalBuffer(columns, rows, 0);
            screen = altBuffer;
        } else {
            screen = mainBuffer;
            if (mode == 1049) moveCursor(savedRow, savedCol);
        }
    }

    private void osc() {
        String text = sequence.toString();
        sequence.setLength(0);
        int split = text.indexOf(';');
        if (split < 0) return;
        String arg = text.substring(split + 1);
        switch (text.substring(0, split)) {
            case "0":
            case "2":
                String old = title;
                title = arg;
                output.titleChanged(old, arg);
                break;
            case "52":
                // "c;<base64>": the selection name, then the text; "?" asks to read it, unsupported.
                String data = arg.substring(arg.indexOf(';') + 1);
                if (data.equals("?")) break;
                try {
                    output.onCopyTextToClipboard(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException ignored) {
                    // Bad base64 copies nothing.
                }
                break;
            case "10":
            case "11":
                Integer color = TerminalColors.parse(arg);
                if (color == null) break;
                mColors.mCurrentColors[text.startsWith("10") ? TextStyle.COLOR_INDEX_FOREGROUND
                    : TextStyle.COLOR_INDEX_BACKGROUND] = color;
                output.onColorsChanged();
                break;
            default:
                break;
        }
    }

    private void reply(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        output.write(bytes, 0, bytes.length);
    }

    /** Keeps the content: rows that would fall below the new bottom push the top into the transcript. */
    public void resize(int columns, int rows) {
        if (columns == this.columns && rows == this.rows) return;
        int shift = Math.max(0, cursorRow - (rows - 1));
        // Rows are cut or padded to the new width without reflow here. The Termux buffer rewraps
        // wrapped lines when the column count changes.
        mainBuffer.resize(columns, rows, shift);
        altBuffer.resize(columns, rows, shift);
        this.columns = columns;
        this.rows = rows;
        cursorRow -= shift;
        cursorCol = Math.min(cursorCol, columns - 1);
        aboutToWrap = false;
    }

    /** Clears both screens and the transcript, and resets the cursor, style, modes and palette. */
    public void reset() {
        mainBuffer.clearTranscript();
        for (int r = 0; r < rows; r++) mainBuffer.erase(r, 0, columns, TextStyle.NORMAL);
        altBuffer = new TerminalBuffer(columns, rows, 0);
        screen = mainBuffer;
        cursorRow = 0;
        cursorCol = 0;
        savedRow = 0;
        savedCol = 0;
        aboutToWrap = false;
        mouseTracking = false;
        bracketedPaste = false;
        style = TextStyle.NORMAL;
        state = GROUND;
        utf8Remaining = 0;
        mColors.reset();
    }
}
