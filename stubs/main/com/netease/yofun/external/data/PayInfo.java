// Stand-in for the channel SDK (sign-in, pay, splash; not served): see Api.
package com.netease.yofun.external.data;

public class PayInfo {
    private String gameOrderId;
    private String goodsId;
    private String goodsName;
    private int goodsCount;
    private double goodsPrice;
    private double orderPrice;
    private double actualPrice;
    private String currency;
    private String notifyUrl;
    private String reserved;

    public String getGameOrderId() {
        return gameOrderId;
    }

    public void setGameOrderId(String value) {
        gameOrderId = value;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String value) {
        goodsId = value;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String value) {
        goodsName = value;
    }

    public int getGoodsCount() {
        return goodsCount;
    }

    public void setGoodsCount(int value) {
        goodsCount = value;
    }

    public double getGoodsPrice() {
        return goodsPrice;
    }

    public void setGoodsPrice(double value) {
        goodsPrice = value;
    }

    public double getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(double value) {
        orderPrice = value;
    }

    public double getActualPrice() {
        return actualPrice;
    }

    public void setActualPrice(double value) {
        actualPrice = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        currency = value;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String value) {
        notifyUrl = value;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String value) {
        reserved = value;
    }
}
