/*
 * Drives the sign-in, registration, password-reset and privacy-link flows of the login dialog
 * through its own views and checks what lands in shared preferences, in toasts and on screen.
 * fillLogin, inputs and hotspots locate controls purely by type, click listeners and traversal
 * order in dialogRoot(), so every index used here depends on the order the dialog adds its views.
 * registerOnServer and post talk to the auth server directly over HTTP, so an account can exist
 * before the app ever asks for it. Any step that needs a server reply is awaited with waitUntil,
 * while purely local checks are asserted right after the main looper is idled.
 */
package com.example.ycblesdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AuthTest extends AppTestBase {
    /** Login page hotspots in the order R5AuthPatch adds them. */
    private static final int RESET = 0, AGREE = 1, PRIVACY = 3, LOGIN = 4, REGISTER = 5;

    @Test
    public void signInWithRegisteredAccountStoresTheSessionAndShowsMine() throws Exception {
        String phone = newPhone();
        // The account is created before the app starts, so the login request meets an existing
        // user.
        registerOnServer(phone, "123456");
        MainActivity activity = startApp();
        fillLogin(phone, "123456", true);
        // Sign-in finishes on a server reply, so the flag is polled rather than asserted straight
        // after the click.
        waitUntil("sign-in", () -> prefs().getBoolean("loggedIn", false));
        assertEquals(phone, prefs().getString("phone", ""));
        assertFalse(prefs().getString("accountAuthToken", "").isEmpty());
        assertEquals("MINE", activity.screen);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        String phone = newPhone();
        registerOnServer(phone, "123456");
        startApp();
        fillLogin(phone, "654321", true);
        // The refusal toast must carry the server's message text, and the session flag must stay
        // unset.
        waitUntil("refusal", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs().getBoolean("loggedIn", false));
    }

    @Test
    public void badInputIsRefusedBeforeAnyRequest() {
        startApp();
        // These three refusals are asserted with no waitUntil: fillLogin only idles the main
        // looper, so each toast must already be up, meaning no network round trip happened.
        fillLogin(newPhone(), "123456", false);
        assertEquals("请先阅读并勾选协议", ShadowToast.getTextOfLatestToast());
        fillLogin("12345", "123456", true);
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
        // Four characters with letters fails the 6 to 16 digit rule on both length and content.
        fillLogin(newPhone(), "12ab", true);
        assertEquals("请输入6-16位数字密码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerWithTheSentCodeSignsIn() {
        String phone = newPhone();
        startApp();
        hotspots().get(REGISTER).performClick();
        ShadowLooper.idleMainLooper();
        List<EditText> inputs = inputs();
        inputs.get(0).setText(phone);
        // On the register page, hotspot 1 triggers the code request; the test server answers with
        // the code, which the app shows in a toast.
        hotspots().get(1).performClick();
        waitUntil("code", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("测试验证码："));
        String code = ShadowToast.getTextOfLatestToast().replace("测试验证码：", "");
        // Picks a code certain to differ from the sent one: a sent "0000" gets "1111", anything
        // else gets "0000".
        inputs.get(1).setText("0000".equals(code) ? "1111" : "0000");
        inputs.get(2).setText("246810");
        hotspots().get(2).performClick();
        waitUntil("wrong code refused", () -> "验证码错误或已失效".equals(ShadowToast.getTextOfLatestToast()));
        // Same form, now with the real code, so the second submit must succeed and sign in.
        inputs.get(1).setText(code);
        hotspots().get(2).performClick();
        waitUntil("registration", () -> prefs().getBoolean("loggedIn", false));
        assertEquals(phone, prefs().getString("phone", ""));
    }

    @Test
    public void resetPasswordNeedsAnExistingAccount() {
        startApp();
        hotspots().get(RESET).performClick();
        ShadowLooper.idleMainLooper();
        // A fresh number that was never registered, so the code step succeeds but the reset itself
        // is refused.
        inputs().get(0).setText(newPhone());
        hotspots().get(1).performClick();
        waitUntil("code", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("测试验证码："));
        inputs().get(1).setText(ShadowToast.getTextOfLatestToast().replace("测试验证码：", ""));
        inputs().get(2).setText("246810");
        hotspots().get(2).performClick();
        waitUntil("refusal", () -> "账号不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void privacyLinkOpensThePrivacyPolicy() {
        MainActivity activity = startApp();
        hotspots().get(PRIVACY).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LegalDocumentActivity.class.getName(), intent.getComponent().getClassName());
        // The captured intent is passed on, so whatever extras pick the document reach
        // LegalDocumentActivity.
        LegalDocumentActivity legal = Robolectric.buildActivity(LegalDocumentActivity.class, intent).setup().get();
        View content = legal.getWindow().getDecorView();
        assertTrue(shows(content, "隐私政策"));
        assertTrue(shows(content, "请仔细阅读以下内容"));
    }

    private static void fillLogin(String phone, String password, boolean agree) {
        List<EditText> inputs = inputs();
        inputs.get(0).setText(phone);
        inputs.get(1).setText(password);
        List<TextView> spots = hotspots();
        // Finds the agreement tick mark as the last view that is not an input, has no click
        // listener, shows no text, and is narrower than four times its height; the width > 0 test
        // drops views that were never laid out.
        TextView dot = (TextView) texts(dialogRoot()).stream().filter(v -> !(v instanceof EditText) && !v.hasOnClickListeners()
                && v.getText().length() == 0 && v.getWidth() < v.getHeight() * 4 && v.getWidth() > 0).reduce((a, b) -> b).orElse(null);
        // A ColorDrawable background or a missing dot counts as unticked; any other background,
        // including none at all, counts as ticked.
        boolean ticked = dot != null && !(dot.getBackground() instanceof android.graphics.drawable.ColorDrawable);
        // Toggles only when the current state differs, so calling fillLogin repeatedly with the
        // same flag never unticks the box.
        if (agree != ticked) spots.get(AGREE).performClick();
        spots.get(LOGIN).performClick();
        // Runs work posted by the click handler; replies from the server still arrive later and
        // need waitUntil.
        ShadowLooper.idleMainLooper();
    }

    private static List<EditText> inputs() {
        List<EditText> inputs = new ArrayList<>();
        // Inputs come in traversal order: on the login page 0 is the phone and 1 the password, on
        // the code pages 1 is the code and 2 the new password.
        for (TextView view : texts(dialogRoot())) if (view instanceof EditText) inputs.add((EditText) view);
        return inputs;
    }

    private static List<TextView> hotspots() {
        List<TextView> spots = new ArrayList<>();
        for (TextView view : texts(dialogRoot())) if (!(view instanceof EditText) && view.hasOnClickListeners()) spots.add(view);
        return spots;
    }

    /** Registers straight on the stand-in server, as another phone would have. */
    static void registerOnServer(String phone, String password) throws Exception {
        // The send-code reply carries the code under data.mockCode, which the register call then
        // reuses; a reply without it throws JSONException here.
        JSONObject sent = post("/api/auth/send-code", new JSONObject().put("phone", phone).put("scene", "register"));
        post("/api/auth/register", new JSONObject().put("phone", phone).put("password", password)
                .put("code", sent.getJSONObject("data").getString("mockCode")));
    }

    static JSONObject post(String path, JSONObject body) throws Exception {
        // Every call goes to the same auth host with only the path varying, using a JSON body and
        // method POST.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://auth.example" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Status 300 and above reads the error stream, so refusal bodies are still parsed as JSON
        // by the caller.
        byte[] bytes = (status < 300 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }
}
