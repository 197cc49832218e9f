/*
 * Renders a terminal emulator's screen onto a canvas and turns touches, hardware keys and
 * soft-keyboard input into bytes sent to a Listener; program output comes back in through feed.
 * Drag and fling gestures go through applyScrollDeltaPx. That method moves topRow, a
 * zero-or-negative offset into the scrollback, or sends mouse-wheel sequences when the alternate
 * screen is active. Pinch gestures change the font size, which rebuilds the renderer and
 * recomputes the grid through recomputeSize. The shared ctrlArmed flag makes the next single typed
 * character from the soft keyboard or a hardware key become a control byte, after which the flag
 * is cleared.
 */
package chat.xieli.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.OverScroller;

import com.termux.terminal.TerminalEmulator;
import com.termux.terminal.TerminalOutput;
import com.termux.terminal.TerminalSession;
import com.termux.terminal.TerminalSessionClient;
import com.termux.terminal.TextStyle;
import com.termux.view.TerminalRenderer;

import java.nio.charset.StandardCharsets;

/**
 * A terminal view that renders a {@link TerminalEmulator} with a {@link TerminalRenderer}
 * and forwards keyboard and IME input as bytes to a {@link Listener}.
 *
 * <p>Supports scrolling through the transcript (drag and fling), pinch-to-zoom of the
 * font size, and an armable Ctrl modifier that converts the next typed letter into its
 * control code.
 */
public final class XieliTerminalCanvasView extends View {

    /**
     * Receives every byte meant for the remote side: typed input, pastes, emulator replies and
     * mouse-wheel sequences. It also receives grid-size changes.
     */
    public interface Listener {
        void onData(byte[] data);
        void onResize(int cols, int rows);
    }

    private static final int DEFAULT_BG = Color.parseColor("#090d16");
    private static final int DEFAULT_FG = Color.parseColor("#e2e8f0");
    private static final int DEFAULT_CURSOR = Color.parseColor("#38bdf8");

    private final Listener listener;

    private TerminalEmulator emulator;
    private TerminalRenderer renderer;
    private float fontSizeSp = 12f;
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Sub-line pixel distance carried between scroll events, so slow drags still add up to whole
     * lines.
     */
    private float scrollRemainderPx = 0f;
    /**
     * Rows scrolled back from the live screen: 0 shows the newest output, and negative values
     * reach back into the transcript, down to minus the transcript length.
     */
    private int topRow = 0;
    /**
     * Last OverScroller Y seen by computeScroll, so that only the change since the previous frame
     * is applied.
     */
    private int lastFlingY = 0;

    private int cols = 80;
    private int rows = 24;
    private int bgColor = DEFAULT_BG;
    private int fgColor = DEFAULT_FG;

    /**
     * Set while a pinch is in progress so that the gesture detector ignores drags and flings
     * meanwhile.
     */
    private boolean scaling = false;

    private boolean ctrlArmed = false;
    /** Callback fired whenever the Ctrl flag changes. */
    private Runnable onCtrlChanged;

    /**
     * The renderer is built before the emulator, and both use the starting 80x24 grid until
     * onSizeChanged supplies real pixel dimensions.
     */
    public XieliTerminalCanvasView(Context context, Listener listener,
                                   float fontSizeSp, int bgColor, int fgColor) {
        super(context);
        this.listener = listener;
        this.fontSizeSp = clampFontSize(fontSizeSp);
        this.bgColor = bgColor;
        this.fgColor = fgColor;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(this.bgColor);
        rebuildRenderer();
        initEmulator(cols, rows);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) {
                // A new touch stops any running fling and drops leftover pixels, so the drag
                // starts from a whole line.
                if (!scroller.isFinished()) scroller.forceFinished(true);
                scrollRemainderPx = 0f;
                return true;
            }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaling) return false;
                applyScrollDeltaPx(distanceY);
                return true;
            }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (scaling) return false;
                lastFlingY = 0;
                // Starts at Y 0 with negated velocity, because onScroll distances are positive for
                // upward finger motion while fling velocity is positive downward; computeScroll
                // then feeds per-frame deltas into the same path as drags.
                scroller.fling(0, 0, 0, Math.round(-velocityY),
                        0, 0,
                        -200000, 200000);
                postInvalidateOnAnimation();
                return true;
            }
            @Override public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                return true;
            }
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the last scale event that returned true, so
                // multiplying the current size (the field, not the constructor's argument)
                // compounds the pinch. The 0.4 sp threshold avoids rebuilding the renderer for
                // tiny steps; returning false keeps them adding up.
                float current = XieliTerminalCanvasView.this.fontSizeSp;
                float next = clampFontSize(current * detector.getScaleFactor());
                if (Math.abs(next - current) < 0.4f) return false;
                setFontSizeSp(next);
                return true;
            }
            @Override public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
            }
        });
    }

    private static float clampFontSize(float sp) {
        return Math.max(9f, Math.min(20f, sp));
    }

    /**
     * Converts sp to pixels for the current display and never goes below 12 px, so the lower 9 sp
     * clamp can still give 12 px on low-density screens.
     */
    private void rebuildRenderer() {
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                fontSizeSp,
                getResources().getDisplayMetrics());
        int fontPx = Math.max(12, Math.round(px));
        renderer = new TerminalRenderer(fontPx, Typeface.MONOSPACE);
    }

    private void initEmulator(int c, int r) {
        // Bytes the emulator produces itself, such as replies to terminal queries, are copied out
        // of the shared buffer slice and sent to the listener like typed input.
        TerminalOutput output = new TerminalOutput() {
            @Override
            public void write(byte[] data, int offset, int count) {
                if (count <= 0) return;
                byte[] out = new byte[count];
                System.arraycopy(data, offset, out, 0, count);
                listener.onData(out);
            }

            @Override
            public void onCopyTextToClipboard(String text) {
                if (text == null || text.isEmpty()) return;
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Xieli Terminal", text));
            }

            @Override
            public void onPasteTextFromClipboard() {
            }

            @Override
            public void onColorsChanged() {
                // Reapplies this view's colours after the emulator changes its palette, so the
                // chosen background, foreground and cursor colours are kept.
                applyPalette();
                postInvalidateOnAnimation();
            }

            @Override
            public void onBell() {
            }

            @Override
            public void titleChanged(String oldTitle, String newTitle) {
            }
        };

        TerminalSessionClient client = new TerminalSessionClient() {
            @Override
            public void onTextChanged(TerminalSession changedSession) {
                postInvalidateOnAnimation();
            }

            @Override
            public void onTitleChanged(TerminalSession changedSession) {
            }

            @Override
            public void onSessionFinished(TerminalSession finishedSession) {
            }

            @Override
            public void onCopyTextToClipboard(TerminalSession session, String text) {
                output.onCopyTextToClipboard(text);
            }

            @Override
            public void onPasteTextFromClipboard(TerminalSession session) {
            }

            @Override
            public void onBell(TerminalSession session) {
            }

            @Override
            public void onColorsChanged(TerminalSession changedSession) {
                applyPalette();
                postInvalidateOnAnimation();
            }

            @Override
            public void onTerminalCursorStateChange(boolean state) {
                postInvalidateOnAnimation();
            }

            @Override
            public Integer getTerminalCursorStyle() {
                return 0;
            }

            @Override
            public void logError(String tag, String message) {
            }

            @Override
            public void logWarn(String tag, String message) {
            }

            @Override
            public void logInfo(String tag, String message) {
            }

            @Override
            public void logDebug(String tag, String message) {
            }

            @Override
            public void logVerbose(String tag, String message) {
            }

            @Override
            public void logStackTraceWithMessage(String tag, String message, Exception e) {
            }

            @Override
            public void logStackTrace(String tag, Exception e) {
            }
        };

        // Keeps up to 5000 transcript rows. The palette is applied once the emulator exists
        // because applyPalette does nothing while it is null.
        emulator = new TerminalEmulator(output, c, r, 5000, client);
        applyPalette();
    }

    /**
     * Writes directly into the emulator's live colour array. It runs after creation, reset and
     * every colour change, because either of those can overwrite these entries.
     */
    private void applyPalette() {
        if (emulator == null) return;
        int[] palette = emulator.mColors.mCurrentColors;
        palette[TextStyle.COLOR_INDEX_BACKGROUND] = bgColor;
        palette[TextStyle.COLOR_INDEX_FOREGROUND] = fgColor;
        palette[TextStyle.COLOR_INDEX_CURSOR] = DEFAULT_CURSOR;
    }

    public int getCols() {
        return cols;
    }

    public int getRows() {
        return rows;
    }

    /**
     * A view already showing the live tail stays there. A scrolled-back view keeps its offset,
     * raised only when the transcript is now shorter than the offset, for example after history
     * rows are dropped.
     */
    public void feed(byte[] data) {
        if (emulator == null || data == null || data.length == 0) return;
        boolean wasAtBottom = topRow == 0;
        emulator.append(data, data.length);
        if (wasAtBottom) {
            topRow = 0;
        } else {
            // Keep the scrolled position within the transcript after new output arrives.
            int minTop = -emulator.getScreen().getActiveTranscriptRows();
            if (topRow < minTop) topRow = minTop;
        }
        postInvalidateOnAnimation();
    }

    /**
     * Reset clears the emulator's palette changes too, so the view's colours are reapplied and the
     * view returns to the live tail.
     */
    public void resetTerminal() {
        if (emulator != null) {
            emulator.reset();
            applyPalette();
        }
        topRow = 0;
        postInvalidateOnAnimation();
    }

    public void scrollToBottom() {
        if (!scroller.isFinished()) scroller.forceFinished(true);
        topRow = 0;
        postInvalidateOnAnimation();
    }

    /**
     * Size is clamped, the renderer is rebuilt, and the grid is recomputed from the current view
     * size. The listener is told only if the column or row count actually changes.
     */
    public void setFontSizeSp(float sp) {
        fontSizeSp = clampFontSize(sp);
        rebuildRenderer();
        recomputeSize(getWidth(), getHeight(), true);
        postInvalidateOnAnimation();
    }

    public void setColors(int bg, int fg) {
        bgColor = bg;
        fgColor = fg;
        setBackgroundColor(bg);
        applyPalette();
    }

    public void focusKeyboard() {
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public void blurKeyboard() {
        clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public boolean isCtrlArmed() {
        return ctrlArmed;
    }

    /**
     * A non-null callback replaces the stored one. The stored callback, if any, then runs after
     * every call, even when the flag value is unchanged.
     */
    public void setCtrlArmed(boolean armed, Runnable callback) {
        ctrlArmed = armed;
        if (callback != null) onCtrlChanged = callback;
        if (onCtrlChanged != null) onCtrlChanged.run();
    }

    public void setOnCtrlChanged(Runnable callback) {
        onCtrlChanged = callback;
    }

    /** Sends arbitrary bytes to the listener. */
    public void sendRawBytes(byte[] data) {
        if (data == null || data.length == 0) return;
        listener.onData(data);
    }

    /** Read the clipboard and send its text as UTF-8 bytes. */
    public void pasteFromClipboard() {
        // Only the first clip item is sent, coerced to text and encoded as UTF-8. It is sent
        // with no Ctrl conversion, between paste markers when the program enabled bracketed paste.
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) return;
        if (cm.getPrimaryClip() == null || cm.getPrimaryClip().getItemCount() == 0) return;
        CharSequence cs = cm.getPrimaryClip().getItemAt(0).coerceToText(getContext());
        if (cs == null || cs.length() == 0) return;
        String text = cs.toString();
        if (emulator != null && emulator.isBracketedPasteMode()) text = "\u001B[200~" + text + "\u001B[201~";
        listener.onData(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Convert UTF-16 text into a UTF-8 byte array, applying Ctrl-conversion if armed. */
    private byte[] applyCtrlIfArmed(String text) {
        // Only single UTF-16 characters are converted, so committed words and characters outside
        // the BMP are sent as plain UTF-8 while Ctrl stays armed.
        if (!ctrlArmed || text.length() != 1) {
            return text.getBytes(StandardCharsets.UTF_8);
        }
        char c = text.charAt(0);
        // Covers '@' through '_'. For example 'C' (0x43) & 0x1F gives 0x03, and '[' gives 0x1B,
        // ESC. Passing the stored callback keeps it while the flag is cleared.
        if (c >= '@' && c <= '_') {
            setCtrlArmed(false, onCtrlChanged);
            return new byte[]{(byte) (c & 0x1F)};
        }
        if (c >= 'a' && c <= 'z') {
            setCtrlArmed(false, onCtrlChanged);
            // Lower-case letters map like upper case: 'c' - 'a' + 1 = 3, so Ctrl+c and Ctrl+C both
            // send 0x03.
            return new byte[]{(byte) ((c - 'a' + 1) & 0x1F)};
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public void recomputeSize(int pxWidth, int pxHeight, boolean notify) {
        if (pxWidth <= 0 || pxHeight <= 0 || renderer == null) return;
        // The cell width can be fractional, so columns are floored from the float division.
        float cellW = Math.max(1f, renderer.getFontWidth());
        int cellH = Math.max(1, renderer.getFontLineSpacing());

        // Example: 1080 px wide with 18 px cells gives 60 columns, and 1800 px high with 30 px
        // lines gives 60 rows. Results are clamped to 20-400 columns and 5-200 rows.
        int newCols = Math.max(20, Math.min(400, (int) Math.floor(pxWidth / cellW)));
        int newRows = Math.max(5, Math.min(200, (int) Math.floor(pxHeight / (float) cellH)));
        // The emulator is resized and the listener notified only on a real change, so repeated
        // layout passes with the same grid cause no extra work.
        if (newCols != cols || newRows != rows) {
            cols = newCols;
            rows = newRows;
            if (emulator != null) emulator.resize(cols, rows);
            // Jump back to the live tail after a resize.
            topRow = 0;
            if (notify) listener.onResize(cols, rows);
        }
    }

    private void applyScrollDeltaPx(float deltaPx) {
        if (emulator == null || renderer == null) return;
        // Uses at least 12 px per line. Example: 30 px spacing, a remainder of 0 and a 70 px drag
        // give 2 lines and leave 10 px for the next event.
        int cellH = Math.max(12, renderer.getFontLineSpacing());
        scrollRemainderPx += deltaPx;
        // The cast truncates toward zero, so the remainder keeps its sign and small movements in
        // either direction build up evenly.
        int lines = (int) (scrollRemainderPx / cellH);
        if (lines == 0) return;
        scrollRemainderPx -= lines * cellH;

        // If the server-side app switched to alternate screen (vim, less, etc) and enabled mouse
        // reporting, forward wheel movement as SGR mouse scroll events instead of moving local
        // transcript.
        if (emulator.isAlternateBufferActive() && emulator.isMouseTrackingActive()) {
            // Scroll events are reported at the centre cell using 1-based coordinates. Negative
            // line counts send button 64 (wheel up) and positive counts send 65 (wheel down), at
            // most 8 events per call.
            int mouseCol = Math.max(1, cols / 2);
            int mouseRow = Math.max(1, rows / 2);
            int button = lines < 0 ? 64 : 65;
            int count = Math.min(8, Math.abs(lines));
            StringBuilder seq = new StringBuilder();
            for (int i = 0; i < count; i++) {
                seq.append("\u001B[<").append(button).append(';').append(mouseCol).append(';').append(mouseRow).append('M');
            }
            listener.onData(seq.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }

        int minTop = -emulator.getScreen().getActiveTranscriptRows();
        // Positive lines move toward the live tail. The result is clamped between the oldest
        // transcript row and 0.
        topRow = Math.max(minTop, Math.min(0, topRow + lines));
        postInvalidateOnAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recomputeSize(w, h, true);
    }

    @Override
    public void computeScroll() {
        // Runs once per animation frame while a fling is active, turning scroller position changes
        // into scroll deltas until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            int currY = scroller.getCurrY();
            int dy = currY - lastFlingY;
            lastFlingY = currY;
            if (dy != 0) applyScrollDeltaPx(dy);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees each event first, so the scaling flag is already set before the
        // gesture detector's scroll or fling callbacks check it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (emulator == null || renderer == null) {
            canvas.drawColor(bgColor);
            return;
        }
        // Draws from the current scroll offset with no selection range, since all four selection
        // coordinates are -1.
        renderer.render(emulator, canvas, topRow, -1, -1, -1, -1);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Reporting itself as a text editor makes the soft keyboard attach to this view and ask
        // for an input connection.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Plain text input without IME suggestions.
        outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NONE;
        // A full-editor connection, so committed text from the keyboard comes through commitText
        // rather than as key events.
        return new BaseInputConnection(this, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                if (text != null && text.length() > 0) {
                    // Committed text goes through the Ctrl conversion, so an armed Ctrl followed
                    // by one soft-keyboard letter sends a control byte.
                    listener.onData(applyCtrlIfArmed(text.toString()));
                }
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Each character deleted before the cursor becomes a DEL byte.
                if (beforeLength > 0) {
                    byte[] del = new byte[beforeLength];
                    for (int i = 0; i < beforeLength; i++) del[i] = 0x7F;
                    listener.onData(del);
                }
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter, Backspace, Tab and Escape are mapped to fixed bytes before the character path, so
        // the armed Ctrl flag never applies to them.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            listener.onData(new byte[]{(byte) '\r'});
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            listener.onData(new byte[]{0x7F});
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_TAB) {
            listener.onData(new byte[]{(byte) '\t'});
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            listener.onData(new byte[]{0x1B});
            return true;
        }

        // Keys with no printable character give 0 and fall through to the default handling. Others
        // are encoded from their code point, so supplementary characters become two chars before
        // UTF-8 encoding.
        int u = event.getUnicodeChar();
        if (u > 0) {
            String s = new String(Character.toChars(u));
            listener.onData(applyCtrlIfArmed(s));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
