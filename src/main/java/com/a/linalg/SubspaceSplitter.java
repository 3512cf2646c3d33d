package com.a.linalg;

import Jama.Matrix;

import com.a.linalg.decomp.Decomposition;

/**
 * Given a decomposition of a data matrix, determines its effective rank and
 * splits it into signal and noise subspaces.
 */
class SubspaceSplitter {

  public SubspaceSplitter(Decomposition source) {
    // square root of the double machine epsilon
    this(source, Math.sqrt(2.220446e-16));
  }

  public SubspaceSplitter(Decomposition source, double toleranceFactor) {
    this.decomposition = source;
    this.tolerance = computeTolerance(source) * toleranceFactor;
  }

  private static double computeTolerance(Decomposition source) {
    double maxSigma = source.left.get(0, 0);
    return Math.sqrt(maxSigma);
  }

  private int effectiveRank() {
    // assume singular values are sorted descending
    for (int i = 0; i < decomposition.left.getColumnDimension(); i++) {
      double sigma = decomposition.left.get(i, i);
      if (!(Math.sqrt(sigma) > tolerance)) {
        return i;
      }
    }
    return decomposition.left.getColumnDimension();
  }

  public double getTolerance() {
    return tolerance;
  }

  /**
   * Returns the top-left R x R block of the left matrix of the decomposition,
   * where R is the rank determined using the above tolerance.
   */
  public Matrix signalBasis() {
    int rank = effectiveRank();
    return decomposition.left.getMatrix(0, rank - 1, 0, rank - 1);
  }

  public Matrix signalProjector() {
    return decomposition.right.getMatrix(
        0,
        decomposition.right.getRowDimension() - 1,
        0,
        effectiveRank() - 1
    );
  }

  public Matrix noiseBasis() {
    return decomposition.right.getMatrix(
        0,
        decomposition.right.getRowDimension() - 1,
        effectiveRank(),
        decomposition.right.getColumnDimension() - 1
    );
  }

  private final Decomposition decomposition;
  private final double tolerance;

}
