/*
 * Reads identity card fields from a flat label-to-value map by fixed Chinese label keys, such as
 * name, sex, birth, address and ID number.
 */
package com.garnonia.android.ocr.cardrec;

import java.util.HashMap;

/**
 * 身份证信息
 */
public class IdCardInfo {
    /**
     * Kept as given, so later changes to the map show through the getters, and each getter returns
     * null when the recognized card lacks its label.
     */
    private HashMap<String,String> data;
    private String nameKey="姓名";
    private String sexKey="性别";
    private String nationKey="民族";
    private String birthKey="出生";
    private String addressKey="住址";
    private String idNumberKey="公民身份号码";
    private String avatarKey="头像";

    private String issuingAuthorityKey="签发机关";
    private String validityKey="有效期限";
    private String issueDateKey="签发日期";
    private String validUntilKey="有效期至";

    public IdCardInfo(HashMap<String, String> data) {
        this.data = data;
    }

    public String getName(){
        return data.get(nameKey);
    }
    public String getSex(){
        return data.get(sexKey);
    }
    public String getNation(){
        return data.get(nationKey);
    }
    public String getBirth(){
        return data.get(birthKey);
    }
    public String getAddress(){
        return data.get(addressKey);
    }
    public String getIdNumber(){
        return data.get(idNumberKey);
    }

    
}
