package com.draratro.drbd.epubreader2.sview2;

import android.opengl.Matrix;

/**
 * Matrix calculations shared by the sview2 renderers.
 */
public final class MatrixHelper {
    private MatrixHelper() {
    }

    /**
     * The visible area in model coordinates: the corners of the viewport (normalized device
     * coordinates -1..1) taken back through the inverse of the given model-to-screen matrix.
     * Writes { left, top, right, bottom } at result[resultOffset]; false when the matrix has no
     * inverse, leaving result unchanged.
     */
    public static boolean calcViewportBoundary(float[] result, int resultOffset, float[] matrix, int matrixOffset) {
        // Allocates new arrays on every call.
        float[] inverse = new float[16];
        if (!Matrix.invertM(inverse, 0, matrix, matrixOffset)) {
            return false;
        }
        float[] corner = new float[4];
        // (-1, 1) is the top-left corner of the viewport and (1, -1) the bottom-right.
        Matrix.multiplyMV(corner, 0, inverse, 0, new float[] {-1f, 1f, 0f, 1f}, 0);
        // Dividing by w undoes a projective matrix; for an affine matrix w is 1.
        float left = corner[0] / corner[3];
        float top = corner[1] / corner[3];
        Matrix.multiplyMV(corner, 0, inverse, 0, new float[] {1f, -1f, 0f, 1f}, 0);
        float right = corner[0] / corner[3];
        float bottom = corner[1] / corner[3];
        result[resultOffset] = left;
        result[resultOffset + 1] = top;
        result[resultOffset + 2] = right;
        result[resultOffset + 3] = bottom;
        return true;
    }
}
