/*
 * Card number, expiry string, verify and recurrent flags and a token, nested in UzcardResult.
 */
package com.pririnia.yaponamama.model.remote;

public class UzcardCard {
    public String number;

    public String expire;

    public boolean verify;

    public boolean recurrent;

    public String token;
}
