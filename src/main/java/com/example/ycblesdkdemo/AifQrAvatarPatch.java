/*
 * Supports two screens driven by a host activity: a scanner, which prepareScanner locks to
 * portrait with black system bars and decorateScanner overlays with a round back control below the
 * status bar, and an avatar cropper. showAvatarCrop opens a full-screen dialog with a spinner,
 * decodes the picked image on a background thread, then on the UI thread swaps in a CropView page
 * with cancel and confirm buttons. Confirm renders the crop square to a 512x512 JPEG in
 * app-private storage and passes its file URI to the activity by reflection. A dismissal without a
 * successful confirm reports cancellation, and the decoded bitmap is recycled on every dismissal.
 */
package com.example.ycblesdkdemo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

public final class AifQrAvatarPatch {
    /**
     * Fill colour of primary buttons; secondary buttons use a light grey with an outline instead.
     */
    private static final int GREEN = Color.rgb(45, 192, 126);

    private AifQrAvatarPatch() {
    }

    /**
     * Any Throwable is swallowed, so a window that rejects one call just skips the remaining
     * changes.
     */
    public static void prepareScanner(Activity a) {
        if (a == null) return;
        try {
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Window w = a.getWindow();
            if (w != null) {
                w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // This flag is what lets the window paint its own bar colours, so the two colour
                // calls below take effect.
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(Color.BLACK);
                w.setNavigationBarColor(Color.BLACK);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The button is added with FrameLayout params to the activity's content frame; if that root is
     * not a ViewGroup nothing is added and no error surfaces.
     */
    public static void decorateScanner(final Activity a) {
        if (a == null) return;
        try {
            View root = a.findViewById(android.R.id.content);
            if (!(root instanceof ViewGroup)) return;
            TextView back = new TextView(a);
            back.setText("\u2190");
            back.setTextColor(Color.WHITE);
            back.setTextSize(30.0f);
            back.setGravity(Gravity.CENTER);
            CommercialI18n.setContentDescription(back, "\u8fd4\u56de");
            back.setClickable(true);
            back.setFocusable(true);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(0x78000000);
            back.setBackground(bg);
            // Elevation raises the button above sibling views in the content frame so it stays
            // visible over the scanner preview.
            back.setElevation(dp(a, 6));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    dp(a, 48), dp(a, 48));
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.leftMargin = dp(a, 12);
            // Pushes the button below the status bar; see scannerTopMargin for how the offset is
            // derived.
            lp.topMargin = scannerTopMargin(a);
            ((ViewGroup) root).addView(back, lp);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    a.finish();
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only the read and write grant bits of flags are kept. Persisting the grant is best effort:
     * the platform throws for URIs that don't offer persistable permissions, and that is ignored
     * so the crop still proceeds.
     */
    public static void showAvatarCrop(final Activity a, final Uri src, int flags) {
        if (a == null || src == null || a.isFinishing()) return;
        int perm = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (perm != 0) {
            try {
                a.getContentResolver().takePersistableUriPermission(src, perm);
            } catch (Throwable ignored) {
            }
        }
        // The dialog can be closed with Back but not by tapping outside, so a stray touch never
        // discards the crop.
        final Dialog d = new Dialog(a, android.R.style.Theme_Material_Light_NoActionBar);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(false);
        LinearLayout content = basePage(a, d, "\u8c03\u6574\u5934\u50cf");
        LinearLayout loading = new LinearLayout(a);
        loading.setOrientation(LinearLayout.VERTICAL);
        loading.setGravity(Gravity.CENTER);
        ProgressBar pb = new ProgressBar(a);
        loading.addView(pb, new LinearLayout.LayoutParams(dp(a, 44), dp(a, 44)));
        TextView loadText = label(a, "\u6b63\u5728\u52a0\u8f7d\u56fe\u7247\u2026", 15, 0xFF666666);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                -2, -2);
        tp.topMargin = dp(a, 16);
        loading.addView(loadText, tp);
        // Height 0 with weight 1 makes the loading block fill everything below the title bar.
        content.addView(loading, new LinearLayout.LayoutParams(
                -1, 0, 1));
        d.setContentView(content);
        showFullScreen(d);

        // One-element arrays let the anonymous listeners share mutable state: loaded holds the
        // bitmap the dialog owns, and completed marks a confirmed save.
        final Bitmap[] loaded = new Bitmap[1];
        final boolean[] completed = new boolean[1];
        // Every exit path comes here: Back, the bar's back control, Cancel, a failed decode and a
        // successful confirm. Only the confirm path has completed set, so all others report
        // cancellation to the activity.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface ignored) {
                Bitmap b = loaded[0];
                loaded[0] = null;
                if (b != null && !b.isRecycled()) b.recycle();
                if (!completed[0]) notifyCancelled(a);
            }
        });

        // Decoding and rotation run off the UI thread; the daemon flag keeps this thread from
        // holding the process open. The result is handed back through runOnUiThread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(a, src);
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the dialog was dismissed while decoding, the bitmap was never stored
                        // in loaded, so nothing else will recycle it.
                        if (!d.isShowing() || a.isFinishing()) {
                            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                            return;
                        }
                        // Dismissing first runs the dismiss listener, which reports cancellation,
                        // before the failure toast is shown.
                        if (bitmap == null) {
                            d.dismiss();
                            CommercialI18n.makeToast(a,
                                    "\u56fe\u7247\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Stored before the crop page is built so any later dismissal recycles it.
                        loaded[0] = bitmap;
                        showCropContent(a, d, bitmap, completed);
                    }
                });
            }
        }, "AifAvatarDecode");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Builds a fresh page and replaces the loading page through setContentView; the crop view
     * takes the leftover height between a 56dp bar and the fixed 46dp hint and 78dp button row.
     */
    private static void showCropContent(final Activity a, final Dialog d, final Bitmap bitmap,
                                        final boolean[] completed) {
        LinearLayout content = basePage(a, d, "\u8c03\u6574\u5934\u50cf");
        final CropView crop = new CropView(a, bitmap);
        content.addView(crop, new LinearLayout.LayoutParams(
                -1, 0, 1));

        TextView hint = label(a, "\u62d6\u52a8\u56fe\u7247\u8c03\u6574\u4f4d\u7f6e\uff0c\u53cc\u6307\u7f29\u653e\u5927\u5c0f",
                14, 0xFF777777);
        hint.setGravity(Gravity.CENTER);
        content.addView(hint, new LinearLayout.LayoutParams(
                -1, dp(a, 46)));

        LinearLayout actions = new LinearLayout(a);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(dp(a, 20), dp(a, 8), dp(a, 20), dp(a, 14));
        Button cancel = button(a, "\u53d6\u6d88", false);
        final Button confirm = button(a, "\u786e\u5b9a", true);
        actions.addView(cancel, new LinearLayout.LayoutParams(
                0, dp(a, 48), 1));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                0, dp(a, 48), 1);
        cp.leftMargin = dp(a, 14);
        actions.addView(confirm, cp);
        content.addView(actions, new LinearLayout.LayoutParams(-1, dp(a, 78)));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so repeated taps can't start a second export and write while this one
                // is running.
                confirm.setEnabled(false);
                Bitmap out = null;
                try {
                    out = crop.export512();
                    String path = persist(a, out);
                    // persist returns an empty string when JPEG compression fails, which is
                    // treated like any other save error.
                    if (path.length() == 0) throw new IllegalStateException("empty avatar path");
                    // Set before dismiss so the dismiss listener recycles the source bitmap but
                    // skips the cancellation callback.
                    completed[0] = true;
                    d.dismiss();
                    notifySaved(a, path);
                } catch (Throwable ignored) {
                    // On failure the dialog stays open with the button re-enabled so the user can
                    // retry.
                    confirm.setEnabled(true);
                    CommercialI18n.makeToast(a,
                            "\u5934\u50cf\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5",
                            Toast.LENGTH_SHORT).show();
                } finally {
                    // The 512px output is only needed to write the file, so it is recycled on both
                    // paths; the source bitmap stays owned by the dismiss listener.
                    if (out != null && !out.isRecycled()) out.recycle();
                }
            }
        });
        d.setContentView(content);
    }

    /**
     * Returns a vertical white page holding only a 56dp title bar and a 1dp divider; callers
     * append the body. The bar's back control dismisses the given dialog.
     */
    private static LinearLayout basePage(Context c, final Dialog d, String title) {
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        FrameLayout bar = new FrameLayout(c);
        bar.setBackgroundColor(Color.WHITE);
        TextView back = label(c, "\u2039", 38, 0xFF202020);
        back.setGravity(Gravity.CENTER);
        CommercialI18n.setContentDescription(back, "\u8fd4\u56de");
        back.setClickable(true);
        back.setFocusable(true);
        FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(
                dp(c, 56), -1, Gravity.TOP | Gravity.START);
        bar.addView(back, backLp);
        TextView titleView = label(c, title, 18, 0xFF202020);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTypeface(null, Typeface.BOLD);
        bar.addView(titleView, new FrameLayout.LayoutParams(
                -1, -1));
        // The title spans the whole bar and was added after the back control, so this moves the
        // back control to the top of the bar's child order.
        back.bringToFront();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        root.addView(bar, new LinearLayout.LayoutParams(
                -1, dp(c, 56)));
        View line = new View(c);
        line.setBackgroundColor(0xFFEEEEEE);
        root.addView(line, new LinearLayout.LayoutParams(-1, dp(c, 1)));
        return root;
    }

    /**
     * Window changes are made after show(); -1 is MATCH_PARENT for both sides. The
     * light-status-bar flag gives dark icons on the white bar.
     */
    private static void showFullScreen(Dialog d) {
        d.show();
        Window w = d.getWindow();
        if (w == null) return;
        w.setLayout(-1, -1);
        w.setStatusBarColor(Color.WHITE);
        w.setNavigationBarColor(Color.WHITE);
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * A 24dp radius on a 48dp-tall button gives rounded ends; primary is white text on GREEN,
     * secondary is dark grey text on light grey with a 1dp border.
     */
    private static Button button(Context c, String text, boolean primary) {
        Button b = new Button(c);
        CommercialI18n.setText(b, text);
        b.setTextSize(16);
        b.setAllCaps(false);
        b.setTextColor(primary ? Color.WHITE : 0xFF444444);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(c, 24));
        bg.setColor(primary ? GREEN : 0xFFF2F4F3);
        if (!primary) bg.setStroke(dp(c, 1), 0xFFD9DDDB);
        b.setBackground(bg);
        return b;
    }

    private static TextView label(Context c, String text, float size, int color) {
        TextView t = new TextView(c);
        CommercialI18n.setText(t, text);
        t.setTextSize(size);
        t.setTextColor(color);
        return t;
    }

    /**
     * Opens the URI three times because each stream is consumed: once to read the EXIF orientation
     * (NORMAL if that fails), once for bounds only, and once for the sampled decode. Returns null
     * when the image can't be read, has no size, or decoding or rotation fails.
     */
    private static Bitmap decode(Context c, Uri uri) {
        ContentResolver resolver = c.getContentResolver();
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        InputStream in = null;
        try {
            in = resolver.openInputStream(uri);
            if (in != null) {
                orientation = new ExifInterface(in).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (Throwable ignored) {
        } finally {
            close(in);
        }
        BitmapFactory.Options bounds;
        try {
            bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
        } catch (Throwable ignored) {
            return null;
        } finally {
            close(in);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        // Halve the sample size until the longer side fits within 2048 px.
        int sample = 1;
        // The sample doubles until the longer side divided by it is at most 2048: for a 5000px
        // side, 5000 gives 2, 2500 gives 4, and 1250 fits, so about a 1250px decode.
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        while (side / sample > 2048) sample *= 2;
        BitmapFactory.Options opts;
        Bitmap b;
        try {
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            in = resolver.openInputStream(uri);
            b = BitmapFactory.decodeStream(in, null, opts);
        } catch (Throwable ignored) {
            return null;
        } finally {
            close(in);
        }
        if (b == null) return null;
        try {
            return orient(b, orientation);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Maps the EXIF orientation to a matrix: transpose is a 90° rotation then a horizontal mirror,
     * transverse is 270° then a mirror. Normal or unknown values return the input untouched.
     */
    private static Bitmap orient(Bitmap b, int orientation) {
        Matrix m = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.setScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.setRotate(180f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                m.setScale(1f, -1f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.setRotate(90f);
                m.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.setRotate(90f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.setRotate(270f);
                m.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.setRotate(270f);
                break;
            default:
                return b;
        }
        try {
            Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            // createBitmap can return the same instance when nothing changes, so the source is
            // recycled only when a new bitmap was made. If the transform fails, the unrotated
            // original is returned.
            if (rotated != b) b.recycle();
            return rotated;
        } catch (Throwable ignored) {
            return b;
        }
    }

    /**
     * Writes a JPEG at quality 92 to a fixed name in the app's private files directory,
     * overwriting any earlier avatar. Returns that file's file URI, or an empty string when
     * compress reports failure; errors opening the file propagate.
     */
    private static String persist(Context c, Bitmap bitmap) throws Exception {
        FileOutputStream out = null;
        try {
            out = c.openFileOutput("profile_avatar", Context.MODE_PRIVATE);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)) return "";
            out.flush();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return Uri.fromFile(c.getFileStreamPath("profile_avatar")).toString();
    }

    /**
     * getMethod finds only public methods, including inherited ones. If the activity lacks
     * onProfileAvatarCropSaved(String) or the call throws, the URI is written to shared
     * preferences instead and a toast is shown.
     */
    private static void notifySaved(Activity a, String uri) {
        try {
            Method m = a.getClass().getMethod("onProfileAvatarCropSaved", String.class);
            m.invoke(a, uri);
        } catch (Throwable ignored) {
            a.getSharedPreferences("ring_apk", Context.MODE_PRIVATE)
                    .edit().putString("profileAvatarUri", uri).apply();
            CommercialI18n.makeToast(a, "\u5934\u50cf\u5df2\u66f4\u65b0",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The cancellation callback is optional; it is skipped while the activity is finishing, and a
     * missing method is ignored.
     */
    private static void notifyCancelled(Activity a) {
        if (a == null || a.isFinishing()) return;
        try {
            Method m = a.getClass().getMethod("onProfileAvatarCropCancelled");
            m.invoke(a);
        } catch (Throwable ignored) {
        }
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, 48dp becomes 132px.
     */
    private static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The status bar height comes from the platform dimen resource, or 0 if absent. At density 3
     * with a 72px bar, 72+30 is 102, raised to the 108px floor, plus 18 gives 126px.
     */
    private static int scannerTopMargin(Context c) {
        int statusBarHeight = 0;
        Resources resources = c.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) statusBarHeight = resources.getDimensionPixelSize(resourceId);
        int safeInset = statusBarHeight + dp(c, 10);
        return Math.max(dp(c, 36), safeInset) + dp(c, 6);
    }

    /**
     * Shows the bitmap scaled by scale with its top-left at (tx, ty) in view pixels, under a
     * circle inscribed in the square at cropLeft/cropTop of side cropSize. After every clamp the
     * scaled bitmap covers that whole square. The view draws the bitmap but never recycles it.
     */
    private static final class CropView extends View {
        private final Bitmap bitmap;
        private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float cropSize;
        private float cropLeft;
        private float cropTop;
        /**
         * Kept between minScale, where the image just covers the square, and eight times that.
         */
        private float scale;
        private float minScale;
        private float maxScale;
        /**
         * View-pixel position of the bitmap's top-left corner.
         */
        private float tx;
        private float ty;
        /**
         * Last position of the single dragging finger, used to compute drag deltas.
         */
        private float lastX;
        private float lastY;
        private float lastFocusX;
        private float lastFocusY;
        /**
         * Finger spacing at the previous pinch event; 0 means no pinch baseline yet.
         */
        private float lastDistance;

        CropView(Context c, Bitmap bitmap) {
            super(c);
            this.bitmap = bitmap;
            setBackgroundColor(0xFF171A19);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(dp(c, 2));
            borderPaint.setColor(Color.WHITE);
            shadePaint.setColor(0x99000000);
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            // Recomputed on every resize, which resets any pan or zoom. The square is the smaller
            // view side minus 20dp on each side, but never below 120dp. minScale takes the larger
            // ratio so the shorter image side fills the square: a 900px square over an 1800x1200
            // image gives max(0.5, 0.75) = 0.75, i.e. 1350x900.
            int margin = dp(getContext(), 20);
            cropSize = Math.max(dp(getContext(), 120), Math.min(w - margin * 2, h - margin * 2));
            cropLeft = (w - cropSize) / 2f;
            cropTop = (h - cropSize) / 2f;
            minScale = Math.max(cropSize / bitmap.getWidth(), cropSize / bitmap.getHeight());
            maxScale = minScale * 8f;
            scale = minScale;
            tx = w / 2f - bitmap.getWidth() * scale / 2f;
            ty = h / 2f - bitmap.getHeight() * scale / 2f;
            clamp();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = cropLeft + cropSize / 2f;
            float cy = cropTop + cropSize / 2f;
            float radius = cropSize / 2f;
            // Only the image is clipped to the circle; the shade and border are drawn after
            // restoring.
            int checkpoint = canvas.save();
            canvas.clipPath(circlePath(cx, cy, radius));
            canvas.translate(tx, ty);
            canvas.scale(scale, scale);
            canvas.drawBitmap(bitmap, 0, 0, imagePaint);
            canvas.restoreToCount(checkpoint);

            Path shade = new Path();
            // Even-odd filling of the full rectangle plus the circle darkens everything outside
            // the circle.
            shade.setFillType(Path.FillType.EVEN_ODD);
            shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            shade.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.drawPath(shade, shadePaint);
            // Inset by the stroke width so the ring is drawn inside the circle's edge.
            canvas.drawCircle(cx, cy, radius - borderPaint.getStrokeWidth(), borderPaint);
        }

        private Path circlePath(float cx, float cy, float radius) {
            Path p = new Path();
            p.addCircle(cx, cy, radius, Path.Direction.CW);
            return p;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                lastX = event.getX();
                lastY = event.getY();
                // Stops parent views from intercepting drags; released again on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            // A second finger sets the pinch baseline; only pointers 0 and 1 are ever read.
            if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() >= 2) {
                lastDistance = distance(event);
                lastFocusX = (event.getX(0) + event.getX(1)) / 2f;
                lastFocusY = (event.getY(0) + event.getY(1)) / 2f;
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                if (event.getPointerCount() >= 2) {
                    float fx = (event.getX(0) + event.getX(1)) / 2f;
                    float fy = (event.getY(0) + event.getY(1)) / 2f;
                    float nd = distance(event);
                    // With no baseline, the first move after a finger change only records one.
                    // Zoom is about the focus point: with fx 500, tx 100 and a 1.5x spread, tx
                    // becomes 500 - 400*1.5 = -100, keeping the image point under fx in place, and
                    // focus movement adds a pan.
                    if (lastDistance > 0f) {
                        float target = scale * nd / lastDistance;
                        float nextScale = Math.max(minScale, Math.min(maxScale, target));
                        float ratio = nextScale / scale;
                        tx = fx - (fx - tx) * ratio + (fx - lastFocusX);
                        ty = fy - (fy - ty) * ratio + (fy - lastFocusY);
                        scale = nextScale;
                    }
                    lastDistance = nd;
                    lastFocusX = fx;
                    lastFocusY = fy;
                } else {
                    // One finger pans by its movement since the last event.
                    float x = event.getX();
                    float y = event.getY();
                    tx += x - lastX;
                    ty += y - lastY;
                    lastX = x;
                    lastY = y;
                }
                // Re-clamped after every gesture step so the crop square never shows uncovered
                // area.
                clamp();
                invalidate();
                return true;
            }
            if (action == MotionEvent.ACTION_POINTER_UP) {
                lastDistance = 0;
                // When one of two fingers lifts, the remaining one becomes the drag anchor so the
                // image doesn't jump on the next move; if the lifted finger isn't index 0, index 0
                // is used.
                int remain = event.getActionIndex() == 0 ? 1 : 0;
                if (remain < event.getPointerCount()) {
                    lastX = event.getX(remain);
                    lastY = event.getY(remain);
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                lastDistance = 0;
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        }

        private float distance(MotionEvent event) {
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        private void clamp() {
            // The bitmap's right and bottom edges may not pass inside the square, nor its left and
            // top edges past the square's left and top. Since scale is at least minScale, each min
            // is no greater than its max.
            float minX = cropLeft + cropSize - bitmap.getWidth() * scale;
            float maxX = cropLeft;
            float minY = cropTop + cropSize - bitmap.getHeight() * scale;
            float maxY = cropTop;
            tx = Math.max(minX, Math.min(maxX, tx));
            ty = Math.max(minY, Math.min(maxY, ty));
        }

        /**
         * Replays onDraw's image transform, shifted so the square's top-left is the origin and
         * scaled so cropSize maps to 512: a 900px square gives a factor of about 0.569. The output
         * is the full square, corners included, with white showing only through transparent
         * pixels; the caller owns the returned bitmap.
         */
        Bitmap export512() {
            Bitmap out = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawColor(Color.WHITE);
            float outputScale = 512f / cropSize;
            canvas.scale(outputScale, outputScale);
            canvas.translate(-cropLeft, -cropTop);
            canvas.translate(tx, ty);
            canvas.scale(scale, scale);
            canvas.drawBitmap(bitmap, 0, 0, imagePaint);
            return out;
        }
    }
}
