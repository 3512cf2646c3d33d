package com.a.linalg.decomp;

public class Decomposition {

  public Decomposition(a.a_2 left, a.a_2 right) {
    this.left = left;
    this.right = right;
  }

  public a.a_2 left;
  public a.a_2 right;

}
