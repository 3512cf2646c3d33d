/*
 * Holds two Jama matrices, left and right, in public mutable fields.
 */
package com.a.linalg.decomp;

import Jama.Matrix;

public class Decomposition {

  public Decomposition(Matrix left, Matrix right) {
    this.left = left;
    this.right = right;
  }

  public Matrix left;
  public Matrix right;

}
