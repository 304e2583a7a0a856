// Stand-in for the GPUImage library (OpenGL ES renderer), doing the same filters on the CPU.
package jp.co.cyberagent.android.gpuimage.extension;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/** Black and white by comparing each pixel's luminance with the mean of a box around it. */
public class GPUImageFastAdaptiveThresholdFilter extends GPUImageFilter {
    // How much darker than the local mean (0..255) a pixel must be to turn black.
    private static final int OFFSET = 12;
    private final float blurSize;

    /** blurSize: box radius as a share of the image's shorter side (see eBlurSize). */
    public GPUImageFastAdaptiveThresholdFilter(float blurSize) {
        this.blurSize = blurSize;
    }

    @Override
    public int[] filterPixels(int[] pixels, int w, int h) {
        int r = Math.max(1, Math.round(blurSize * Math.min(w, h)));
        int[] lum = new int[w * h];
        for (int i = 0; i < lum.length; i++) {
            lum[i] = GPUImageWrapper.luminance(pixels[i]);
        }
        // Integral image; int overflow cancels out in the box differences.
        int sw = w + 1;
        int[] sum = new int[sw * (h + 1)];
        for (int y = 0; y < h; y++) {
            int row = 0;
            for (int x = 0; x < w; x++) {
                row += lum[y * w + x];
                sum[(y + 1) * sw + x + 1] = sum[y * sw + x + 1] + row;
            }
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int y0 = Math.max(0, y - r), y1 = Math.min(h, y + r + 1);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - r), x1 = Math.min(w, x + r + 1);
                int s = sum[y1 * sw + x1] - sum[y0 * sw + x1] - sum[y1 * sw + x0] + sum[y0 * sw + x0];
                int n = (x1 - x0) * (y1 - y0);
                out[y * w + x] = (lum[y * w + x] + OFFSET) * n < s ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return out;
    }
}
