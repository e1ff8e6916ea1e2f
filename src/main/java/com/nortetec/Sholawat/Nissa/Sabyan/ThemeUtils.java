/*
 * Resolves theme attributes into resource ids and colour ints, wrapping a context in another theme
 * when a different style's values are needed. A missing attribute gives 0 throughout.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	// The style an attribute of the theme points at, or 0 when the theme has none.
	static int resolveThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true resolves references, so value.resourceId is the final resource rather than
		// an intermediate attribute.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	static Context getThemeContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getTextColor(Context themeContext) {
		return getColor(themeContext, android.R.attr.textColorPrimary);
	}

	// The theme's secondary text colour, or the active colour at half strength without one.
	static int getInactiveColor(Context themeContext, int activeColor) {
		int color = getColor(themeContext, android.R.attr.textColorSecondary);
		// A colour that really is 0, fully transparent black, is also treated as missing. For
		// example, activeColor 0xFF336699 gives alpha 0xFF / 2 = 0x7F, with the same red, green
		// and blue.
		if (color == 0) {
			color = Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor),
					Color.green(activeColor), Color.blue(activeColor));
		}
		return color;
	}

	// 0 when the attribute is missing.
	static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A colour resource, possibly a state list, yields its default colour. An inline colour
		// value arrives in value.data instead.
		if (value.resourceId != 0) {
			return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
		}
		return value.data;
	}
}
