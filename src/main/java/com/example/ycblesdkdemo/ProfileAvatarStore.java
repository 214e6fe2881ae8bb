/*
 * Copies a picked image into the app-private file "profile_avatar" and returns a URI string for
 * it. Each call overwrites the same file; a failed copy returns the source URI string, and a null
 * source returns an empty string.
 */
package com.example.ycblesdkdemo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;

public final class ProfileAvatarStore {

    private ProfileAvatarStore() {
    }

    public static String persist(Context context, Uri sourceUri, int takeFlags) {
        if (sourceUri == null) {
            return "";
        }
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Keeps only the read and write grant bits, since only those can be persisted; a
            // failure to persist is ignored and the copy still runs.
            int flags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (flags != 0) {
                contentResolver.takePersistableUriPermission(sourceUri, flags);
            }
        } catch (Exception ignored) {
        }
        // Both streams are closed on every path, a failed read or write included.
        try (InputStream input = context.getContentResolver().openInputStream(sourceUri)) {
            if (input == null) {
                // With no stream to copy from, the original URI is returned unchanged.
                return sourceUri.toString();
            }
            // MODE_PRIVATE truncates any earlier avatar before writing.
            try (OutputStream output = context.openFileOutput("profile_avatar", Context.MODE_PRIVATE)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            }
            // A file URI pointing to the same file that openFileOutput wrote.
            return Uri.fromFile(context.getFileStreamPath("profile_avatar")).toString();
        } catch (Exception ignored) {
            return sourceUri.toString();
        }
    }
}
