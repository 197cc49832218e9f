package chat.xieli.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "XieliNativeTerminal")
public class XieliNativeTerminalPlugin extends Plugin {

    private static final int ACCESSORY_BAR_DP = 40;

    private final Handler main = new Handler(Looper.getMainLooper());
    private XieliTerminalCanvasView terminalView;
    private LinearLayout overlayContainer; // holds terminal canvas + accessory bar
    private ViewGroup attachedParent;
    private TextView ctrlKeyBtn;

    // WebView 坐标系内的期望 frame（无 IME 压缩前的原始值）
    private int baseX = 0, baseY = 0, baseW = 300, baseH = 300;
    // 当前 IME 占据的底部像素数（0 = 未弹出）
    private int imeBottomPx = 0;

    @PluginMethod
    public void attach(PluginCall call) {
        double x = call.getDouble("x", 0.0);
        double y = call.getDouble("y", 0.0);
        double w = Math.max(10, call.getDouble("width", 300.0));
        double h = Math.max(10, call.getDouble("height", 300.0));
        float fontSize = call.getDouble("fontSize", 12.0).floatValue();
        int bgColor = parseColor(call.getString("background", "#090d16"), Color.parseColor("#090d16"));
        int fgColor = parseColor(call.getString("foreground", "#e2e8f0"), Color.parseColor("#e2e8f0"));

        main.post(() -> {
            View webView = getBridge().getWebView();
            if (webView == null || !(webView.getParent() instanceof ViewGroup)) {
                call.reject("WebView parent unavailable");
                return;
            }

            ViewGroup parent = (ViewGroup) webView.getParent();
            float density = getContext().getResources().getDisplayMetrics().density;

            // 缓存 WebView 坐标系内的原始期望 frame
            baseX = webView.getLeft() + Math.round((float) x * density);
            baseY = webView.getTop() + Math.round((float) y * density);
            baseW = Math.max(10, Math.round((float) w * density));
            baseH = Math.max(10, Math.round((float) h * density));

            if (overlayContainer != null && terminalView != null) {
                terminalView.setFontSizeSp(fontSize);
                terminalView.setColors(bgColor, fgColor);
                overlayContainer.setBackgroundColor(bgColor);
                overlayContainer.setVisibility(View.VISIBLE);
            } else {
                Context context = getContext();

                // 构建 overlay 根容器（VERTICAL：termView 上，accessoryBar 下）
                overlayContainer = new LinearLayout(context);
                overlayContainer.setOrientation(LinearLayout.VERTICAL);
                overlayContainer.setBackgroundColor(bgColor);

                terminalView = new XieliTerminalCanvasView(context, new XieliTerminalCanvasView.Listener() {
                    @Override
                    public void onData(byte[] data) {
                        if (data == null || data.length == 0) return;
                        JSObject payload = new JSObject();
                        payload.put("dataBase64", Base64.encodeToString(data, Base64.NO_WRAP));
                        notifyListeners("terminalData", payload);
                    }

                    @Override
                    public void onResize(int cols, int rows) {
                        JSObject payload = new JSObject();
                        payload.put("cols", cols);
                        payload.put("rows", rows);
                        notifyListeners("terminalResize", payload);
                    }
                }, fontSize, bgColor, fgColor);

                // 终端区域：weight=1 占满剩余高度
                LinearLayout.LayoutParams termLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f
                );
                overlayContainer.addView(terminalView, termLp);

                // Accessory bar
                View accessoryBar = buildAccessoryBar(context, density);
                overlayContainer.addView(accessoryBar);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(baseW, baseH);
                lp.leftMargin = baseX;
                lp.topMargin = baseY;
                parent.addView(overlayContainer, lp);
                attachedParent = parent;

                // 安装 WindowInsets 监听（IME 出现/消失时自动调整 frame）
                installImeInsetsListener(overlayContainer);
            }

            applyEffectiveFrame(false);

            JSObject payload = new JSObject();
            payload.put("cols", terminalView.getCols());
            payload.put("rows", terminalView.getRows());
            call.resolve(payload);
        });
    }

    @PluginMethod
    public void setFrame(PluginCall call) {
        double x = call.getDouble("x", 0.0);
        double y = call.getDouble("y", 0.0);
        double w = Math.max(10, call.getDouble("width", 300.0));
        double h = Math.max(10, call.getDouble("height", 300.0));

        main.post(() -> {
            if (overlayContainer == null || terminalView == null) {
                JSObject payload = new JSObject();
                payload.put("cols", 80);
                payload.put("rows", 24);
                call.resolve(payload);
                return;
            }

            View webView = getBridge().getWebView();
            float density = getContext().getResources().getDisplayMetrics().density;

            baseX = (webView != null ? webView.getLeft() : 0) + Math.round((float) x * density);
            baseY = (webView != null ? webView.getTop() : 0) + Math.round((float) y * density);
            baseW = Math.max(10, Math.round((float) w * density));
            baseH = Math.max(10, Math.round((float) h * density));

            applyEffectiveFrame(false);

            JSObject payload = new JSObject();
            payload.put("cols", terminalView.getCols());
            payload.put("rows", terminalView.getRows());
            call.resolve(payload);
        });
    }

    @PluginMethod
    public void setVisible(PluginCall call) {
        boolean visible = Boolean.TRUE.equals(call.getBoolean("visible", true));
        main.post(() -> {
            if (overlayContainer != null) {
                overlayContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (!visible && terminalView != null) {
                terminalView.blurKeyboard();
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void write(PluginCall call) {
        String dataBase64 = call.getString("dataBase64", "");
        if (dataBase64 == null || dataBase64.isEmpty()) {
            call.resolve();
            return;
        }
        final byte[] data;
        try {
            data = Base64.decode(dataBase64, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            call.resolve();
            return;
        }
        main.post(() -> {
            if (terminalView != null) {
                terminalView.feed(data);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void reset(PluginCall call) {
        main.post(() -> {
            if (terminalView != null) {
                terminalView.resetTerminal();
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setFontSize(PluginCall call) {
        float fontSize = call.getDouble("fontSize", 12.0).floatValue();
        main.post(() -> {
            if (terminalView != null) {
                terminalView.setFontSizeSp(fontSize);
            }
            JSObject payload = new JSObject();
            payload.put("cols", terminalView != null ? terminalView.getCols() : 80);
            payload.put("rows", terminalView != null ? terminalView.getRows() : 24);
            call.resolve(payload);
        });
    }

    @PluginMethod
    public void scrollToBottom(PluginCall call) {
        main.post(() -> {
            if (terminalView != null) terminalView.scrollToBottom();
            call.resolve();
        });
    }

    @PluginMethod
    public void focus(PluginCall call) {
        main.post(() -> {
            if (terminalView != null) terminalView.focusKeyboard();
            call.resolve();
        });
    }

    @PluginMethod
    public void blur(PluginCall call) {
        main.post(() -> {
            if (terminalView != null) terminalView.blurKeyboard();
            call.resolve();
        });
    }

    @PluginMethod
    public void detach(PluginCall call) {
        main.post(() -> {
            if (terminalView != null) terminalView.blurKeyboard();
            if (overlayContainer != null) {
                ViewCompat.setOnApplyWindowInsetsListener(overlayContainer, null);
                if (overlayContainer.getParent() instanceof ViewGroup) {
                    ((ViewGroup) overlayContainer.getParent()).removeView(overlayContainer);
                }
                overlayContainer = null;
            }
            attachedParent = null;
            terminalView = null;
            ctrlKeyBtn = null;
            imeBottomPx = 0;
            call.resolve();
        });
    }

    // ── IME inset 监听 ─────────────────────────────────────────────────────

    /**
     * 给 targetView 装上 WindowInsets 监听器，当 IME 出现/消失时通知 applyEffectiveFrame。
     * 使用 androidx.core.view.ViewCompat + WindowInsetsCompat。
     */
    private void installImeInsetsListener(View targetView) {
        ViewCompat.setOnApplyWindowInsetsListener(targetView, (v, insets) -> {
            int imeBottom = Math.max(0, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
            if (imeBottom != imeBottomPx) {
                imeBottomPx = imeBottom;
                main.post(() -> applyEffectiveFrame(true));
            }
            return ViewCompat.onApplyWindowInsets(v, insets);
        });
        ViewCompat.requestApplyInsets(targetView);
    }

    /**
     * 按 IME 占据的高度压缩缓存好的 frame，把 baseX/Y/W 与有效高度写回 overlay 的 LayoutParams，
     * 并让终端按新尺寸重新计算行列。
     */
    private void applyEffectiveFrame(boolean animated) {
        if (overlayContainer == null || terminalView == null) return;

        float density = getContext().getResources().getDisplayMetrics().density;
        int accessoryH = Math.round(ACCESSORY_BAR_DP * density);

        int effH = baseH;

        if (imeBottomPx > 0 && attachedParent != null && attachedParent.getHeight() > 0) {
            View root = attachedParent.getRootView();
            int screenH = (root != null && root.getHeight() > 0)
                ? root.getHeight()
                : attachedParent.getHeight();
            int[] loc = new int[2];
            attachedParent.getLocationInWindow(loc); // parent 左上角在 window 内的 y
            int visibleH = screenH - imeBottomPx - (loc[1] + baseY);
            int minH = accessoryH + Math.round(48 * density);
            if (visibleH > minH) {
                effH = Math.min(baseH, visibleH);
            }
        }

        int effBarH = accessoryH + 24;
        applyLayout(overlayContainer, baseX, baseY, baseW, Math.max(effBarH, effH));

        // terminalView 占 overlayContainer 剩余高度（accessoryBar 固定高度，weight=1 自动填充）
        // overlayContainer 高度改变时 LinearLayout 会自动重新计算 termView 高度
        int termH = Math.max(24, effH - accessoryH);
        terminalView.recomputeSize(baseW, termH, animated);
    }

    // ── Accessory bar ──────────────────────────────────────────────────────

    private View buildAccessoryBar(Context context, float density) {
        int barH = Math.round(ACCESSORY_BAR_DP * density);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(Color.parseColor("#0d1424"));
        bar.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, barH
        ));

        // 顶部分隔线
        View sep = new View(context);
        sep.setBackgroundColor(Color.parseColor("#1e293b"));
        bar.addView(sep, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Math.round(density))
        ));

        // HorizontalScrollView 包住快捷键行，防止按钮太多导致溢出
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setFillViewport(false);
        bar.addView(scrollView, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));

        LinearLayout keyRow = new LinearLayout(context);
        keyRow.setOrientation(LinearLayout.HORIZONTAL);
        keyRow.setGravity(Gravity.CENTER_VERTICAL);
        int rowPad = Math.round(6 * density);
        keyRow.setPadding(rowPad, 0, rowPad, 0);
        scrollView.addView(keyRow, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // ── 按钮定义 ──
        addKeyButton(keyRow, context, density, "Esc",  false, () -> sendStr("\u001b"));
        addKeyButton(keyRow, context, density, "Tab",  false, () -> sendStr("\t"));

        // Ctrl：切换 armed 状态
        ctrlKeyBtn = addKeyButton(keyRow, context, density, "Ctrl", false, () -> {
            XieliTerminalCanvasView tv = terminalView;
            if (tv == null) return;
            boolean next = !tv.isCtrlArmed();
            tv.setCtrlArmed(next, this::refreshCtrlStyle);
        });
        // terminalView 组合键消费后也需要刷新 Ctrl 按钮颜色
        if (terminalView != null) {
            terminalView.setOnCtrlChanged(this::refreshCtrlStyle);
        }

        addKeyButton(keyRow, context, density, "↑", false, () -> sendStr("\u001b[A"));
        addKeyButton(keyRow, context, density, "↓", false, () -> sendStr("\u001b[B"));
        addKeyButton(keyRow, context, density, "←", false, () -> sendStr("\u001b[D"));
        addKeyButton(keyRow, context, density, "→", false, () -> sendStr("\u001b[C"));

        // Ctrl+C：直接发送 \x03，不需要 Ctrl 处于 armed 状态
        addKeyButton(keyRow, context, density, "Ctrl+C", true, () -> sendStr("\u0003"));

        addKeyButton(keyRow, context, density, "粘贴", false, () -> {
            if (terminalView != null) terminalView.pasteFromClipboard();
        });
        addKeyButton(keyRow, context, density, "⤓", false, () -> {
            if (terminalView != null) terminalView.scrollToBottom();
        });

        // ⌨ 键盘收起/展开：底部有 inset（IME 打开）时点击收起键盘；否则聚焦
        addKeyButton(keyRow, context, density, "⌨", false, () -> {
            XieliTerminalCanvasView tv = terminalView;
            if (tv == null) return;
            if (imeBottomPx > 0) {
                tv.blurKeyboard();   // IME 已弹出 → 点击收起键盘
            } else {
                tv.focusKeyboard();  // IME 未弹出 → 点击召出键盘
            }
        });

        return bar;
    }

    private TextView addKeyButton(
        LinearLayout container, Context context, float density,
        String label, boolean danger, Runnable action
    ) {
        TextView btn = new TextView(context);
        btn.setText(label);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        btn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        btn.setTextColor(Color.parseColor(danger ? "#fca5a5" : "#e2e8f0"));
        btn.setGravity(Gravity.CENTER);

        GradientDrawable bg = makePillBg(density, danger ? "#3b1720" : "#1e293b");
        btn.setBackground(bg);

        int padH = Math.round(10 * density);
        int padV = Math.round(5 * density);
        btn.setPadding(padH, padV, padH, padV);
        btn.setClickable(true);
        btn.setFocusable(false); // 按钮不抢焦点
        btn.setOnClickListener(v -> action.run());

        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        int mh = Math.round(3 * density);
        btnLp.setMargins(mh, 0, mh, 0);
        container.addView(btn, btnLp);
        return btn;
    }

    private void refreshCtrlStyle() {
        if (ctrlKeyBtn == null || terminalView == null) return;
        float density = getContext().getResources().getDisplayMetrics().density;
        boolean armed = terminalView.isCtrlArmed();
        ctrlKeyBtn.setBackground(makePillBg(density, armed ? "#0284c7" : "#1e293b"));
        ctrlKeyBtn.setTextColor(armed ? Color.WHITE : Color.parseColor("#e2e8f0"));
    }

    private static GradientDrawable makePillBg(float density, String colorHex) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(colorHex));
        bg.setCornerRadius(6f * density);
        return bg;
    }

    // ── 工具方法 ───────────────────────────────────────────────────────────

    private void sendStr(String str) {
        if (terminalView != null) {
            terminalView.sendRawBytes(str.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void applyLayout(View view, int x, int y, int w, int h) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) params;
        mp.width = w;
        mp.height = h;
        mp.leftMargin = x;
        mp.topMargin = y;
        view.setLayoutParams(mp);
    }

    private static int parseColor(String color, int fallback) {
        try {
            return Color.parseColor(color);
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
