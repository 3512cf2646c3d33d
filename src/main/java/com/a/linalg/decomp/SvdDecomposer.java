package com.a.linalg.decomp;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

/**
 * Decomposes a de-meaned data matrix (rows: samples, columns: variables) by its singular values:
 * left is the diagonal of the variances along the principal axes, largest first; right holds the
 * principal axes as columns.
 */
public class SvdDecomposer implements Decomposer {

  @Override
  public Decomposition decompose(Matrix source) {
    SingularValueDecomposition svd = source.svd();
    double[] singular = svd.getSingularValues();
    int samples = Math.max(1, source.getRowDimension() - 1);
    Matrix variances = new Matrix(singular.length, singular.length);
    for (int i = 0; i < singular.length; i++) {
      variances.set(i, i, singular[i] * singular[i] / samples);
    }
    return new Decomposition(variances, svd.getV());
  }

}
