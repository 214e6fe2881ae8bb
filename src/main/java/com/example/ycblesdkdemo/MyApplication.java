/*
 * Sets up the app process: diagnostics and localization are installed in every process, and
 * everything else runs only in the main process, whose name equals the package name. In the main
 * process it publishes the static instance, starts the YCBT client and registers a listener for
 * data the device pushes, initializes the Realsil core and DFU libraries, opens the upload queue,
 * and may start the hourly sync service. Each step has its own try block, so a RuntimeException or
 * LinkageError in one step is recorded under its own key and the later steps still run.
 */
package com.example.ycblesdkdemo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.realsil.sdk.core.RtkConfigure;
import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.dfu.RtkDfu;
import com.lanrovio.ycbtsdk.YCBTClient;
import com.lanrovio.ycbtsdk.response.BleDeviceToAppDataResponse;

import java.util.HashMap;

public class MyApplication extends Application {
    /**
     * Stays null in secondary processes and until onCreate passes the process check.
     */
    private static volatile MyApplication instance;
    /**
     * Only logs the push type and entry count; a null map is skipped.
     */
    private final BleDeviceToAppDataResponse toAppDataResponse = new BleDeviceToAppDataResponse() {
        @Override
        public void onDataResponse(int code, HashMap resultMap) {
            if (resultMap != null) {
                Log.d("RingApp", "Device push type=" + code + " entries=" + resultMap.size());
            }
        }
    };

    /**
     * Returns null outside the main process or before onCreate has set the instance.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AifStabilityDiagnostics.install(this);
        try {
            CommercialI18n.install(this);
        } catch (RuntimeException | LinkageError error) {
            AifStabilityDiagnostics.recordFailure("commercial_i18n_init", error);
        }
        String processName = getCurProcessName(this);
        // Secondary processes stop here, so no device SDK or service is started in them.
        if (!this.getPackageName().equals(processName)) {
            return;
        }
        instance = this;
        AifStabilityDiagnostics.recordPreviousExitAsync(this);
        try {
            YCBTClient.initClient(this, true);
            YCBTClient.deviceToApp(toAppDataResponse);
        } catch (RuntimeException | LinkageError error) {
            AifStabilityDiagnostics.recordFailure("ycbt_init", error);
        }
        try {
            RtkCore.initialize(this, new RtkConfigure.Builder()
                    .debugEnabled(true)
                    .printLog(true)
                    .logTag("OTA")
                    .build());
        } catch (RuntimeException | LinkageError error) {
            AifStabilityDiagnostics.recordFailure("rtk_core_init", error);
        }
        try {
            RtkDfu.initialize(this, true);
        } catch (RuntimeException | LinkageError error) {
            AifStabilityDiagnostics.recordFailure("rtk_dfu_init", error);
        }
        try {
            UploadQueueRepository.get(this);
        } catch (RuntimeException | LinkageError error) {
            AifStabilityDiagnostics.recordFailure("upload_queue_init", error);
        }
        ensureHourlySyncService();
    }

    private void ensureHourlySyncService() {
        // A missing loggedIn flag counts as false, so the service starts only after an explicit
        // login.
        if (!AppPrefs.of(this).getBoolean("loggedIn", false)) return;
        try {
            Intent intent = new Intent(this, RingHourlySyncService.class);
            // From Android 8.0 (API 26), a foreground service start is used, and the started
            // service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(this, intent);
            } else {
                startService(intent);
            }
        } catch (RuntimeException | LinkageError error) {
            AifStabilityDiagnostics.recordFailure("hourly_service_bootstrap", error);
        }
    }

    private String getCurProcessName(Context context) {
        return AifStabilityDiagnostics.getProcessName(context);
    }
}
