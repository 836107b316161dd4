/*
 * Callbacks to advance to the next page fragment and set a button's visibility.
 */
package com.pririnia.yaponamama.utils.interfaces;

public interface Delegate {
    void setNextPageFragment();
    void setButtonVisibility(int visibility);
}
