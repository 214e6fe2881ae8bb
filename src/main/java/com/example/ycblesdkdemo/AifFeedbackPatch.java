/*
 * Adds a feedback entry to a host activity's menu, shows a full-screen form for writing feedback
 * with an optional image and a type, and delivers the feedback to a server through a persisted
 * queue. Submitting builds a JSON record on a worker thread and appends it to a JSON array kept in
 * SharedPreferences. It then starts an upload pass that posts each queued record and removes it
 * only after the server accepts it. The form's views and choices live in a FeedbackSession held in
 * the static activeSession, which a headless picker fragment reads when camera or gallery results
 * return. Uploads are also retried when the menu or form is built and when the default network
 * becomes available.
 */
package com.example.ycblesdkdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AifFeedbackPatch {

    /**
     * SharedPreferences file that holds both the pending queue, stored as a JSON array string, and
     * the generated client id.
     */
    private static final String STORE_NAME = "aif_feedback_store";
    private static final String KEY_QUEUE = "pending_feedback";
    private static final String KEY_CLIENT_ID = "feedback_client_id";
    /**
     * Tag under which the headless picker fragment is added, so pickerFragment can find and reuse
     * it instead of adding a second one.
     */
    private static final String PICKER_TAG = "aif_feedback_image_picker";
    /**
     * Cap on typed characters, enforced by the input's LengthFilter; submit separately requires at
     * least 2 characters after trimming.
     */
    private static final int MAX_CONTENT_LENGTH = 1000;
    /**
     * Upper bound in bytes on the compressed JPEG; encodeAttachment retries once at a lower
     * quality and gives up if the result is still larger.
     */
    private static final int MAX_ATTACHMENT_BYTES = 1_350_000;
    /**
     * Upload endpoint used when the context is not an activity or the host gives no usable
     * cleanBaseUrl result.
     */
    private static final String DEFAULT_BASE_URL = "https://www.ringfeedback.example";

    /**
     * GREEN marks the selected chip and the primary buttons; the other colors are the page, text
     * and chip shades.
     */
    private static final int GREEN = Color.rgb(55, 185, 146);
    private static final int PAGE_BACKGROUND = Color.rgb(234, 235, 238);
    private static final int TEXT = Color.rgb(24, 25, 27);
    private static final int MUTED = Color.rgb(145, 147, 151);
    private static final int CHIP_BACKGROUND = Color.rgb(239, 240, 243);
    private static final int ATTACHMENT_BACKGROUND = Color.rgb(228, 229, 233);

    /**
     * Guards every read-modify-write of the stored queue, so enqueue and removePending on
     * different threads do not overwrite each other's changes.
     */
    private static final Object QUEUE_LOCK = new Object();
    /**
     * True while an upload pass runs; set by compareAndSet in flushPendingAsync and cleared in
     * that pass's finally block.
     */
    private static final AtomicBoolean FLUSHING = new AtomicBoolean(false);
    /**
     * Makes the network callback register once per process; it is reset to false when registration
     * fails, so a later call can try again.
     */
    private static final AtomicBoolean NETWORK_CALLBACK_INSTALLED = new AtomicBoolean(false);
    /**
     * Session of the most recently shown form. It is volatile because worker threads and fragment
     * callbacks read it, and it is cleared on dismiss only while it still points to that dialog's
     * session.
     */
    private static volatile FeedbackSession activeSession;

    /**
     * Result hook for a flush that targets one record id; it receives whether that id was sent and
     * removed from the queue.
     */
    private interface DeliveryCallback {
        void onComplete(boolean success);
    }

    private AifFeedbackPatch() {
    }

    /**
     * Adds the feedback row to the parent, preferring the host's own row builder, then starts the
     * retry machinery. It returns without doing anything when either argument is null.
     */
    public static void addMenuEntry(Activity activity, LinearLayout parent) {
        if (activity == null || parent == null) {
            return;
        }
        FeedbackStrings text = strings(activity);
        View.OnClickListener click = view -> showForm(activity);
        // A null result here means the host has no usable hMineMenuRow, so the plain fallback row
        // is built instead.
        View row = reflectedMenuRow(activity, text.title, click);
        if (row == null) {
            row = fallbackMenuRow(activity, text.title, click);
        }
        // The row is 52dp tall with a 10dp top margin, both converted with the screen density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 52)
        );
        params.topMargin = dp(activity, 10);
        parent.addView(row, params);
        Context appContext = activity.getApplicationContext();
        // Building the menu also flushes any records left over from earlier runs.
        installNetworkRetry(appContext);
        flushPendingAsync(appContext, null, null);
    }

    /**
     * Builds the whole form in code on each call: header, scrollable composer and type cards,
     * privacy note, hidden error status and a bottom submit button. The new session replaces
     * activeSession, so picker results go to the latest form.
     */
    public static void showForm(Activity activity) {
        if (!isActivityUsable(activity)) {
            return;
        }
        FeedbackStrings text = strings(activity);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        FeedbackSession session = new FeedbackSession(activity, dialog, text);
        activeSession = session;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(PAGE_BACKGROUND);
        // Top padding keeps the header clear of the status bar; see standardPageTopPadding.
        root.setPadding(0, standardPageTopPadding(activity), 0, 0);
        // Direction follows the resolved app language rather than the system layout direction, so
        // an Arabic language setting flips the layout even on a left-to-right system.
        root.setLayoutDirection(isRtl(activity) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        FrameLayout header = buildHeader(activity, text.title, view -> dialog.dismiss());
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 40)));

        ScrollView scroll = new ScrollView(activity);
        // Fill viewport lets short content stretch to the full scroll height instead of leaving a
        // gap.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int margin = responsiveMargin(activity);
        content.setPadding(margin, dp(activity, 31), margin, dp(activity, 18));

        LinearLayout composerCard = new LinearLayout(activity);
        composerCard.setOrientation(LinearLayout.VERTICAL);
        composerCard.setPadding(dp(activity, 18), dp(activity, 14), dp(activity, 18), dp(activity, 14));
        composerCard.setBackground(round(Color.WHITE, dp(activity, 18)));

        TextView descriptionLabel = textView(activity, text.descriptionLabel, 14, TEXT);
        descriptionLabel.setTypeface(mediumTypeface());
        composerCard.addView(descriptionLabel, matchWrap());

        TextView hint = textView(activity, text.hint, 14, MUTED);
        hint.setLineSpacing(0f, 1.12f);
        LinearLayout.LayoutParams hintParams = matchWrap();
        hintParams.topMargin = dp(activity, 8);
        composerCard.addView(hint, hintParams);

        EditText input = new EditText(activity);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        input.setTextColor(TEXT);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMinLines(3);
        input.setMaxLines(8);
        input.setPadding(0, dp(activity, 4), 0, dp(activity, 2));
        input.setBackgroundColor(Color.TRANSPARENT);
        // Input beyond 1000 characters is blocked here; submit does no further length check on the
        // upper side.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_CONTENT_LENGTH)});
        input.setContentDescription(text.hint);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 74));
        inputParams.topMargin = dp(activity, 2);
        composerCard.addView(input, inputParams);

        // A 64dp tile that stacks the plus sign, the preview image and the remove badge. Either
        // the plus is visible or the preview and badge are, switched by onAttachmentPicked and by
        // the remove handler.
        FrameLayout attachment = new FrameLayout(activity);
        attachment.setBackground(round(ATTACHMENT_BACKGROUND, dp(activity, 9)));
        attachment.setClickable(true);
        attachment.setFocusable(true);
        attachment.setContentDescription(text.addImage);

        TextView plus = textView(activity, "+", 36, Color.WHITE);
        plus.setGravity(Gravity.CENTER);
        attachment.addView(plus, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setVisibility(View.GONE);
        preview.setContentDescription(text.imageAdded);
        attachment.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView remove = textView(activity, "×", 20, Color.WHITE);
        remove.setGravity(Gravity.CENTER);
        remove.setVisibility(View.GONE);
        // A 999dp radius is more than half the 28dp size, so the badge renders as a circle.
        remove.setBackground(round(Color.argb(185, 40, 40, 40), dp(activity, 999)));
        remove.setContentDescription(text.removeImage);
        FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(
                dp(activity, 28), dp(activity, 28));
        removeParams.gravity = Gravity.TOP | Gravity.END;
        removeParams.setMargins(0, dp(activity, 4), dp(activity, 4), 0);
        attachment.addView(remove, removeParams);

        LinearLayout.LayoutParams attachmentParams = new LinearLayout.LayoutParams(
                dp(activity, 64), dp(activity, 64));
        attachmentParams.topMargin = dp(activity, 6);
        composerCard.addView(attachment, attachmentParams);
        content.addView(composerCard, matchWrap());

        LinearLayout typeCard = new LinearLayout(activity);
        typeCard.setOrientation(LinearLayout.VERTICAL);
        typeCard.setPadding(dp(activity, 18), dp(activity, 12), dp(activity, 18), dp(activity, 12));
        typeCard.setBackground(round(Color.WHITE, dp(activity, 14)));

        TextView typeLabel = textView(activity, text.typeLabel, 14, TEXT);
        typeLabel.setTypeface(mediumTypeface());
        typeCard.addView(typeLabel, matchWrap());

        LinearLayout choices = new LinearLayout(activity);
        choices.setOrientation(LinearLayout.HORIZONTAL);
        choices.setGravity(Gravity.CENTER_VERTICAL);
        TextView ringChip = typeChip(activity, text.ringType);
        TextView appChip = typeChip(activity, text.appType);
        TextView otherChip = typeChip(activity, text.otherType);
        // Three chips of equal weight; only the second and third get a 6dp start margin, so the
        // gaps fall between chips and not at the edges.
        addWeightedChip(activity, choices, ringChip, 0);
        addWeightedChip(activity, choices, appChip, 6);
        addWeightedChip(activity, choices, otherChip, 6);
        LinearLayout.LayoutParams choicesParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 36));
        choicesParams.topMargin = dp(activity, 8);
        typeCard.addView(choices, choicesParams);
        LinearLayout.LayoutParams typeCardParams = matchWrap();
        typeCardParams.topMargin = dp(activity, 12);
        content.addView(typeCard, typeCardParams);

        TextView privacy = textView(activity, text.privacy, 12, MUTED);
        privacy.setLineSpacing(0f, 1.14f);
        LinearLayout.LayoutParams privacyParams = matchWrap();
        privacyParams.setMargins(dp(activity, 12), dp(activity, 8), dp(activity, 12), 0);
        content.addView(privacy, privacyParams);

        // Red error text on a pale red pill, hidden until saving fails.
        TextView status = textView(activity, "", 12, Color.rgb(196, 65, 65));
        status.setVisibility(View.GONE);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(activity, 10), dp(activity, 8), dp(activity, 10), dp(activity, 8));
        status.setBackground(round(Color.rgb(253, 239, 239), dp(activity, 10)));
        LinearLayout.LayoutParams statusParams = matchWrap();
        statusParams.topMargin = dp(activity, 10);
        content.addView(status, statusParams);

        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll view all the space left between the header and
        // the submit button, which keeps submit pinned at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView submit = textView(activity, text.submit, 16, Color.WHITE);
        submit.setGravity(Gravity.CENTER);
        submit.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        submit.setBackground(round(GREEN, dp(activity, 9)));
        submit.setClickable(true);
        submit.setFocusable(true);
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(
                responsiveSubmitWidth(activity), dp(activity, 46));
        submitParams.gravity = Gravity.CENTER_HORIZONTAL;
        submitParams.setMargins(0, dp(activity, 8), 0, dp(activity, 20));
        root.addView(submit, submitParams);

        // The session keeps these views so submit, type selection and the picker callbacks can
        // update the form later.
        session.feedbackInput = input;
        session.submitButton = submit;
        session.status = status;
        session.preview = preview;
        session.plus = plus;
        session.removeImage = remove;
        session.ringChip = ringChip;
        session.appChip = appChip;
        session.otherChip = otherChip;

        // Any view other than the ring or app chip maps to "other".
        View.OnClickListener typeClick = view -> {
            if (view == ringChip) {
                session.selectedType = "ring";
            } else if (view == appChip) {
                session.selectedType = "app";
            } else {
                session.selectedType = "other";
            }
            updateTypeSelection(session);
        };
        ringChip.setOnClickListener(typeClick);
        appChip.setOnClickListener(typeClick);
        otherChip.setOnClickListener(typeClick);
        // Paints the initial selection; FeedbackSession starts with "other".
        updateTypeSelection(session);

        attachment.setOnClickListener(view -> openImagePicker(activity, session));
        // Only the pending URI and preview are cleared; nothing has been stored yet, so nothing
        // else needs undoing.
        remove.setOnClickListener(view -> {
            session.attachmentUri = null;
            preview.setImageDrawable(null);
            preview.setVisibility(View.GONE);
            remove.setVisibility(View.GONE);
            plus.setVisibility(View.VISIBLE);
        });
        submit.setOnClickListener(view -> submit(session));

        dialog.setContentView(root);
        // Compared by identity so that dismissing an older form does not clear the session of a
        // newer one.
        dialog.setOnDismissListener(ignored -> {
            if (activeSession == session) {
                activeSession = null;
            }
        });
        // Window settings are applied in the show listener and again right after show(), so they
        // hold whichever runs with the window in place.
        dialog.setOnShowListener(ignored -> configureFullScreenWindow(dialog, activity));
        dialog.show();
        configureFullScreenWindow(dialog, activity);
        Context appContext = activity.getApplicationContext();
        installNetworkRetry(appContext);
        // Opening the form also flushes records queued earlier.
        flushPendingAsync(appContext, null, null);
    }

    /**
     * Validates the text, prepares and queues the record on a worker thread, then restores the
     * button and either shows an error or resets the form and shows the completion dialog. Success
     * here means the record was stored in the queue, not that the server received it.
     */
    private static void submit(FeedbackSession session) {
        Activity activity = session.activity;
        // Taps after the activity ended or the dialog closed are ignored.
        if (!isActivityUsable(activity) || !session.dialog.isShowing()) {
            return;
        }
        String content = session.feedbackInput.getText() == null
                ? ""
                : session.feedbackInput.getText().toString().trim();
        // Trimmed text shorter than 2 characters, such as " a ", sets the error on the input and
        // stops before any work starts.
        if (content.length() < 2) {
            session.feedbackInput.setError(session.strings.empty);
            session.feedbackInput.requestFocus();
            return;
        }
        hideKeyboard(activity, session.feedbackInput);
        session.status.setVisibility(View.GONE);
        // The button is disabled and dimmed to 62% opacity so a second tap cannot queue another
        // record while the worker runs.
        session.submitButton.setText(session.strings.sending);
        session.submitButton.setEnabled(false);
        session.submitButton.setAlpha(0.62f);

        // Read on the UI thread now, so the worker uses the values at tap time even if the user
        // changes them meanwhile.
        Uri attachmentUri = session.attachmentUri;
        String selectedType = session.selectedType;
        new Thread(() -> {
            // Image decoding and compression run here, off the UI thread; a null record means the
            // attachment could not be encoded or building the record threw.
            JSONObject record = newFeedbackRecord(activity, content, selectedType, attachmentUri);
            boolean queued = record != null && enqueue(activity, record);
            if (queued) {
                // This flush has no callback, so its outcome does not change what the user sees.
                flushPendingAsync(activity.getApplicationContext(), null, null);
            }
            activity.runOnUiThread(() -> {
                // The dialog may have been dismissed while the worker ran; in that case the form
                // is left untouched.
                if (!isActivityUsable(activity) || !session.dialog.isShowing()) {
                    return;
                }
                session.submitButton.setText(session.strings.submit);
                session.submitButton.setEnabled(true);
                session.submitButton.setAlpha(1f);
                if (!queued) {
                    // With an attachment the image message is shown, since a null record can come
                    // from encoding the image; without one the generic save message is shown.
                    session.status.setText(attachmentUri == null
                            ? session.strings.saveFailed
                            : session.strings.imageFailed);
                    session.status.setVisibility(View.VISIBLE);
                    return;
                }
                // Clears the text and attachment before the confirmation; the chosen type is kept.
                session.feedbackInput.setText("");
                session.attachmentUri = null;
                session.preview.setImageDrawable(null);
                session.preview.setVisibility(View.GONE);
                session.removeImage.setVisibility(View.GONE);
                session.plus.setVisibility(View.VISIBLE);
                showCompletionDialog(session);
            });
        }, "aif-feedback-prepare").start();
    }

    /**
     * Modal confirmation with a single Back button; touches outside it do not close it.
     */
    private static void showCompletionDialog(FeedbackSession session) {
        Activity activity = session.activity;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(activity, 24), dp(activity, 20), dp(activity, 24), dp(activity, 20));
        root.setBackground(round(Color.WHITE, dp(activity, 18)));
        TextView title = textView(activity, session.strings.completedTitle, 20, TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title, matchWrap());
        TextView message = textView(activity, session.strings.completedMessage, 13, MUTED);
        message.setGravity(Gravity.CENTER);
        message.setLineSpacing(0f, 1.12f);
        LinearLayout.LayoutParams messageParams = matchWrap();
        messageParams.topMargin = dp(activity, 14);
        root.addView(message, messageParams);

        TextView back = textView(activity, session.strings.back, 16, Color.WHITE);
        back.setGravity(Gravity.CENTER);
        back.setBackground(round(GREEN, dp(activity, 9)));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                dp(activity, 142), dp(activity, 44));
        backParams.gravity = Gravity.CENTER_HORIZONTAL;
        backParams.topMargin = dp(activity, 18);
        root.addView(back, backParams);

        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(false);
        // Closes this dialog and then the form, so Back returns straight to the host screen.
        back.setOnClickListener(view -> {
            dialog.dismiss();
            session.dialog.dismiss();
        });
        dialog.setOnShowListener(ignored -> configureCompletionWindow(dialog, activity));
        dialog.show();
        configureCompletionWindow(dialog, activity);
    }

    /**
     * Offers camera or gallery, but only for the form whose session is still active.
     */
    private static void openImagePicker(Activity activity, FeedbackSession session) {
        if (!isActivityUsable(activity) || activeSession != session) {
            return;
        }
        CharSequence[] options = new CharSequence[]{session.strings.takePhoto, session.strings.choosePhoto};
        AlertDialog picker = new AlertDialog.Builder(activity)
                .setItems(options, (dialog, option) -> {
                    // The fragment is found or added only once an option is picked; it receives
                    // the activity results.
                    FeedbackImagePickerFragment fragment = pickerFragment(activity);
                    if (fragment == null) {
                        toast(activity, session.strings.imagePickerUnavailable);
                        return;
                    }
                    if (option == 0) {
                        fragment.launchCamera();
                    } else {
                        fragment.launchGallery();
                    }
                })
                .create();
        // Uses a lighter dim behind the option list than the completion dialog does.
        picker.setOnShowListener(ignored -> {
            Window window = picker.getWindow();
            if (window != null) {
                window.setDimAmount(0.28f);
            }
        });
        picker.show();
    }

    /**
     * Headless fragment that starts the camera or gallery with startActivityForResult and passes
     * the returned image to the active session. It is a public static class so the framework can
     * recreate it from its class name after a configuration change.
     */
    public static final class FeedbackImagePickerFragment extends Fragment {
        /**
         * These request codes only tell the two kinds of result apart in onActivityResult.
         */
        private static final int REQUEST_GALLERY = 20258;
        private static final int REQUEST_CAMERA = 20257;

        /**
         * Output location handed to the camera; it survives recreation through the saved state so
         * the result can still be matched.
         */
        private Uri cameraUri;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Restores the camera target written by onSaveInstanceState.
            if (savedInstanceState != null) {
                String saved = savedInstanceState.getString("camera_uri");
                if (!TextUtils.isEmpty(saved)) {
                    cameraUri = Uri.parse(saved);
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (cameraUri != null) {
                outState.putString("camera_uri", cameraUri.toString());
            }
        }

        /**
         * Hands control to the permission helper with this fragment and a method name; nothing
         * happens when the fragment has no activity.
         */
        void launchCamera() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The permission helper calls back into launchCameraAfterPermission by name.
            AifPermissionCompliancePatch.runCameraAction(
                    activity,
                    this,
                    "launchCameraAfterPermission",
                    "feedback");
        }

        /**
         * Checks again that the activity is usable and still owns the active session before
         * starting the camera.
         */
        private void launchCameraAfterPermission() {
            Activity activity = getActivity();
            FeedbackSession session = activeSession;
            if (!isActivityUsable(activity) || session == null || session.activity != activity) {
                return;
            }
            startCameraIntent(activity, session.strings);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                String[] permissions,
                int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        /**
         * Tries three gallery intents in order: ACTION_OPEN_DOCUMENT with a persistable read
         * grant, then ACTION_GET_CONTENT, then ACTION_PICK on external images. The toast appears
         * only when none of the three can be started.
         */
        void launchGallery() {
            Activity activity = getActivity();
            FeedbackSession session = activeSession;
            if (!isActivityUsable(activity) || session == null || session.activity != activity) {
                return;
            }
            Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            open.addCategory(Intent.CATEGORY_OPENABLE);
            open.setType("image/*");
            open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            if (tryStart(open, REQUEST_GALLERY)) {
                return;
            }
            Intent get = new Intent(Intent.ACTION_GET_CONTENT);
            get.addCategory(Intent.CATEGORY_OPENABLE);
            get.setType("image/*");
            get.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (tryStart(get, REQUEST_GALLERY)) {
                return;
            }
            Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (!tryStart(pick, REQUEST_GALLERY)) {
                toast(activity, session.strings.imagePickerUnavailable);
            }
        }

        /**
         * Gets an output URI from the host activity's createAiFamCameraOutputUri through
         * reflection and passes it to the camera as EXTRA_OUTPUT. A missing method, a result that
         * is not a Uri, or no camera app to start each clears cameraUri and shows the
         * camera-unavailable toast.
         */
        private void startCameraIntent(Activity activity, FeedbackStrings text) {
            try {
                Method createUri = activity.getClass().getDeclaredMethod("createAiFamCameraOutputUri");
                createUri.setAccessible(true);
                Object value = createUri.invoke(activity);
                if (!(value instanceof Uri)) {
                    toast(activity, text.cameraUnavailable);
                    return;
                }
                cameraUri = (Uri) value;
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (!tryStart(camera, REQUEST_CAMERA)) {
                    cameraUri = null;
                    toast(activity, text.cameraUnavailable);
                }
            } catch (Throwable failure) {
                cameraUri = null;
                toast(activity, text.cameraUnavailable);
            }
        }

        /**
         * Returns false instead of throwing when the activity is gone or no app can take the
         * intent, so launchGallery can move on to the next intent.
         */
        private boolean tryStart(Intent intent, int requestCode) {
            if (!isActivityUsable(getActivity())) {
                return false;
            }
            try {
                startActivityForResult(intent, requestCode);
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Cancelled or failed results leave the form unchanged.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            Activity activity = getActivity();
            if (!isActivityUsable(activity)) {
                return;
            }
            if (requestCode == REQUEST_CAMERA) {
                // A camera given EXTRA_OUTPUT may return no data Uri, so the stored cameraUri is
                // used instead.
                Uri uri = data == null ? null : data.getData();
                if (uri == null) {
                    uri = cameraUri;
                }
                onAttachmentPicked(activity, uri);
                // Cleared after use so a later result cannot pick up an old camera target.
                cameraUri = null;
            } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
                Uri uri = data.getData();
                try {
                    // Keeps only the read and write grant bits from the returned flags; any error
                    // while persisting the grant is ignored and the image is still attached.
                    int permission = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activity.getContentResolver().takePersistableUriPermission(uri, permission);
                } catch (Throwable ignored) {
                }
                onAttachmentPicked(activity, uri);
            }
        }
    }

    /**
     * Returns the fragment already added under PICKER_TAG, or adds a new one and runs pending
     * transactions so it is attached before launchCamera or launchGallery call getActivity.
     * Returns null on any failure, which the caller reports with a toast.
     */
    private static FeedbackImagePickerFragment pickerFragment(Activity activity) {
        try {
            FragmentManager manager = activity.getFragmentManager();
            Fragment existing = manager.findFragmentByTag(PICKER_TAG);
            if (existing instanceof FeedbackImagePickerFragment) {
                return (FeedbackImagePickerFragment) existing;
            }
            FeedbackImagePickerFragment fragment = new FeedbackImagePickerFragment();
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state.
            manager.beginTransaction().add(fragment, PICKER_TAG).commitAllowingStateLoss();
            manager.executePendingTransactions();
            return fragment;
        } catch (Throwable failure) {
            return null;
        }
    }

    /**
     * Shows the picked image in the active form; results for another activity, a closed dialog or
     * a null URI are ignored.
     */
    private static void onAttachmentPicked(Activity activity, Uri uri) {
        FeedbackSession session = activeSession;
        if (session == null || session.activity != activity || uri == null || !session.dialog.isShowing()) {
            return;
        }
        try {
            session.attachmentUri = uri;
            // Setting null first makes the ImageView load again even when the same URI is picked
            // twice, since it skips a URI equal to its current one.
            session.preview.setImageURI(null);
            session.preview.setImageURI(uri);
            session.preview.setVisibility(View.VISIBLE);
            session.removeImage.setVisibility(View.VISIBLE);
            session.plus.setVisibility(View.GONE);
        } catch (Throwable failure) {
            // If showing the image throws, the attachment is dropped and a toast explains it.
            session.attachmentUri = null;
            toast(activity, session.strings.imageFailed);
        }
    }

    /**
     * Exactly one chip ends up selected while selectedType holds one of the three known values.
     */
    private static void updateTypeSelection(FeedbackSession session) {
        selectChip(session.ringChip, "ring".equals(session.selectedType));
        selectChip(session.appChip, "app".equals(session.selectedType));
        selectChip(session.otherChip, "other".equals(session.selectedType));
    }

    private static void selectChip(TextView chip, boolean selected) {
        chip.setTextColor(selected ? Color.WHITE : TEXT);
        // The 999dp radius turns the chip background into a pill.
        chip.setBackground(round(selected ? GREEN : CHIP_BACKGROUND, dp(chip.getContext(), 999)));
        chip.setSelected(selected);
    }

    private static TextView typeChip(Context context, String label) {
        TextView chip = textView(context, label, 13, TEXT);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setPadding(dp(context, 6), 0, dp(context, 6), 0);
        chip.setClickable(true);
        chip.setFocusable(true);
        // On API 26 and later the chip text shrinks from 13sp down to 10sp in 1sp steps to fit;
        // older versions rely on the end ellipsis.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            chip.setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        return chip;
    }

    /**
     * Zero width with weight 1 splits the row evenly among the chips; startMargin is given in dp.
     */
    private static void addWeightedChip(Context context, LinearLayout parent, TextView chip, int startMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, dp(context, 34), 1f);
        params.setMarginStart(dp(context, startMargin));
        parent.addView(chip, params);
    }

    /**
     * The back arrow sits at the start edge and the title is centered across the full width; in a
     * FrameLayout the title stays centered whatever the arrow's size, and START moves the arrow
     * right in RTL.
     */
    private static FrameLayout buildHeader(Activity activity, String title, View.OnClickListener back) {
        FrameLayout header = new FrameLayout(activity);
        int margin = responsiveMargin(activity);
        header.setPadding(margin, 0, margin, 0);
        TextView backView = textView(activity, "‹", 32, Color.rgb(138, 141, 145));
        backView.setGravity(Gravity.CENTER);
        backView.setSingleLine(true);
        backView.setContentDescription(strings(activity).back);
        backView.setOnClickListener(back);
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
                dp(activity, 40), dp(activity, 40));
        backParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        header.addView(backView, backParams);

        TextView titleView = textView(activity, title, 18, Color.BLACK);
        titleView.setTypeface(mediumTypeface());
        titleView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleParams.gravity = Gravity.CENTER;
        header.addView(titleView, titleParams);
        return header;
    }

    /** Uses the host activity's own menu row builder when it has one. */
    private static View reflectedMenuRow(Activity activity, String title, View.OnClickListener click) {
        try {
            // A missing method, an invocation error or a result that is not a View all return
            // null, so addMenuEntry builds the fallback row.
            Method row = activity.getClass().getDeclaredMethod(
                    "hMineMenuRow", String.class, View.OnClickListener.class);
            row.setAccessible(true);
            Object value = row.invoke(activity, title, click);
            return value instanceof View ? (View) value : null;
        } catch (Throwable failure) {
            return null;
        }
    }

    /**
     * White rounded card with the title filling the width and a chevron at the end; the whole row
     * takes the click.
     */
    private static View fallbackMenuRow(Activity activity, String title, View.OnClickListener click) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(activity, 20), 0, dp(activity, 16), 0);
        row.setBackground(round(Color.WHITE, dp(activity, 12)));
        TextView label = textView(activity, title, 16, Color.BLACK);
        row.addView(label, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView arrow = textView(activity, "›", 30, Color.rgb(141, 141, 141));
        arrow.setContentDescription(strings(activity).enter);
        row.addView(arrow, new LinearLayout.LayoutParams(
                dp(activity, 28), ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOnClickListener(click);
        return row;
    }

    /**
     * Builds the record to be queued. The id is "fb_" plus a random UUID and doubles as the
     * idempotency key when sent. Returns null when the attachment cannot be encoded or anything
     * throws, which submit reports as a failure.
     */
    private static JSONObject newFeedbackRecord(Context context, String content,
            String type, Uri attachmentUri) {
        try {
            JSONObject record = new JSONObject();
            record.put("id", "fb_" + UUID.randomUUID().toString());
            record.put("content", content);
            // Contact is put as an empty string on every record; the form has no contact field.
            record.put("contact", "");
            record.put("type", type);
            if (attachmentUri != null) {
                JSONObject attachment = encodeAttachment(context, attachmentUri);
                if (attachment == null) {
                    return null;
                }
                record.put("attachment", attachment);
            }
            // The client id is created and stored on first use, then reused for every later
            // record.
            record.put("clientId", clientId(context));
            record.put("appVersion", appVersion(context));
            record.put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
            record.put("osVersion", "Android " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT);
            record.put("locale", language(context));
            record.put("source", "android-app-v21");
            record.put("createdAt", isoNow());
            return record;
        } catch (Throwable failure) {
            return null;
        }
    }

    /** Downsamples the image to at most 960 px on its long side and encodes it as base64 JPEG. */
    private static JSONObject encodeAttachment(Context context, Uri uri) {
        Bitmap decoded = null;
        Bitmap scaled = null;
        try {
            // The first pass reads only the dimensions; a zero or negative size means the stream
            // could not be decoded as an image.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            int max = Math.max(bounds.outWidth, bounds.outHeight);
            // Doubles the sample size until the long side divided by it is at most 1440; for a
            // 4000 px side, 4000 and 2000 are too large and 1000 fits, so the sample is 4.
            int sample = 1;
            while (max / sample > 1440) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The stream is opened again because the bounds pass already consumed the first one.
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(input, null, options);
            }
            if (decoded == null) {
                return null;
            }
            scaled = decoded;
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            int longest = Math.max(width, height);
            // For example, 1000x750 after sampling gives scale 0.96 and 960x720; Math.max(1, ...)
            // keeps very thin images at least 1 px wide or tall.
            if (longest > 960) {
                float scale = 960f / longest;
                scaled = Bitmap.createScaledBitmap(decoded,
                        Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)),
                        true);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // JPEG quality 72 first; only if that exceeds MAX_ATTACHMENT_BYTES is it redone at 54,
            // and a result still too large returns null.
            scaled.compress(Bitmap.CompressFormat.JPEG, 72, output);
            byte[] bytes = output.toByteArray();
            if (bytes.length > MAX_ATTACHMENT_BYTES) {
                output.reset();
                scaled.compress(Bitmap.CompressFormat.JPEG, 54, output);
                bytes = output.toByteArray();
            }
            if (bytes.length == 0 || bytes.length > MAX_ATTACHMENT_BYTES) {
                return null;
            }
            JSONObject attachment = new JSONObject();
            attachment.put("mime", "image/jpeg");
            attachment.put("name", "feedback-" + System.currentTimeMillis() + ".jpg");
            attachment.put("encoding", "base64");
            // NO_WRAP keeps the base64 text on one line inside the JSON string.
            attachment.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
            attachment.put("size", bytes.length);
            return attachment;
        } catch (Throwable failure) {
            return null;
        } finally {
            // The scaled bitmap is recycled only when it is a separate copy, then the decoded one;
            // both run on success and failure.
            if (scaled != null && scaled != decoded && !scaled.isRecycled()) {
                scaled.recycle();
            }
            if (decoded != null && !decoded.isRecycled()) {
                decoded.recycle();
            }
        }
    }

    /**
     * Appends the record to the stored queue under the lock. A record whose id is already queued
     * counts as success and is not added twice. Returns false if the commit fails or anything
     * throws.
     */
    private static boolean enqueue(Context context, JSONObject payload) {
        synchronized (QUEUE_LOCK) {
            try {
                JSONArray queue = readQueue(context);
                String id = payload.optString("id");
                for (int index = 0; index < queue.length(); index++) {
                    JSONObject current = queue.optJSONObject(index);
                    if (current != null && id.equals(current.optString("id"))) {
                        return true;
                    }
                }
                queue.put(payload);
                return writeQueue(context, queue);
            } catch (Throwable failure) {
                return false;
            }
        }
    }

    /**
     * Missing, empty or unparsable stored text yields an empty queue, and the next write replaces
     * the stored value.
     */
    private static JSONArray readQueue(Context context) {
        String text = store(context).getString(KEY_QUEUE, "[]");
        try {
            return new JSONArray(TextUtils.isEmpty(text) ? "[]" : text);
        } catch (Throwable failure) {
            return new JSONArray();
        }
    }

    /**
     * commit writes synchronously and reports success, which enqueue returns and removePending
     * checks.
     */
    private static boolean writeQueue(Context context, JSONArray queue) {
        return store(context).edit().putString(KEY_QUEUE, queue.toString()).commit();
    }

    /**
     * Copies the queued objects out under the lock so the upload pass can send them without
     * holding it; entries that are not objects are skipped.
     */
    private static List<JSONObject> pendingSnapshot(Context context) {
        synchronized (QUEUE_LOCK) {
            JSONArray queue = readQueue(context);
            List<JSONObject> result = new ArrayList<>();
            for (int index = 0; index < queue.length(); index++) {
                JSONObject item = queue.optJSONObject(index);
                if (item != null) {
                    result.add(item);
                }
            }
            return result;
        }
    }

    /**
     * Rewrites the queue without the entries matching id. A failed write throws, so the flush loop
     * does not mark the target delivered and the record stays queued for a later pass.
     */
    private static void removePending(Context context, String id) {
        synchronized (QUEUE_LOCK) {
            JSONArray old = readQueue(context);
            JSONArray replacement = new JSONArray();
            for (int index = 0; index < old.length(); index++) {
                JSONObject item = old.optJSONObject(index);
                if (item == null || !id.equals(item.optString("id"))) {
                    replacement.put(item);
                }
            }
            if (!writeQueue(context, replacement)) {
                throw new IllegalStateException("feedback queue update failed");
            }
        }
    }

    /**
     * Uploads queued feedback on a background thread; only one pass runs at a time.
     * A caller with a callback that finds a pass running waits for it (up to 120 × 250 ms) and then retries.
     */
    private static void flushPendingAsync(Context context, String targetId, DeliveryCallback callback) {
        // The application context is used for storage and network on the upload thread, while the
        // caller's context is kept so postDelivery can reach an activity's UI thread.
        Context appContext = context.getApplicationContext();
        // Only the caller that flips FLUSHING from false to true runs a pass; other callers
        // without a callback return at once. The running pass works on the snapshot it took when
        // it started.
        if (!FLUSHING.compareAndSet(false, true)) {
            if (callback != null) {
                new Thread(() -> {
                    int attempts = 0;
                    // attempts++ compares before incrementing, so there are at most 120 sleeps,
                    // and the loop ends early once the running pass clears the flag.
                    while (attempts++ < 120 && FLUSHING.get()) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException failure) {
                            Thread.currentThread().interrupt();
                            postDelivery(context, callback, false);
                            return;
                        }
                    }
                    // If the pass has finished, the retry competes for the flag again; losing to
                    // another caller starts a new wait.
                    if (!FLUSHING.get()) {
                        flushPendingAsync(context, targetId, callback);
                    } else {
                        postDelivery(context, callback, false);
                    }
                }, "aif-feedback-followup").start();
            }
            return;
        }
        new Thread(() -> {
            boolean targetDelivered = false;
            try {
                // Records are sent one by one in queue order; an error on one is swallowed and the
                // loop moves on, leaving that record queued.
                for (JSONObject payload : pendingSnapshot(appContext)) {
                    String id = payload.optString("id");
                    try {
                        send(appContext, payload);
                        removePending(appContext, id);
                        if (id.equals(targetId)) {
                            targetDelivered = true;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            } finally {
                // Cleared in finally so an error thrown during the pass cannot keep later flushes
                // from starting.
                FLUSHING.set(false);
                if (callback != null) {
                    postDelivery(context, callback, targetDelivered);
                }
            }
        }, "aif-feedback-upload").start();
    }

    /**
     * Runs the callback on the UI thread when given an activity; otherwise it runs on the calling
     * worker thread.
     */
    private static void postDelivery(Context context, DeliveryCallback callback, boolean success) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> callback.onComplete(success));
        } else {
            callback.onComplete(success);
        }
    }

    /**
     * POSTs the record as UTF-8 JSON to the base URL plus "/api/feedback". Success needs a 2xx
     * code and either an empty body or JSON whose ok is true; anything else throws, so the record
     * stays queued.
     */
    private static void send(Context context, JSONObject payload) throws Exception {
        URL url = new URL(baseUrl(context) + "/api/feedback");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(12_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // The record id goes out as the idempotency key, so sending the same record again
            // carries the same key.
            connection.setRequestProperty("X-Idempotency-Key", payload.optString("id"));
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends the body with a known length instead of buffering it
            // first.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int code = connection.getResponseCode();
            // For non-2xx codes the error stream is read, but the code alone decides the outcome.
            String response = readText(code >= 200 && code < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream());
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("feedback http " + code);
            }
            if (!TextUtils.isEmpty(response) && !new JSONObject(response).optBoolean("ok", false)) {
                throw new IllegalStateException("feedback rejected");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Joins the lines without separators; a null stream gives an empty string.
     */
    private static String readText(InputStream input) throws Exception {
        if (input == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * For an activity context, calls its cleanBaseUrl through reflection and uses the trimmed,
     * non-empty result without trailing slashes; every other case falls back to DEFAULT_BASE_URL.
     */
    private static String baseUrl(Context context) {
        if (context instanceof Activity) {
            try {
                Method method = context.getClass().getDeclaredMethod("cleanBaseUrl");
                method.setAccessible(true);
                Object value = method.invoke(context);
                if (value instanceof String && !TextUtils.isEmpty((String) value)) {
                    return trimSlash(((String) value).trim());
                }
            } catch (Throwable ignored) {
            }
        }
        return DEFAULT_BASE_URL;
    }

    /**
     * Removes all trailing slashes, so "base//" becomes "base" and a string of only slashes
     * becomes empty.
     */
    private static String trimSlash(String value) {
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Registers, once and only on API 24 or later, a default-network callback that starts a flush
     * whenever a network becomes available. The callers in this class pass the application
     * context, which the callback keeps.
     */
    private static void installNetworkRetry(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        if (!NETWORK_CALLBACK_INSTALLED.compareAndSet(false, true)) {
            return;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                NETWORK_CALLBACK_INSTALLED.set(false);
                return;
            }
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    flushPendingAsync(context, null, null);
                }
            });
        } catch (Throwable ignored) {
            NETWORK_CALLBACK_INSTALLED.set(false);
        }
    }

    /**
     * Always uses the application context's preferences, so every caller shares one store.
     */
    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Generates and stores a UUID on the first call; if the commit fails it returns an empty
     * string and a later call tries again.
     */
    private static String clientId(Context context) {
        SharedPreferences preferences = store(context);
        String value = preferences.getString(KEY_CLIENT_ID, "");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        String generated = UUID.randomUUID().toString();
        return preferences.edit().putString(KEY_CLIENT_ID, generated).commit() ? generated : "";
    }

    private static String appVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Throwable failure) {
            return "";
        }
    }

    /**
     * UTC timestamp with milliseconds and a literal Z; a new formatter is made on each call since
     * SimpleDateFormat is not thread-safe and records are built on worker threads.
     */
    private static String isoNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * A non-empty appLanguage string field on an activity overrides the system locale; otherwise
     * the configuration locale's tag is used, or "en" when there is none.
     */
    private static String language(Context context) {
        if (context instanceof Activity) {
            try {
                Field field = context.getClass().getDeclaredField("appLanguage");
                field.setAccessible(true);
                Object value = field.get(context);
                if (value instanceof String && !TextUtils.isEmpty((String) value)) {
                    return (String) value;
                }
            } catch (Throwable ignored) {
            }
        }
        Locale locale = context.getResources().getConfiguration().locale;
        return locale == null ? "en" : locale.toLanguageTag();
    }

    /**
     * Any tag starting with "ar" is the one right-to-left case handled.
     */
    private static boolean isRtl(Context context) {
        return language(context).toLowerCase(Locale.US).startsWith("ar");
    }

    /**
     * Chooses the string table by prefix of the lowercased language: "zh-CN" gives Chinese, "ar"
     * gives Arabic, and anything else, such as "fr", gives English.
     */
    private static FeedbackStrings strings(Context context) {
        String code = language(context).toLowerCase(Locale.US);
        if (code.startsWith("zh")) {
            return FeedbackStrings.chinese();
        }
        if (code.startsWith("ar")) {
            return FeedbackStrings.arabic();
        }
        return FeedbackStrings.english();
    }

    /**
     * Fixed set of UI texts for one language; each factory fills every field in constructor order.
     */
    private static final class FeedbackStrings {
        final String title;
        final String descriptionLabel;
        final String hint;
        final String typeLabel;
        final String ringType;
        final String appType;
        final String otherType;
        final String privacy;
        final String submit;
        final String empty;
        final String sending;
        final String completedTitle;
        final String completedMessage;
        final String back;
        final String enter;
        final String takePhoto;
        final String choosePhoto;
        final String addImage;
        final String removeImage;
        final String imageAdded;
        final String imageFailed;
        final String imagePickerUnavailable;
        final String cameraPermission;
        final String cameraUnavailable;
        final String saveFailed;

        /**
         * All parameters are Strings, so a swapped argument in a factory still compiles; the order
         * here must match each factory's list.
         */
        private FeedbackStrings(String title, String descriptionLabel, String hint, String typeLabel,
                String ringType, String appType, String otherType, String privacy,
                String submit, String empty, String sending, String completedTitle,
                String completedMessage, String back, String enter, String takePhoto,
                String choosePhoto, String addImage, String removeImage, String imageAdded,
                String imageFailed, String imagePickerUnavailable, String cameraPermission,
                        String cameraUnavailable, String saveFailed) {
            this.title = title;
            this.descriptionLabel = descriptionLabel;
            this.hint = hint;
            this.typeLabel = typeLabel;
            this.ringType = ringType;
            this.appType = appType;
            this.otherType = otherType;
            this.privacy = privacy;
            this.submit = submit;
            this.empty = empty;
            this.sending = sending;
            this.completedTitle = completedTitle;
            this.completedMessage = completedMessage;
            this.back = back;
            this.enter = enter;
            this.takePhoto = takePhoto;
            this.choosePhoto = choosePhoto;
            this.addImage = addImage;
            this.removeImage = removeImage;
            this.imageAdded = imageAdded;
            this.imageFailed = imageFailed;
            this.imagePickerUnavailable = imagePickerUnavailable;
            this.cameraPermission = cameraPermission;
            this.cameraUnavailable = cameraUnavailable;
            this.saveFailed = saveFailed;
        }

        static FeedbackStrings chinese() {
            return new FeedbackStrings(
                    "意见与反馈",
                    "反馈描述",
                    "你可以描述遇到的故障、不满意的地方，\n或是期待新增的功能。",
                    "反馈类型", "戒指相关", "App使用", "其他建议",
                    "所有反馈仅用于产品优化，我们将妥善保护你的信息。",
                    "提交", "请至少输入2个字", "正在提交...", "提交完成", "感谢你的反馈，我们将尽快查看与优化", "返回",
                    "进入", "拍照", "从相册添加照片", "添加反馈图片", "删除反馈图片", "已添加反馈图片", "图片处理失败，请重新选择",
                    "暂时无法打开图片选择", "请允许相机权限后继续拍照", "无法打开相机", "保存失败，请稍后重试");
        }

        static FeedbackStrings english() {
            return new FeedbackStrings(
                    "Feedback",
                    "Feedback description",
                    "Describe a fault, something you dislike,\nor a feature you would like us to add.",
                    "Feedback type", "Ring", "App", "Other",
                    "Feedback is used only to improve the product. We protect your information.",
                    "Submit", "Enter at least 2 characters", "Submitting...", "Submitted",
                    "Thank you. We will review and improve it as soon as possible.",
                    "Back", "Open", "Take a photo", "Choose from gallery",
                    "Add a feedback image", "Remove feedback image", "Feedback image added",
                    "Could not process the image. Choose another image.",
                    "Image picker is unavailable", "Allow camera access to take a photo",
                    "Camera is unavailable", "Could not save. Please try again");
        }

        static FeedbackStrings arabic() {
            return new FeedbackStrings(
                    "الملاحظات",
                    "وصف الملاحظة",
                    "صف المشكلة أو ما لم يعجبك،\nأو الميزة التي ترغب في إضافتها.",
                    "نوع الملاحظة", "الخاتم", "استخدام التطبيق", "اقتراح آخر",
                    "تستخدم الملاحظات لتحسين المنتج فقط، ونحمي معلوماتك.",
                    "إرسال", "أدخل حرفين على الأقل", "جار الإرسال...", "تم الإرسال",
                    "شكرًا لك. سنراجع ملاحظتك في أقرب وقت.",
                    "رجوع", "فتح", "التقاط صورة", "اختيار من المعرض",
                    "إضافة صورة", "حذف الصورة", "تمت إضافة الصورة",
                    "تعذرت معالجة الصورة. اختر صورة أخرى.",
                    "منتقي الصور غير متاح", "اسمح بإذن الكاميرا للمتابعة",
                    "الكاميرا غير متاحة", "تعذر الحفظ. حاول مرة أخرى");
        }
    }

    /**
     * Mutable state of one open form; the view fields are filled by showForm after construction
     * and updated on the UI thread.
     */
    private static final class FeedbackSession {
        final Activity activity;
        final Dialog dialog;
        final FeedbackStrings strings;
        EditText feedbackInput;
        TextView submitButton;
        TextView status;
        ImageView preview;
        TextView plus;
        TextView removeImage;
        TextView ringChip;
        TextView appChip;
        TextView otherChip;
        /**
         * Type shown as selected when the form opens.
         */
        String selectedType = "other";
        /**
         * Null while no image is chosen; set by onAttachmentPicked, cleared by the remove badge
         * and after a record is queued.
         */
        Uri attachmentUri;

        FeedbackSession(Activity activity, Dialog dialog, FeedbackStrings strings) {
            this.activity = activity;
            this.dialog = dialog;
            this.strings = strings;
        }
    }

    /**
     * Makes the form fill the screen, colors the system bars to match the page and resizes the
     * window for the keyboard so the input stays visible.
     */
    private static void configureFullScreenWindow(Dialog dialog, Activity activity) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // On API 30 and later, keeps the content laid out inside the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(true);
        }
        window.setStatusBarColor(PAGE_BACKGROUND);
        window.setNavigationBarColor(Color.WHITE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Light status and navigation bar flags give dark icons on the light backgrounds set
        // above.
        int visibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * Transparent window so the rounded root shows, with a 0.34 dim behind it and a width of the
     * smaller of 324dp and 78% of the screen. For a 1080 px screen at density 3 that is 972
     * against 842, so 842 px.
     */
    private static void configureCompletionWindow(Dialog dialog, Context context) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.dimAmount = 0.34f;
        window.setAttributes(attributes);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        window.setLayout(Math.min(dp(context, 324), Math.round(width * 0.78f)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static void hideKeyboard(Context context, View anchor) {
        try {
            InputMethodManager manager = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * True only for a non-null activity that is neither finishing nor destroyed.
     */
    private static boolean isActivityUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static int responsiveMargin(Context context) {
        return dp(context, 18);
    }

    /**
     * The smaller of 168dp and 44% of the screen width; at density 3 on a 1080 px screen that is
     * 504 against 475, so 475 px.
     */
    private static int responsiveSubmitWidth(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        return Math.min(dp(context, 168), Math.round(width * 0.44f));
    }

    /**
     * The larger of 36dp and the status bar height plus 10dp, plus another 10dp. At density 3 with
     * a 72 px status bar: max(108, 102) is 108, plus 30 gives 138 px; a missing resource counts as
     * height 0.
     */
    private static int standardPageTopPadding(Context context) {
        int statusId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int status = statusId > 0 ? context.getResources().getDimensionPixelSize(statusId) : 0;
        int safeTop = Math.max(dp(context, 36), status + dp(context, 10));
        return safeTop + dp(context, 10);
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static TextView textView(Context context, String value, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        // Removing font padding makes the text height follow the size more closely, which the
        // fixed row heights rely on.
        view.setIncludeFontPadding(false);
        return view;
    }

    private static Typeface mediumTypeface() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    private static GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Multiplies by the screen density and rounds; 52dp at density 2.75 becomes 143 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Short toast; the callers here run on the UI thread, which Toast needs.
     */
    private static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
