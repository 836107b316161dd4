/*
 * Plain holder pairing an integer id with an amount.
 */
package com.pririnia.yaponamama.model;

public class Meal {
    public int id;
    public int amount;
}
