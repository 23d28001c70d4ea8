package com.zenterex.yipeitong.utils;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks preview and picture sizes from a camera's supported lists. Each method returns a member of
 * a non-empty list, never null.
 */
public class CamParaUtil {
    private static final double RATE_TOLERANCE = 0.1;
    private static CamParaUtil camParaUtil;

    public static synchronized CamParaUtil getInstance() {
        if (camParaUtil == null) {
            camParaUtil = new CamParaUtil();
        }
        return camParaUtil;
    }

    /**
     * The size whose width/height is within RATE_TOLERANCE of w/h and whose height is closest to
     * h; when no size has that shape, the one whose height is closest to h.
     */
    public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        double targetRate = (double) w / h;
        Camera.Size optimal = null;
        Camera.Size closest = null;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.height - h);
            if (closest == null || diff < Math.abs(closest.height - h)) {
                closest = size;
            }
            if (Math.abs((double) size.width / size.height - targetRate) <= RATE_TOLERANCE
                    && (optimal == null || diff < Math.abs(optimal.height - h))) {
                optimal = size;
            }
        }
        return optimal != null ? optimal : closest;
    }

    public Camera.Size getPropPreviewSize(List<Camera.Size> sizes, float rate, int minWidth) {
        return getPropSize(sizes, rate, minWidth);
    }

    public Camera.Size getPropPictureSize(List<Camera.Size> sizes, float rate, int minWidth) {
        return getPropSize(sizes, rate, minWidth);
    }

    /**
     * Among the sizes at least minWidth wide, the one whose width/height is closest to rate, the
     * smallest of equals; the widest size when none is that wide.
     */
    private Camera.Size getPropSize(List<Camera.Size> sizes, float rate, int minWidth) {
        Camera.Size best = null;
        Camera.Size widest = null;
        for (Camera.Size size : sizes) {
            if (widest == null || size.width > widest.width) {
                widest = size;
            }
            if (size.width < minWidth) {
                continue;
            }
            double diff = Math.abs((double) size.width / size.height - rate);
            if (best == null) {
                best = size;
                continue;
            }
            double bestDiff = Math.abs((double) best.width / best.height - rate);
            if (diff < bestDiff || (diff == bestDiff && size.width < best.width)) {
                best = size;
            }
        }
        return best != null ? best : widest;
    }
}
