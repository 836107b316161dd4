/*
 * Plain holder of one ordered item's name, amount, image and price string.
 */
package com.pririnia.yaponamama.model.auxiliary;

public class LastOrder {
    public String name;
    public int amount;
    public String image;
    public String price;
}
