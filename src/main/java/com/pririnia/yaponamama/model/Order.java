/*
 * Order record; Gson maps the create_time and is_paid keys to createTime and isPaid, and meals
 * holds id-amount pairs.
 */
package com.pririnia.yaponamama.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Order {
    public List<Meal> meals;

    public int id;

    @SerializedName("create_time")
    public long createTime;

    public String status;

    @SerializedName("is_paid")
    public int isPaid;

    public int price;

    public String address;

    public String phone;

    public String paytype;
}
