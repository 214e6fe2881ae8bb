/*
 * Builds an AI consultation chat UI on top of a host Activity and drives it by reading and writing
 * that activity's private fields and methods through reflection (aiFamMode, aiFamPendingImageUri,
 * aiFamInputEdit, submitAiFamHomeQuestion and others). A ChatState per activity holds the overlay,
 * the sheet, the scroll list, the composer views, the pending image and the message list, and most
 * entry points reach it through state(). In a typical flow, buildInputRow makes the composer, and
 * tapping it calls openForCurrentPage, which slides in a full-screen overlay built by buildSheet.
 * Sending calls back into the host, startSmoothLoading appends a user and an AI message, and
 * onAnswerUpdated fills the AI message as answers arrive. Images decode on a thread pool and are
 * posted back to the main thread, with view tags discarding stale results. closeIfOpen and
 * closeOverlay tear the overlay down, and release drops the state.
 */
package com.example.ycblesdkdemo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AifAiConsultPatch {
    /**
     * GREEN tints the send icon handed to consultIcon, LIGHT_GREEN fills the chips and USER_GREEN
     * fills the user's chat bubbles.
     */
    private static final int GREEN = Color.rgb(59, 190, 152);
    private static final int LIGHT_GREEN = Color.rgb(126, 218, 191);
    private static final int USER_GREEN = Color.rgb(72, 196, 161);
    /**
     * Drawable ids are used only by consultIcon's ImageView fallback, which applies when neither a
     * drawn icon view nor the host's aiFamIcon supplies a view.
     */
    private static final int DRAWABLE_AIF_CONSULT_VOICE = Com.Aifamzhijie.app.R.drawable.aif_consult_voice;
    private static final int DRAWABLE_AIF_CONSULT_CAMERA = Com.Aifamzhijie.app.R.drawable.aif_consult_camera;
    private static final int DRAWABLE_AIF_CONSULT_PLUS = Com.Aifamzhijie.app.R.drawable.aif_consult_plus;
    private static final int DRAWABLE_AIF_CONSULT_SEND = Com.Aifamzhijie.app.R.drawable.aif_consult_send;
    /**
     * Sizes are in dp and become pixels through dp(). INPUT_HEIGHT_DP is the composer's minimum
     * height, ACTION_ICON_DP is the drawn icon box and ACTION_SLOT_DP is the tappable slot around
     * it.
     */
    private static final int INPUT_HEIGHT_DP = 36;
    private static final int ACTION_ICON_DP = 24;
    private static final int ACTION_SLOT_DP = 28;
    private static final int CAMERA_WIDTH_DP = 26;
    private static final int CAMERA_HEIGHT_DP = 22;
    /**
     * PENDING_PREVIEW_HEIGHT_DP is the strip above the input row that hosts the pending-image
     * thumbnail of PENDING_THUMB_DP. MESSAGE_THUMB_DP sizes the image thumbnails inside sent user
     * bubbles.
     */
    private static final int PENDING_PREVIEW_HEIGHT_DP = 82;
    private static final int PENDING_THUMB_DP = 68;
    private static final int MESSAGE_THUMB_DP = 104;
    /**
     * Sets the length of the overlay's slide in and out, and also the delay before the action
     * given to openForCurrentPage runs, so that the action starts once the slide-in has finished.
     */
    private static final long OVERLAY_ANIMATION_MS = 180L;

    /**
     * Chat state is keyed by Activity; its views hold their activity, so the entry is dropped by
     * release when the activity is destroyed. Access goes through a synchronized wrapper because
     * image loading runs on worker threads.
     */
    private static final Map<Activity, ChatState> STATES = Collections.synchronizedMap(new WeakHashMap<Activity, ChatState>());
    /**
     * MAIN_HANDLER brings decoded bitmaps back to the UI thread. The cached pool adds a thread for
     * each concurrent decode and reuses idle ones.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final ExecutorService IMAGE_EXECUTOR = Executors.newCachedThreadPool();

    private AifAiConsultPatch() {
    }

    /**
     * Builds the inline, non-overlay sheet. It also records the sheet, its scroll view and its
     * message list in the activity's ChatState, replacing any earlier references.
     */
    public static LinearLayout buildSheet(Activity activity) {
        return buildSheet(activity, false);
    }

    /**
     * Returns a new camera icon drawn in code, the same drawing the composer uses.
     */
    public static View buildCameraIcon(Activity activity) {
        return new CameraIconView(activity);
    }

    /**
     * Runs after the host attaches an image. It reads the pending Uri from the host field, redraws
     * the thumbnail strip, swaps plus for send and changes the hint. After 240 ms it focuses the
     * editor, so the keyboard opens once the new layout has settled. When the ChatState has no
     * editor, for example after closeOverlay cleared it, the host's aiFamInputEdit is looked up
     * and cached. The language refresh at the end runs even when the activity is null or
     * finishing.
     */
    public static void onImageAttached(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            ChatState state = state(activity);
            state.pendingImageUri = pendingImage(activity);
            renderPendingAttachment(activity, state);
            EditText edit = state.inputEdit;
            if (edit == null) {
                Object inputObj = getField(activity, "aiFamInputEdit");
                if (inputObj instanceof EditText) {
                    edit = (EditText) inputObj;
                    state.inputEdit = edit;
                }
            }
            // This only has an effect once plusView and sendView are recorded, and only the
            // overlay branch of buildInputRow records them.
            updateActionVisibility(activity, state, edit);
            if (edit != null) {
                CommercialI18n.setHint(edit, "已添加图片，请输入问题后发送");
                final EditText finalEdit = edit;
                edit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        focusEditor(activity, finalEdit);
                    }
                }, 240);
            }
        }
        AifAiConsultDesignPatch.refreshComposerLanguage(activity);
    }

    /**
     * Reverses onImageAttached. Because renderPendingAttachment falls back to the host's
     * aiFamPendingImageUri when the state value is null, the strip hides only if that host field
     * is also empty.
     */
    public static void onImageCleared(Activity activity) {
        if (activity == null) return;
        ChatState state = state(activity);
        state.pendingImageUri = null;
        renderPendingAttachment(activity, state);
        // Visibility is updated with the cached editor before the host field is looked up, so a
        // missing cached editor counts as having no text at this step.
        updateActionVisibility(activity, state, state.inputEdit);
        EditText edit = state.inputEdit;
        if (edit == null) {
            Object inputObj = getField(activity, "aiFamInputEdit");
            if (inputObj instanceof EditText) {
                edit = (EditText) inputObj;
                state.inputEdit = edit;
            }
        }
        if (edit != null) CommercialI18n.setHint(edit, "输入或按住说话");
        AifAiConsultDesignPatch.refreshComposerLanguage(activity);
    }

    /**
     * In overlay mode this closes the overlay. Inline, it stops speech input, drops the pending
     * image and collapses the host's inline panel through its collapseHomeAiPanel method.
     */
    private static void onLeadingAction(boolean overlay, Activity activity, View anchor) {
        if (overlay) closeIfOpen(activity);
        else {
            AifSpeechInputPatch.cancel(activity);
            clearPendingImage(activity);
            invoke(activity, "collapseHomeAiPanel", new Class[0], new Object[0]);
        }
    }

    /**
     * Switches the host to "consult" mode and reports it through the host's appToast method.
     */
    private static void showConsultReady(Activity activity) {
        setField(activity, "aiFamMode", "consult");
        toast(activity, "AI咨询已就绪");
    }

    /**
     * The mode is set before the empty question is submitted, so the host sees the report mode
     * when it builds the request. displayQuestion later turns the empty question in this mode into
     * a canned label.
     */
    private static void startTodayReport(Activity activity) {
        setField(activity, "aiFamMode", "today_report");
        invoke(activity, "submitAiFamHomeQuestion", new Class[]{String.class}, new Object[]{""});
    }

    /**
     * Same order as startTodayReport, for the three-day report mode.
     */
    private static void startThreeDayReport(Activity activity) {
        setField(activity, "aiFamMode", "three_day_report");
        invoke(activity, "submitAiFamHomeQuestion", new Class[]{String.class}, new Object[]{""});
    }

    private static void openImagePicker(Activity activity) {
        AifAiImagePickerPatch.open(activity);
    }

    private static void expandSheetFromState(Activity activity, ChatState state) {
        expandSheet(activity, state);
    }

    /**
     * Builds the composer: a vertical wrap holding a hidden preview strip above a row. With
     * overlay false it makes a placeholder row (hint label, camera, plus) whose taps first open
     * the overlay. With overlay true it makes a live EditText plus a camera slot and a plus/send
     * slot. Both branches store their views in ChatState, replacing views stored by an earlier
     * call. onCameraClick and onSend may be null, in which case the picker and the host's submit
     * method are used.
     */
    public static LinearLayout buildInputRow(
            final Activity activity,
            boolean overlay,
            Object editConsumer,
            final Runnable onCameraClick,
            final Runnable onSend) {
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setClipChildren(false);

        FrameLayout preview = new FrameLayout(activity);
        preview.setPadding(0, dp(activity, 6), 0, dp(activity, 6));
        preview.setVisibility(View.GONE);
        // The preview strip keeps a fixed 82 dp slot and stays GONE until renderPendingAttachment
        // finds an image.
        wrap.addView(preview, new LinearLayout.LayoutParams(-1, dp(activity, PENDING_PREVIEW_HEIGHT_DP)));

        LinearLayout row = row(activity, Gravity.BOTTOM);
        row.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
        // A 999 dp corner radius is far above half the row height, which gives the background
        // fully rounded ends.
        row.setBackground(round(Color.rgb(243, 244, 243), dp(activity, 999), Color.rgb(226, 228, 226), 1));

        FrameLayout voiceSlot = centeredIconSlot(activity, consultIcon(activity, "voice", Color.BLACK), ACTION_ICON_DP, ACTION_ICON_DP);
        CommercialI18n.setContentDescription(voiceSlot, "语音输入");
        // AifSpeechInputPatch receives the overlay flag along with the slot, so it can tell the
        // placeholder row from the live composer.
        AifSpeechInputPatch.bind(activity, voiceSlot, overlay);
        LinearLayout.LayoutParams voiceP = new LinearLayout.LayoutParams(dp(activity, ACTION_SLOT_DP), dp(activity, INPUT_HEIGHT_DP));
        voiceP.rightMargin = dp(activity, 8);
        row.addView(voiceSlot, voiceP);

        // The placeholder branch creates no EditText, so state.inputEdit keeps whatever editor an
        // overlay sheet stored earlier.
        if (!overlay) {
            TextView hint = label(activity, "输入或按住说话", 10, Color.rgb(145, 145, 145), Typeface.NORMAL);
            hint.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            hint.setSingleLine(true);
            row.addView(hint, new LinearLayout.LayoutParams(0, -1, 1));
            View camera = centeredIconSlot(
                    activity,
                    consultIcon(activity, "camera", Color.BLACK),
                    CAMERA_WIDTH_DP,
                    CAMERA_HEIGHT_DP);
            CommercialI18n.setContentDescription(camera, "添加图片");
            camera.setClickable(true);
            camera.setFocusable(true);
            // The camera in the placeholder row opens the overlay first. The picker callback runs
            // after the slide-in delay, or is posted right away if the overlay is already open.
            camera.setOnClickListener(v -> openForCurrentPage(activity, () -> {
                if (onCameraClick != null) onCameraClick.run();
                else AifAiImagePickerPatch.open(activity);
            }));
            LinearLayout.LayoutParams cameraP = new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, INPUT_HEIGHT_DP));
            cameraP.leftMargin = dp(activity, 10);
            cameraP.rightMargin = dp(activity, 10);
            row.addView(camera, cameraP);
            View plus = centeredIconSlot(activity, consultIcon(activity, "plus", Color.BLACK), ACTION_ICON_DP, ACTION_ICON_DP);
            CommercialI18n.setContentDescription(plus, "从相册添加照片");
            plus.setClickable(true);
            plus.setFocusable(true);
            // The plus icon opens the gallery directly without opening the overlay.
            plus.setOnClickListener(v -> AifAiImagePickerPatch.openGalleryOnly(activity));
            row.addView(plus, new LinearLayout.LayoutParams(dp(activity, ACTION_SLOT_DP), dp(activity, INPUT_HEIGHT_DP)));
            row.setClickable(true);
            row.setFocusable(true);
            // A tap anywhere else on the row opens the overlay and then focuses the editor held in
            // ChatState when the action runs, which is the one the new overlay sheet's composer
            // created.
            row.setOnClickListener(v -> openForCurrentPage(activity, () -> focusCurrentInput(activity)));
            // plusView and sendView are not set here, so updateActionVisibility leaves this row
            // alone.
            ChatState state = state(activity);
            state.inputContainer = wrap;
            state.inputRow = row;
            state.pendingHost = preview;
            // The state is seeded from the host field so that an image attached before the row was
            // built is shown by the render call below.
            state.pendingImageUri = pendingImage(activity);
            wrap.addView(row, new LinearLayout.LayoutParams(-1, dp(activity, INPUT_HEIGHT_DP)));
            renderPendingAttachment(activity, state);
            return wrap;
        }

        final EditText edit = new EditText(activity);
        // The hint depends on whether the host already holds a pending image when the editor is
        // created.
        CommercialI18n.setHint(edit, getField(activity, "aiFamPendingImageUri") != null ? "已添加图片，请输入问题后发送" : "输入或按住说话");
        edit.setHintTextColor(Color.rgb(145, 145, 145));
        edit.setTextColor(Color.rgb(35, 39, 35));
        edit.setTextSize(10);
        edit.setSingleLine(false);
        edit.setMinLines(1);
        // The editor shows between one and four lines and then scrolls vertically, so long
        // questions do not push the row off screen.
        edit.setMaxLines(4);
        edit.setVerticalScrollBarEnabled(true);
        edit.setHorizontallyScrolling(false);
        edit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        edit.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        edit.setIncludeFontPadding(false);
        edit.setBackgroundColor(Color.TRANSPARENT);
        // The vertical padding together with the 36 dp minimum keeps a one-line editor the same
        // height as the row.
        edit.setPadding(0, dp(activity, 12), dp(activity, 6), dp(activity, 12));
        edit.setMinimumHeight(dp(activity, INPUT_HEIGHT_DP));
        edit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        row.addView(edit, new LinearLayout.LayoutParams(0, -2, 1));
        // A tap on an editor that already has focus runs focusEditor again, which requests the
        // soft keyboard once more.
        edit.setOnClickListener(v -> focusEditor(activity, edit));
        View camera = centeredIconSlot(
                activity,
                consultIcon(activity, "camera", Color.BLACK),
                CAMERA_WIDTH_DP,
                CAMERA_HEIGHT_DP);
        CommercialI18n.setContentDescription(camera, "添加图片");
        camera.setClickable(true);
        camera.setFocusable(true);
        camera.setOnClickListener(v -> {
            if (onCameraClick != null) onCameraClick.run();
            else AifAiImagePickerPatch.open(activity);
        });
        LinearLayout.LayoutParams cameraP = new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, INPUT_HEIGHT_DP));
        cameraP.leftMargin = dp(activity, 2);
        cameraP.rightMargin = dp(activity, 2);
        row.addView(camera, cameraP);
        // Plus and send share one centred slot. updateActionVisibility shows exactly one of them:
        // send when there is text or an image, plus otherwise.
        FrameLayout actionSlot = new FrameLayout(activity);
        final View plus = consultIcon(activity, "plus", Color.BLACK);
        CommercialI18n.setContentDescription(plus, "从相册添加照片");
        plus.setClickable(true);
        plus.setFocusable(true);
        plus.setOnClickListener(v -> AifAiImagePickerPatch.openGalleryOnly(activity));
        actionSlot.addView(plus, new FrameLayout.LayoutParams(dp(activity, ACTION_ICON_DP), dp(activity, ACTION_ICON_DP), Gravity.CENTER));
        final View send = consultIcon(activity, "send", GREEN);
        CommercialI18n.setContentDescription(send, "发送");
        send.setClickable(true);
        send.setFocusable(true);
        // Send goes through submitEditor, which refuses to send when the text is empty and there
        // is no image.
        send.setOnClickListener(v -> submitEditor(activity, edit, onSend));
        send.setVisibility(View.GONE);
        actionSlot.addView(send, new FrameLayout.LayoutParams(dp(activity, ACTION_ICON_DP), dp(activity, ACTION_ICON_DP), Gravity.CENTER));
        row.addView(actionSlot, new LinearLayout.LayoutParams(dp(activity, ACTION_SLOT_DP), dp(activity, INPUT_HEIGHT_DP)));
        final ChatState state = state(activity);
        state.inputEdit = edit;
        state.inputContainer = wrap;
        state.inputRow = row;
        state.pendingHost = preview;
        state.plusView = plus;
        state.sendView = send;
        // Every text change toggles plus and send. The text is trimmed, so whitespace alone counts
        // as empty.
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateActionVisibility(activity, state, edit);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The keyboard's send or done action is consumed even when there is nothing to send, and
        // in that case nothing happens. Other actions return false so the default handling
        // applies.
        edit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                if (TextUtils.isEmpty(edit.getText().toString().trim())
                        && pendingImage(activity) == null) return true;
                submitEditor(activity, edit, onSend);
                return true;
            }
            return false;
        });
        // The editor is passed to the caller's consumer and then published on the host's
        // aiFamInputEdit field, where host code and onImageAttached can find it.
        runEditConsumer(editConsumer, edit);
        setField(activity, "aiFamInputEdit", edit);
        row.setMinimumHeight(dp(activity, INPUT_HEIGHT_DP));
        // A wrap-content height lets the row grow with the editor's lines, and the minimum height
        // keeps it at 36 dp or more.
        wrap.addView(row, new LinearLayout.LayoutParams(-1, -2));
        renderPendingAttachment(activity, state);
        // The first plus/send state reflects any image that is already pending.
        updateActionVisibility(activity, state, edit);
        return wrap;
    }

    private static void focusInputFromRow(Activity activity) {
        focusCurrentInput(activity);
    }

    /**
     * If the overlay is open and attached, it is brought to the front and the action is posted. If
     * the activity has no content ViewGroup, the action runs at once with no overlay. Otherwise
     * any stale overlay is removed, and a new white full-screen overlay holding a fresh sheet
     * slides up over 180 ms, with the action running 180 ms later on the main looper.
     */
    public static void openForCurrentPage(Activity activity, Runnable action) {
        if (activity == null || activity.isFinishing()) return;
        ChatState state = state(activity);
        if (state.overlayOpen && state.overlay != null && state.overlay.getParent() != null) {
            state.overlay.bringToFront();
            if (action != null) new Handler(Looper.getMainLooper()).post(action);
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            if (action != null) action.run();
            return;
        }
        // An earlier overlay can still be attached while its close animation runs. Its animation
        // is stopped and it is detached before the replacement is added.
        if (state.overlay != null && state.overlay.getParent() instanceof ViewGroup) {
            state.overlay.animate().cancel();
            ((ViewGroup) state.overlay.getParent()).removeView(state.overlay);
        }
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.WHITE);
        overlay.setClickable(true);
        overlay.setFocusable(true);
        // The 20 dp elevation draws the overlay above sibling views in the content frame that have
        // lower elevation.
        overlay.setElevation(dp(activity, 20));
        state.overlay = overlay;
        state.overlayOpen = true;

        // The sheet is rebuilt on every open, but buildSheet re-renders state.messages, so the
        // conversation survives closing and reopening for as long as the ChatState lives.
        LinearLayout sheet = buildSheet(activity, true);
        AifAiImeInsetPatch.bind(activity, overlay, sheet);
        overlay.addView(sheet, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.LEFT));
        // The start offset is the larger of the screen height and 640 dp, so the overlay begins
        // fully below the screen. For example, a 2400 px display at density 3 gives max(2400,
        // 1920) = 2400.
        float hiddenY = Math.max(activity.getResources().getDisplayMetrics().heightPixels, dp(activity, 640));
        overlay.animate().cancel();
        overlay.setTranslationY(hiddenY);
        ((ViewGroup) content).addView(overlay, new ViewGroup.LayoutParams(-1, -1));
        overlay.bringToFront();
        overlay.setTranslationY(Math.max(activity.getResources().getDisplayMetrics().heightPixels, dp(activity, 640)));
        overlay.animate().translationY(0).setDuration(OVERLAY_ANIMATION_MS).setInterpolator(new DecelerateInterpolator()).start();
        if (action != null) {
            new Handler(Looper.getMainLooper()).postDelayed(action, OVERLAY_ANIMATION_MS);
        }
    }

    /**
     * Uses STATES.get rather than state(), so a query never creates state. The overlay counts as
     * open only when the flag is set and the view is still attached.
     */
    public static boolean isOpen(Activity activity) {
        if (activity == null) return false;
        ChatState state = STATES.get(activity);
        return state != null && state.overlayOpen && state.overlay != null && state.overlay.getParent() != null;
    }

    /**
     * Returns true when it closed something. When the overlay is not open, it falls back to the
     * host's inline panel flag homeAiPanelExpanded and collapses that panel the same way
     * onLeadingAction does.
     */
    public static boolean closeIfOpen(Activity activity) {
        if (!isOpen(activity)) {
            Object inlineObj = getField(activity, "homeAiPanelExpanded");
            boolean inlineOpen = inlineObj instanceof Boolean && (Boolean) inlineObj;
            if (inlineOpen) {
                AifSpeechInputPatch.cancel(activity);
                clearPendingImage(activity);
                invoke(activity, "collapseHomeAiPanel", new Class[0], new Object[0]);
                return true;
            }
            return false;
        }
        closeOverlay(activity, state(activity), false);
        return true;
    }

    /**
     * Handles the edge swipe that closes the overlay. A down event within 30 dp of the left edge
     * starts tracking and is consumed. Moves drag the overlay right, up to 82% of its width. On
     * release it closes if dx ≥ max(72 dp, 20% of width) and the vertical drift is at most max(90
     * dp, 0.85·dx); otherwise it springs back over 140 ms. Example: width 1080 px at density 3
     * gives a threshold of max(216, 216) = 216 px, and dx 300 allows dy up to max(270, 255) = 270.
     */
    public static boolean handleTouch(Activity activity, MotionEvent event) {
        if (!isOpen(activity) || event == null) return false;
        ChatState state = state(activity);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            state.edgeTracking = event.getRawX() <= dp(activity, 30);
            state.edgeDownX = event.getRawX();
            state.edgeDownY = event.getRawY();
            return state.edgeTracking;
        }
        if (!state.edgeTracking) return false;
        // dx is clamped at zero, so dragging left never moves the overlay past its resting
        // position.
        float dx = Math.max(0, event.getRawX() - state.edgeDownX);
        float dy = Math.abs(event.getRawY() - state.edgeDownY);
        if (action == MotionEvent.ACTION_MOVE) {
            if (state.overlay != null) {
                state.overlay.setTranslationX(Math.min(dx, state.overlay.getWidth() * 0.82f));
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            int width = state.overlay == null ? activity.getResources().getDisplayMetrics().widthPixels : state.overlay.getWidth();
            float threshold = Math.max(dp(activity, 72), width * 0.20f);
            state.edgeTracking = false;
            if (dx >= threshold && dy <= Math.max(dp(activity, 90), dx * 0.85f)) closeOverlay(activity, state, true);
            else if (state.overlay != null) state.overlay.animate().translationX(0).setDuration(140).setInterpolator(new DecelerateInterpolator()).start();
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            state.edgeTracking = false;
            if (state.overlay != null) state.overlay.animate().translationX(0).setDuration(120).start();
            return true;
        }
        // Other masked actions, such as extra pointers, are also consumed while a swipe is being
        // tracked.
        return true;
    }

    public static void startSmoothLoading(Activity activity, JSONObject body, String mode) {
        startSmoothLoading(activity, body, mode, null);
    }

    /**
     * Appends a user bubble holding the question and an AI placeholder, which becomes
     * currentAssistant, the message that onAnswerUpdated writes into. All bubbles are rebuilt, and
     * then the AI body is hidden so that only its status line shows while thinking.
     */
    public static void startSmoothLoading(Activity activity, JSONObject body, String mode, Uri imageUri) {
        if (activity == null) return;
        // The request body and mode go to AifEnglishAiResponsePatch before the question text is
        // read from the body.
        AifEnglishAiResponsePatch.prepareRequest(activity, body, mode);
        ChatState state = state(activity);
        // 过程提示放在 AI气泡状态行，这里只写用户气泡的真实问题。
        String question = displayQuestion(body, mode);
        Message user = new Message("user", "", question);
        user.imageUri = imageUri;
        Message ai = new Message("ai", AifEnglishAiResponsePatch.aiText(activity, "思考中...", "Thinking..."), "");
        state.messages.add(user);
        state.messages.add(ai);
        state.currentAssistant = ai;
        // renderMessages binds each message to its new views, but it draws nothing while
        // messagesWrap is null, that is before buildSheet has run or after closeOverlay. In that
        // case bodyView stays null and the hide step below is skipped.
        renderMessages(activity, state);
        if (ai.bodyView != null) {
            CommercialI18n.setText(ai.bodyView, "");
            ai.bodyView.setVisibility(View.GONE);
        }
        expandSheet(activity, state);
        scrollBottom(state);
        // 开始提问时启动思考动画。
        invoke(activity, "startAiFamLoading", new Class[]{String.class}, new Object[]{AifEnglishAiResponsePatch.aiText(activity, "思考中", "Thinking")});
    }

    /**
     * Reads the host's aiFamLoading strictly, and any failure is swallowed. Only while loading
     * does it store the prefix and push the prefix followed by "..." to the host's setAiFamAnswer.
     */
    private static void showLoadingPrefix(Activity activity, String prefix) {
        try {
            boolean loading = getBoolean(activity, "aiFamLoading");
            if (!loading) return;
            setField(activity, "aiFamLoadingPrefix", prefix);
            invoke(activity, "setAiFamAnswer", new Class[]{String.class}, new Object[]{prefix + "..."});
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs as the host's answer changes and is ignored until startSmoothLoading has set
     * currentAssistant. The host's loading flag picks the phase. For example, while loading, an
     * update "Analyzing" becomes the status line and the body stays hidden. Once loading is false,
     * the status becomes the completed label and the answer is shown through renderAiMessage.
     */
    public static void onAnswerUpdated(Activity activity, String answer) {
        if (activity == null) return;
        ChatState state = state(activity);
        if (state.currentAssistant == null) return;
        // getBooleanSafe reads a missing field as false, so without that host field every update
        // is treated as the final answer.
        boolean loading = getBooleanSafe(activity, "aiFamLoading");
        answer = AifEnglishAiResponsePatch.normalizeResponse(activity, answer, loading);
        Message ai = state.currentAssistant;
        if (loading) {
            // 平滑思考阶段：只改状态行，不把正式回复先显示出来。
            ai.status = TextUtils.isEmpty(answer) ? AifEnglishAiResponsePatch.aiText(activity, "思考中...", "Thinking...") : answer;
            ai.body = "";
        } else {
            // 加载结束后，才把接口返回作为最终 AI 正文显示出来。
            ai.status = AifEnglishAiResponsePatch.aiText(activity, "思考完成", "Completed");
            ai.body = answer == null ? "" : answer;
        }
        if (ai.statusView != null) CommercialI18n.setText(ai.statusView, ai.status);
        if (ai.bodyView != null) {
            CommercialI18n.setText(ai.bodyView, AifAiConsultDesignPatch.renderAiMessage(ai.body));
            ai.bodyView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        // Only the final answer scrolls the list, to the start of the reply rather than its end.
        if (!loading) {
            expandSheet(activity, state);
            scrollToCurrentAssistant(state);
        }
    }

    /**
     * Uses the trimmed question when present. Otherwise it picks a canned label for the two report
     * modes and a general request for any other mode.
     */
    private static String displayQuestion(JSONObject body, String mode) {
        String q = body == null ? "" : body.optString("question", "").trim();
        if (!TextUtils.isEmpty(q)) return q;
        if ("today_report".equals(mode)) return "生成今日健康报告分析";
        if ("three_day_report".equals(mode)) return "生成近三天健康分析";
        return "请结合我的健康数据分析";
    }

    /**
     * Joins "name value unit" parts taken from body.latest. For example heartRate 72 and
     * bloodOxygen 98.4 become "72" and "98.4" through format. With no usable value, it falls back
     * to a phrase that depends on whether body.records has entries.
     */
    private static String realDataSummary(JSONObject body) {
        JSONObject latest = body == null ? null : body.optJSONObject("latest");
        List<String> parts = new ArrayList<>();
        if (latest != null) {
            addNumber(parts, latest, "heartRate", "心率", "次/分");
            addBloodPressure(parts, latest);
            addNumber(parts, latest, "bloodOxygen", "血氧", "%");
            addNumber(parts, latest, "temperature", "体温", "℃");
            addNumber(parts, latest, "hrv", "HRV", "ms");
            addNumber(parts, latest, "pressure", "压力", "分");
            addSleep(parts, latest);
        }
        if (!parts.isEmpty()) return TextUtils.join("、", parts);
        JSONArray records = body == null ? null : body.optJSONArray("records");
        if (records != null && records.length() > 0) return "已同步的健康数据";
        return "当前健康档案和已同步数据";
    }

    /**
     * A missing key reads as 0, so missing and non-positive values are both left out.
     */
    private static void addNumber(List<String> parts, JSONObject latest, String key, String name, String suffix) {
        double value = latest.optDouble(key, 0);
        if (value <= 0) return;
        parts.add(name + " " + format(value) + suffix);
    }

    /**
     * Prefers the integer systolic and diastolic fields. If either is non-positive, it splits a
     * "sys/dia" string instead, so "120.6/80" gives 121 and 80 through parseInt. The reading is
     * added only when both numbers are positive.
     */
    private static void addBloodPressure(List<String> parts, JSONObject latest) {
        int sys = latest.optInt("systolic", 0);
        int dia = latest.optInt("diastolic", 0);
        if (sys <= 0 || dia <= 0) {
            String bp = latest.optString("bloodPressure", "");
            if (latest.has("bloodPressure")) {
                String[] values = bp.split("/");
                if (values.length >= 2) {
                    sys = parseInt(values[0]);
                    dia = parseInt(values[1]);
                }
            }
        }
        if (sys > 0 && dia > 0) parts.add("血压 " + sys + "/" + dia + "mmHg");
    }

    /**
     * Minutes are split into hours and minutes, so 450 gives 7 and 30.
     */
    private static void addSleep(List<String> parts, JSONObject latest) {
        int minutes = latest.optInt("sleepMinutes", 0);
        if (minutes <= 0) return;
        parts.add("睡眠 " + (minutes / 60) + "小时" + (minutes % 60) + "分");
    }

    /**
     * Accepts decimals and rounds them, so " 79.5" gives 80. Unparseable text, including null,
     * which String.valueOf turns into "null", gives 0.
     */
    private static int parseInt(String value) {
        try {
            return Math.round(Float.parseFloat(String.valueOf(value).trim()));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Values within 0.05 of an integer print as that integer, so 72.04 gives "72" and 36.96 gives
     * "37". Other values print with one decimal, so 36.56 gives "36.6"; Locale.CHINA keeps the dot
     * as the decimal mark.
     */
    private static String format(double value) {
        if (Math.abs(value - Math.round(value)) < 0.05d) return String.valueOf(Math.round(value));
        return String.format(Locale.CHINA, "%.1f", value);
    }

    /**
     * Returns the host's aiFamPendingImageUri when it holds a Uri, and null when the field is
     * absent or holds another type.
     */
    private static Uri pendingImage(Activity activity) {
        Object value = getField(activity, "aiFamPendingImageUri");
        return value instanceof Uri ? (Uri) value : null;
    }

    /**
     * An image counts when either the host field or the state holds one, so send stays visible
     * while either source still has a Uri.
     */
    private static void updateActionVisibility(Activity activity, ChatState state, EditText edit) {
        if (state == null || state.plusView == null || state.sendView == null) return;
        boolean hasText = edit != null && !TextUtils.isEmpty(edit.getText().toString().trim());
        boolean hasImage = pendingImage(activity) != null || state.pendingImageUri != null;
        state.plusView.setVisibility(hasText || hasImage ? View.GONE : View.VISIBLE);
        state.sendView.setVisibility(hasText || hasImage ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the strip from scratch on every call. The state's Uri is preferred and the host
     * field is the fallback, and the Uri found is written back to the state. Tapping the thumbnail
     * opens the full preview, and the X asks the host's clearAiFamPendingImage to drop that Uri
     * before redrawing.
     */
    private static void renderPendingAttachment(Activity activity, ChatState state) {
        if (state == null || state.pendingHost == null) return;
        final Uri uri = state.pendingImageUri != null ? state.pendingImageUri : pendingImage(activity);
        state.pendingHost.removeAllViews();
        if (uri == null) {
            state.pendingHost.setVisibility(View.GONE);
            return;
        }
        state.pendingImageUri = uri;
        state.pendingHost.setVisibility(View.VISIBLE);

        FrameLayout thumb = new FrameLayout(activity);
        thumb.setBackground(round(Color.rgb(236, 242, 238), dp(activity, 12), Color.rgb(205, 218, 210), 1));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        CommercialI18n.setContentDescription(image, "待发送图片，点击查看大图");
        image.setOnClickListener(v -> showImagePreview(activity, uri));
        thumb.addView(image, new FrameLayout.LayoutParams(dp(activity, PENDING_THUMB_DP), dp(activity, PENDING_THUMB_DP), Gravity.CENTER));
        TextView remove = label(activity, "X", 11, Color.WHITE, Typeface.BOLD);
        remove.setGravity(Gravity.CENTER);
        CommercialI18n.setContentDescription(remove, "删除待发送图片");
        remove.setBackground(round(Color.argb(210, 25, 34, 29), dp(activity, 999), 0, 0));
        remove.setClickable(true);
        remove.setFocusable(true);
        remove.setOnClickListener(v -> {
            invoke(activity, "clearAiFamPendingImage", new Class[]{Uri.class}, new Object[]{uri});
            state.pendingImageUri = null;
            renderPendingAttachment(activity, state);
            updateActionVisibility(activity, state, state.inputEdit);
        });
        FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(dp(activity, 24), dp(activity, 24), Gravity.RIGHT | Gravity.TOP);
        thumb.addView(remove, removeParams);

        FrameLayout.LayoutParams thumbParams = new FrameLayout.LayoutParams(dp(activity, PENDING_THUMB_DP), dp(activity, PENDING_THUMB_DP), Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        thumbParams.rightMargin = dp(activity, 4);
        state.pendingHost.addView(thumb, thumbParams);
        // A target of 272 px is enough for a 68 dp thumbnail at common densities, and decodeBitmap
        // never targets less than 256.
        loadBitmapAsync(activity, uri, 272, image);
    }

    /**
     * The view is tagged with the Uri string before decoding starts. The result is applied only if
     * the tag still matches, so a view re-tagged for another image ignores a late decode, and a
     * null bitmap leaves the view unchanged.
     */
    private static void loadBitmapAsync(final Activity activity, final Uri uri, final int maxDimension, final ImageView image) {
        if (activity == null || uri == null || image == null) return;
        final String key = uri.toString();
        image.setTag(key);
        IMAGE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeBitmap(activity, uri, maxDimension);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && key.equals(String.valueOf(image.getTag()))) image.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Decodes in two passes. The first reads only the dimensions. The second decodes with a
     * power-of-two sample size, doubled until both sides are at most max(256, maxDimension). For
     * 4000×3000 with 272 this gives 1, 2, 4, 8, then 16, since 4000/16 = 250 and 3000/16 = 187 are
     * both within the limit. Any failure returns null.
     */
    private static Bitmap decodeBitmap(Activity activity, Uri uri, int maxDimension) {
        InputStream in = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            in = activity.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            int sample = 1;
            int safeMax = Math.max(256, maxDimension);
            while (bounds.outWidth / sample > safeMax || bounds.outHeight / sample > safeMax) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            in = activity.getContentResolver().openInputStream(uri);
            Bitmap raw = in == null ? null : BitmapFactory.decodeStream(in, null, options);
            if (raw == null) return null;
            Bitmap oriented = applyExifOrientation(activity, uri, raw);
            // The unrotated decode is recycled only when a separate rotated copy came back, so the
            // bitmap that is returned is never recycled.
            if (oriented != null && oriented != raw && !raw.isRecycled()) raw.recycle();
            return oriented;
        } catch (Throwable ignored) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reads the EXIF orientation from a third stream and maps it to a rotation or mirror matrix;
     * TRANSPOSE, for example, is a 90° rotation followed by a horizontal flip. A normal or unknown
     * tag, or any error, returns the input bitmap unchanged.
     */
    private static Bitmap applyExifOrientation(Activity activity, Uri uri, Bitmap bitmap) {
        try {
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            InputStream in = activity.getContentResolver().openInputStream(uri);
            if (in != null) {
                try {
                    ExifInterface exif = new ExifInterface(in);
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } finally {
                    in.close();
                }
            }
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(270);
                    matrix.postScale(-1, 1);
                    break;
                default:
                    return bitmap;
            }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Throwable ignored) {
            return bitmap;
        }
    }

    /**
     * Shows a black full-screen dialog with a pinch-zoom image and a round close button. The
     * window background and size are applied both in the show listener and right after show(). If
     * showing fails, the dialog is dismissed quietly.
     */
    private static void showImagePreview(Activity activity, Uri uri) {
        if (activity == null || uri == null || activity.isFinishing()) return;
        final Dialog dialog = new Dialog(activity);
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Throwable ignored) {
        }
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        root.setClickable(true);
        ZoomImageView image = new ZoomImageView(activity);
        CommercialI18n.setContentDescription(image, "图片预览，可双指缩放");
        root.addView(image, new FrameLayout.LayoutParams(-1, -1));
        TextView close = label(activity, "X", 16, Color.WHITE, Typeface.BOLD);
        close.setGravity(Gravity.CENTER);
        CommercialI18n.setContentDescription(close, "关闭图片预览");
        close.setBackground(round(Color.argb(150, 0, 0, 0), dp(activity, 999), 0, 0));
        close.setOnClickListener(v -> dialog.dismiss());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(activity, 42), dp(activity, 42), Gravity.RIGHT | Gravity.TOP);
        closeParams.topMargin = dp(activity, 18);
        closeParams.rightMargin = dp(activity, 12);
        root.addView(close, closeParams);
        dialog.setContentView(root);
        dialog.setOnShowListener(di -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                window.setLayout(-1, -1);
            }
        });
        try {
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                window.setLayout(-1, -1);
            }
            // Uses a larger target of 2048 px, since the preview fills the screen and can be
            // zoomed up to 4×.
            loadBitmapAsync(activity, uri, 2048, image);
        } catch (Throwable ignored) {
            try {
                dialog.dismiss();
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * When there is no text and no image, it focuses the editor instead of sending. onSend takes
     * no arguments, so the caller has to read the editor itself, while the fallback passes the
     * trimmed text to the host. The editor is not cleared here.
     */
    private static void submitEditor(Activity activity, EditText edit, Runnable onSend) {
        String text = edit == null ? "" : edit.getText().toString().trim();
        if (TextUtils.isEmpty(text) && pendingImage(activity) == null) {
            focusEditor(activity, edit);
            return;
        }
        if (onSend != null) {
            onSend.run();
        } else {
            invoke(activity, "submitAiFamHomeQuestion", new Class[]{String.class}, new Object[]{text});
        }
    }

    private static void focusCurrentInput(Activity activity) {
        ChatState state = state(activity);
        focusEditor(activity, state.inputEdit);
    }

    /**
     * Switches the window to adjust-resize so the layout shrinks above the keyboard, then focuses
     * the editor with the caret at the end. showSoftInput is requested at 80, 220 and 480 ms, so a
     * request made before the editor can take input is followed by later ones.
     */
    private static void focusEditor(final Activity activity, final EditText edit) {
        if (activity == null || edit == null) return;
        final Runnable show = new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                } catch (Throwable ignored) {
                }
            }
        };
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        edit.setFocusableInTouchMode(true);
        edit.setEnabled(true);
        edit.requestApplyInsets();
        edit.requestFocus();
        edit.setSelection(edit.length());
        edit.postDelayed(show, 80);
        edit.postDelayed(show, 220);
        edit.postDelayed(show, 480);
    }

    /**
     * Hides the keyboard for the anchor's window; it does nothing without an anchor and swallows
     * errors.
     */
    private static void hideKeyboard(Activity activity, final View anchor) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && anchor != null) imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stops speech input, drops the pending image, marks the overlay closed, hides the keyboard
     * and clears the sheet, scroll and editor references in both the state and the host field. It
     * then slides the overlay right after a swipe or down otherwise, and detaches it when the
     * animation ends. The messages are kept. With the sheet references cleared, renderMessages,
     * expandSheet and the scroll helpers do nothing until the next open.
     */
    private static void closeOverlay(Activity activity, ChatState state, boolean byGesture) {
        if (activity == null || state == null || state.overlay == null) return;
        AifSpeechInputPatch.cancel(activity);
        clearPendingImage(activity);
        final FrameLayout overlay = state.overlay;
        // The flag is cleared before the animation, so isOpen reports closed at once while the
        // view stays attached. A reopen during the animation takes openForCurrentPage's
        // stale-overlay path.
        state.overlayOpen = false;
        state.edgeTracking = false;
        hideKeyboard(activity, overlay);
        overlay.clearFocus();
        state.sheet = null;
        state.messagesWrap = null;
        state.scroll = null;
        state.inputEdit = null;
        setField(activity, "aiFamInputEdit", null);
        Runnable remove = new Runnable() {
            @Override
            public void run() {
                try {
                    if (overlay.getParent() instanceof ViewGroup) ((ViewGroup) overlay.getParent()).removeView(overlay);
                } catch (Throwable ignored) {
                }
            }
        };
        if (byGesture) {
            overlay.animate().translationX(Math.max(activity.getResources().getDisplayMetrics().widthPixels, overlay.getWidth())).setDuration(OVERLAY_ANIMATION_MS).setInterpolator(new DecelerateInterpolator()).withEndAction(remove).start();
        } else {
            overlay.animate().translationY(Math.max(activity.getResources().getDisplayMetrics().heightPixels, overlay.getHeight())).setDuration(OVERLAY_ANIMATION_MS).setInterpolator(new DecelerateInterpolator()).withEndAction(remove).start();
        }
    }

    /**
     * Calls the first declared method of the consumer that takes one parameter accepting an
     * EditText, such as a lambda's accept(Object). getDeclaredMethods returns methods in no fixed
     * order, and all failures are swallowed.
     */
    private static void runEditConsumer(Object consumer, EditText edit) {
        if (consumer == null || edit == null) return;
        try {
            for (Method method : consumer.getClass().getDeclaredMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (types.length == 1 && types[0].isAssignableFrom(EditText.class)) {
                    method.setAccessible(true);
                    method.invoke(consumer, edit);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }


    /**
     * Looks only at fields declared on the activity's exact runtime class, not its superclasses,
     * and returns null on any failure, including a null activity.
     */
    private static Object getField(Activity activity, String name) {
        try {
            Field field = activity.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unlike getField, this throws when the field is missing or is not a boolean. Callers either
     * catch the error or go through getBooleanSafe.
     */
    private static boolean getBoolean(Activity activity, String name) throws Exception {
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(activity);
    }

    /**
     * Quietly does nothing when the field is missing or the value does not fit its type.
     */
    private static void setField(Activity activity, String name, Object value) {
        try {
            Field field = activity.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(activity, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Finds a method declared on the runtime class with exactly these parameter types. It returns
     * null both for void methods and on any failure, including an exception thrown by the method
     * itself.
     */
    private static Object invoke(Activity activity, String name, Class<?>[] types, Object[] args) {
        try {
            Method method = activity.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(activity, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Drops the activity's chat state; called when the activity is destroyed. */
    public static void release(Activity activity) {
        STATES.remove(activity);
    }

    /**
     * Creates the activity's state on first use, so calling this with a new activity adds an entry
     * that only release removes.
     */
    private static ChatState state(Activity activity) {
        ChatState state = STATES.get(activity);
        if (state == null) {
            state = new ChatState();
            STATES.put(activity, state);
        }
        return state;
    }

    /**
     * Rebuilds every bubble on each call and does nothing without a message list view. Rendering
     * an empty conversation adds a welcome AI message to state.messages, so the welcome stays at
     * the top of later renders.
     */
    private static void renderMessages(Activity activity, ChatState state) {
        if (state.messagesWrap == null) return;
        state.messagesWrap.removeAllViews();
        if (state.messages.isEmpty()) {
            Message welcome = new Message("ai", AifEnglishAiResponsePatch.aiText(activity, "思考完成", "Completed"), AifEnglishAiResponsePatch.aiText(activity, "您好，我是 AIFAM AI 健康顾问。请告诉我您想了解的问题，我会结合已同步的真实健康数据分析。", "Hello, I'm your AIFAM AI health consultant. Tell me what you would like to know, and I will analyze it using your synchronized health data."));
            state.messages.add(welcome);
        }
        for (Message message : state.messages) {
            state.messagesWrap.addView(messageView(activity, message));
        }
        scrollBottom(state);
    }

    /**
     * Lays out one message: the AI status line with its dot, a thumbnail for a user image, then
     * the bubble, which is 72% of the screen width. The new status and body views are stored on
     * the message so later updates can reach them.
     */
    private static View messageView(final Activity activity, final Message message) {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity("user".equals(message.role) ? Gravity.RIGHT : Gravity.LEFT);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(activity, 8);
        item.setLayoutParams(p);

        if ("ai".equals(message.role)) {
            // An empty status falls back to a fixed label that does not go through aiText.
            TextView status = label(activity, "● " + (TextUtils.isEmpty(message.status) ? "思考完成" : message.status), 12, Color.rgb(115, 115, 115), Typeface.NORMAL);
            status.setGravity(Gravity.LEFT);
            status.setIncludeFontPadding(false);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, dp(activity, 22));
            sp.leftMargin = dp(activity, 6);
            item.addView(status, sp);
            message.statusView = status;
        }

        if ("user".equals(message.role) && message.imageUri != null) {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(round(Color.rgb(236, 242, 238), dp(activity, 12), Color.rgb(205, 218, 210), 1));
            CommercialI18n.setContentDescription(image, "已发送图片，点击查看大图");
            image.setOnClickListener(v -> showImagePreview(activity, message.imageUri));
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(dp(activity, MESSAGE_THUMB_DP), dp(activity, MESSAGE_THUMB_DP));
            np.rightMargin = dp(activity, 2);
            np.bottomMargin = dp(activity, 4);
            item.addView(image, np);
            loadBitmapAsync(activity, message.imageUri, 416, image);
        }

        // The body is shown as plain text here. onAnswerUpdated formats AI bodies with
        // renderAiMessage when it writes them.
        TextView bubble = label(activity, message.body, 14, "user".equals(message.role) ? Color.WHITE : Color.rgb(35, 39, 35), Typeface.NORMAL);
        bubble.setLineSpacing(dp(activity, 3), 1.08f);
        bubble.setGravity(Gravity.LEFT);
        bubble.setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 10));
        bubble.setBackground(round("user".equals(message.role) ? USER_GREEN : Color.rgb(247, 248, 246), dp(activity, 14), "user".equals(message.role) ? 0 : Color.rgb(228, 232, 225), "user".equals(message.role) ? 0 : 1));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.72f), -2);
        if ("user".equals(message.role)) bp.rightMargin = dp(activity, 2);
        else bp.leftMargin = dp(activity, 2);
        item.addView(bubble, bp);
        message.bodyView = bubble;
        return item;
    }

    /**
     * The 80 ms delay lets the newly added bubbles be laid out before scrolling to the end.
     */
    private static void scrollBottom(final ChatState state) {
        if (state == null || state.scroll == null) return;
        state.scroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    state.scroll.fullScroll(View.FOCUS_DOWN);
                } catch (Throwable ignored) {
                }
            }
        }, 80);
    }

    /**
     * Falls back to scrolling to the bottom when any view it needs is missing. The 120 ms delay
     * gives the layout time to settle after the body becomes visible.
     */
    private static void scrollToCurrentAssistant(final ChatState state) {
        if (state == null || state.scroll == null || state.currentAssistant == null || state.currentAssistant.statusView == null) {
            scrollBottom(state);
            return;
        }
        state.scroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Scrolls so the status line of the latest answer sits 12 px below the top,
                    // letting the reply be read from its start rather than its end. The status top
                    // is relative to its message item, so the item's and the list's tops are added.
                    View status = state.currentAssistant.statusView;
                    View item = (View) status.getParent();
                    int top = Math.max(0, state.messagesWrap.getTop() + item.getTop() + status.getTop() - 12);
                    state.scroll.smoothScrollTo(0, top);
                } catch (Throwable ignored) {
                }
            }
        }, 120);
    }


    /**
     * In the overlay, the sheet is forced to match_parent. Inline, the sheet height is max(420,
     * screen dp − 72) dp, and its parent and grandparent are set 72 dp taller. Example: a 2400 px
     * display at density 3 is 800 dp, so the sheet is 728 dp = 2184 px and the parents are 2400
     * px.
     */
    private static void expandSheet(Activity activity, ChatState state) {
        if (activity == null || state == null || state.sheet == null) return;
        if (state.overlayOpen && state.overlay != null) {
            ViewGroup.LayoutParams lp = state.sheet.getLayoutParams();
            if (lp != null && lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                state.sheet.setLayoutParams(lp);
            }
            return;
        }
        int dpHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels / activity.getResources().getDisplayMetrics().density);
        int sheetDp = Math.max(420, dpHeight - 72);
        int sheetPx = dp(activity, sheetDp);
        try {
            ViewGroup.LayoutParams lp = state.sheet.getLayoutParams();
            if (lp != null) {
                lp.height = sheetPx;
                state.sheet.setLayoutParams(lp);
            }
            View parent = state.sheet.getParent() instanceof View ? (View) state.sheet.getParent() : null;
            if (parent != null) {
                ViewGroup.LayoutParams wrapLp = parent.getLayoutParams();
                if (wrapLp != null) {
                    wrapLp.height = sheetPx + dp(activity, 72);
                    parent.setLayoutParams(wrapLp);
                }
                View card = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                if (card != null) {
                    ViewGroup.LayoutParams cardLp = card.getLayoutParams();
                    if (cardLp != null) {
                        cardLp.height = sheetPx + dp(activity, 72);
                        card.setLayoutParams(cardLp);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static LinearLayout row(Activity activity, int gravity) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(gravity);
        return row;
    }

    /**
     * Turns null text into an empty string and turns off font padding so the text sits tightly
     * inside its box.
     */
    private static TextView label(Activity activity, String text, int sp, int color, int style) {
        TextView view = new TextView(activity);
        CommercialI18n.setText(view, text == null ? "" : text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, style);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Voice, plus and camera icons are drawn in code in black, whatever the color argument. Other
     * types ask the host's aiFamIcon with type and color. Failing that, an ImageView with the
     * packaged drawable is used, made non-clickable so clicks reach its parent.
     */
    private static View consultIcon(Activity activity, String type, int color) {
        if ("voice".equals(type)) return new VoiceIconView(activity);
        if ("plus".equals(type)) return new PlusIconView(activity);
        if ("camera".equals(type)) return new CameraIconView(activity);

        Object reflected = invoke(activity, "aiFamIcon", new Class[]{String.class, int.class}, new Object[]{type, color});
        if (reflected instanceof View) return (View) reflected;

        ImageView fallback = new ImageView(activity);
        if ("voice".equals(type)) fallback.setImageResource(DRAWABLE_AIF_CONSULT_VOICE);
        else if ("camera".equals(type)) fallback.setImageResource(DRAWABLE_AIF_CONSULT_CAMERA);
        else if ("send".equals(type)) fallback.setImageResource(DRAWABLE_AIF_CONSULT_SEND);
        else fallback.setImageResource(DRAWABLE_AIF_CONSULT_PLUS);
        fallback.setScaleType(ImageView.ScaleType.FIT_CENTER);
        fallback.setClickable(false);
        fallback.setFocusable(false);
        return fallback;
    }

    /**
     * The icon is made non-clickable so that the whole slot takes the clicks, and it is centred at
     * the given dp size.
     */
    private static FrameLayout centeredIconSlot(Activity activity, View icon, int width, int height) {
        FrameLayout slot = new FrameLayout(activity);
        if (icon != null) {
            icon.setClickable(false);
            icon.setFocusable(false);
            slot.addView(icon, new FrameLayout.LayoutParams(dp(activity, width), dp(activity, height), Gravity.CENTER));
        }
        return slot;
    }

    /**
     * Makes a pill-shaped white bold label on LIGHT_GREEN. CommercialI18n.fitSingleLine gets
     * bounds 6 and 12, and a null action makes the click do nothing.
     */
    private static TextView chip(Activity activity, String text, final Runnable action) {
        TextView chip = label(activity, text, 12, Color.WHITE, Typeface.BOLD);
        chip.setGravity(Gravity.CENTER);
        CommercialI18n.fitSingleLine(chip, 6, 12);
        chip.setBackground(round(LIGHT_GREEN, dp(activity, 999), 0, 0));
        chip.setOnClickListener(v -> { if (action != null) action.run(); });
        return chip;
    }

    /**
     * The index must be 0, 1 or 2, since it reads the weights array directly. Each chip after the
     * first is spaced 12 dp from the one before.
     */
    private static LinearLayout.LayoutParams chipLp(Activity activity, int index) {
        float[] weights = new float[]{0.95f, 1.16f, 1.55f};
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(activity, 32), weights[index]);
        if (index > 0) p.leftMargin = dp(activity, 12);
        return p;
    }

    /**
     * The stroke is drawn only when the width is positive, so passing 0 gives a plain filled
     * shape.
     */
    private static GradientDrawable round(int color, int radius, int stroke, int strokeWidth) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        if (strokeWidth > 0) d.setStroke(strokeWidth, stroke);
        return d;
    }

    /**
     * Rounds to the nearest pixel, so 36 dp at density 2.75 gives 99 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Uses the host's value when it returns an Integer. Otherwise it takes 42% of the screen
     * height in dp, clamped to 320–420. An 800 dp screen gives 336.
     */
    private static int aiFamSheetHeightDp(Activity activity) {
        Object reflected = invoke(activity, "aiFamSheetHeightDp", new Class[0], new Object[0]);
        if (reflected instanceof Integer) return (Integer) reflected;
        int dpHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels / activity.getResources().getDisplayMetrics().density);
        return Math.max(320, Math.min(420, Math.round(dpHeight * 0.42f)));
    }

    /**
     * Reads a missing or non-boolean field as false.
     */
    private static boolean getBooleanSafe(Activity activity, String name) {
        try {
            return getBoolean(activity, name);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Shows the message through the host's appToast method and does nothing when that method is
     * absent.
     */
    private static void toast(Activity activity, String message) {
        invoke(activity, "appToast", new Class[]{String.class}, new Object[]{message});
    }

    /**
     * The design patch builds the sheet. The scroll view is found by its tag, and its first child
     * is taken as the LinearLayout that holds the message views. Existing messages are then drawn
     * into it.
     */
    private static LinearLayout buildSheet(Activity activity, boolean overlay) {
        LinearLayout sheet = AifAiConsultDesignPatch.buildSheet(activity, overlay);
        ChatState state = state(activity);
        state.sheet = sheet;
        state.scroll = sheet.findViewWithTag(AifAiConsultDesignPatch.MESSAGES_SCROLL);
        state.messagesWrap = state.scroll == null ? null : (LinearLayout) state.scroll.getChildAt(0);
        renderMessages(activity, state);
        return sheet;
    }

    /**
     * Per-activity view references and chat data. Sheet, scroll, list and editor are replaced on
     * each sheet build and cleared on close, while messages and currentAssistant persist.
     */
    private static final class ChatState {
        FrameLayout overlay;
        boolean overlayOpen;
        LinearLayout sheet;
        LinearLayout messagesWrap;
        ScrollView scroll;
        EditText inputEdit;
        LinearLayout inputContainer;
        LinearLayout inputRow;
        FrameLayout pendingHost;
        View plusView;
        View sendView;
        Uri pendingImageUri;
        /**
         * Swipe tracking state from handleTouch: whether the current gesture began at the left
         * edge, and its starting raw coordinates.
         */
        boolean edgeTracking;
        float edgeDownX;
        float edgeDownY;
        final List<Message> messages = new ArrayList<Message>();
        /**
         * The AI message that onAnswerUpdated writes into, set by startSmoothLoading.
         */
        Message currentAssistant;
    }

    /**
     * role is "user" or "ai". The view fields point at the views from the latest render and are
     * replaced each time the list is rebuilt.
     */
    private static final class Message {
        final String role;
        String status;
        String body;
        TextView statusView;
        TextView bodyView;
        Uri imageUri;

        Message(String role, String status, String body) {
            this.role = role;
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Takes the Uri from the host field first and the state second, and asks the host's
     * clearAiFamPendingImage to drop it. It then empties the host field, resets a "report_image"
     * mode back to "consult" and redraws the strip and the plus/send icons.
     */
    public static void clearPendingImage(Activity activity) {
        if (activity != null) {
            ChatState state = state(activity);
            Object value = getField(activity, "aiFamPendingImageUri");
            Uri uri = value instanceof Uri ? (Uri) value : (state == null ? null : state.pendingImageUri);
            if (uri != null) invoke(activity, "clearAiFamPendingImage", new Class[]{Uri.class}, new Object[]{uri});
            setField(activity, "aiFamPendingImageUri", null);
            Object mode = getField(activity, "aiFamMode");
            if ("report_image".equals(mode)) setField(activity, "aiFamMode", "consult");
            if (state != null) {
                state.pendingImageUri = null;
                renderPendingAttachment(activity, state);
                updateActionVisibility(activity, state, state.inputEdit);
            }
        }
        AifAiConsultDesignPatch.refreshComposerLanguage(activity);
    }

    /**
     * Draws on a 16.12-unit grid scaled to the view's smaller side, centring a 14.12-unit box: an
     * outline circle, two arcs and a filled dot. The stroke is one unit wide and at least 1 px. A
     * 72 px view gives units of about 4.47 px.
     */
    private static final class VoiceIconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path outer = new Path();
        private final Path inner = new Path();

        VoiceIconView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setDither(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float size = Math.min(getWidth(), getHeight()) / 16.12f;
            float left = (getWidth() - size * 14.12f) * 0.5f;
            float top = (getHeight() - size * 14.12f) * 0.5f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, size * 1.0f));
            canvas.drawCircle(left + size * 7.06f, top + size * 7.06f, size * 6.56f, paint);
            outer.reset();
            outer.moveTo(left + size * 8.68f, top + size * 3.03f);
            outer.cubicTo(left + size * 10.91f, top + size * 5.26f, left + size * 10.91f, top + size * 8.87f, left + size * 8.68f, top + size * 11.10f);
            canvas.drawPath(outer, paint);
            inner.reset();
            inner.moveTo(left + size * 6.27f, top + size * 4.20f);
            inner.cubicTo(left + size * 7.85f, top + size * 5.78f, left + size * 7.85f, top + size * 8.34f, left + size * 6.27f, top + size * 9.92f);
            canvas.drawPath(inner, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(left + size * 4.41f, top + size * 7.06f, size * 0.64f, paint);
        }
    }

    /**
     * The circle's radius is 44% of the smaller side, and each arm of the cross spans 58.5% of
     * that radius. The stroke is 1.65 dp.
     */
    private static final class PlusIconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PlusIconView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 1.65f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() * 0.5f;
            float cy = getHeight() * 0.5f;
            float radius = Math.min(getWidth(), getHeight()) * 0.44f;
            canvas.drawCircle(cx, cy, radius, paint);
            float arm = radius * 0.585f;
            canvas.drawLine(cx - arm, cy, cx + arm, cy, paint);
            canvas.drawLine(cx, cy - arm, cx, cy + arm, paint);
        }
    }

    /**
     * Traces the camera body on a 16.56 × 13.85 unit grid scaled separately in x and y, so it
     * fills a non-square slot. The lens radius and the stroke use the smaller scale, and the flash
     * is a small filled rounded rectangle.
     */
    private static final class CameraIconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path body = new Path();

        CameraIconView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float sx = getWidth() / 16.56f;
            float sy = getHeight() / 13.85f;
            float stroke = Math.min(sx, sy);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, stroke));
            body.reset();
            body.moveTo(0.50f * sx, 4.03f * sy);
            body.quadTo(0.50f * sx, 2.56f * sy, 1.95f * sx, 2.56f * sy);
            body.lineTo(4.31f * sx, 2.56f * sy);
            body.quadTo(4.68f * sx, 2.56f * sy, 4.86f * sx, 2.18f * sy);
            body.lineTo(5.45f * sx, 1.00f * sy);
            body.quadTo(5.64f * sx, 0.50f * sy, 6.28f * sx, 0.50f * sy);
            body.lineTo(10.31f * sx, 0.50f * sy);
            body.quadTo(10.91f * sx, 0.50f * sy, 11.16f * sx, 1.02f * sy);
            body.lineTo(11.68f * sx, 2.12f * sy);
            body.quadTo(11.87f * sx, 2.55f * sy, 12.31f * sx, 2.55f * sy);
            body.lineTo(14.59f * sx, 2.55f * sy);
            body.quadTo(16.05f * sx, 2.55f * sy, 16.05f * sx, 4.03f * sy);
            body.lineTo(16.05f * sx, 11.86f * sy);
            body.quadTo(16.05f * sx, 13.34f * sy, 14.64f * sx, 13.34f * sy);
            body.lineTo(1.95f * sx, 13.34f * sy);
            body.quadTo(0.50f * sx, 13.34f * sy, 0.50f * sx, 11.90f * sy);
            body.close();
            canvas.drawPath(body, paint);
            canvas.drawCircle(8.28f * sx, 7.79f * sy, 3.18f * stroke, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(11.92f * sx, 4.23f * sy, 13.88f * sx, 5.31f * sy, 0.35f * stroke, 0.35f * stroke, paint);
        }
    }

    /**
     * Pinch zoom scales the whole view, clamped between 1× and 4×, through scaleX and scaleY
     * around its pivot. Every touch is consumed, so touches never pass through to the dialog
     * behind.
     */
    private static final class ZoomImageView extends ImageView {
        private final ScaleGestureDetector detector;
        private float scale = 1f;
        ZoomImageView(Context context) {
            super(context);
            setScaleType(ScaleType.FIT_CENTER);
            detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    scale = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor()));
                    setScaleX(scale);
                    setScaleY(scale);
                    return true;
                }
            });
        }
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            detector.onTouchEvent(event);
            return true;
        }
    }
}
