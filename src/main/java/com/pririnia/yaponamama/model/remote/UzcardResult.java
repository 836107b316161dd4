/*
 * Wraps the single card object nested under result in UzcardResponse.
 */
package com.pririnia.yaponamama.model.remote;

public class UzcardResult {
    public UzcardCard card;
}
