/*
 * Lets the user attach one picture to an AI question and hands it to the host by reflection. open
 * offers two choices: camera or gallery. The camera route goes through
 * AifPermissionCompliancePatch with a CameraLauncher. The launcher asks the host for an output
 * Uri, stores it in CAMERA_OUTPUTS keyed by activity, and starts the capture. The gallery route
 * starts a content picker. The host forwards its activity results to onActivityResult, which
 * writes the chosen Uri into the host's aiFamPendingImageUri field and calls
 * AifAiConsultPatch.onImageAttached.
 */
package com.example.ycblesdkdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Picks the image attached to an AI question: a photo from the camera (behind the camera
 * disclosure, written to the host's createAiFamCameraOutputUri) or one from the gallery. The
 * picked image becomes the host's aiFamPendingImageUri and the consult sheet shows it.
 */
public final class AifAiImagePickerPatch {
    private static final String TAG = "AifAiImagePicker";
    static final int REQUEST_CAMERA = 27161;
    static final int REQUEST_GALLERY = 27162;
    /**
     * Weak keys let the entry of a destroyed activity drop away without an explicit remove.
     */
    private static final Map<Activity, Uri> CAMERA_OUTPUTS = new WeakHashMap<>();

    private AifAiImagePickerPatch() {
    }

    public static void open(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        String camera = AifEnglishAiResponsePatch.aiText(activity, "拍照", "Take photo");
        String gallery = AifEnglishAiResponsePatch.aiText(activity, "从相册选择", "Choose from gallery");
        new AlertDialog.Builder(activity)
                .setItems(new String[]{camera, gallery}, (dialog, which) -> {
                    // Item 0 is the photo entry; any other index opens the gallery.
                    if (which == 0) {
                        // The launcher and its method name are handed over, so the capture starts
                        // only when the permission patch runs launch.
                        AifPermissionCompliancePatch.runCameraAction(activity, new CameraLauncher(activity), "launch", "ai_photo");
                    } else {
                        openGalleryOnly(activity);
                    }
                })
                .show();
    }

    public static void openGalleryOnly(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        try {
            // Throws when no app handles the intent; the error is only logged.
            activity.startActivityForResult(intent, REQUEST_GALLERY);
        } catch (RuntimeException e) {
            Log.w(TAG, "no gallery", e);
        }
    }

    /** Returns true for this class's request codes, whatever the outcome. */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) return false;
        // Removed before the result check, so a cancelled capture leaves no Uri behind.
        Uri cameraOutput = CAMERA_OUTPUTS.remove(activity);
        if (resultCode != Activity.RESULT_OK) return true;
        Uri uri = data == null ? null : data.getData();
        // When a camera result carries no Uri, the file the photo was written to is used instead.
        if (uri == null && requestCode == REQUEST_CAMERA) uri = cameraOutput;
        if (uri == null) return true;
        try {
            Field field = activity.getClass().getDeclaredField("aiFamPendingImageUri");
            field.setAccessible(true);
            // Set by name; if the host has no such field, the result is logged and still reported
            // as handled, with nothing attached.
            field.set(activity, uri);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "host keeps no pending image", e);
            return true;
        }
        AifAiConsultPatch.onImageAttached(activity);
        return true;
    }

    /** The camera action run once the camera permission is granted. */
    private static final class CameraLauncher {
        private final WeakReference<Activity> activity;

        CameraLauncher(Activity activity) {
            // The weak reference keeps a pending launcher from holding a finished activity in
            // memory.
            this.activity = new WeakReference<>(activity);
        }

        private void launch() throws ReflectiveOperationException {
            Activity host = activity.get();
            if (host == null || host.isFinishing()) return;
            Method create = host.getClass().getDeclaredMethod("createAiFamCameraOutputUri");
            create.setAccessible(true);
            // An IOException thrown inside the host method arrives here wrapped in
            // InvocationTargetException and leaves launch unstarted.
            Uri output = (Uri) create.invoke(host);
            CAMERA_OUTPUTS.put(host, output);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // Gives the capture app read and write access to the output Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            host.startActivityForResult(intent, REQUEST_CAMERA);
        }
    }
}
