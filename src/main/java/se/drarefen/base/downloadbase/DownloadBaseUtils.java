/*
 * Small static helpers: space padding, quoting, replacing a marker inside a StringBuilder, a
 * fallback size for views that have no size yet, and a builder that joins a fixed prefix to
 * changing suffixes. Only ScratchBuilder keeps state between calls.
 */
package se.drarefen.base.downloadbase;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

public final class DownloadBaseUtils {

    /**
     * Appends ten spaces for each step by which length is above 10, then eight more. For 25 the
     * loop runs at 25 and 15 and stops at 5, giving 20 spaces plus 8, so 28. A length of 10 or
     * less, zero or negative, gives only the eight.
     */
    public static StringBuilder createPadding(int length) {
        final int SPACE_COUNT = 38;
        final int SPACES_PER_KB = 10;
        StringBuilder pad = new StringBuilder(SPACE_COUNT);
        while (length > SPACES_PER_KB) {
            pad.append("          ");
            length -= SPACES_PER_KB;
        }
        for (int i = 0; i < 8; i++) {
            pad.append(' ');
        }
        return pad;
    }

    /**
     * A dimension that is 0, as before layout, takes the positive layout-params value and
     * otherwise 96. Layout params must be non-null whenever either size is 0.
     */
    public static void measureView(View v, Point dest) {
        int w = v.getWidth();
        int h = v.getHeight();
        ViewGroup.LayoutParams lparams = v.getLayoutParams();
        if (w == 0) {
            if (lparams.width > 0) {
                w = lparams.width;
            }
            if (w == 0) {
                w = 96;
            }
        }
        if (h == 0) {
            if (lparams.height > 0) {
                h = lparams.height;
                if (h == 0) { h = 96; }
            } else {
                h = 96;
            }
        }
        dest.set(w, h);
    }

    public static void appendQuoted(StringBuilder sb, String s) {
        sb.append('"').append(s).append('"');
    }

    /**
     * Only the first occurrence of marker is replaced, and an absent marker leaves the builder
     * unchanged.
     */
    public static void replaceWithInt(StringBuilder sb, String marker, int n) {
        int idx = sb.indexOf(marker);
        if (idx >= 0) {
            sb.replace(idx, idx + marker.length(), String.valueOf(n));
        }
    }

    public static void replaceWithString(StringBuilder sb, String marker, String s) {
        int idx = sb.indexOf(marker);
        if (idx >= 0) {
            sb.replace(idx, idx + marker.length(), s);
        }
    }

    public static final class ScratchBuilder {

        public final StringBuilder prefix;
        public final int prefixLength;

        public ScratchBuilder(String s) {
            this.prefix = new StringBuilder(s);
            this.prefixLength = prefix.length();
        }

        // Returns prefix + s, leaving the prefix unchanged afterwards
        public final String appendTemporarily(String s) {
            String result = s;
            if (this.prefixLength != 0) {
                this.prefix.append(s);
                result = this.prefix.toString();
                // Cutting back to prefixLength restores the prefix for the next call. With prefix
                // "ab", "cd" returns "abcd" and the buffer is "ab" again.
                this.prefix.setLength(prefixLength);
            }
            return result;
        }

    }

}
