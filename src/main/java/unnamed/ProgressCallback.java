/*
 * Receives progress updates as a single float value.
 */
package unnamed;

public interface ProgressCallback {
    void onProgress(float progress);
}
