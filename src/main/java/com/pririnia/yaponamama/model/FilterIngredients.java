/*
 * Serializable ingredient filter entry pairing a value with a selected flag; equality and hashing
 * use value only, so the flag is ignored.
 */
package com.pririnia.yaponamama.model;

import java.io.Serializable;

public class FilterIngredients implements Serializable {
    public String value;
    public boolean selected;

    @Override
    public boolean equals(Object obj) {
        return this.value.equals(((FilterIngredients)obj).value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }
}
