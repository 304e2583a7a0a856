// Stand-in for the native image library (page detection and perspective crop), in pure Java.
package com.appxy.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class LibImgFun {

    /**
     * Finds the page outline in an edge map (white edges on black). Returns top-left,
     * top-right, bottom-right, bottom-left as x,y pairs, or all zeros when there is no page.
     */
    public static int[] ImgFunInt(String edgeImagePath) {
        int[] none = new int[8];
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(edgeImagePath);
            if (bitmap == null) {
                return none;
            }
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            boolean[] edge = new boolean[w * h];
            for (int i = 0; i < pixels.length; i++) {
                edge[i] = (((pixels[i] >> 16) & 0xFF) + ((pixels[i] >> 8) & 0xFF) + (pixels[i] & 0xFF)) > 384;
            }
            // Label components of the edges grown by 2 px, so small gaps do not split an outline.
            int[] label = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (!edge[y * w + x]) {
                        continue;
                    }
                    for (int yy = Math.max(0, y - 2); yy <= Math.min(h - 1, y + 2); yy++) {
                        for (int xx = Math.max(0, x - 2); xx <= Math.min(w - 1, x + 2); xx++) {
                            label[yy * w + xx] = -1;
                        }
                    }
                }
            }
            int count = 0;
            int[] stack = new int[w * h];
            for (int start = 0; start < label.length; start++) {
                if (label[start] != -1) {
                    continue;
                }
                count++;
                int top = 0;
                stack[top++] = start;
                label[start] = count;
                while (top > 0) {
                    int i = stack[--top], x = i % w, y = i / w;
                    for (int yy = Math.max(0, y - 1); yy <= Math.min(h - 1, y + 1); yy++) {
                        for (int xx = Math.max(0, x - 1); xx <= Math.min(w - 1, x + 1); xx++) {
                            if (label[yy * w + xx] == -1) {
                                label[yy * w + xx] = count;
                                stack[top++] = yy * w + xx;
                            }
                        }
                    }
                }
            }
            // Edge pixels of each component, as packed x,y.
            int[] sizes = new int[count + 1];
            for (int i = 0; i < edge.length; i++) {
                if (edge[i]) {
                    sizes[label[i]]++;
                }
            }
            long[][] points = new long[count + 1][];
            for (int c = 1; c <= count; c++) {
                points[c] = new long[sizes[c]];
                sizes[c] = 0;
            }
            for (int i = 0; i < edge.length; i++) {
                if (edge[i]) {
                    int c = label[i];
                    points[c][sizes[c]++] = ((long) (i % w) << 32) | (i / w);
                }
            }
            // Try components from the largest hull down; the first plausible page wins.
            int[][] hulls = new int[count + 1][];
            double[] areas = new double[count + 1];
            Integer[] order = new Integer[count];
            for (int c = 1; c <= count; c++) {
                hulls[c] = hull(points[c]);
                areas[c] = area(hulls[c]);
                order[c - 1] = c;
            }
            final double[] a = areas;
            Arrays.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer p, Integer q) {
                    return Double.compare(a[q], a[p]);
                }
            });
            for (Integer c : order) {
                if (areas[c] < 0.12 * w * h) {
                    break;
                }
                int[] quad = maxQuad(hulls[c]);
                if (quad != null && isPage(quad, points[c], edge, w, h)) {
                    return quad;
                }
            }
            return none;
        } catch (Exception e) {
            e.printStackTrace();
            return none;
        }
    }

    // Convex hull (monotone chain) of packed points; returns x,y pairs, clockwise on screen.
    private static int[] hull(long[] pts) {
        long[] p = pts.clone();
        Arrays.sort(p);
        int n = p.length;
        if (n < 3) {
            return new int[0];
        }
        long[] hp = new long[2 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            while (k >= 2 && cross(hp[k - 2], hp[k - 1], p[i]) <= 0) {
                k--;
            }
            hp[k++] = p[i];
        }
        for (int i = n - 2, lower = k + 1; i >= 0; i--) {
            while (k >= lower && cross(hp[k - 2], hp[k - 1], p[i]) <= 0) {
                k--;
            }
            hp[k++] = p[i];
        }
        int[] result = new int[2 * (k - 1)];
        for (int i = 0; i < k - 1; i++) {
            result[2 * i] = (int) (hp[i] >> 32);
            result[2 * i + 1] = (int) hp[i];
        }
        return result;
    }

    private static long cross(long o, long a, long b) {
        long ox = o >> 32, oy = (int) o;
        return ((a >> 32) - ox) * ((int) b - oy) - ((int) a - oy) * ((b >> 32) - ox);
    }

    // Area of a polygon given as x,y pairs.
    private static double area(int[] poly) {
        double s = 0;
        int n = poly.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            s += (double) poly[2 * i] * poly[2 * j + 1] - (double) poly[2 * j] * poly[2 * i + 1];
        }
        return Math.abs(s) / 2;
    }

    private static double tri(int[] p, int i, int j, int k) {
        return Math.abs((double) (p[2 * j] - p[2 * i]) * (p[2 * k + 1] - p[2 * i + 1])
                - (double) (p[2 * k] - p[2 * i]) * (p[2 * j + 1] - p[2 * i + 1])) / 2;
    }

    // Largest-area quadrilateral on the hull's vertices, ordered TL, TR, BR, BL.
    private static int[] maxQuad(int[] hull) {
        int n = hull.length / 2;
        if (n < 4) {
            return null;
        }
        double best = -1;
        int[] idx = new int[4];
        for (int i = 0; i < n; i++) {
            for (int k = i + 2; k < n; k++) {
                double left = -1, right = -1;
                int bj = -1, bl = -1;
                for (int j = i + 1; j < k; j++) {
                    double t = tri(hull, i, j, k);
                    if (t > left) {
                        left = t;
                        bj = j;
                    }
                }
                for (int l = k + 1; l < n + i; l++) {
                    double t = tri(hull, i, k, l % n);
                    if (t > right) {
                        right = t;
                        bl = l % n;
                    }
                }
                if (bl >= 0 && left + right > best) {
                    best = left + right;
                    idx = new int[]{i, bj, k, bl};
                }
            }
        }
        if (best <= 0) {
            return null;
        }
        // The hull runs clockwise on screen; start from the corner with the smallest x + y.
        int first = 0;
        for (int c = 1; c < 4; c++) {
            if (hull[2 * idx[c]] + hull[2 * idx[c] + 1] < hull[2 * idx[first]] + hull[2 * idx[first] + 1]) {
                first = c;
            }
        }
        int[] quad = new int[8];
        for (int c = 0; c < 4; c++) {
            int v = idx[(first + c) % 4];
            quad[2 * c] = hull[2 * v];
            quad[2 * c + 1] = hull[2 * v + 1];
        }
        return quad;
    }

    // A page: not the whole frame, its sides are mostly drawn in the edge map, and most of
    // the component's edge pixels lie on its sides (not a blob of clutter).
    private static boolean isPage(int[] quad, long[] pts, boolean[] edge, int w, int h) {
        double quadArea = area(quad);
        if (quadArea < 0.12 * w * h || quadArea > 0.95 * w * h) {
            return false;
        }
        for (int s = 0; s < 4; s++) {
            int x0 = quad[2 * s], y0 = quad[2 * s + 1];
            int x1 = quad[(2 * s + 2) % 8], y1 = quad[(2 * s + 3) % 8];
            int steps = Math.max(1, (int) Math.hypot(x1 - x0, y1 - y0));
            int hit = 0;
            for (int t = 0; t <= steps; t++) {
                int x = x0 + (x1 - x0) * t / steps, y = y0 + (y1 - y0) * t / steps;
                if (near(edge, w, h, x, y, 2)) {
                    hit++;
                }
            }
            if (hit < 0.5 * (steps + 1)) {
                return false;
            }
        }
        int onSides = 0;
        for (long p : pts) {
            double px = p >> 32, py = (int) p, d = Double.MAX_VALUE;
            for (int s = 0; s < 4; s++) {
                d = Math.min(d, segmentDistance(px, py, quad[2 * s], quad[2 * s + 1],
                        quad[(2 * s + 2) % 8], quad[(2 * s + 3) % 8]));
            }
            if (d <= 3) {
                onSides++;
            }
        }
        return onSides >= 0.6 * pts.length;
    }

    private static boolean near(boolean[] edge, int w, int h, int x, int y, int r) {
        for (int yy = Math.max(0, y - r); yy <= Math.min(h - 1, y + r); yy++) {
            for (int xx = Math.max(0, x - r); xx <= Math.min(w - 1, x + r); xx++) {
                if (edge[yy * w + xx]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static double segmentDistance(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len));
        return Math.hypot(px - ax - t * dx, py - ay - t * dy);
    }

    /**
     * Cuts the quadrilateral (TL, TR, BR, BL in src pixels; all zeros = whole image) out of the
     * image at src, straightens it, turns it clockwise by rotation degrees and writes a JPEG.
     */
    public static void Transfer(String src, int[] corners, String dst, int rotation) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap == null) {
            throw new IOException("Cannot read " + src);
        }
        int sw = bitmap.getWidth(), sh = bitmap.getHeight();
        int[] in = new int[sw * sh];
        bitmap.getPixels(in, 0, sw, 0, 0, sw, sh);
        bitmap = null;
        double[] q = new double[8];
        boolean zero = true;
        for (int i = 0; corners != null && i < 8 && i < corners.length; i++) {
            q[i] = corners[i];
            zero &= corners[i] == 0;
        }
        if (zero) {
            q = new double[]{0, 0, sw, 0, sw, sh, 0, sh};
        }
        int w = (int) Math.round((Math.hypot(q[2] - q[0], q[3] - q[1]) + Math.hypot(q[4] - q[6], q[5] - q[7])) / 2);
        int h = (int) Math.round((Math.hypot(q[6] - q[0], q[7] - q[1]) + Math.hypot(q[4] - q[2], q[5] - q[3])) / 2);
        w = Math.max(1, w);
        h = Math.max(1, h);
        // Unit square to quad homography: x = (a u + b v + c) / (g u + h v + 1), same for y.
        double dx1 = q[2] - q[4], dx2 = q[6] - q[4], dx3 = q[0] - q[2] + q[4] - q[6];
        double dy1 = q[3] - q[5], dy2 = q[7] - q[5], dy3 = q[1] - q[3] + q[5] - q[7];
        double det = dx1 * dy2 - dx2 * dy1;
        double g = det == 0 ? 0 : (dx3 * dy2 - dx2 * dy3) / det;
        double hh = det == 0 ? 0 : (dx1 * dy3 - dx3 * dy1) / det;
        double a = q[2] - q[0] + g * q[2], b = q[6] - q[0] + hh * q[6], c = q[0];
        double d = q[3] - q[1] + g * q[3], e = q[7] - q[1] + hh * q[7], f = q[1];
        int turn = (((Math.round(rotation / 90f) % 4) + 4) % 4);
        int ow = turn % 2 == 0 ? w : h, oh = turn % 2 == 0 ? h : w;
        int[] out = new int[ow * oh];
        for (int oy = 0; oy < oh; oy++) {
            for (int ox = 0; ox < ow; ox++) {
                // Undo the clockwise turn to find the pixel in the straightened page.
                int u = turn == 0 ? ox : turn == 1 ? oy : turn == 2 ? w - 1 - ox : w - 1 - oy;
                int v = turn == 0 ? oy : turn == 1 ? h - 1 - ox : turn == 2 ? h - 1 - oy : ox;
                double un = (u + 0.5) / w, vn = (v + 0.5) / h;
                double z = g * un + hh * vn + 1;
                double x = (a * un + b * vn + c) / z - 0.5, y = (d * un + e * vn + f) / z - 0.5;
                out[oy * ow + ox] = bilinear(in, sw, sh, x, y);
            }
        }
        Bitmap result = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, ow, 0, 0, ow, oh);
        OutputStream os = new BufferedOutputStream(new FileOutputStream(dst));
        try {
            result.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } finally {
            os.close();
        }
    }

    // Bilinear sample at (x, y), clamped to the image.
    private static int bilinear(int[] p, int w, int h, double x, double y) {
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        int x0 = (int) x, y0 = (int) y;
        int x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
        double fx = x - x0, fy = y - y0;
        int c00 = p[y0 * w + x0], c10 = p[y0 * w + x1], c01 = p[y1 * w + x0], c11 = p[y1 * w + x1];
        int result = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            double top = ((c00 >> shift) & 0xFF) * (1 - fx) + ((c10 >> shift) & 0xFF) * fx;
            double bottom = ((c01 >> shift) & 0xFF) * (1 - fx) + ((c11 >> shift) & 0xFF) * fx;
            result |= (int) Math.round(top * (1 - fy) + bottom * fy) << shift;
        }
        return result;
    }
}
