/*
 * apply returns the same String instance when nothing changes: empty text, an LTR context, text
 * that already holds an isolate, or text with no match. Otherwise it copies the text and wraps
 * each matched token in its own isolate.
 */
package com.example.ycblesdkdemo;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps numeric values, ranges, units and timestamps in LTR isolates when the UI
 * is right-to-left; text that already contains an isolate is left as is.
 */
public final class RtlBidiStabilizer {
    private static final char LRI = '\u2066';
    private static final char PDI = '\u2069';
    /**
     * The lookbehind stops a token from starting right after a letter or digit. The alternatives
     * are tried in order: timestamp, range with a unit on its second bound, spaced range, then a
     * single number. So "10 - 20" becomes one isolate.
     */
    private static final Pattern TECHNICAL_TOKEN = Pattern.compile(
            "(?<![\\p{L}\\p{N}])"
                    + "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:Z|[+\\-]\\d{2}:?\\d{2})?"
                    + "|[<>≤≥]?\\s*\\d+(?:[.,:/]\\d+)*(?:\\s*%|\\s*[A-Za-z]+(?:/[A-Za-z]+)?)?\\s*[~\\-～–—]\\s*[<>≤≥]?\\s*\\d+(?:[.,:/]\\d+)*(?:\\s*%|\\s*[A-Za-z]+(?:/[A-Za-z]+)?)"
                    + "|[<>≤≥]?\\s*\\d+(?:[.,:/]\\d+)*\\s+[~\\-～–—]\\s+[<>≤≥]?\\s*\\d+(?:[.,:/]\\d+)*"
                    + "|[<>≤≥~+\\-]?\\s*\\d+(?:[.,:/~\\-～–—]\\d+)*(?:\\s*%|\\s*[A-Za-z]+(?:/[A-Za-z]+)?)?)");

    private RtlBidiStabilizer() {
    }

    public static String apply(Context context, String value) {
        if (TextUtils.isEmpty(value) || !CommercialI18n.isRtl(context)) return value;
        // Any LRI already present counts as stabilised, which prevents wrapping tokens twice.
        if (value.indexOf(LRI) >= 0) return value;
        Matcher matcher = TECHNICAL_TOKEN.matcher(value);
        StringBuffer result = new StringBuffer(value.length() + 8);
        boolean changed = false;
        while (matcher.find()) {
            changed = true;
            String token = matcher.group(1);
            // quoteReplacement makes the replacement literal, so it is not parsed for $ group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(LRI + token + PDI));
        }
        // With no match, the original is returned without building a copy.
        if (!changed) return value;
        matcher.appendTail(result);
        return result.toString();
    }
}
