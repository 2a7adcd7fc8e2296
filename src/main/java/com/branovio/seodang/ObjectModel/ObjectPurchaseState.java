/*
 * Holds one purchase or subscription record for a user, built from a server JSON object. It keeps
 * a billing key, coupon and product ids, and creation, update and expiry timestamps as raw
 * strings, plus an expired flag and integer log, renewal sequence and user id. The no-argument
 * constructor sets defaults that the JSON constructor reuses through this(). As a result, a record
 * whose parsing fails before "expired" is read stays marked as expired.
 */
package com.branovio.seodang.ObjectModel;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectPurchaseState {
    String      billingKey;
    String      couponId;
    String      createDate;
    String      expireDate;
    boolean     expired;
    String      productId;
    int         purchaseLog;
    int         renewSeq;
    String      updateDate;
    int         userId;

    public ObjectPurchaseState() {
        billingKey = "";
        couponId = "";
        createDate = "";
        expireDate = "";
        // Starts as true, so an object built without a successful read of "expired" reports
        // isExpired() as true.
        expired = true;
        productId = "";
        this.purchaseLog = 0;
        this.renewSeq = 0;
        this.updateDate = "";
        this.userId = 0;
    }

    /**
     * Keys are read one by one in the order shown, and several JSON names differ from the fields:
     * createAt, expireAt, updateAt and user. On the first missing or mistyped key the
     * JSONException is printed and every later field keeps its default. For example, a missing
     * "productId" leaves billingKey through expired set, while productId stays empty and
     * purchaseLog, renewSeq and userId stay 0.
     */
    public ObjectPurchaseState(JSONObject obj) {
        this();
        try {
            setBillingKey(obj.getString("billingKey"));
            setCouponId(obj.getString("couponId"));
            setCreateDate(obj.getString("createAt"));
            setExpireDate(obj.getString("expireAt"));
            setExpired(obj.getBoolean("expired"));
            setProductId(obj.getString("productId"));
            setPurchaseLog(obj.getInt("purchaseLog"));
            setRenewSeq(obj.getInt("renewSeq"));
            setUpdateDate(obj.getString("updateAt"));
            setUserId(obj.getInt("user"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getBillingKey() {
        return billingKey;
    }

    public void setBillingKey(String billingKey) {
        this.billingKey = billingKey;
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getPurchaseLog() {
        return purchaseLog;
    }

    public void setPurchaseLog(int purchaseLog) {
        this.purchaseLog = purchaseLog;
    }

    public int getRenewSeq() {
        return renewSeq;
    }

    public void setRenewSeq(int renewSeq) {
        this.renewSeq = renewSeq;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
