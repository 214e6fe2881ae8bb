/*
 * Turns a view into a press-and-hold microphone key that records 16 kHz mono audio, transcribes it
 * on the device with a sherpa-onnx streaming recognizer, and appends the text to the activity's
 * input field. Touch events drive per-activity Session state, and each press bumps the session
 * epoch. A capture task runs on the single ENGINE thread, reading and decoding audio until the
 * press ends, then posts its result back to the main thread, where results from stale epochs are
 * dropped. One recognizer is shared by all sessions: prepareModel loads it on ENGINE,
 * activeCaptures counts captures using it, and MODEL_UNLOAD frees it after 90 idle seconds.
 */
package com.example.ycblesdkdemo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OnlineModelConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizerResult;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.OnlineZipformer2CtcModelConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AifSpeechInputPatch {
    private static final String TAG = "AifSpeech";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * carrying it.
     */
    private static final int PERMISSION_REQUEST = 7021;
    private static final int SAMPLE_RATE = 16000;
    /**
     * Byte floor for both the AudioRecord buffer and the read chunk, used when the platform
     * minimum is smaller.
     */
    private static final int MIN_BUFFER_BYTES = 8 * 1024;
    /**
     * Upper bound on decode calls in one decodeReady pass.
     */
    private static final int MAX_DECODE_STEPS = 256;
    private static final String MODEL_PATH = "aif_sherpa/model.int8.onnx";
    private static final String TOKENS_PATH = "aif_sherpa/tokens.txt";
    private static final String ITN_PATH = "aif_sherpa/itn_zh_number.fst";
    /**
     * Idle delay before the shared recognizer is released; any later prepareModel call cancels a
     * pending release.
     */
    private static final long MODEL_IDLE_UNLOAD_MS = 90_000L;

    /**
     * Main-thread handler that carries UI updates, result delivery and the unload timer.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so model loading, captures and unloading run one after another; a
     * running capture holds the thread until its press ends.
     */
    private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor();
    /**
     * A session's views hold their activity, so the entry goes only through release, which the
     * activity calls when it is destroyed; every access happens on the main thread.
     */
    private static final Map<Activity, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Guards sharedRecognizer, modelLoading, modelError and activeCaptures together, so a capture
     * cannot take the recognizer while the unload task is clearing it.
     */
    private static final Object MODEL_LOCK = new Object();

    private static volatile OnlineRecognizer sharedRecognizer;
    private static volatile boolean modelLoading;
    private static volatile String modelError;
    /**
     * Number of captures currently holding the shared recognizer; the unload task skips its work
     * while this is above zero.
     */
    private static int activeCaptures;

    /**
     * Posted to MAIN with a delay, then hops to ENGINE so it queues behind any capture or load;
     * the check-and-clear happens under MODEL_LOCK, and the native release happens outside it.
     */
    private static final Runnable MODEL_UNLOAD = new Runnable() {
        @Override public void run() {
            ENGINE.execute(new Runnable() {
                @Override public void run() {
                    OnlineRecognizer old = null;
                    synchronized (MODEL_LOCK) {
                        if (activeCaptures == 0 && sharedRecognizer != null) {
                            old = sharedRecognizer;
                            sharedRecognizer = null;
                        }
                    }
                    if (old != null) {
                        try {
                            old.release();
                            Log.d(TAG, "sherpa model released after idle");
                        } catch (Throwable e) {
                            Log.w(TAG, "sherpa model release failed", e);
                        }
                    }
                }
            });
        }
    };

    private AifSpeechInputPatch() {}

    /**
     * With holdToTalk set, the view becomes a press-and-hold control and the model starts
     * loading early; otherwise a tap only opens the editor. Either way, earlier listeners of the
     * other kind are cleared so the two modes never stack.
     */
    public static void bind(final Activity activity, View voiceView, boolean holdToTalk) {
        if (activity == null || voiceView == null) return;
        final Session session = session(activity);
        if (holdToTalk) {
            // Remembered so updateVoiceView can show the recording state on this key.
            session.latestVoiceView = voiceView;
            // Loading starts at bind time, so the first press is less likely to find the model
            // missing.
            prepareModel(activity.getApplicationContext());
        }
        voiceView.setClickable(true);
        voiceView.setFocusable(true);
        voiceView.setLongClickable(false);
        if (!holdToTalk) {
            CommercialI18n.setContentDescription(voiceView, "打开语音输入");
            voiceView.setOnTouchListener(null);
            voiceView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { openEditor(activity); }
            });
            return;
        }
        CommercialI18n.setContentDescription(voiceView, "按住说话，松开转文字");
        voiceView.setOnClickListener(null);
        // Every event is consumed, including moves, so the view never fires a click and the press
        // ends only on up or cancel.
        voiceView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event == null) return false;
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                    // Keeps scrolling ancestors from taking over the gesture, which would send
                    // ACTION_CANCEL and end the recording early.
                    blockParentIntercept(v, true);
                    beginHold(activity, v);
                    return true;
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                    blockParentIntercept(v, false);
                    endHold(activity);
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * Walks at most 8 ancestors upward; a failure at any parent is ignored and the walk continues.
     */
    private static void blockParentIntercept(View v, boolean disallow) {
        if (v == null) return;
        ViewParent parent = v.getParent();
        for (int i = 0; parent != null && i < 8; i++) {
            try { parent.requestDisallowInterceptTouchEvent(disallow); } catch (Throwable ignored) {}
            parent = parent.getParent();
        }
    }

    public static boolean onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        // Other request codes return false so the host can handle them.
        if (requestCode != PERMISSION_REQUEST) return false;
        Session session = session(activity);
        session.permissionPending = false;
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            resetUi(activity, session);
            toast(activity, "需要麦克风权限才能使用语音输入");
            return true;
        }
        // If the finger is still down when the permission answer arrives, capture starts at once;
        // otherwise the press has already ended and the user is asked to press again.
        if (session.userHolding) {
            prepareModel(activity.getApplicationContext());
            startCaptureIfReady(activity, session);
        } else {
            resetUi(activity, session);
            toast(activity, "麦克风权限已开启，请再次按住说话");
        }
        return true;
    }

    /**
     * Always returns false; no activity result is handled here.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Removes the session, stops its recording, and restarts the idle timer, so the model is freed
     * 90 seconds later unless prepareModel runs again.
     */
    public static void release(Activity activity) {
        Session session = SESSIONS.remove(activity);
        if (session != null) cancelSession(activity, session);
        scheduleModelUnload();
    }

    public static void cancel(Activity activity) {
        Session session = SESSIONS.get(activity);
        if (session != null) cancelSession(activity, session);
    }

    /**
     * Setting cancelled makes the capture loop exit without a transcript. Bumping epoch sends the
     * capture's posted result into the stale branch, where startCaptureIfReady returns at once
     * because userHolding is false.
     */
    private static void cancelSession(Activity activity, Session session) {
        session.cancelled = true;
        session.userHolding = false;
        session.epoch++;
        stopRecorder(session);
        resetUi(activity, session);
    }

    /**
     * Calls AifAiConsultPatch.openForCurrentPage by reflection; when the Runnable passed along is
     * run, it preloads the model and sets the hold-to-talk hint.
     */
    private static void openEditor(final Activity activity) {
        try {
            Class<?> control = Class.forName("com.example.ycblesdkdemo.AifAiConsultPatch");
            Method open = control.getDeclaredMethod("openForCurrentPage", Activity.class, Runnable.class);
            open.setAccessible(true);
            open.invoke(null, activity, new Runnable() {
                @Override public void run() {
                    prepareModel(activity.getApplicationContext());
                    setHint(activity, "请按住左侧语音键说话，松开后转文字");
                }
            });
        } catch (Throwable e) {
            Log.w(TAG, "open voice editor failed", e);
            toast(activity, "语音输入框未就绪，请稍后再试");
        }
    }

    private static void beginHold(final Activity activity, View voiceView) {
        if (activity == null || activity.isFinishing()) return;
        final Session session = session(activity);
        // A second ACTION_DOWN while already holding is ignored, so the epoch does not move.
        if (session.userHolding) return;
        // The new epoch marks all work queued for earlier presses as stale.
        session.epoch++;
        session.userHolding = true;
        session.cancelled = false;
        session.lastPartial = null;
        session.failureText = null;
        if (voiceView != null) session.latestVoiceView = voiceView;

        // Stops any recorder still running from an earlier press, which also ends that capture's
        // blocking read.
        stopRecorder(session);
        updateVoiceView(session, true);
        setHint(activity, "正在录音，松开后转文字...");

        if (!hasAudioPermission(activity)) {
            // permissionPending keeps repeated presses from showing the disclosure again while a
            // request is outstanding.
            if (!session.permissionPending) {
                session.permissionPending = true;
                AifPermissionCompliancePatch.showMicrophonePermissionDisclosure(activity, session);
            }
            return;
        }

        prepareModel(activity.getApplicationContext());
        startCaptureIfReady(activity, session);
    }

    private static void endHold(Activity activity) {
        Session session = SESSIONS.get(activity);
        if (session == null || !session.userHolding) return;
        session.userHolding = false;
        updateVoiceView(session, false);

        // While a permission request is outstanding the UI is left as is;
        // onRequestPermissionsResult resets it.
        if (session.permissionPending) return;
        // No capture was started, so the reason is reported: the model is still loading, the load
        // failed, or there is nothing to report.
        if (!session.recording && !session.captureQueued) {
            if (modelLoading) {
                resetUi(activity, session);
                toast(activity, "离线语音首次初始化中，请稍后再按住说话");
                return;
            }
            if (!TextUtils.isEmpty(modelError)) {
                resetUi(activity, session);
                toast(activity, modelError);
                return;
            }
            resetUi(activity, session);
            return;
        }
        // Stopping the recorder unblocks the engine thread's read; because userHolding is now
        // false, the loop ends and the final decode runs.
        setHint(activity, "正在转换文字...");
        stopRecorder(session);
    }

    /**
     * Returns without effect when the key was released, a capture is running or queued, or the
     * activity is finishing, so the load callback and stale-result paths can call it again freely.
     */
    private static void startCaptureIfReady(final Activity activity, final Session session) {
        if (activity == null || activity.isFinishing() || !session.userHolding
                || session.recording || session.captureQueued) return;
        synchronized (MODEL_LOCK) {
            // With no model yet, only the hint changes; when loading finishes, prepareModel's
            // main-thread callback calls this again for each session still held.
            if (sharedRecognizer == null) {
                setHint(activity, "正在准备离线语音，请继续按住...");
                return;
            }
        }
        // captureQueued covers the gap until runCapture sets recording, so a second call cannot
        // queue a second capture.
        session.captureQueued = true;
        // runCapture compares against this epoch to tell whether its press is still current.
        final int epoch = session.epoch;
        ENGINE.execute(new Runnable() {
            @Override public void run() { runCapture(activity, session, epoch); }
        });
    }

    /**
     * Runs on ENGINE. It takes a slot in activeCaptures under the lock, records until the press
     * ends, and finishes the stream. It then merges the final text with the last partial and
     * releases the recorder, stream and slot before posting the outcome to the main thread.
     */
    private static void runCapture(final Activity activity, final Session session, final int epoch) {
        OnlineRecognizer recognizer = null;
        synchronized (MODEL_LOCK) {
            recognizer = sharedRecognizer;
            if (recognizer != null) {
                activeCaptures++;
                session.engineActive = true;
            }
        }
        // The press may have ended or been replaced while this task waited in the queue; any slot
        // taken above is given back before returning.
        if (recognizer == null || session.epoch != epoch || !session.userHolding) {
            session.captureQueued = false;
            releaseActiveSlot(session);
            postResetIfCurrent(activity, session, epoch);
            return;
        }

        OnlineStream stream = null;
        AudioRecord recorder = null;
        String transcript = null;
        String failure = null;
        try {
            stream = recognizer.createStream("");
            recorder = createRecorder();
            if (recorder == null) throw new IllegalStateException("AudioRecord is not initialized");
            // Stored on the session so stopRecorder on the main thread can stop this recorder when
            // the key is released.
            session.stream = stream;
            session.recorder = recorder;
            recorder.startRecording();
            // startRecording can leave the recorder idle without throwing; the state check sends
            // that case down the failure path.
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("microphone did not enter recording state");
            }
            session.recording = true;
            session.captureQueued = false;
            MAIN.post(new Runnable() {
                @Override public void run() {
                    if (session.epoch == epoch && session.userHolding) {
                        setHint(activity, "正在录音，松开后转文字...");
                    }
                }
            });

            // With the 8192-byte floor, the read buffer is 4096 shorts, so each read carries about
            // 256 ms of audio at 16 kHz.
            int minBuffer = Math.max(MIN_BUFFER_BYTES, AudioRecord.getMinBufferSize(
                    SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            short[] shorts = new short[Math.max(1024, minBuffer / 2)];
            while (session.epoch == epoch && session.userHolding && !session.cancelled) {
                int read = recorder.read(shorts, 0, shorts.length);
                if (read > 0) {
                    float[] samples = new float[read];
                    // Dividing 16-bit PCM values by 32768 scales them into [-1, 1).
                    for (int i = 0; i < read; i++) samples[i] = shorts[i] / 32768.0f;
                    stream.acceptWaveform(samples, SAMPLE_RATE);
                    decodeReady(recognizer, stream);
                    OnlineRecognizerResult partial = recognizer.getResult(stream);
                    if (partial != null && !TextUtils.isEmpty(partial.getText())) {
                        // The latest non-empty partial is kept, so the final text can fall back on
                        // it if the final result comes back empty.
                        session.lastPartial = normalizeTranscript(partial.getText());
                    }
                } else if (session.userHolding && read != AudioRecord.ERROR_INVALID_OPERATION) {
                    // An invalid-operation result is expected once the recorder is stopped on release.
                    throw new IllegalStateException("microphone read failed: " + read);
                }
            }

            // Cancelled or superseded captures skip final decoding, leaving transcript null.
            if (session.epoch == epoch && !session.cancelled) {
                // inputFinished lets the recognizer flush buffered frames, so the last words are
                // decoded.
                stream.inputFinished();
                decodeReady(recognizer, stream);
                OnlineRecognizerResult result = recognizer.getResult(stream);
                transcript = result == null ? null : normalizeTranscript(result.getText());
                transcript = mergeTranscript(transcript, session.lastPartial);
            }
        } catch (Throwable e) {
            Log.e(TAG, "offline capture failed", e);
            // Only a current, uncancelled capture reports an error; a stale one fails silently.
            if (session.epoch == epoch && !session.cancelled) {
                failure = "离线语音启动失败，请确认麦克风未被其他应用占用";
            }
        } finally {
            session.recording = false;
            session.captureQueued = false;
            session.recorder = null;
            session.stream = null;
            releaseRecorder(recorder);
            if (stream != null) {
                try { stream.release(); } catch (Throwable ignored) {}
            }
            releaseActiveSlot(session);
            // Restarts the idle timer from the end of this capture.
            scheduleModelUnload();
        }
        final String finalTranscript = transcript;
        final String finalFailure = failure;
        // A result that arrives after a newer press has started is dropped, so it can never
        // overwrite the newer press's UI; that press, which could not start while this capture
        // ran, starts its capture now.
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (session.epoch != epoch) {
                    startCaptureIfReady(activity, session);
                    return;
                }
                if (!TextUtils.isEmpty(finalFailure)) {
                    resetUi(activity, session);
                    toast(activity, finalFailure);
                } else {
                    finishTranscript(activity, session, finalTranscript);
                }
            }
        });
    }

    /**
     * Decodes while the stream has enough frames, stopping after 256 steps; leftover frames are
     * decoded on the next call.
     */
    private static void decodeReady(OnlineRecognizer recognizer, OnlineStream stream) {
        for (int i = 0; i < MAX_DECODE_STEPS && recognizer.isReady(stream); i++) {
            recognizer.decode(stream);
        }
    }

    /**
     * Tries VOICE_RECOGNITION, then MIC, and returns the first recorder that reaches
     * STATE_INITIALIZED. A recorder that fails to initialize is released before the next source is
     * tried, and null is returned if both fail.
     */
    private static AudioRecord createRecorder() {
        int minBuffer = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Twice the platform minimum but never under 8192 bytes, and an error or zero minimum
        // falls back to 8192; for example, a minimum of 1280 gives 2560, raised to 8192.
        int bufferSize = Math.max(MIN_BUFFER_BYTES, minBuffer > 0 ? minBuffer * 2 : MIN_BUFFER_BYTES);
        int[] sources = new int[] {
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC
        };
        for (int source : sources) {
            AudioRecord recorder = null;
            try {
                recorder = new AudioRecord(source, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    Log.d(TAG, "AudioRecord source=" + source + " buffer=" + bufferSize);
                    return recorder;
                }
            } catch (Throwable e) {
                Log.w(TAG, "AudioRecord source unavailable=" + source, e);
            }
            releaseRecorder(recorder);
        }
        return null;
    }

    /**
     * Only stops the recorder; releasing it is left to the capture's finally block.
     */
    private static void stopRecorder(Session session) {
        AudioRecord recorder = session == null ? null : session.recorder;
        try {
            if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * stop and release are guarded separately, so a failing stop still lets release run.
     */
    private static void releaseRecorder(AudioRecord recorder) {
        if (recorder == null) return;
        try {
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) recorder.stop();
        } catch (Throwable ignored) {}
        try { recorder.release(); } catch (Throwable ignored) {}
    }

    /**
     * Each call first cancels a pending unload, even when the model is already loaded.
     * modelLoading turns further calls into no-ops until the current load finishes.
     */
    private static void prepareModel(final Context context) {
        if (context == null) return;
        synchronized (MODEL_LOCK) {
            MAIN.removeCallbacks(MODEL_UNLOAD);
            if (sharedRecognizer != null || modelLoading) return;
            modelLoading = true;
            modelError = null;
        }
        final Context app = context.getApplicationContext();
        ENGINE.execute(new Runnable() {
            @Override public void run() {
                OnlineRecognizer recognizer = null;
                String error = null;
                try {
                    recognizer = createRecognizer(app);
                    Log.d(TAG, "sherpa model ready");
                } catch (Throwable e) {
                    Log.e(TAG, "sherpa model initialization failed", e);
                    error = "离线语音初始化失败，请重新打开应用后再试";
                }
                final OnlineRecognizer ready = recognizer;
                final String failure = error;
                synchronized (MODEL_LOCK) {
                    // On failure, sharedRecognizer becomes null and modelError holds the message
                    // that endHold and the loop below show.
                    sharedRecognizer = recognizer;
                    modelError = failure;
                    modelLoading = false;
                }
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        ArrayList<Map.Entry<Activity, Session>> items =
                                new ArrayList<Map.Entry<Activity, Session>>(SESSIONS.entrySet());
                        // Held sessions start capturing on success or are reset with the error on
                        // failure; sessions not held are left alone.
                        for (Map.Entry<Activity, Session> item : items) {
                            Activity activity = item.getKey();
                            Session session = item.getValue();
                            if (activity == null || session == null || activity.isFinishing()) continue;
                            if (ready != null && session.userHolding) {
                                startCaptureIfReady(activity, session);
                            } else if (ready == null && session.userHolding) {
                                resetUi(activity, session);
                                toast(activity, modelError);
                            }
                        }
                        // The idle timer starts right after loading, so a model preloaded by bind
                        // or the editor is freed if no press comes within 90 seconds.
                        scheduleModelUnload();
                    }
                });
            }
        });
    }

    /**
     * Builds a streaming zipformer2 CTC recognizer from asset paths read through the AssetManager;
     * with endpointing off, a stream ends only when inputFinished is called.
     */
    private static OnlineRecognizer createRecognizer(Context context) {
        FeatureConfig feat = new FeatureConfig();
        feat.setSampleRate(SAMPLE_RATE);
        feat.setFeatureDim(80);
        feat.setDither(0f);

        OnlineZipformer2CtcModelConfig zipformer = new OnlineZipformer2CtcModelConfig();
        zipformer.setModel(MODEL_PATH);

        OnlineModelConfig model = new OnlineModelConfig();
        model.setZipformer2Ctc(zipformer);
        model.setTokens(TOKENS_PATH);
        model.setNumThreads(2);
        model.setDebug(false);
        model.setProvider("cpu");

        OnlineRecognizerConfig config = new OnlineRecognizerConfig();
        config.setFeatConfig(feat);
        config.setModelConfig(model);
        config.setEnableEndpoint(false);
        config.setDecodingMethod("greedy_search");
        config.setMaxActivePaths(4);
        // The rule FST at ITN_PATH is applied to recognized text.
        config.setRuleFsts(ITN_PATH);
        return new OnlineRecognizer(context.getAssets(), config);
    }

    private static void finishTranscript(Activity activity, Session session, String transcript) {
        // Merging with lastPartial lets a capture whose final result was empty still write what
        // was heard live.
        transcript = normalizeTranscript(mergeTranscript(transcript, session.lastPartial));
        if (TextUtils.isEmpty(transcript)) {
            resetUi(activity, session);
            toast(activity, "没有识别到语音，请靠近麦克风再试一次");
            return;
        }

        EditText edit = currentEdit(activity);
        if (edit == null) edit = session.edit;
        if (edit == null) {
            resetUi(activity, session);
            toast(activity, "语音结果无法写入输入框");
            return;
        }

        // The new text goes after the trimmed existing text with one space; for example, "hello "
        // plus "world" becomes "hello world".
        String old = edit.getText() == null ? "" : edit.getText().toString().trim();
        String merged = TextUtils.isEmpty(old) ? transcript : old + " " + transcript;
        CommercialI18n.setText(edit, merged);
        // The caret moves to the end so typing continues after the inserted text.
        edit.setSelection(edit.length());
        edit.requestFocus();
        resetUi(activity, session);
        Log.d(TAG, "offline transcript applied length=" + transcript.length());
    }

    /**
     * When one text contains the other, the longer one is returned; otherwise they are joined with
     * a space. For example, ("ab","abc") gives "abc", ("abc","b") gives "abc", and ("ab","cd")
     * gives "ab cd". If one side is empty the other is returned, and if both are empty the result
     * is null.
     */
    private static String mergeTranscript(String offline, String partial) {
        offline = normalizeTranscript(offline);
        partial = normalizeTranscript(partial);
        if (TextUtils.isEmpty(offline)) return partial;
        if (TextUtils.isEmpty(partial) || offline.contains(partial)) return offline;
        if (partial.contains(offline)) return partial;
        return offline + " " + partial;
    }

    /**
     * Trims, collapses whitespace runs to one space, then drops spaces between two CJK ideographs;
     * for example, " 你 好  ok " becomes "你好 ok". Blank input returns null, never an empty string.
     */
    private static String normalizeTranscript(String text) {
        if (TextUtils.isEmpty(text)) return null;
        String clean = text.trim().replaceAll("\\s+", " ");
        if (clean.length() == 0) return null;
        StringBuilder out = new StringBuilder(clean.length());
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            if (c == ' ' && i > 0 && i + 1 < clean.length()) {
                char prev = clean.charAt(i - 1);
                char next = clean.charAt(i + 1);
                if (isCjk(prev) && isCjk(next)) continue;
            }
            out.append(c);
        }
        String result = out.toString().trim();
        return result.length() == 0 ? null : result;
    }

    private static boolean isCjk(char c) {
        // Covers CJK Unified Ideographs Extension A and the base block; spaces next to other
        // scripts are kept.
        return (c >= 0x3400 && c <= 0x4DBF) || (c >= 0x4E00 && c <= 0x9FFF);
    }

    /**
     * Only a session that took a slot gives one back, and only once, because engineActive is
     * cleared first; the count never drops below zero.
     */
    private static void releaseActiveSlot(Session session) {
        if (session == null || !session.engineActive) return;
        session.engineActive = false;
        synchronized (MODEL_LOCK) {
            if (activeCaptures > 0) activeCaptures--;
        }
    }

    /**
     * Replaces any pending unload, so the 90-second delay counts from the latest call.
     */
    private static void scheduleModelUnload() {
        MAIN.removeCallbacks(MODEL_UNLOAD);
        MAIN.postDelayed(MODEL_UNLOAD, MODEL_IDLE_UNLOAD_MS);
    }

    /** A newer press that found this capture still running gets its own capture now. */
    private static void postResetIfCurrent(final Activity activity, final Session session, final int epoch) {
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (session.epoch == epoch) resetUi(activity, session);
                else startCaptureIfReady(activity, session);
            }
        });
    }

    /**
     * Clears the press state and restores the idle hint, which differs when an image is waiting to
     * be sent.
     */
    private static void resetUi(Activity activity, Session session) {
        if (session != null) {
            session.userHolding = false;
            session.cancelled = false;
            session.captureQueued = false;
            session.lastPartial = null;
            updateVoiceView(session, false);
        }
        setHint(activity, pendingImage(activity) ? "已添加图片，请输入问题后发送" : "输入或按住说话");
    }

    private static void updateVoiceView(Session session, boolean active) {
        if (session == null || session.latestVoiceView == null) return;
        session.latestVoiceView.setActivated(active);
        session.latestVoiceView.setAlpha(active ? 0.55f : 1.0f);
        CommercialI18n.setContentDescription(session.latestVoiceView, active ? "正在录音，松开转文字" : "按住说话，松开转文字");
    }

    /**
     * The hint goes only to the field found by currentEdit; if none is found, nothing happens.
     */
    private static void setHint(Activity activity, String value) {
        EditText edit = currentEdit(activity);
        if (edit != null) CommercialI18n.setHint(edit, value);
    }

    private static EditText currentEdit(Activity activity) {
        Object value = getField(activity, "aiFamInputEdit");
        return value instanceof EditText ? (EditText) value : null;
    }

    private static boolean pendingImage(Activity activity) {
        return getField(activity, "aiFamPendingImageUri") != null;
    }

    /**
     * Reads a field declared on the activity's own class by reflection; inherited fields are not
     * found, and any failure returns null.
     */
    private static Object getField(Activity activity, String name) {
        if (activity == null) return null;
        try {
            Field field = activity.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Failures, including a missing input service, are swallowed.
     */
    private static void hideKeyboard(Activity activity, View focus) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && focus != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        } catch (Throwable ignored) {}
    }

    private static boolean hasAudioPermission(Activity activity) {
        return activity != null && activity.getPackageManager().checkPermission(
                Manifest.permission.RECORD_AUDIO, activity.getPackageName()) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result returns through onRequestPermissionsResult with PERMISSION_REQUEST. If the
     * reflective call throws, the pending flag is cleared and the UI reset, so the next press can
     * ask again.
     */
    private static void requestAudioPermission(Activity activity, Session session) {
        try {
            Method request = Activity.class.getMethod("requestPermissions", String[].class, int.class);
            request.invoke(activity, new String[] { Manifest.permission.RECORD_AUDIO }, PERMISSION_REQUEST);
        } catch (Throwable e) {
            session.permissionPending = false;
            resetUi(activity, session);
            toast(activity, "无法请求麦克风权限");
        }
    }

    /**
     * Creates the activity's session on first use and reuses it afterward.
     */
    private static Session session(Activity activity) {
        Session session = SESSIONS.get(activity);
        if (session == null) {
            session = new Session();
            SESSIONS.put(activity, session);
        }
        return session;
    }

    /**
     * Skips finishing activities and empty text, so a null modelError shows nothing.
     */
    private static void toast(Activity activity, String text) {
        if (activity != null && !activity.isFinishing() && !TextUtils.isEmpty(text)) {
            CommercialI18n.makeToast(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Per-activity press state; the volatile fields are the ones the ENGINE thread reads while the
     * main thread may change them.
     */
    private static final class Session {
        /**
         * Incremented by each press and each cancel; work tagged with an older value is treated as
         * stale.
         */
        int epoch;
        /**
         * True while this session holds a slot in activeCaptures.
         */
        boolean engineActive;
        volatile boolean userHolding;
        boolean permissionPending;
        volatile boolean captureQueued;
        volatile boolean recording;
        volatile boolean cancelled;
        volatile OnlineStream stream;
        volatile AudioRecord recorder;
        View latestVoiceView;
        /**
         * Fallback target for finishTranscript when the activity's field cannot be read.
         */
        EditText edit;
        String lastPartial;
        String failureText;
    }
}
