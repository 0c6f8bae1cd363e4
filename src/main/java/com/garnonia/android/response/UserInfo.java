/*
 * Maps a user JSON object onto a flat set of string fields, of which only loginName and name can
 * be read back through getters. fromJson copies each key that is present, so absent keys leave
 * their field null. A null argument gives an empty UserInfo, while a JSONException during copying
 * gives null, so callers have to handle both an empty object and a null result.
 */
package com.garnonia.android.response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    /**
     * Each field holds the string value read by getString from the JSON key with the same name,
     * except isBinding.
     */
    private String userId;
    private String loginName;
    private String name;
    private String plainPassword;
    private String password;
    private String salt;
    private String registerDate;
    private String department;
    private String departCode;
    private String gender;
    private String telphone;
    private String birthday;
    private String phoneNo;
    private String organization;
    private String job;
    private String organize;
    private String orgCode;
    private String departmentName;
    private String registerDateNew;
    private String email;
    private String onLineStatus;
    private String upLoginTime;
    private String leaveReason;
    private String roleEntity;
    private String isLock;
    private String roleId;
    private String identification;
    private String isBinding;
    private String isVirtual;
    private String isValidated;
    private String idCardNumber;
    private String headId;
    private String createdBy;
    private String createdDate;
    private String updatedBy;
    private String updatedDate;
    private String certificateType;
    private String staffState;
    private String serviceEndDate;
    private String roles;
    private String topInstitutionCode;
    private String syncFlag;

    public static UserInfo fromJson(JSONObject json) {

        // The object is created before the null check, so a null argument still returns an object
        // whose fields are all null.
        UserInfo userInfo = new UserInfo();
        if (json == null) {
            return userInfo;
        }
        // A single try covers every key, so one failing getString throws away everything copied so
        // far.
        try {

            // Each has() check avoids the exception that getString throws for a missing key, so
            // absent keys are simply skipped.
            if (json.has("userId")) {
                userInfo.userId = json.getString("userId");
            }

            if (json.has("loginName")) {
                userInfo.loginName = json.getString("loginName");
            }
            if (json.has("name")) {
                userInfo.name = json.getString("name");
            }
            if (json.has("plainPassword")) {
                userInfo.plainPassword = json.getString("plainPassword");
            }
            if (json.has("password")) {
                userInfo.password = json.getString("password");
            }

            if (json.has("salt")) {
                userInfo.salt = json.getString("salt");
            }
            if (json.has("registerDate")) {
                userInfo.registerDate = json.getString("registerDate");
            }
            if (json.has("department")) {
                userInfo.department = json.getString("department");
            }
            if (json.has("departCode")) {
                userInfo.departCode = json.getString("departCode");
            }

            if (json.has("gender")) {
                userInfo.gender = json.getString("gender");
            }

            if (json.has("telphone")) {
                userInfo.telphone = json.getString("telphone");
            }

            if (json.has("birthday")) {
                userInfo.birthday = json.getString("birthday");
            }

            if (json.has("userId")) {
                userInfo.userId = json.getString("userId");
            }

            if (json.has("phoneNo")) {
                userInfo.phoneNo = json.getString("phoneNo");
            }

            if (json.has("organization")) {
                userInfo.organization = json.getString("organization");
            }

            if (json.has("job")) {
                userInfo.job = json.getString("job");
            }

            if (json.has("organize")) {
                userInfo.organize = json.getString("organize");
            }

            if (json.has("orgCode")) {
                userInfo.orgCode = json.getString("orgCode");
            }

            if (json.has("departmentName")) {
                userInfo.departmentName = json.getString("departmentName");
            }

            if (json.has("registerDateNew")) {
                userInfo.registerDateNew = json.getString("registerDateNew");
            }

            if (json.has("email")) {
                userInfo.email = json.getString("email");
            }

            if (json.has("onLineStatus")) {
                userInfo.onLineStatus = json.getString("onLineStatus");
            }

            if (json.has("upLoginTime")) {
                userInfo.upLoginTime = json.getString("upLoginTime");
            }

            if (json.has("leaveReason")) {
                userInfo.leaveReason = json.getString("leaveReason");
            }
            if (json.has("roleEntity")) {
                userInfo.roleEntity = json.getString("roleEntity");
            }

            if (json.has("isLock")) {
                userInfo.isLock = json.getString("isLock");
            }

            if (json.has("roleId")) {
                userInfo.roleId = json.getString("roleId");
            }
            if (json.has("identification")) {
                userInfo.identification = json.getString("identification");
            }
            // The key read here is lowercase isbinding, unlike the field name.
            if (json.has("isbinding")) {
                userInfo.isBinding = json.getString("isbinding");
            }
            if (json.has("isVirtual")) {
                userInfo.isVirtual = json.getString("isVirtual");
            }
            if (json.has("isValidated")) {
                userInfo.isValidated = json.getString("isValidated");
            }

            if (json.has("idCardNumber")) {
                userInfo.idCardNumber = json.getString("idCardNumber");
            }

            if (json.has("headId")) {
                userInfo.headId = json.getString("headId");
            }

            if (json.has("createdBy")) {
                userInfo.createdBy = json.getString("createdBy");
            }
            if (json.has("createdDate")) {
                userInfo.createdDate = json.getString("createdDate");
            }
            if (json.has("updatedBy")) {
                userInfo.updatedBy = json.getString("updatedBy");
            }

            if (json.has("updatedDate")) {
                userInfo.updatedDate = json.getString("updatedDate");
            }

            if (json.has("certificateType")) {
                userInfo.certificateType = json.getString("certificateType");
            }

            if (json.has("staffState")) {
                userInfo.staffState = json.getString("staffState");
            }

            if (json.has("serviceEndDate")) {
                userInfo.serviceEndDate = json.getString("serviceEndDate");
            }

            if (json.has("roles")) {
                userInfo.roles = json.getString("roles");
            }

            if (json.has("topInstitutionCode")) {
                userInfo.topInstitutionCode = json.getString("topInstitutionCode");
            }

            if (json.has("syncFlag")) {
                userInfo.syncFlag = json.getString("syncFlag");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // This returns null, unlike the empty object returned for null input.
            return null;
        }
        return userInfo;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getName() {
        return name;
    }
}
