/*
 * Provides view helpers: typed lookup, resource ids by name, color drawables, background setting
 * across API levels, dp conversion and a click debounce. The debounce stores a Boolean tag keyed
 * by the view's own id, which is true while the view is locked. isClickAllowed checks that tag and
 * calls disableForDelay, whose posted Runnable clears the tag and re-enables the view after the
 * delay.
 */
package com.elsavia.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;

public class ViewUtils {

	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(View v, int id) {
		return (T) v.findViewById(id);
	}
	
	/**
	 * disable the click
	 */
	public static void disableForDelay(final View v, int delay) {
        // Only marks the view as locked and schedules the unlock; disabling the view is left to
        // the caller, as isClickAllowed does before calling this.
        v.setTag(v.getId(), true);
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setEnabled(true);
                v.setTag(v.getId(), false);
			}
		}, delay);
	}
	
	/**
	 * getIdentifier returns 0 when no resource of that name and type exists in the app package,
	 * and this holds for every lookup below.
	 */
	public static int getViewId(Context context, String idName) {
		return context.getResources().getIdentifier(idName, "id", context.getPackageName());
	}
	
	public static int getLayoutId(Context context, String layoutName) {
		return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
	}
	
	public static int getColorId(Context context, String colorName) {
		return context.getResources().getIdentifier(colorName, "color", context.getPackageName());
	}
	
	public static int getDrawableId(Context context, String drawableName) {
		return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
	}
	
	public static int getStyleId(Context context, String styleName) {
		return context.getResources().getIdentifier(styleName, "style", context.getPackageName());
	}
	
	public static int getAnimId(Context context, String animName) {
		return context.getResources().getIdentifier(animName, "anim", context.getPackageName());
	}
	
	public static int getStyleableId(Context context, String styleableName) {
		return context.getResources().getIdentifier(styleableName, "styleable", context.getPackageName());
	}
	
	public static int getAttrId(Context context, String attrName) {
		return context.getResources().getIdentifier(attrName, "attr", context.getPackageName());
    }

    /**
     * create drawble
     */
    public static GradientDrawable createColorDrawable(String color, boolean solid, int radius) {
        GradientDrawable drawable = null;
        // Only the solid variant gets the corner radius; otherwise radius is ignored and the
        // corners stay square. parseColor throws IllegalArgumentException for a color string it
        // cannot parse.
        if (solid) {
            int colorprimary = Color.parseColor(color);
            drawable = new GradientDrawable();
            drawable.setColor(colorprimary);
            drawable.setCornerRadius(radius);
        } else {
            int colorprimary = Color.parseColor(color);
            drawable = new GradientDrawable();
            drawable.setColor(colorprimary);
        }
        return drawable;
    }

    /**
     * 兼容低版本的api
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setBackgroundCompat(View view, Drawable drawable) {
        // setBackground exists from API 16; older devices fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
	
	/**
	 * 返回true，表示可以下一步操作
	 */
	public static boolean isClickAllowed(View view, int disableMillis, String tag) {
		// A null view always allows the click.
		if (view == null) {
			return true;
		}
        // A missing tag or false means the view is free, so it is locked and the click is allowed;
        // true means an unlock is pending, and any non-Boolean tag under that key also blocks the
        // click.
        Object o = view.getTag(view.getId());
        if (o == null) {
            view.setEnabled(false);
            disableForDelay(view, disableMillis);
            return true;
        } else if (o instanceof Boolean) {
            if ((Boolean) o) {
                return false;
            } else  {
                view.setEnabled(false);
                disableForDelay(view, disableMillis);
                return true;
            }
        }
        return false;
    }
	
	/**
	 *   dp转px
	 */
	public static int dpToPx(Context context, int dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 7 dp at density 1.5 is 10.5,
		// plus 0.5 gives 11.
		return (int) (dp * scale + 0.5f);
	}
}
