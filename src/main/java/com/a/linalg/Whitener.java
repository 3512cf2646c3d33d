package com.a.linalg;

import com.a.linalg.decomp.Decomposer;
import com.a.linalg.decomp.Decomposition;

/**
 * Transforms a source dataset by rotating and whitening it onto the effective
 * signal subspace of its decomposition.
 */
public final class Whitener {

  public Whitener(a.a_2 source, Decomposer decomposer) {
    this(source, decomposer, true);
  }

  public Whitener(a.a_2 source, Decomposer decomposer, boolean removeMean) {
    useWhitening = removeMean;
    dimension = source.e();
    mean = columnMeans(source);

    // now subtract the means from each value in the data
    Decomposition svd = decomposer.decompose(removeMean? subtractMeans(source, mean) : source);

    SubspaceSplitter splitter = new SubspaceSplitter(svd);
    signalBasis = splitter.signalBasis();
    signalProjector = splitter.signalProjector();
    noiseBasis = splitter.noiseBasis();
    threshold = 3 * splitter.getTolerance();

    a.a_2 invEigen = inverseDiagonal(sqrtDiagonal(signalBasis));
    rotation = signalProjector;
    whitening = rotation.a(invEigen);

  }

  private static a.a_2 subtractMeans(a.a_2 source, double[] means) {
    Preconditions.checkArgument(means.length == source.e());
    a.a_2 copy = new a.a_2(source.d(), source.e());
    for (int col = 0; col < source.e(); col++) {
      for (int row = 0; row < source.d(); row++) {
        copy.a(row, col, source.a(row, col) - means[col]);
      }
    }
    return copy;
  }

  private a.a_2 selectMatrix(Mode mode) {
    switch (mode) {
      case ROTATION:
        return rotation;

      case WHITENING:
        return whitening;

      default:
        throw new RuntimeException("Unknown enum type: " + mode);
    }
  }

  /**
   * Computes the mean of each column of the supplied dataset.
   *
   * @param originalData source data
   * @return column means
   */
  private static double[] columnMeans(a.a_2 originalData) {
    final double[] result = new double[originalData.e()];
    for (int col = 0; col < originalData.e(); col++) {
      double sum = 0;
      for (int row = 0; row < originalData.d(); row++) {
        sum += originalData.a(row,col);
      }
      result[col] = sum / originalData.d();
    }
    return result;
  }

  private static a.a_2 sqrtDiagonal(a.a_2 dd) {
    assert dd.d() == dd.e();
    a.a_2 result = new a.a_2(dd.d(), dd.d());
    for (int i = 0; i < dd.d(); i++) {
      result.a(i, i, Math.sqrt(dd.a(i, i)));
    }
    return result;
  }

  private static a.a_2 inverseDiagonal(a.a_2 dd) {
    assert dd.d() == dd.e();
    a.a_2 result = new a.a_2(dd.d(), dd.d());
    for (int i = 0; i < dd.d(); i++) {
      result.a(i, i, 1 / dd.a(i, i));
    }
    return result;
  }

  public a.a_2 transform(a.a_2 source, Mode mode) {
    final a.a_2 transformMatrix = selectMatrix(mode);
    if (useWhitening) {
      source = subtractMeans(source, mean);
    }
    return source.a(transformMatrix);
  }

  public enum Mode { ROTATION, WHITENING }

  /**
   * Projects a C-column 'de-meaned' matrix X onto the effective eigenspace derived from X
   */
  private final a.a_2 rotation;

  private final boolean useWhitening;

  /**
   * Uses an estimate of the effective rank to first rotate before scaling to a diagonal vector with unit variance
   */
  private final a.a_2 whitening;

  /**
   * Top-left block of the decomposition's left matrix, sized by the estimated rank.
   */
  private final a.a_2 signalBasis;

  /**
   * Leading columns of the decomposition's right matrix, up to the estimated rank.
   */
  private final a.a_2 signalProjector;
  private final int dimension;
  private final double[] mean;
  /**
   * Remaining columns of the decomposition's right matrix beyond the estimated rank.
   */
  private final a.a_2 noiseBasis;
  private final double threshold;

}
