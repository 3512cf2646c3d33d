package com.a.linalg;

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
    double maxSigma = source.left.a(0, 0);
    return Math.sqrt(maxSigma);
  }

  private int effectiveRank() {
    // assume singular values are sorted descending
    for (int i = 0; i < decomposition.left.e(); i++) {
      double sigma = decomposition.left.a(i, i);
      if (!(Math.sqrt(sigma) > tolerance)) {
        return i;
      }
    }
    return decomposition.left.e();
  }

  public double getTolerance() {
    return tolerance;
  }

  /**
   * Returns the top-left R x R block of the left matrix of the decomposition,
   * where R is the rank determined using the above tolerance.
   */
  public a.a_2 signalBasis() {
    int rank = effectiveRank();
    return decomposition.left.a(0, rank - 1, 0, rank - 1);
  }

  public a.a_2 signalProjector() {
    return decomposition.right.a(
        0,
        decomposition.right.d() - 1,
        0,
        effectiveRank() - 1
    );
  }

  public a.a_2 noiseBasis() {
    return decomposition.right.a(
        0,
        decomposition.right.d() - 1,
        effectiveRank(),
        decomposition.right.e() - 1
    );
  }

  private final Decomposition decomposition;
  private final double tolerance;

}
