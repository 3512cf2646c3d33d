package com.a.linalg.decomp;

import Jama.Matrix;

/**
 * Decomposes a matrix into a {@link Decomposition}.
 */
public interface Decomposer {

  Decomposition decompose(Matrix source);

}
