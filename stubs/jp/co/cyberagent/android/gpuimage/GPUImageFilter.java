// Stand-in for the GPUImage library (OpenGL ES renderer), doing the same filters on the CPU.
package jp.co.cyberagent.android.gpuimage;

/** Base filter: turns the ARGB pixels of a width x height image into new pixels. */
public class GPUImageFilter {

    /** Returns the filtered pixels; the input array is left as it is. This base filter copies. */
    public int[] filterPixels(int[] pixels, int width, int height) {
        return pixels.clone();
    }
}
