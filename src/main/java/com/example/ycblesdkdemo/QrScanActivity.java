package com.example.ycblesdkdemo;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

/** The "scan to add family" screen: the zxing scanner with the app's window and back button. */
public class QrScanActivity extends CaptureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // prepareScanner runs before super.onCreate and decorateScanner after it, once the capture
        // layout has been set.
        AifQrAvatarPatch.prepareScanner(this);
        super.onCreate(savedInstanceState);
        AifQrAvatarPatch.decorateScanner(this);
    }
}
