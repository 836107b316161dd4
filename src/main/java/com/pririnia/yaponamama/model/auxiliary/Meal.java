/*
 * Id and amount pair used as the meals list in OrderRequest.
 */
package com.pririnia.yaponamama.model.auxiliary;

public class Meal {
    public int id;
    public int amount;
}
