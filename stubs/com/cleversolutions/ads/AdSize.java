// Stand-in for the ads library's banner size.
package com.cleversolutions.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50, 0);
    public static final AdSize LEADERBOARD = new AdSize(728, 90, 0);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, 0);

    private final int width;
    private final int height;
    /** Orientation that an adaptive size was made in; 0 for a fixed size. */
    private final int orientation;

    private AdSize(int width, int height, int orientation) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    public static AdSize getDefault() {
        return BANNER;
    }

    /** LEADERBOARD on screens at least 728dp wide, else BANNER. */
    public static AdSize getSmartBanner(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels / metrics.density >= 728 ? LEADERBOARD : BANNER;
    }

    public static AdSize getAdaptiveBannerInScreen(Context context) {
        return adaptive(context, context.getResources().getDisplayMetrics().widthPixels);
    }

    /** The container's width, or the screen's while the container is not laid out. */
    public static AdSize getAdaptiveBannerInContainer(View container) {
        Context context = container.getContext();
        int widthPixels = container.getWidth();
        return widthPixels > 0 ? adaptive(context, widthPixels) : getAdaptiveBannerInScreen(context);
    }

    private static AdSize adaptive(Context context, int widthPixels) {
        int width = (int) (widthPixels / context.getResources().getDisplayMetrics().density);
        int height = Math.max(50, Math.min(90, width * 15 / 100));
        return new AdSize(width, height, context.getResources().getConfiguration().orientation);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int widthPixels(Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int heightPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    public boolean isAdaptive() {
        return orientation != 0;
    }

    /** False only for an adaptive size made in the other orientation. */
    public boolean isValidOrientation(int orientation) {
        return this.orientation == 0 || this.orientation == orientation;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AdSize)) return false;
        AdSize size = (AdSize) other;
        return width == size.width && height == size.height && orientation == size.orientation;
    }

    @Override
    public int hashCode() {
        return (width * 31 + height) * 31 + orientation;
    }
}
