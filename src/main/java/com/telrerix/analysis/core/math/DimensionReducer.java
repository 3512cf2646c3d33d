package com.telrerix.analysis.core.math;

import Jama.Matrix;

import com.a.linalg.Whitener;
import com.a.linalg.decomp.SvdDecomposer;

/**
 * Principal component analysis: projects rows onto their first principal axes.
 */
public final class DimensionReducer {

    private DimensionReducer() { }

    /**
     * @param rows samples, one per row
     * @param dimensions number of principal axes to keep
     * @return the de-meaned rows projected on their first principal axes; columns past the
     * effective rank of the rows are zeros
     */
    public static double[][] reduce(double[][] rows, int dimensions) {
        Matrix source = new Matrix(rows);
        Matrix projected = new Whitener(source, new SvdDecomposer()).transform(source, Whitener.Mode.ROTATION);
        double[][] result = new double[rows.length][dimensions];
        int kept = Math.min(dimensions, projected.getColumnDimension());
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < kept; j++) {
                result[i][j] = projected.get(i, j);
            }
        }
        return result;
    }
}
