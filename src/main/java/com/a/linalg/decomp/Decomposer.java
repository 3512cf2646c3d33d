package com.a.linalg.decomp;

/**
 * Decomposes a matrix into a {@link Decomposition}.
 */
public interface Decomposer {

  Decomposition decompose(a.a_2 source);

}
