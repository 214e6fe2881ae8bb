/*
 * Gates three kinds of user action (nearby-device, camera and microphone speech input) behind a
 * non-cancelable explanatory dialog that appears before the runtime permission request. When the
 * permission is already held, the named no-argument method is invoked by reflection at once.
 * Otherwise it is parked per activity in a weak map and one dialog per activity and kind is shown;
 * Continue requests the permission and Cancel drops the parked action. The host activity has to
 * forward permission results to onRequestPermissionsResult, which runs or drops the parked action.
 * For the camera, delayed watcher runnables and resumePendingCameraAction also recheck the grant.
 * The microphone flow hands off to a speech helper class and resets the speech session's flags on
 * cancel or failure.
 */
package com.example.ycblesdkdemo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class AifPermissionCompliancePatch {
    /**
     * Request code for the nearby-device permission set; onRequestPermissionsResult claims every
     * result carrying it, so it has to differ from the request codes the host activity uses
     * itself.
     */
    private static final int REQUEST_NEARBY_DEVICES = 7001;
    /**
     * Request code for the camera request; like the nearby code, any result with this value is
     * treated as handled here.
     */
    private static final int REQUEST_CAMERA = 27153;
    private static final String TAG = "AifPermissionCompliance";
    /**
     * Keys are weak, so a destroyed activity's pending action or dialog flag is not retained once
     * the activity is collected; a pending camera action may hold its activity, so release drops
     * it at destroy. Each dialog-flag map is guarded by the monitor of its pending-action map;
     * MICROPHONE_DIALOGS uses its own monitor.
     */
    private static final Map<Activity, String> PENDING_NEARBY_ACTIONS = new WeakHashMap<>();
    private static final Map<Activity, Boolean> NEARBY_DIALOGS = new WeakHashMap<>();
    private static final Map<Activity, Boolean> MICROPHONE_DIALOGS = new WeakHashMap<>();
    private static final Map<Activity, CameraAction> PENDING_CAMERA_ACTIONS = new WeakHashMap<>();
    private static final Map<Activity, Boolean> CAMERA_DIALOGS = new WeakHashMap<>();

    /**
     * Consumes only the back key by returning true, so back cannot close a disclosure dialog while
     * other keys behave normally. Together with setCancelable(false) and no outside-touch cancel,
     * the dialog can close only through its two buttons.
     */
    private static final DialogInterface.OnKeyListener BLOCK_BACK_KEY =
            new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            };

    private AifPermissionCompliancePatch() {
    }

    /**
     * Invokes the activity's own no-argument method methodName once the nearby-device permissions
     * are held. An unusable activity or a null or empty name does nothing. While permissions are
     * missing, each call overwrites the pending name, but no second dialog opens while one is
     * showing. For example, calls with "scan" and then "connect" before the user answers leave
     * only "connect" to run after the grant.
     */
    public static void runNearbyDeviceAction(Activity activity, String methodName) {
        if (!isUsable(activity) || methodName == null || methodName.length() == 0) {
            return;
        }
        if (hasNearbyPermissions(activity)) {
            invokeActivityAction(activity, methodName);
            return;
        }
        // Storing the pending name and testing and setting the dialog flag under one lock makes
        // the check-and-set atomic, so two racing calls cannot both open a dialog.
        synchronized (PENDING_NEARBY_ACTIONS) {
            PENDING_NEARBY_ACTIONS.put(activity, methodName);
            if (Boolean.TRUE.equals(NEARBY_DIALOGS.get(activity))) {
                return;
            }
            NEARBY_DIALOGS.put(activity, Boolean.TRUE);
        }

        final boolean zh = isChineseUi(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(zh ? "附近设备权限使用说明" : "Nearby devices permission")
                .setMessage(zh
                        ? "权限名称：附近设备。用于搜索、连接您的智能指环，并同步指环采集的健康数据。仅在您主动点击搜索或连接设备后申请和使用，不会用于获取通讯录或其他附近设备信息。"
                        : "Permission: Nearby devices. Used to find and connect your smart ring and sync health data collected by it. It is requested only after you choose to find or connect a device, and is not used to access contacts or information from other nearby devices.")
                .setNegativeButton(zh ? "取消" : "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel drops only the pending action; the dialog flag is cleared by the
                        // dismiss listener, which AlertDialog fires after either button.
                        synchronized (PENDING_NEARBY_ACTIONS) {
                            PENDING_NEARBY_ACTIONS.remove(activity);
                        }
                    }
                })
                .setPositiveButton(zh ? "继续" : "Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Continue leaves the pending action parked; it is taken out again in
                        // requestNearbyPermissions or onRequestPermissionsResult.
                        requestNearbyPermissions(activity);
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(BLOCK_BACK_KEY);
        // Clearing the flag on dismiss lets the next call open a fresh dialog; without it the
        // activity could never see the disclosure again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                synchronized (PENDING_NEARBY_ACTIONS) {
                    NEARBY_DIALOGS.remove(activity);
                }
            }
        });
        // show() throws a RuntimeException when the activity window can no longer host a dialog.
        // Both entries are then removed so the stale flag does not suppress later dialogs and the
        // action is not run by a later result.
        try {
            dialog.show();
        } catch (RuntimeException e) {
            synchronized (PENDING_NEARBY_ACTIONS) {
                PENDING_NEARBY_ACTIONS.remove(activity);
                NEARBY_DIALOGS.remove(activity);
            }
        }
    }

    /**
     * Camera counterpart of runNearbyDeviceAction. Here the method is looked up on an arbitrary
     * target object, and purpose selects both the disclosure text and, for "feedback", rebinding
     * of the target at invoke time. Only the CAMERA permission is checked.
     */
    public static void runCameraAction(Activity activity, Object target, String methodName, final String purpose) {
        if (!isUsable(activity) || target == null || methodName == null || methodName.length() == 0) {
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "camera action already granted; purpose=" + purpose);
            invokeTargetAction(activity, target, methodName);
            return;
        }
        synchronized (PENDING_CAMERA_ACTIONS) {
            // A newer call replaces any earlier CameraAction for the activity, following the same
            // one-dialog-per-activity rule as the nearby flow.
            PENDING_CAMERA_ACTIONS.put(activity, new CameraAction(target, methodName, purpose));
            Log.i(TAG, "camera action pending; purpose=" + purpose + ", method=" + methodName);
            if (Boolean.TRUE.equals(CAMERA_DIALOGS.get(activity))) {
                return;
            }
            CAMERA_DIALOGS.put(activity, Boolean.TRUE);
        }
        final boolean zh = isChineseUi(activity);
        // The purpose chooses among the "feedback", "ai_photo" and "health_archive" texts. Any
        // other value, including null, falls through to the QR-scan text, because String.equals on
        // a null argument is false.
        final boolean feedback = "feedback".equals(purpose);
        final String message = zh
                ? (feedback
                ? "权限名称：相机。用于在“意见与反馈”中拍摄并上传反馈图片。仅在您主动点击“拍照”后申请和使用，不会在后台调用相机。"
                : "ai_photo".equals(purpose)
                ? "权限名称：相机。用于在 AI 咨询中拍摄并提交您主动选择的图片。仅在您主动点击“拍照”后申请和使用，不会在后台调用相机。"
                : "health_archive".equals(purpose)
                ? "权限名称：相机。用于拍摄并保存您主动添加到健康档案的图片。仅在您主动点击“拍照”后申请和使用，不会在后台调用相机。"
                : "权限名称：相机。用于在“亲友”功能中扫描亲友二维码并完成添加。仅在您主动点击“扫码添加”后申请和使用，不会在后台调用相机。")
                : (feedback
                ? "Permission: Camera. Used to take and upload a photo in Feedback. It is requested and used only after you choose Take photo, and is never accessed in the background."
                : "ai_photo".equals(purpose)
                ? "Permission: Camera. Used to take and submit a photo you choose in AI consultation. It is requested and used only after you choose Take photo, and is never accessed in the background."
                : "health_archive".equals(purpose)
                ? "Permission: Camera. Used to take and save a photo you add to your health archive. It is requested and used only after you choose Take photo, and is never accessed in the background."
                : "Permission: Camera. Used to scan a family or friend QR code and add that person. It is requested and used only after you choose Scan to add, and is never accessed in the background.");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(zh ? "相机权限使用说明" : "Camera permission")
                .setMessage(message)
                .setNegativeButton(zh ? "取消" : "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        synchronized (PENDING_CAMERA_ACTIONS) {
                            PENDING_CAMERA_ACTIONS.remove(activity);
                        }
                    }
                })
                .setPositiveButton(zh ? "继续" : "Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestCameraPermission(activity);
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(BLOCK_BACK_KEY);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                synchronized (PENDING_CAMERA_ACTIONS) {
                    CAMERA_DIALOGS.remove(activity);
                }
            }
        });
        try {
            dialog.show();
        } catch (RuntimeException e) {
            synchronized (PENDING_CAMERA_ACTIONS) {
                PENDING_CAMERA_ACTIONS.remove(activity);
                CAMERA_DIALOGS.remove(activity);
            }
        }
    }

    /**
     * Returns true for either of this class's request codes, meaning the result was consumed here,
     * and false otherwise so the caller can handle it. grantResults is read only for the camera
     * code.
     */
    public static boolean onRequestPermissionsResult(
            Activity activity, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_NEARBY_DEVICES) {
            String method;
            synchronized (PENDING_NEARBY_ACTIONS) {
                // Taking the pending name out before anything else means a nearby action runs at
                // most once per request and is dropped on denial. Permissions are then rechecked
                // with checkSelfPermission rather than grantResults, so every permission in the
                // set must be held.
                method = PENDING_NEARBY_ACTIONS.remove(activity);
            }
            if (isUsable(activity) && hasNearbyPermissions(activity) && method != null) {
                invokeActivityAction(activity, method);
            } else if (isUsable(activity)) {
                Toast.makeText(
                        activity,
                        isChineseUi(activity)
                                ? "未获得附近设备权限，无法搜索或连接指环"
                                : "Nearby devices permission is required to find or connect the ring",
                        Toast.LENGTH_LONG).show();
            }
            return true;
        }

        if (requestCode == REQUEST_CAMERA) {
            // Either the callback's first result or a fresh checkSelfPermission counts as granted.
            // Index 0 is enough because only CAMERA is requested, and the length check covers the
            // empty array the system delivers when a request is interrupted.
            boolean grantedResult = grantResults != null
                    && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean granted = isUsable(activity)
                    && activity.checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
            Log.i(TAG, "camera permission result; result=" + grantedResult
                    + ", check=" + granted
                    + ", focus=" + (isUsable(activity) && activity.hasWindowFocus()));
            if (grantedResult || granted) {
                resumeGrantedCameraAction(activity, "permission-result");
            } else if (isUsable(activity)) {
                // A denial does not drop the camera action at once. A watcher starting at attempt
                // 0 keeps polling, so a grant that arrives later still runs it, and the watcher
                // clears the action only after its focused-attempt limit.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new CameraPermissionWatcher(activity, 0), CameraPermissionWatcher.RETRY_DELAY_MS);
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the microphone disclosure and, on Continue, hands the permission request to the speech
     * helper. There is no pending map: the state lives in the session object, which is reset when
     * the activity is unusable or the user cancels. A repeat call while the dialog is showing
     * returns without touching the session.
     */
    public static void showMicrophonePermissionDisclosure(
            Activity activity, Object speechSession) {
        if (!isUsable(activity) || speechSession == null) {
            // With a null session the reset returns immediately, so only a usable-activity check
            // with a non-null session actually resets anything here.
            resetSpeechPermissionState(activity, speechSession);
            return;
        }
        synchronized (MICROPHONE_DIALOGS) {
            if (Boolean.TRUE.equals(MICROPHONE_DIALOGS.get(activity))) {
                return;
            }
            MICROPHONE_DIALOGS.put(activity, Boolean.TRUE);
        }

        final boolean zh = isChineseUi(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(zh ? "麦克风权限使用说明" : "Microphone permission")
                .setMessage(zh
                        ? "权限名称：麦克风。用于在 AI 咨询中录制您主动按住语音键时的语音，并在本机转换为文字。仅在您主动使用语音输入时启用。"
                        : "Permission: Microphone. Used to record speech while you deliberately hold the voice button in AI consultation and convert it to text on this device. It is used only for voice input you initiate.")
                .setNegativeButton(zh ? "取消" : "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears the session's pending and holding flags and resets the
                        // helper's UI, so voice input is not left waiting on a permission that
                        // will never be requested.
                        resetSpeechPermissionState(activity, speechSession);
                    }
                })
                .setPositiveButton(zh ? "继续" : "Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        invokeSpeechPermissionRequest(activity, speechSession);
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(BLOCK_BACK_KEY);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                synchronized (MICROPHONE_DIALOGS) {
                    MICROPHONE_DIALOGS.remove(activity);
                }
            }
        });
        try {
            dialog.show();
        } catch (RuntimeException e) {
            synchronized (MICROPHONE_DIALOGS) {
                MICROPHONE_DIALOGS.remove(activity);
            }
            // A failed show also resets the session, for the same reason as Cancel.
            resetSpeechPermissionState(activity, speechSession);
        }
    }

    /**
     * If every nearby permission was granted between showing the dialog and pressing Continue, the
     * parked action runs directly without a system request. Otherwise only the missing permissions
     * are requested. A request that throws drops the action silently, with no toast.
     */
    private static void requestNearbyPermissions(Activity activity) {
        if (!isUsable(activity)) {
            return;
        }
        List<String> missing = missingNearbyPermissions(activity);
        if (missing.isEmpty()) {
            String method;
            synchronized (PENDING_NEARBY_ACTIONS) {
                method = PENDING_NEARBY_ACTIONS.remove(activity);
            }
            if (method != null) {
                invokeActivityAction(activity, method);
            }
            return;
        }
        try {
            activity.requestPermissions(
                    missing.toArray(new String[missing.size()]), REQUEST_NEARBY_DEVICES);
        } catch (RuntimeException e) {
            synchronized (PENDING_NEARBY_ACTIONS) {
                PENDING_NEARBY_ACTIONS.remove(activity);
            }
        }
    }

    /**
     * True only when missingNearbyPermissions finds nothing to request for this API level.
     */
    private static boolean hasNearbyPermissions(Activity activity) {
        return missingNearbyPermissions(activity).isEmpty();
    }

    /**
     * Camera counterpart of requestNearbyPermissions. After requesting, it also schedules a
     * watcher 500 ms later at attempt 0, so the action can still run if the result callback never
     * arrives.
     */
    private static void requestCameraPermission(Activity activity) {
        if (!isUsable(activity)) {
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            final CameraAction action;
            synchronized (PENDING_CAMERA_ACTIONS) {
                action = PENDING_CAMERA_ACTIONS.remove(activity);
            }
            if (action != null) {
                invokeCameraAction(activity, action);
            }
            return;
        }
        try {
            Log.i(TAG, "requesting camera permission");
            activity.requestPermissions(
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            // Several watchers can end up polling at once, one from here and more from
            // onRequestPermissionsResult or resumePendingCameraAction. Only the first to reach
            // resumeGrantedCameraAction removes and runs the action; the rest find nothing
            // pending.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new CameraPermissionWatcher(activity, 0), 500);
        } catch (RuntimeException e) {
            clearPendingCameraAction(activity);
        }
    }

    /**
     * Public recheck of a parked camera action, logged with source "lifecycle". It reads the entry
     * without removing it: a grant schedules the action, and a missing grant starts another
     * watcher. With no parked action it does nothing.
     */
    public static void resumePendingCameraAction(final Activity activity) {
        if (!isUsable(activity)) {
            return;
        }
        final CameraAction action;
        synchronized (PENDING_CAMERA_ACTIONS) {
            action = PENDING_CAMERA_ACTIONS.get(activity);
        }
        if (action == null) {
            return;
        }
        boolean granted = activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        Log.i(TAG, "camera lifecycle resume; granted=" + granted
                + ", focus=" + activity.hasWindowFocus());
        if (granted) {
            resumeGrantedCameraAction(activity, "lifecycle");
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(
                    new CameraPermissionWatcher(activity, 0), CameraPermissionWatcher.RETRY_DELAY_MS);
        }
    }

    /**
     * Removing the entry under the lock makes this the single point where a camera action is
     * claimed, so the result, watcher and lifecycle paths cannot run it twice. The run is delayed
     * 250 ms on the main looper and skipped if the activity became unusable meanwhile; since the
     * entry is already removed, the action is then lost.
     */
    private static void resumeGrantedCameraAction(Activity activity, String source) {
        if (!isUsable(activity)) {
            return;
        }
        final CameraAction action;
        synchronized (PENDING_CAMERA_ACTIONS) {
            action = PENDING_CAMERA_ACTIONS.remove(activity);
        }
        if (action == null) {
            Log.i(TAG, "camera resume skipped without pending action; source=" + source);
            return;
        }
        Log.i(TAG, "camera action scheduled; source=" + source
                + ", purpose=" + action.purpose + ", method=" + action.method);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isUsable(activity)) {
                    return;
                }
                invokeCameraAction(activity, action);
            }
        }, 250L);
    }

    /** Drops the activity's pending camera action; called when the activity is destroyed. */
    public static void release(Activity activity) {
        clearPendingCameraAction(activity);
    }

    /**
     * Watchers pass null here once their weak reference has been cleared, and null is skipped.
     */
    private static void clearPendingCameraAction(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (PENDING_CAMERA_ACTIONS) {
            PENDING_CAMERA_ACTIONS.remove(activity);
        }
    }

    /**
     * On API 31 (S) and above both Bluetooth scan and connect are needed; below that, fine
     * location only. For example, on API 31 with connect already granted the result is
     * [BLUETOOTH_SCAN], which is exactly what gets requested.
     */
    private static List<String> missingNearbyPermissions(Activity activity) {
        ArrayList<String> missing = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addIfMissing(activity, missing, Manifest.permission.BLUETOOTH_SCAN);
            addIfMissing(activity, missing,
                    Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            addIfMissing(activity, missing, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return missing;
    }

    /**
     * Adds the permission only when it is not granted, so the list holds exactly what still needs
     * requesting.
     */
    private static void addIfMissing(
            Activity activity, List<String> missing, String permission) {
        if (activity.checkSelfPermission(permission)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(permission);
        }
    }

    /**
     * Nearby actions are always methods of the activity itself.
     */
    private static void invokeActivityAction(Activity activity, String methodName) {
        invokeTargetAction(activity, activity, methodName);
    }

    /**
     * For "feedback", the target is replaced by whatever AifFeedbackPatch.pickerFragment(activity)
     * returns at invoke time, looked up by reflection, so the call reaches the picker current now
     * rather than the one stored when the action was parked. A null result or any failure keeps
     * the stored target and logs a warning.
     */
    private static void invokeCameraAction(Activity activity, CameraAction action) {
        Object target = action.target;
        Log.i(TAG, "camera action invoking; purpose=" + action.purpose
                + ", method=" + action.method);
        if ("feedback".equals(action.purpose)) {
            try {
                Class<?> patch = Class.forName("com.example.ycblesdkdemo.AifFeedbackPatch");
                Method pickerMethod =
                        patch.getDeclaredMethod("pickerFragment", Activity.class);
                pickerMethod.setAccessible(true);
                Object picker = pickerMethod.invoke(null, activity);
                if (picker != null) {
                    Log.i(TAG, "feedback camera target rebound");
                    target = picker;
                }
            } catch (Throwable e) {
                Log.w(TAG, "Unable to rebind feedback image picker", e);
            }
        }
        invokeTargetAction(activity, target, action.method);
    }

    /**
     * getDeclaredMethod finds only a no-argument method declared directly on the target's runtime
     * class, not an inherited one; setAccessible allows private methods. Any Throwable, including
     * one thrown by the method itself and wrapped by invoke, is logged and produces a short toast.
     * An unusable activity skips the call silently.
     */
    private static void invokeTargetAction(
            Activity activity, Object target, String methodName) {
        if (!isUsable(activity)) {
            return;
        }
        try {
            Method method =
                    target.getClass().getDeclaredMethod(methodName);
            method.setAccessible(true);
            method.invoke(target);
            Log.i(TAG, "permission-gated action invoked; method=" + methodName);
        } catch (Throwable e) {
            Log.w(TAG, "Unable to invoke permission-gated action " + methodName, e);
            Toast.makeText(
                    activity,
                    isChineseUi(activity) ? "暂时无法执行此操作" : "Unable to perform this action",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the first declared method named requestAudioPermission with exactly two parameters and
     * calls it statically with the activity and the session. A missing method or any failure
     * resets the session instead of leaving it pending.
     */
    private static void invokeSpeechPermissionRequest(
            Activity activity, Object speechSession) {
        try {
            Class<?> speechPatch =
                    Class.forName("com.example.ycblesdkdemo.AifSpeechInputPatch");
            Method method = null;
            for (Method candidate
                    : speechPatch.getDeclaredMethods()) {
                if ("requestAudioPermission".equals(candidate.getName())
                        && candidate.getParameterTypes().length == 2) {
                    method = candidate;
                    break;
                }
            }
            if (method == null) {
                throw new NoSuchMethodException("requestAudioPermission");
            }
            method.setAccessible(true);
            method.invoke(null, activity, speechSession);
        } catch (Throwable e) {
            resetSpeechPermissionState(activity, speechSession);
        }
    }

    /**
     * The reset has two independent steps whose failures are ignored: clearing the
     * permissionPending and userHolding booleans declared on the session's own class, then calling
     * the helper's two-argument static resetUi. Because both fields are set in one try block, a
     * missing permissionPending field also leaves userHolding untouched. The activity may be null
     * here and is passed through unchanged.
     */
    private static void resetSpeechPermissionState(
            Activity activity, Object session) {
        if (session == null) {
            return;
        }
        try {
            Field pending = session.getClass().getDeclaredField("permissionPending");
            pending.setAccessible(true);
            pending.setBoolean(session, false);
            Field holding = session.getClass().getDeclaredField("userHolding");
            holding.setAccessible(true);
            holding.setBoolean(session, false);
        } catch (Throwable ignored) {
        }
        try {
            Class<?> speechPatch =
                    Class.forName("com.example.ycblesdkdemo.AifSpeechInputPatch");
            for (Method method : speechPatch.getDeclaredMethods()) {
                if ("resetUi".equals(method.getName())
                        && method.getParameterTypes().length == 2) {
                    method.setAccessible(true);
                    method.invoke(null, activity, session);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Three sources are tried in order. First, the activity's currentLanguage() result and its
     * String field code, treated as Chinese when it starts with "zh" ignoring case: "ZH-cn" gives
     * true and "en" gives false, and either answer returns without trying the fallbacks. Second,
     * the activity's own isChineseUi() Boolean. Third, the default locale.
     */
    private static boolean isChineseUi(Activity activity) {
        try {
            Method method =
                    activity.getClass().getDeclaredMethod("currentLanguage");
            method.setAccessible(true);
            Object language = method.invoke(activity);
            if (language != null) {
                Field code = language.getClass().getDeclaredField("code");
                code.setAccessible(true);
                Object value = code.get(language);
                if (value instanceof String) {
                    return ((String) value).toLowerCase(Locale.ROOT).startsWith("zh");
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            Method method =
                    activity.getClass().getDeclaredMethod("isChineseUi");
            method.setAccessible(true);
            Object value = method.invoke(activity);
            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            }
        } catch (Throwable ignored) {
        }
        // Reached only when neither reflective source produced a usable value, for example when
        // currentLanguage exists but code is not a String.
        String language = Locale.getDefault().getLanguage();
        return language != null && language.toLowerCase(Locale.ROOT).startsWith("zh");
    }

    /**
     * Checked again inside every callback because dialogs and delayed runnables can fire after the
     * activity has started finishing or has been destroyed.
     */
    private static boolean isUsable(Activity activity) {
        return activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    /** Polls for the camera grant in case the permission result callback does not arrive. */
    private static final class CameraPermissionWatcher implements Runnable {
        /**
         * Delay between polls once the first check has run.
         */
        private static final long RETRY_DELAY_MS = 250L;
        /**
         * Limit that counts only polls made while the window has focus; 40 polls of 250 ms each
         * give about 10 seconds.
         */
        private static final int MAX_ATTEMPTS = 40;

        /**
         * Weak so that runnables queued on the main looper do not keep a closed activity alive.
         */
        private final WeakReference<Activity> activityReference;
        /**
         * Number of focused polls so far; unfocused polls carry it forward unchanged.
         */
        private final int attempt;

        CameraPermissionWatcher(Activity activity, int attempt) {
            this.activityReference = new WeakReference<Activity>(activity);
            this.attempt = attempt;
        }

        @Override
        public void run() {
            // A collected or finishing activity ends polling and drops its action. For a cleared
            // reference, activity is null and the clear is skipped.
            Activity activity = activityReference.get();
            if (!isUsable(activity)) {
                clearPendingCameraAction(activity);
                return;
            }
            CameraAction action;
            synchronized (PENDING_CAMERA_ACTIONS) {
                action = PENDING_CAMERA_ACTIONS.get(activity);
            }
            // No pending action means another path already ran or cleared it, so the polling chain
            // stops here.
            if (action == null) {
                return;
            }
            boolean focused = activity.hasWindowFocus();
            boolean granted = activity.checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                Log.i(TAG, "camera grant observed by watcher; focus=" + focused
                        + ", attempt=" + attempt);
                resumeGrantedCameraAction(activity, "watcher");
            } else if (!focused) {
                new Handler(Looper.getMainLooper()).postDelayed(
                        new CameraPermissionWatcher(activity, attempt), RETRY_DELAY_MS);
            } else if (attempt >= MAX_ATTEMPTS) {
                clearPendingCameraAction(activity);
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(
                        new CameraPermissionWatcher(activity, attempt + 1),
                        RETRY_DELAY_MS);
            }
        }
    }

    /**
     * Holds what to run once the camera is granted. The target is held strongly and may be the
     * activity itself or one of its fragments, so the entry is removed by release at destroy.
     */
    private static final class CameraAction {
        final Object target;
        /**
         * Name of a no-argument method looked up on the target at invoke time.
         */
        final String method;
        /**
         * Selects the disclosure text and the feedback rebinding, and is included in the log
         * lines.
         */
        final String purpose;

        CameraAction(Object target, String method, String purpose) {
            this.target = target;
            this.method = method;
            this.purpose = purpose;
        }
    }
}
