/*
 * Order submission payload; Gson writes deliverType and addressDetails under deliver_type and
 * address_detail, while other fields keep their Java names.
 */
package com.pririnia.yaponamama.model.auxiliary;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderRequest {
    @SerializedName("deliver_type")
    public String deliverType;

    public List<Meal> meals;

    @SerializedName("address_detail")
    public List<AddressDetail> addressDetails;

    /**
     * Coordinates are float here, while Address stores double, so copied values lose precision.
     */
    public float lat;

    public float lng;

    public String comment;

    public String payType;

    public String phone;

    public String address;

    public String authToken;

    /**
     * The branch chosen for pick-up.
     */
    public int filialId;
}
