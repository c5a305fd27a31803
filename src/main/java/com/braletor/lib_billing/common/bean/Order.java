/*
 * Gson target for the order JSON the game posts: fields are filled by reflection from keys of the
 * same names, so renaming a field changes the key it reads; missing keys leave null and 0.0.
 */
package com.braletor.lib_billing.common.bean;

/**
 * An order the game created, as it posts it in JSON.
 */
public class Order {

    private String orderId;
    private String iapId;
    private String goodsName;
    private double realCurrencyAmount;
    private String cpOrderId;

    public String getOrderId() {
        return orderId;
    }

    public String getIapId() {
        return iapId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public double getRealCurrencyAmount() {
        return realCurrencyAmount;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }
}
