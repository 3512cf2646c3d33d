package com.a.linalg;

import Jama.Matrix;

import com.a.linalg.decomp.Decomposer;
import com.a.linalg.decomp.Decomposition;

/**
 * Transforms a source dataset by rotating and whitening it onto the effective
 * signal subspace of its decomposition.
 */
public final class Whitener {

  public Whitener(Matrix source, Decomposer decomposer) {
    this(source, decomposer, true);
  }

  public Whitener(Matrix source, Decomposer decomposer, boolean removeMean) {
    this.removeMean = removeMean;
    dimension = source.getColumnDimension();
    // Means are computed even when removeMean is false; transform() then does not apply them. A
    // matrix with zero rows gives NaN means from 0/0.
    mean = columnMeans(source);

    // now subtract the means from each value in the data
    Decomposition svd = decomposer.decompose(removeMean? subtractMeans(source, mean) : source);

    SubspaceSplitter splitter = new SubspaceSplitter(svd);
    signalBasis = splitter.signalBasis();
    signalProjector = splitter.signalProjector();
    noiseBasis = splitter.noiseBasis();
    threshold = 3 * splitter.getTolerance();

    // Each signal direction is scaled by one over the square root of its diagonal entry, so an
    // entry of 4 becomes 0.5. A zero entry yields Infinity, not an exception.
    Matrix invEigen = inverseDiagonal(sqrtDiagonal(signalBasis));
    rotation = signalProjector;
    // Each projector column is multiplied by its matching diagonal factor, so the projected
    // columns come out with unit variance.
    whitening = rotation.times(invEigen);

  }

  private static Matrix subtractMeans(Matrix source, double[] means) {
    Preconditions.checkArgument(means.length == source.getColumnDimension());
    // The result is written to a new matrix, so the caller's source is left unchanged.
    Matrix copy = new Matrix(source.getRowDimension(), source.getColumnDimension());
    for (int col = 0; col < source.getColumnDimension(); col++) {
      for (int row = 0; row < source.getRowDimension(); row++) {
        copy.set(row, col, source.get(row, col) - means[col]);
      }
    }
    return copy;
  }

  private Matrix selectMatrix(Mode mode) {
    switch (mode) {
      case ROTATION:
        return rotation;

      case WHITENING:
        return whitening;

      default:
        // Only a Mode constant without a case here reaches this line. A null mode fails at the
        // switch with NullPointerException.
        throw new RuntimeException("Unknown enum type: " + mode);
    }
  }

  /**
   * Computes the mean of each column of the supplied dataset.
   *
   * @param originalData source data
   * @return column means
   */
  private static double[] columnMeans(Matrix originalData) {
    final double[] result = new double[originalData.getColumnDimension()];
    for (int col = 0; col < originalData.getColumnDimension(); col++) {
      double sum = 0;
      for (int row = 0; row < originalData.getRowDimension(); row++) {
        sum += originalData.get(row,col);
      }
      result[col] = sum / originalData.getRowDimension();
    }
    return result;
  }

  private static Matrix sqrtDiagonal(Matrix dd) {
    assert dd.getRowDimension() == dd.getColumnDimension();
    Matrix result = new Matrix(dd.getRowDimension(), dd.getRowDimension());
    for (int i = 0; i < dd.getRowDimension(); i++) {
      result.set(i, i, Math.sqrt(dd.get(i, i)));
    }
    return result;
  }

  private static Matrix inverseDiagonal(Matrix dd) {
    assert dd.getRowDimension() == dd.getColumnDimension();
    Matrix result = new Matrix(dd.getRowDimension(), dd.getRowDimension());
    for (int i = 0; i < dd.getRowDimension(); i++) {
      result.set(i, i, 1 / dd.get(i, i));
    }
    return result;
  }

  public Matrix transform(Matrix source, Mode mode) {
    final Matrix transformMatrix = selectMatrix(mode);
    if (removeMean) {
      source = subtractMeans(source, mean);
    }
    // The source must have as many columns as the training data. Jama rejects mismatched inner
    // dimensions with IllegalArgumentException, and subtractMeans checks the column count first
    // when means are removed.
    return source.times(transformMatrix);
  }

  public enum Mode { ROTATION, WHITENING }

  /**
   * Projects a C-column 'de-meaned' matrix X onto the effective eigenspace derived from X
   */
  private final Matrix rotation;

  private final boolean removeMean;

  /**
   * Uses an estimate of the effective rank to first rotate before scaling to a diagonal vector with unit variance
   */
  private final Matrix whitening;

  /**
   * Top-left block of the decomposition's left matrix, sized by the estimated rank.
   */
  private final Matrix signalBasis;

  /**
   * Leading columns of the decomposition's right matrix, up to the estimated rank.
   */
  private final Matrix signalProjector;
  private final int dimension;
  private final double[] mean;
  /**
   * Remaining columns of the decomposition's right matrix beyond the estimated rank.
   */
  private final Matrix noiseBasis;
  private final double threshold;

}
