/*
 * Response envelope with jsonrpc, result and id fields; the card is reached through result.card.
 */
package com.pririnia.yaponamama.model.remote;

public class UzcardResponse {
    public String jsonrpc;

    public UzcardResult result;

    public int id;
}
