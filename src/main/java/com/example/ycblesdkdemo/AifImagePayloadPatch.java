/*
 * Builds a JSON upload payload for an image read through a content Uri. encode first tries to read
 * the whole file under a byte cap. If the file fits, it sends the untouched bytes with a MIME type
 * and dimensions taken from the header. Otherwise it reads the EXIF orientation, decodes a
 * subsampled bitmap, rotates, flips and scales it to fit a side limit, and re-encodes it as JPEG.
 * Every helper opens its own stream from the Uri, so the source must be readable more than once,
 * and any throwable from the steps inside encode's try ends in a logged null.
 */
package com.example.ycblesdkdemo;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/** Prepares high-fidelity image payloads for AI image upload. */
public final class AifImagePayloadPatch {

    private static final String TAG = "RingHealth";
    /**
     * Largest file sent as-is; encode reads one byte past this to tell whether a file exceeds it.
     */
    private static final int DIRECT_UPLOAD_MAX_BYTES = 7_500_000;
    /**
     * Longest side, in pixels, of a re-encoded image.
     */
    private static final int SCALED_MAX_SIDE = 2560;
    private static final int JPEG_QUALITY = 93;
    private static final int READ_BUFFER_BYTES = 32 * 1024;

    private AifImagePayloadPatch() {
    }

    public static JSONObject encode(Activity activity, Uri source) {
        if (activity == null || source == null) {
            return null;
        }
        try {
            ContentResolver resolver = activity.getContentResolver();
            // Asking for cap+1 bytes makes overflow visible: a 7,500,001-byte result means the
            // file is larger, while exactly 7,500,000 bytes still takes the original path. A null
            // or empty read also falls through to the scaled path.
            byte[] original = readUpTo(resolver, source, DIRECT_UPLOAD_MAX_BYTES + 1);
            if (original != null && original.length > 0 && original.length <= DIRECT_UPLOAD_MAX_BYTES) {
                String mime = safeMime(resolver.getType(source), original);
                // Bounds come back as 0,0 when the header can't be parsed; the original bytes are
                // still sent.
                int[] bounds = imageBounds(original);
                return payload(source, mime, original, bounds[0], bounds[1], "original");
            }

            int orientation = readExifOrientation(resolver, source);
            Bitmap decoded = decodeBounded(resolver, source, SCALED_MAX_SIDE);
            if (decoded == null) {
                return null;
            }
            Bitmap oriented = orientAndScale(decoded, orientation, SCALED_MAX_SIDE);
            // When no rotation or scaling was needed, oriented is the same object as decoded, so
            // decoded is recycled only if a new bitmap replaced it.
            if (oriented != decoded && !decoded.isRecycled()) {
                decoded.recycle();
            }
            // Initial capacity is capped at 1 MiB; the stream grows past that as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(DIRECT_UPLOAD_MAX_BYTES, 1024 * 1024));
            boolean compressed = oriented.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            // Dimensions are captured before the bitmap is recycled below.
            int width = oriented.getWidth();
            int height = oriented.getHeight();
            if (!oriented.isRecycled()) {
                oriented.recycle();
            }
            if (!compressed) {
                return null;
            }
            return payload(source, "image/jpeg", out.toByteArray(), width, height, "high_quality_scaled");
        } catch (Throwable error) {
            Log.e(TAG, "AI image high-fidelity encode failed", error);
            return null;
        }
    }

    /**
     * Serializes the bytes and metadata into the payload object; negative dimensions are clamped
     * to 0.
     */
    private static JSONObject payload(
            Uri source,
            String mime,
            byte[] bytes,
            int width,
            int height,
            String qualityMode
    ) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("mime", mime);
        // NO_WRAP keeps the Base64 text on one line with no embedded newlines.
        payload.put("dataBase64", Base64.encodeToString(bytes, Base64.NO_WRAP));
        payload.put("sourceUri", source.toString());
        payload.put("byteSize", bytes.length);
        payload.put("pixelWidth", Math.max(0, width));
        payload.put("pixelHeight", Math.max(0, height));
        payload.put("qualityMode", qualityMode);
        return payload;
    }

    /**
     * Returns at most maxBytes bytes, or null when the resolver yields no stream. Each read is
     * limited to the remaining room, so the total never passes maxBytes, and zero-length reads
     * just loop again. The stream is closed on every path.
     */
    private static byte[] readUpTo(ContentResolver resolver, Uri source, int maxBytes) throws Exception {
        InputStream input = resolver.openInputStream(source);
        if (input == null) {
            return null;
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxBytes, 512 * 1024));
            byte[] buffer = new byte[READ_BUFFER_BYTES];
            int total = 0;
            while (total < maxBytes) {
                int count = input.read(buffer, 0, Math.min(buffer.length, maxBytes - total));
                if (count < 0) {
                    break;
                }
                if (count == 0) {
                    continue;
                }
                output.write(buffer, 0, count);
                total += count;
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    /**
     * Two passes over fresh streams: the first reads only the header to learn the size, and the
     * second decodes with a power-of-two sample size. The sample doubles while the sampled side is
     * over twice maxSide. For a 10000-px side and a 5120 limit, 10000 > 5120 gives sample 2, and
     * 5000 stops the loop. An unreadable header leaves the size at or below 0 and keeps the sample
     * at 1.
     */
    private static Bitmap decodeBounded(ContentResolver resolver, Uri source, int maxSide) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream boundsInput = resolver.openInputStream(source);
        if (boundsInput == null) {
            return null;
        }
        try {
            BitmapFactory.decodeStream(boundsInput, null, bounds);
        } finally {
            boundsInput.close();
        }
        int sample = 1;
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        while (largest > 0 && largest / sample > maxSide * 2) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = Math.max(1, sample);
        decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
        InputStream decodeInput = resolver.openInputStream(source);
        if (decodeInput == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(decodeInput, null, decode);
        } finally {
            decodeInput.close();
        }
    }

    /**
     * Maps an EXIF orientation code onto a matrix; unlisted codes leave the identity matrix, so
     * the input is passed on unrotated. The result is then shrunk so its longest side is at most
     * maxSide.
     */
    private static Bitmap orientAndScale(Bitmap source, int orientation, int maxSide) {
        Matrix matrix = new Matrix();
        // EXIF orientation values
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270f);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1f, -1f);
                break;
            // Transpose is a 90° turn followed by a horizontal mirror; transverse does the same
            // with 270°.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(270f);
                matrix.postScale(-1f, 1f);
                break;
            default:
                break;
        }
        // With the identity matrix no copy is made and the caller's bitmap is returned as-is,
        // which encode relies on when deciding what to recycle.
        Bitmap oriented = matrix.isIdentity()
                ? source
                : Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        int width = oriented.getWidth();
        int height = oriented.getHeight();
        int largest = Math.max(width, height);
        if (largest <= maxSide) {
            return oriented;
        }
        // Keeps the aspect ratio: 5000x3000 with maxSide 2560 gives scale 0.512 and a 2560x1536
        // result, and each side stays at least 1.
        float scale = maxSide / (float) largest;
        Bitmap scaled = Bitmap.createScaledBitmap(
                oriented,
                Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)),
                true
        );
        // Only the intermediate rotated copy is recycled here; the input bitmap is left for the
        // caller to release.
        if (scaled != oriented && oriented != source && !oriented.isRecycled()) {
            oriented.recycle();
        }
        return scaled;
    }

    /**
     * Returns the EXIF orientation code from its own stream, or normal orientation when it can't
     * be read.
     */
    private static int readExifOrientation(ContentResolver resolver, Uri source) {
        InputStream input = null;
        try {
            input = resolver.openInputStream(source);
            if (input == null) {
                // Normal orientation is the fallback on every failure.
                return ExifInterface.ORIENTATION_NORMAL;
            }
            // Looked up reflectively so a missing AndroidX ExifInterface falls back to normal orientation.
            Class<?> exifClass = Class.forName("androidx.exifinterface.media.ExifInterface");
            Object exif = exifClass.getConstructor(InputStream.class).newInstance(input);
            Object orientation = exifClass
                    .getMethod("getAttributeInt", String.class, int.class)
                    .invoke(exif, ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // A non-numeric result from the reflective call also falls back to normal orientation.
            return orientation instanceof Number ? ((Number) orientation).intValue()
                    : ExifInterface.ORIENTATION_NORMAL;
        } catch (Throwable ignored) {
            return ExifInterface.ORIENTATION_NORMAL;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                    // Orientation is best effort.
                }
            }
        }
    }

    /**
     * Header-only decode of the byte array; a failed parse reports -1, which is clamped to 0.
     */
    private static int[] imageBounds(byte[] data) {
        int[] result = new int[]{0, 0};
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        result[0] = Math.max(0, options.outWidth);
        result[1] = Math.max(0, options.outHeight);
        return result;
    }

    /**
     * A resolver type starting with "image/" is used as-is, with "image/jpg" rewritten to
     * "image/jpeg". Without it, the bytes are checked for the PNG signature and then for a RIFF
     * container tagged WEBP at offset 8. Anything unrecognized is labelled JPEG.
     */
    private static String safeMime(String hinted, byte[] data) {
        String mime = hinted == null ? "" : hinted.trim().toLowerCase();
        if (mime.startsWith("image/")) {
            return mime.replace("image/jpg", "image/jpeg");
        }
        if (data.length >= 8
                && (data[0] & 0xFF) == 0x89
                && data[1] == 'P'
                && data[2] == 'N'
                && data[3] == 'G') {
            return "image/png";
        }
        if (data.length >= 12
                && data[0] == 'R'
                && data[1] == 'I'
                && data[2] == 'F'
                && data[3] == 'F'
                && data[8] == 'W'
                && data[9] == 'E'
                && data[10] == 'B'
                && data[11] == 'P') {
            return "image/webp";
        }
        return "image/jpeg";
    }
}
