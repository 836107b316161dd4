/*
 * Mutable holder for one value of any type; the no-argument constructor leaves it null until
 * setObject is called.
 */
package com.pririnia.yaponamama.utils;

public class ObjectReference<T> {
    private T object;

    public ObjectReference(T object) {
        this.object = object;}
    public ObjectReference(){
        this.object = null;
    }

    public T getObject() {
        return this.object;
    }

    public void setObject(T object) {
        this.object = object;
    }
}
