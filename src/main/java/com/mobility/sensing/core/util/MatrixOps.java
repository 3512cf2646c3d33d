package com.mobility.sensing.core.util;

public final class MatrixOps {

    private MatrixOps() { }

    /**
     * @return the index of the largest value, the first one on ties
     */
    public static int argMax(double[] values) {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[best]) {
                best = i;
            }
        }
        return best;
    }

    /**
     * @return the index of the largest value, the first one on ties
     */
    public static int argMax(int[] values) {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[best]) {
                best = i;
            }
        }
        return best;
    }
}
