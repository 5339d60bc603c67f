/*
 * Public-field record of a purchase: user, store, invoice time, order id, price and currency,
 * product id, purchase token and receipt.
 */
package com.ixlerel.android.billing;

public class IapProduct
{
    public long sid;
    public long pid;
    public long user_id;
    public int aid;
    public int store;
    public long invoice_time;
    public String order_id;
    public String currency;
    public long price;
    public String bundle_name;
    public String product_id;
    public String purchase_token;
    public String receipt;
}
