package chat.xieli.app;

import static chat.xieli.app.PluginCalls.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.termux.terminal.TerminalEmulator;
import com.termux.view.TerminalRenderer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    private PluginCalls calls;

    @Before
    public void setUp() throws Exception {
        calls = new PluginCalls();
        call("addListener", "eventName", "terminalData");
        call("addListener", "eventName", "terminalResize");
    }

    @After
    public void tearDown() {
        calls.web.destroy();
    }

    private JSONObject call(String method, Object... options) throws Exception {
        return calls.call("XieliNativeTerminal", method, options);
    }

    private JSONObject attach() throws Exception {
        return call("attach", "x", 10, "y", 20, "width", 200, "height", 300, "fontSize", 12);
    }

    private void write(String text) throws Exception {
        call("write", "dataBase64", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    private ViewGroup parent() {
        return (ViewGroup) calls.web.activity().getBridge().getWebView().getParent();
    }

    private LinearLayout overlay() {
        for (int i = 0; i < parent().getChildCount(); i++) {
            View child = parent().getChildAt(i);
            if (child instanceof LinearLayout && ((LinearLayout) child).getChildAt(0) instanceof XieliTerminalCanvasView) {
                return (LinearLayout) child;
            }
        }
        return null;
    }

    private XieliTerminalCanvasView view() {
        return (XieliTerminalCanvasView) overlay().getChildAt(0);
    }

    private TerminalEmulator emulator() {
        return ReflectionHelpers.getField(view(), "emulator");
    }

    private String row(int row) {
        StringBuilder text = new StringBuilder();
        for (int col = 0; col < emulator().getColumns(); col++) {
            text.appendCodePoint(emulator().getScreen().getCodePointAt(row, col));
        }
        return text.toString().trim();
    }

    /** The terminalData sent since the last look, decoded and joined. */
    private String sent() throws Exception {
        calls.settle();
        StringBuilder out = new StringBuilder();
        for (JSONObject data : calls.events("terminalData")) {
            out.append(new String(Base64.decode(data.getString("dataBase64"), Base64.DEFAULT), StandardCharsets.UTF_8));
        }
        calls.events("terminalData").clear();
        return out.toString();
    }

    private void press(String label) throws Exception {
        ViewGroup keys = (ViewGroup) ((ViewGroup) ((ViewGroup) overlay().getChildAt(1)).getChildAt(1)).getChildAt(0);
        for (int i = 0; i < keys.getChildCount(); i++) {
            if (((TextView) keys.getChildAt(i)).getText().toString().equals(label)) keys.getChildAt(i).performClick();
        }
        calls.settle();
    }

    private void drag(float fromY, float toY) throws Exception {
        long t = 1000;
        view().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int step = 1; step <= 4; step++) {
            float y = fromY + (toY - fromY) * step / 4;
            view().onTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view().onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, toY, 0));
        calls.settle();
    }

    private int topRow() {
        return ReflectionHelpers.getField(view(), "topRow");
    }

    @Test
    public void attachPlacesTheOverlayAndFrameVisibilityAndDetachFollow() throws Exception {
        JSONObject size = data(attach());
        LinearLayout overlay = overlay();
        ViewGroup.MarginLayoutParams frame = (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();
        assertEquals(10, frame.leftMargin);
        assertEquals(20, frame.topMargin);
        assertEquals(200, frame.width);
        assertEquals(300, frame.height);
        assertEquals(view().getCols(), size.getInt("cols"));
        assertEquals(view().getRows(), size.getInt("rows"));
        int children = parent().getChildCount();
        attach();
        assertSame(overlay, overlay());
        assertEquals(children, parent().getChildCount());
        call("setFrame", "x", 0, "y", 5, "width", 150, "height", 120);
        assertEquals(150, frame.width);
        assertEquals(5, frame.topMargin);
        call("setVisible", "visible", false);
        assertEquals(View.GONE, overlay.getVisibility());
        call("setVisible", "visible", true);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        call("detach");
        assertNull(overlay());
    }

    @Test
    public void writeShowsOutputResetClearsAndScrollToBottomReturnsToTheTail() throws Exception {
        attach();
        write("hello\r\nworld");
        assertEquals("hello", row(0));
        assertEquals("world", row(1));
        assertTrue(call("write", "dataBase64", "").getBoolean("success"));
        assertTrue(call("write", "dataBase64", "A").getBoolean("success"));
        for (int i = 0; i < 20; i++) write("\r\nline " + i);
        drag(40, 200);
        assertTrue(topRow() < 0);
        call("scrollToBottom");
        assertEquals(0, topRow());
        call("reset");
        assertEquals("", row(0));
        assertEquals(0, emulator().getScreen().getActiveTranscriptRows());
    }

    @Test
    public void keysImeAndTheAccessoryBarSendTerminalData() throws Exception {
        attach();
        for (int key : new int[]{KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_TAB,
            KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_A}) {
            view().onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        InputConnection ime = view().onCreateInputConnection(new EditorInfo());
        ime.commitText("hé", 1);
        ime.deleteSurroundingText(2, 0);
        calls.settle();
        assertEquals("\r\u007f\t\u001ba" + "hé\u007f\u007f", sent());
        ((ClipboardManager) calls.web.activity().getSystemService(Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("t", "pasted"));
        for (String label : new String[]{"Esc", "Tab", "↑", "↓", "←", "→", "Ctrl+C", "粘贴"}) press(label);
        assertEquals("\u001b\t\u001b[A\u001b[B\u001b[D\u001b[C\u0003pasted", sent());
        press("⌨");
        assertTrue(shadowOf(calls.web.activity().getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }

    @Test
    public void ctrlTurnsTheNextSingleLetterIntoAControlByte() throws Exception {
        attach();
        InputConnection ime = view().onCreateInputConnection(new EditorInfo());
        press("Ctrl");
        assertTrue(view().isCtrlArmed());
        ime.commitText("ab", 1);
        ime.commitText("C", 1);
        press("Ctrl");
        ime.commitText("z", 1);
        press("Ctrl");
        ime.commitText("[", 1);
        ime.commitText("c", 1);
        calls.settle();
        assertEquals("ab\u0003\u001a\u001bc", sent());
        assertFalse(view().isCtrlArmed());
    }

    @Test
    public void fontSizeClampsAndTheImeInsetShrinksTheFrameWithAResize() throws Exception {
        attach();
        call("setFontSize", "fontSize", 30);
        assertEquals(20f, (float) ReflectionHelpers.getField(view(), "fontSizeSp"), 0f);
        JSONObject size = data(call("setFontSize", "fontSize", 2));
        assertEquals(9f, (float) ReflectionHelpers.getField(view(), "fontSizeSp"), 0f);
        assertEquals(view().getRows(), size.getInt("rows"));
        int height = overlay().getLayoutParams().height;
        ViewCompat.dispatchApplyWindowInsets(overlay(), new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 250)).build());
        calls.settle();
        assertTrue(overlay().getLayoutParams().height < height);
        JSONObject resize = calls.events("terminalResize").get(0);
        assertEquals(view().getRows(), resize.getInt("rows"));
        assertTrue(resize.getInt("rows") < size.getInt("rows"));
    }

    /** One touch event with a finger at each of the x positions. */
    private void touch(int action, long time, float... xs) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 100;
        }
        view().onTouchEvent(MotionEvent.obtain(1000, time, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Test
    public void aSlowPinchAddsUpItsSmallStepsToALargerFont() throws Exception {
        attach();
        touch(MotionEvent.ACTION_DOWN, 1000, 100);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1010, 100, 400);
        for (int span = 340; span <= 380; span++) touch(MotionEvent.ACTION_MOVE, 1000 + span, 100, 100 + span);
        assertEquals(12f * 380 / 340, (float) ReflectionHelpers.getField(view(), "fontSizeSp"), 0.4f);
    }

    @Test
    public void colsAndRowsComeFromTheCellSizeWithinTheirBounds() throws Exception {
        attach();
        TerminalRenderer renderer = ReflectionHelpers.getField(view(), "renderer");
        int cols = (int) Math.floor(300 / renderer.getFontWidth());
        int rows = 600 / renderer.getFontLineSpacing();
        view().recomputeSize(300, 600, true);
        assertEquals(cols, view().getCols());
        assertEquals(rows, view().getRows());
        assertEquals(rows, emulator().getRows());
        view().recomputeSize(5, 5, true);
        assertEquals(20, view().getCols());
        assertEquals(5, view().getRows());
        calls.settle();
        assertEquals(2, calls.events("terminalResize").size());
    }

    @Test
    public void cursorReportAndDragOnTheAlternateScreenGoOutAsTerminalData() throws Exception {
        attach();
        write("shell");
        write("\u001b[3;5H\u001b[6n");
        assertEquals("\u001b[3;5R", sent());
        write("\u001b[?1049h\u001b[Hvim");
        assertTrue(emulator().isAlternateBufferActive());
        assertEquals("vim", row(0));
        drag(40, 200);
        assertEquals("", sent());
        write("\u001b[?1000h");
        drag(40, 200);
        String wheel = sent();
        assertTrue(wheel.startsWith("\u001b[<64;" + view().getCols() / 2 + ";" + view().getRows() / 2 + "M"));
        assertEquals(0, topRow());
        write("\u001b[?1049l");
        assertFalse(emulator().isAlternateBufferActive());
        assertEquals("shell", row(0));
        assertEquals(2, emulator().getCursorRow());
    }

    @Test
    public void longLinesWrapAndRowsScrollIntoTheTranscript() throws Exception {
        attach();
        int cols = view().getCols();
        int rows = view().getRows();
        write("x".repeat(cols) + "yz");
        assertEquals("x".repeat(cols), row(0));
        assertEquals("yz", row(1));
        for (int i = 0; i < rows; i++) write("\r\n" + i);
        assertEquals(2, emulator().getScreen().getActiveTranscriptRows());
        assertEquals("yz", row(-1));
        assertEquals(String.valueOf(rows - 1), row(rows - 1));
    }

    @Test
    public void oscCopyReachesTheClipboardAndColourChangesKeepTheViewsColours() throws Exception {
        call("attach", "width", 200, "height", 300, "background", "#102030");
        write("\u001b]52;c;" + Base64.encodeToString("copied".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\u0007");
        ClipboardManager clipboard = calls.web.activity().getSystemService(ClipboardManager.class);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        write("\u001b]11;#ffffff\u001b\\");
        int[] palette = emulator().mColors.mCurrentColors;
        assertEquals(0xff102030, palette[com.termux.terminal.TextStyle.COLOR_INDEX_BACKGROUND]);
    }

    @Test
    public void focusAndBlurShowAndHideTheKeyboard() throws Exception {
        attach();
        InputMethodManager imm = calls.web.activity().getSystemService(InputMethodManager.class);
        call("focus");
        assertTrue(shadowOf(imm).isSoftInputVisible());
        call("blur");
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertNotNull(view());
    }
}
