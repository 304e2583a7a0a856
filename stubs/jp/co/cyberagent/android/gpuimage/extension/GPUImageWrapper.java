// Stand-in for the GPUImage library (OpenGL ES renderer), doing the same filters on the CPU.
package jp.co.cyberagent.android.gpuimage.extension;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayDeque;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/** One-call filters. Each returns a new ARGB_8888 bitmap of the input's size. */
public class GPUImageWrapper {

    /** Black-and-white levels: box radius as a share of the image's shorter side. */
    public enum eBlurSize {
        BLURSIZE_2(0.04f), BLURSIZE_1(0.025f), BLURSIZE_BASE(0.015f),
        BLURSIZE_1M(0.008f), BLURSIZE_2M(0.004f);

        private final float value;

        eBlurSize(float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }
    }

    static int luminance(int c) {
        return (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF) + 500) / 1000;
    }

    private static Bitmap apply(Context context, Bitmap bitmap, GPUImageFilter filter) {
        // The GPUImage made here ignores the context and runs the filter on the CPU, unlike the
        // GPUImage library, which renders through OpenGL ES and throws when the device lacks
        // OpenGL ES 2.0 support.
        GPUImage image = new GPUImage(context);
        image.setFilter(filter);
        return image.getBitmapWithFilterApplied(bitmap);
    }

    public static Bitmap processGrayscale(Context context, Bitmap bitmap) {
        return apply(context, bitmap, new GPUImageFilter() {
            @Override
            public int[] filterPixels(int[] p, int w, int h) {
                int[] out = new int[p.length];
                for (int i = 0; i < p.length; i++) {
                    int l = luminance(p[i]);
                    out[i] = (p[i] & 0xFF000000) | (l << 16) | (l << 8) | l;
                }
                return out;
            }
        });
    }

    public static Bitmap processFastAdaptiveThreshold(Context context, eBlurSize blurSize, Bitmap bitmap) {
        return apply(context, bitmap, new GPUImageFastAdaptiveThresholdFilter(blurSize.getValue()));
    }

    /** Closing (dilate, then erode) with a square window of the given radius, per channel. */
    public static Bitmap processRGBClosing(Context context, final int radius, Bitmap bitmap) {
        return apply(context, bitmap, new GPUImageFilter() {
            @Override
            public int[] filterPixels(int[] p, int w, int h) {
                int[] out = new int[p.length];
                for (int i = 0; i < p.length; i++) {
                    out[i] = p[i] & 0xFF000000;
                }
                int[] c = new int[p.length];
                for (int shift = 0; shift <= 16; shift += 8) {
                    for (int i = 0; i < p.length; i++) {
                        c[i] = (p[i] >> shift) & 0xFF;
                    }
                    c = morph(morph(c, w, h, radius, true), w, h, radius, false);
                    for (int i = 0; i < p.length; i++) {
                        out[i] |= c[i] << shift;
                    }
                }
                return out;
            }
        });
    }

    // Max (dilate) or min (erode) over a square window, as a row pass then a column pass.
    private static int[] morph(int[] src, int w, int h, int r, boolean max) {
        int[] tmp = new int[src.length];
        int[] dst = new int[src.length];
        for (int pass = 0; pass < 2; pass++) {
            int[] in = pass == 0 ? src : tmp;
            int[] out = pass == 0 ? tmp : dst;
            int len = pass == 0 ? w : h;
            int step = pass == 0 ? 1 : w;
            for (int line = 0; line < (pass == 0 ? h : w); line++) {
                int base = pass == 0 ? line * w : line;
                for (int i = 0; i < len; i++) {
                    int best = in[base + i * step];
                    for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                        int v = in[base + k * step];
                        best = max ? Math.max(best, v) : Math.min(best, v);
                    }
                    out[base + i * step] = best;
                }
            }
        }
        return dst;
    }

    /** Laplacian sharpening: c + strength * (4c - left - right - up - down), clamped. */
    public static Bitmap processSharpen(Context context, final float strength, Bitmap bitmap) {
        return apply(context, bitmap, new GPUImageFilter() {
            @Override
            public int[] filterPixels(int[] p, int w, int h) {
                int[] out = new int[p.length];
                for (int y = 0; y < h; y++) {
                    int up = Math.max(0, y - 1) * w, down = Math.min(h - 1, y + 1) * w;
                    for (int x = 0; x < w; x++) {
                        int left = Math.max(0, x - 1), right = Math.min(w - 1, x + 1);
                        int c = p[y * w + x];
                        int result = c & 0xFF000000;
                        for (int shift = 0; shift <= 16; shift += 8) {
                            int v = (c >> shift) & 0xFF;
                            int n = ((p[y * w + left] >> shift) & 0xFF) + ((p[y * w + right] >> shift) & 0xFF)
                                    + ((p[up + x] >> shift) & 0xFF) + ((p[down + x] >> shift) & 0xFF);
                            int s = Math.round(v + strength * (4 * v - n));
                            result |= Math.max(0, Math.min(255, s)) << shift;
                        }
                        out[y * w + x] = result;
                    }
                }
                return out;
            }
        });
    }

    /** Canny edge map: white edges on black. */
    public static Bitmap processCannyEdgeDetection(Context context, Bitmap bitmap) {
        return apply(context, bitmap, new GPUImageFilter() {
            @Override
            public int[] filterPixels(int[] p, int w, int h) {
                return canny(p, w, h, 20f, 50f);
            }
        });
    }

    private static int[] canny(int[] p, int w, int h, float low, float high) {
        int n = w * h;
        // Greyscale, then a 5x5 binomial blur (row pass, column pass).
        float[] g = new float[n];
        for (int i = 0; i < n; i++) {
            g[i] = luminance(p[i]);
        }
        float[] k = {1 / 16f, 4 / 16f, 6 / 16f, 4 / 16f, 1 / 16f};
        float[] t = new float[n];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float s = 0;
                for (int d = -2; d <= 2; d++) {
                    s += k[d + 2] * g[y * w + Math.max(0, Math.min(w - 1, x + d))];
                }
                t[y * w + x] = s;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float s = 0;
                for (int d = -2; d <= 2; d++) {
                    s += k[d + 2] * t[Math.max(0, Math.min(h - 1, y + d)) * w + x];
                }
                g[y * w + x] = s;
            }
        }
        // Sobel gradient (scaled so a 0-to-255 step gives 255) and its direction.
        float[] mag = new float[n];
        byte[] dir = new byte[n];
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                float gx = g[i - w + 1] + 2 * g[i + 1] + g[i + w + 1] - g[i - w - 1] - 2 * g[i - 1] - g[i + w - 1];
                float gy = g[i + w - 1] + 2 * g[i + w] + g[i + w + 1] - g[i - w - 1] - 2 * g[i - w] - g[i - w + 1];
                mag[i] = (float) Math.sqrt(gx * gx + gy * gy) / 4f;
                float ax = Math.abs(gx), ay = Math.abs(gy);
                // 0: horizontal, 1: vertical, 2: diagonal "\", 3: diagonal "/"
                dir[i] = (byte) (ay <= ax * 0.4142f ? 0 : ax <= ay * 0.4142f ? 1 : gx * gy > 0 ? 2 : 3);
            }
        }
        // Non-maximum suppression along the gradient, then hysteresis from the strong pixels.
        int[][] offsets = {{-1, 1}, {-w, w}, {-w - 1, w + 1}, {-w + 1, w - 1}};
        byte[] state = new byte[n]; // 1 weak, 2 edge
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                float m = mag[i];
                int[] o = offsets[dir[i]];
                if (m < low || m <= mag[i + o[0]] || m < mag[i + o[1]]) {
                    continue;
                }
                state[i] = 1;
                if (m >= high) {
                    state[i] = 2;
                    queue.add(i);
                }
            }
        }
        while (!queue.isEmpty()) {
            int i = queue.poll();
            for (int dy = -w; dy <= w; dy += w) {
                for (int dx = -1; dx <= 1; dx++) {
                    int j = i + dy + dx;
                    if (j >= 0 && j < n && state[j] == 1) {
                        state[j] = 2;
                        queue.add(j);
                    }
                }
            }
        }
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            out[i] = state[i] == 2 ? 0xFFFFFFFF : 0xFF000000;
        }
        return out;
    }
}
