/*
 * Wraps an AdSize from the Google Mobile Ads library and offers a few fixed banner sizes as
 * constants. Width, height, equality, hash code and string form are all taken from the wrapped
 * AdSize, so the class adds no state of its own.
 */
package ads;

import com.google.android.gms.ads.AdSize;

@Deprecated
public final class AdBannerSize {
    /**
     * Each constant is built through the private constructor, which turns the width and height
     * into a new AdSize.
     */
    public static final AdBannerSize SMART_BANNER = new AdBannerSize(-1, -2, "mb");
    public static final AdBannerSize BANNER = new AdBannerSize(320, 50, "mb");
    public static final AdBannerSize MEDIUM_RECTANGLE = new AdBannerSize(300, 250, "as");
    public static final AdBannerSize FULL_BANNER = new AdBannerSize(468, 60, "as");
    public static final AdBannerSize LEADERBOARD = new AdBannerSize(728, 90, "as");
    public static final AdBannerSize WIDE_SKYSCRAPER = new AdBannerSize(160, 600, "as");
    private final AdSize adSize;

    private AdBannerSize(int width, int height, String tag) {
        this(new AdSize(width, height));
    }

    /**
     * The given AdSize is stored as passed, so two wrappers are equal whenever their AdSize values
     * are equal.
     */
    public AdBannerSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public final int getHeight() {
        return adSize.getHeight();
    }

    public final int getWidth() {
        return adSize.getWidth();
    }

    @Override
    public final boolean equals(Object obj) {
        // The instanceof test also rejects null, so equals(null) returns false.
        if (!(obj instanceof AdBannerSize)) {
            return false;
        } else {
            AdBannerSize other = (AdBannerSize) obj;
            return adSize.equals(other.adSize);
        }
    }

    @Override
    public final int hashCode() {
        return adSize.hashCode();
    }

    @Override
    public final String toString() {
        return adSize.toString();
    }
}
