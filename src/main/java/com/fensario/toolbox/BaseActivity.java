package com.fensario.toolbox;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's pages: bar sizes for the edge-to-edge layouts and the decoding of the
 * \\uXXXX escapes that the server sends.
 */
public class BaseActivity extends AppCompatActivity {

    protected int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public int getNavigationBarHeight() {
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /** Turns every \\uXXXX escape into its character; other text stays as it is. */
    public String decodeUnicode(String unicodeString) {
        if (unicodeString == null) return null;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < unicodeString.length()) {
            if (unicodeString.startsWith("\\u", i) && i + 6 <= unicodeString.length()) {
                try {
                    sb.append((char) Integer.parseInt(unicodeString.substring(i + 2, i + 6), 16));
                    i += 6;
                    continue;
                } catch (NumberFormatException ignored) {
                }
            }
            sb.append(unicodeString.charAt(i++));
        }
        return sb.toString();
    }
}
