/*
 * Reads bank card fields from a flat label-to-value map, such as the one CardRecResponse.getFields
 * returns, by looking up fixed Chinese label keys.
 */
package com.garnonia.android.ocr.cardrec;

import java.util.HashMap;

/**
 * 银行卡信息
 */
public class BankCardInfo {
    /**
     * The map is kept as given, and each getter returns null when the recognized card has no such
     * label.
     */
    private HashMap<String,String> data;
    private String cardNumberKey="卡号";
    private String bankCardTypeKey="银行卡类型";
    private String bankCardNameKey="银行卡名称";
    private String bankNameKey="银行名称";
    private String bankCodeKey="银行编号";

    public BankCardInfo(HashMap<String, String> data) {
        this.data = data;
    }

    public String getCardNumber(){
        return data.get(cardNumberKey);
    }
    public String getBankName(){
        return data.get(bankNameKey);
    }


}
