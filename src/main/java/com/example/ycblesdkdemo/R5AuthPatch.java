/*
 * Shows a full-screen dialog over an Activity for phone-number login, registration and password
 * reset. Each page is a backdrop image with input fields and invisible tap areas placed by
 * fractions of the root size. showPage resets per-page state and swaps the backdrop, then builds
 * the views after layout so sizes are known. Submit handlers check input locally and post JSON on
 * a background thread. Results return on the main thread, guarded by mode and busy. On success the
 * phone and token are saved to shared preferences, the dialog closes, and the host activity either
 * runs its showMine method through reflection or is recreated.
 */
package com.example.ycblesdkdemo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Instances are created only through show, and each one owns a single dialog and its page state.
 */
public final class R5AuthPatch {
    /**
     * The same preferences file is read by buildLogin for the saved phone and written by
     * finishLogin.
     */
    private static final String PREFS = "ring_apk";
    private static final String BASE_URL = "https://auth.example";
    /**
     * Each mode string serves as the backdrop asset name (r5auth/<mode>.png), as the key passed to
     * AuthI18nOverlay.apply and, in requestCode, as the "scene" value sent to the server.
     */
    private static final String MODE_LOGIN = "login";
    private static final String MODE_REGISTER = "register";
    private static final String MODE_RESET = "reset";
    private static final int GREEN = Color.rgb(58, 190, 153);
    private static final int MUTED = Color.rgb(138, 141, 146);

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    private FrameLayout root;
    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private TextView codeLabel;
    private TextView agreementDot;
    /**
     * Current page; posted runnables compare against it to drop work that belongs to a page
     * already left.
     */
    private String mode = MODE_LOGIN;
    /**
     * Wall-clock millis until which a new code cannot be requested; 0 means no countdown is
     * running.
     */
    private long codeDeadline;
    private boolean agreed;
    /**
     * Set by post when a request starts and cleared when its result is delivered or the page
     * changes; submit and requestCode return early while it is true.
     */
    private boolean busy;
    /**
     * Reposted every 500 ms by updateCodeLabel while a countdown runs; showPage and finishLogin
     * remove it so it stops.
     */
    private final Runnable codeTicker = new Runnable() {
        @Override public void run() {
            updateCodeLabel();
        }
    };

    private R5AuthPatch(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing when there is no activity or it is already finishing.
     */
    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        new R5AuthPatch(activity).open();
    }

    private void open() {
        dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        root = new FrameLayout(activity);
        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // root is replaced by the layout that install returns, and every later view goes into that
        // replacement rather than the one set as content.
        root = AifAuthAspectPatch.install(activity, root);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up event is acted on, so one press of Back switches pages once; on
                // the login page false is returned and the dialog handles Back itself.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (!MODE_LOGIN.equals(mode)) {
                        showPage(MODE_LOGIN);
                        return true;
                    }
                }
                return false;
            }
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        // The dialog always opens on the login page.
        showPage(MODE_LOGIN);
    }

    /**
     * Clears busy, agreed and the countdown for every page switch, so the new page can submit even
     * while an older request is still running; that older result is later dropped by the mode
     * check in post.
     */
    private void showPage(final String nextMode) {
        mode = nextMode;
        busy = false;
        agreed = false;
        codeDeadline = 0;
        main.removeCallbacks(codeTicker);
        root.removeAllViews();
        ImageView background = new ImageView(activity);
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        Bitmap bitmap = loadBitmap("r5auth/" + nextMode + ".png");
        background.setImageBitmap(bitmap);
        AifAuthAspectPatch.updateBackdrop(root, bitmap);
        root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Building waits for a posted runnable because percentLayout and squareLayout read root's
        // width and height, which are 0 before layout (then clamped to 1). The mode check skips
        // the build if another showPage call ran first.
        root.post(new Runnable() {
            @Override public void run() {
                if (!nextMode.equals(mode)) return;
                AuthI18nOverlay.apply(activity, root, nextMode);
                if (MODE_LOGIN.equals(nextMode)) {
                    addLoginLogo();
                    buildLogin();
                } else {
                    buildCodePage();
                }
            }
        });
    }

    private void addLoginLogo() {
        ImageView logo = new ImageView(activity);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logo.setImageBitmap(loadBitmap("r5auth/logo.png"));
        // The size is taken from the root width only, so the logo stays square; on a 1080 px wide
        // root it is 216 px on each side with a left margin of 432 px.
        root.addView(logo, squareLayout(.400f, .200f, .200f));
    }

    /**
     * On any failure it shows a toast and returns null, so the page shows no backdrop image
     * instead of crashing.
     */
    private Bitmap loadBitmap(String name) {
        InputStream stream = null;
        try {
            stream = activity.getAssets().open(name);
            return BitmapFactory.decodeStream(stream);
        } catch (Exception ignored) {
            toast("页面素材加载失败");
            return null;
        } finally {
            if (stream != null) try { stream.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * The login page adds the phone and password fields, the agreement dot and six tap areas:
     * reset, the agreement toggle, two legal documents, submit and register.
     */
    private void buildLogin() {
        phoneInput = authInput(InputType.TYPE_CLASS_PHONE, "输入手机号", 11);
        phoneInput.setTextSize(16);
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String savedPhone = prefs.getString("phone", "");
        // A saved phone is restored only when it is 11 digits starting with 1.
        if (savedPhone != null && savedPhone.matches("1\\d{10}")) phoneInput.setText(savedPhone);
        add(phoneInput, .050f, .437f, .900f, .067f);
        passwordInput = authInput(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, "6-16位数字", 16);
        add(passwordInput, .050f, .554f, .900f, .067f);
        agreementDot = new TextView(activity);
        agreementDot.setBackgroundColor(Color.TRANSPARENT);
        // Starts transparent because showPage reset agreed to false; updateAgreementDot repaints
        // it on each toggle.
        add(agreementDot, .183f, .641f, .023f, .011f);
        addHotspot(.775f, .523f, .180f, .042f, new View.OnClickListener() {
            @Override public void onClick(View v) { showPage(MODE_RESET); }
        });
        addHotspot(.160f, .623f, .090f, .055f, new View.OnClickListener() {
            @Override public void onClick(View v) {
                agreed = !agreed;
                updateAgreementDot();
            }
        });
        addHotspot(.480f, .634f, .160f, .034f, new View.OnClickListener() {
            @Override public void onClick(View v) { openLegal("user"); }
        });
        addHotspot(.670f, .634f, .180f, .034f, new View.OnClickListener() {
            @Override public void onClick(View v) { openLegal("privacy"); }
        });
        addHotspot(.324f, .810f, .350f, .064f, new View.OnClickListener() {
            @Override public void onClick(View v) { submitLogin(); }
        });
        addHotspot(.510f, .881f, .180f, .040f, new View.OnClickListener() {
            @Override public void onClick(View v) { showPage(MODE_REGISTER); }
        });
    }

    /**
     * Register and reset share this page; mode decides the scene sent by requestCode and the
     * endpoint used by submitCodePage.
     */
    private void buildCodePage() {
        addHotspot(.050f, .070f, .120f, .080f, new View.OnClickListener() {
            @Override public void onClick(View v) { showPage(MODE_LOGIN); }
        });
        phoneInput = authInput(InputType.TYPE_CLASS_PHONE, "输入手机号", 11);
        phoneInput.setTextSize(16);
        add(phoneInput, .050f, .187f, .900f, .067f);
        codeInput = authInput(InputType.TYPE_CLASS_NUMBER, "4位数字", 4);
        add(codeInput, .050f, .302f, .575f, .067f);
        codeLabel = new TextView(activity);
        codeLabel.setGravity(Gravity.CENTER);
        codeLabel.setTextSize(16);
        codeLabel.setTextColor(MUTED);
        codeLabel.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        codeLabel.setBackgroundColor(Color.TRANSPARENT);
        add(codeLabel, .625f, .302f, .305f, .067f);
        // This tap area covers the same rectangle as codeLabel and is added after it, so it sits
        // on top and receives the taps.
        addHotspot(.625f, .302f, .305f, .067f, new View.OnClickListener() {
            @Override public void onClick(View v) { requestCode(); }
        });
        passwordInput = authInput(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, "6-16位数字", 16);
        add(passwordInput, .050f, .417f, .900f, .067f);
        addHotspot(.324f, .810f, .350f, .064f, new View.OnClickListener() {
            @Override public void onClick(View v) { submitCodePage(); }
        });
        addHotspot(.515f, .882f, .180f, .040f, new View.OnClickListener() {
            @Override public void onClick(View v) { showPage(MODE_LOGIN); }
        });
        // codeDeadline was reset to 0 by showPage, so the label starts in its request-code state.
        updateCodeLabel();
    }

    /**
     * The LengthFilter caps the typed length: 11 for phone, 4 for code and 16 for password in this
     * class.
     */
    private EditText authInput(int type, String hint, int max) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(type);
        input.setTextColor(Color.rgb(34, 34, 34));
        input.setHintTextColor(MUTED);
        CommercialI18n.setHint(input, hint);
        input.setTextSize(17);
        input.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        input.setPadding(dp(26), 0, dp(26), 0);
        input.setBackground(roundRect(Color.WHITE, dp(12)));
        input.setIncludeFontPadding(false);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        return input;
    }

    private void add(View child, float x, float y, float width, float height) {
        root.addView(child, percentLayout(x, y, width, height));
    }

    private void addHotspot(float x, float y, float width, float height, View.OnClickListener listener) {
        TextView hotspot = new TextView(activity);
        hotspot.setBackgroundColor(Color.TRANSPARENT);
        hotspot.setOnClickListener(listener);
        add(hotspot, x, y, width, height);
    }

    // Positions and sizes are fractions of the root size, so views line up with the backdrop image.
    private FrameLayout.LayoutParams percentLayout(float x, float y, float width, float height) {
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(w * width), Math.round(h * height));
        params.leftMargin = Math.round(w * x);
        params.topMargin = Math.round(h * y);
        return params;
    }

    private FrameLayout.LayoutParams squareLayout(float x, float y, float width) {
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        int size = Math.round(w * width);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.leftMargin = Math.round(w * x);
        params.topMargin = Math.round(h * y);
        return params;
    }

    /**
     * Shows a green oval when agreed and a transparent background otherwise.
     */
    private void updateAgreementDot() {
        if (agreementDot == null) return;
        if (!agreed) {
            agreementDot.setBackgroundColor(Color.TRANSPARENT);
            return;
        }
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(GREEN);
        agreementDot.setBackground(dot);
    }

    /**
     * Ignored while a request is running or a countdown is active. The 60-second deadline is set
     * only on success, so a failed send can be retried at once.
     */
    private void requestCode() {
        if (busy || System.currentTimeMillis() < codeDeadline) return;
        final String phone = cleanPhone(phoneInput);
        if (!phone.matches("1\\d{10}")) {
            toast("请输入正确手机号");
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("phone", phone);
            body.put("scene", mode);
            post("/api/auth/send-code", body, new JsonResult() {
                @Override public void onSuccess(JSONObject data) {
                    codeDeadline = System.currentTimeMillis() + 60000;
                    updateCodeLabel();
                    String mockCode = data.optString("mockCode", "");
                    // If the server returns a mockCode, the toast shows that code; otherwise it
                    // only confirms that the code was sent.
                    toast(mockCode.length() == 0 ? "验证码已发送" : "测试验证码：" + mockCode);
                }
            });
        } catch (Exception e) {
            toast("请稍后再试");
        }
    }

    /**
     * Seconds are rounded up, so 59,001 ms left shows 60s and 1 ms left shows 1s. Ticking every
     * 500 ms keeps the shown second close to real time. When time runs out the deadline returns to
     * 0 and no tick is posted again.
     */
    private void updateCodeLabel() {
        if (codeLabel == null) return;
        long left = Math.max(0, codeDeadline - System.currentTimeMillis());
        if (left <= 0) {
            codeDeadline = 0;
            CommercialI18n.setText(codeLabel, "获取验证码");
            codeLabel.setTextColor(Color.WHITE);
            codeLabel.setBackgroundColor(Color.TRANSPARENT);
            return;
        }
        long seconds = (left + 999) / 1000;
        codeLabel.setText(CommercialI18n.tr(activity, "重新获取") + seconds + "s");
        codeLabel.setTextColor(MUTED);
        codeLabel.setBackground(roundRect(Color.WHITE, dp(8)));
        main.removeCallbacks(codeTicker);
        main.postDelayed(codeTicker, 500);
    }

    /**
     * The checks run in order: agreement, then phone, then password, and only the first failure is
     * shown.
     */
    private void submitLogin() {
        if (busy) return;
        if (!agreed) {
            toast("请先阅读并勾选协议");
            return;
        }
        final String phone = cleanPhone(phoneInput);
        final String password = value(passwordInput);
        if (!phone.matches("1\\d{10}")) {
            toast("请输入正确手机号");
            return;
        }
        // Passwords must be digits only, 6 to 16 of them, matching the numeric password input
        // type.
        if (!password.matches("\\d{6,16}")) {
            toast("请输入6-16位数字密码");
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("phone", phone);
            body.put("password", password);
            post("/api/auth/login", body, new JsonResult() {
                @Override public void onSuccess(JSONObject data) { finishLogin(phone, data); }
            });
        } catch (Exception e) {
            toast("请稍后再试");
        }
    }

    /**
     * Unlike login, this page does not require the agreement to be ticked.
     */
    private void submitCodePage() {
        if (busy) return;
        final String phone = cleanPhone(phoneInput);
        final String code = value(codeInput);
        final String password = value(passwordInput);
        if (!phone.matches("1\\d{10}")) {
            toast("请输入正确手机号");
            return;
        }
        if (!code.matches("\\d{4}")) {
            toast("请输入4位验证码");
            return;
        }
        if (!password.matches("\\d{6,16}")) {
            toast("请输入6-16位数字密码");
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("phone", phone);
            body.put("code", code);
            body.put("password", password);
            post(MODE_REGISTER.equals(mode) ? "/api/auth/register" : "/api/auth/reset-password", body, new JsonResult() {
                @Override public void onSuccess(JSONObject data) { finishLogin(phone, data); }
            });
        } catch (Exception e) {
            toast("请稍后再试");
        }
    }

    /**
     * Runs the request on its own thread and delivers the result on the main thread, unless the
     * page has switched meanwhile. busy stays true from here until that delivery or the switch,
     * whether the request succeeded or failed. Callers rely on busy to ignore repeated taps.
     */
    private void post(final String path, final JSONObject body, final JsonResult result) {
        // busy is set before the thread starts, so a second tap in the same frame is already
        // rejected.
        busy = true;
        // The page that issued the request is recorded so the delivery step can detect a page
        // switch.
        final String requestMode = mode;
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection connection = null;
                JSONObject data = null;
                String error = null;
                try {
                    byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                    URL url = new URL(BASE_URL + path);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // The fixed length is the UTF-8 byte count of the payload, not its character
                    // count.
                    connection.setFixedLengthStreamingMode(payload.length);
                    OutputStream out = connection.getOutputStream();
                    out.write(payload);
                    out.flush();
                    out.close();

                    int status = connection.getResponseCode();
                    // Non-2xx responses are read from the error stream, which may be null;
                    // readText then returns an empty string.
                    InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
                    String text = readText(input);
                    // An empty body becomes an empty object; text that is not JSON throws and is
                    // reported as a network failure.
                    JSONObject json = text.length() == 0 ? new JSONObject() : new JSONObject(text);
                    if (status >= 200 && status < 300) {
                        // A "data" envelope is unwrapped when present: {"data":{"token":"t"}}
                        // yields {"token":"t"}, while {"token":"t"} is used as it is.
                        JSONObject nested = json.optJSONObject("data");
                        data = nested == null ? json : nested;
                    } else {
                        // The server's "message" field is shown, with a generic failure text when
                        // it is absent.
                        error = json.optString("message", "请求失败");
                    }
                } catch (Exception e) {
                    // Any exception, including connect or read timeouts and JSON parse errors,
                    // ends up here with one fixed message.
                    error = "网络请求失败，请稍后再试";
                } finally {
                    if (connection != null) connection.disconnect();
                }

                final String finalError = error;
                final JSONObject finalData = data;
                main.post(new Runnable() {
                    @Override public void run() {
                        // A page switched since the request leaves its late result unused, and the
                        // busy flag to that page's own request.
                        if (!requestMode.equals(mode)) return;
                        busy = false;
                        if (finalError != null) {
                            toast(finalError);
                            return;
                        }
                        result.onSuccess(finalData == null ? new JSONObject() : finalData);
                    }
                });
            }
        }, "r5-auth-request").start();
    }

    /**
     * Reads the stream to the end in 4 KB chunks, closes it, and decodes the bytes as UTF-8.
     */
    private String readText(InputStream input) throws Exception {
        if (input == null) return "";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        input.close();
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A missing token is stored as an empty string, and any saved accountPassword entry is
     * removed. apply writes the preferences asynchronously.
     */
    private void finishLogin(String phone, JSONObject data) {
        String token = data.optString("token", "");
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("phone", phone)
                .putString("accountAuthToken", token)
                .putBoolean("loggedIn", true)
                .remove("accountPassword")
                .apply();
        main.removeCallbacks(codeTicker);
        if (dialog != null) dialog.dismiss();
        toast("登录成功");
        try {
            // getDeclaredMethod finds only methods declared on the activity's own runtime class;
            // if showMine is missing there or throws, the activity is recreated.
            Method showMine = activity.getClass().getDeclaredMethod("showMine");
            showMine.setAccessible(true);
            showMine.invoke(activity);
        } catch (Exception ignored) {
            activity.recreate();
        }
    }

    /**
     * Opens the legal document screen by explicit class name, passing "user" or "privacy" as the
     * type extra.
     */
    private void openLegal(String type) {
        Intent intent = new Intent();
        intent.setClassName(activity, "com.example.ycblesdkdemo.LegalDocumentActivity");
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    /**
     * Removes every non-digit, so "131 2345 6789" becomes "13123456789" before the 11-digit check.
     */
    private String cleanPhone(EditText input) {
        return value(input).replaceAll("\\D", "");
    }

    /**
     * Returns an empty string for a null field and trims surrounding whitespace.
     */
    private String value(EditText input) {
        return input == null ? "" : input.getText().toString().trim();
    }

    private GradientDrawable roundRect(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(26) is 71.5 and rounds to 72.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void toast(String message) {
        CommercialI18n.makeToast(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only success is delivered to callers; post shows errors itself as a toast.
     */
    private interface JsonResult {
        void onSuccess(JSONObject data);
    }
}
