/*
 * Chooses a readable text colour from a background colour's weighted brightness.
 */
package com.wellaren.helper;

import android.graphics.Color;

public final class ColorHelper {
    /** White on a dark colour, black on a light one. */
    public static int getForegroundColor(final int color) {
	// Pure red (255, 0, 0): 255 * 299 / 1000 = 76, below 128, so white.
	int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
	return brightness < 128 ? Color.WHITE : Color.BLACK;
    }
}
