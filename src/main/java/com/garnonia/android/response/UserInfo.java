package com.garnonia.android.response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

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

    public static UserInfo fromJson(JSONObject view) {

        UserInfo userInfo = new UserInfo();
        if (view == null) {
            return userInfo;
        }
        try {

            if (view.has("userId")) {
                userInfo.userId = view.getString("userId");
            }

            if (view.has("loginName")) {
                userInfo.loginName = view.getString("loginName");
            }
            if (view.has("name")) {
                userInfo.name = view.getString("name");
            }
            if (view.has("plainPassword")) {
                userInfo.plainPassword = view.getString("plainPassword");
            }
            if (view.has("password")) {
                userInfo.password = view.getString("password");
            }

            if (view.has("salt")) {
                userInfo.salt = view.getString("salt");
            }
            if (view.has("registerDate")) {
                userInfo.registerDate = view.getString("registerDate");
            }
            if (view.has("department")) {
                userInfo.department = view.getString("department");
            }
            if (view.has("departCode")) {
                userInfo.departCode = view.getString("departCode");
            }

            if (view.has("gender")) {
                userInfo.gender = view.getString("gender");
            }

            if (view.has("telphone")) {
                userInfo.telphone = view.getString("telphone");
            }

            if (view.has("birthday")) {
                userInfo.birthday = view.getString("birthday");
            }

            if (view.has("userId")) {
                userInfo.userId = view.getString("userId");
            }

            if (view.has("phoneNo")) {
                userInfo.phoneNo = view.getString("phoneNo");
            }

            if (view.has("organization")) {
                userInfo.organization = view.getString("organization");
            }

            if (view.has("job")) {
                userInfo.job = view.getString("job");
            }

            if (view.has("organize")) {
                userInfo.organize = view.getString("organize");
            }

            if (view.has("orgCode")) {
                userInfo.orgCode = view.getString("orgCode");
            }

            if (view.has("departmentName")) {
                userInfo.departmentName = view.getString("departmentName");
            }

            if (view.has("registerDateNew")) {
                userInfo.registerDateNew = view.getString("registerDateNew");
            }

            if (view.has("email")) {
                userInfo.email = view.getString("email");
            }

            if (view.has("onLineStatus")) {
                userInfo.onLineStatus = view.getString("onLineStatus");
            }

            if (view.has("upLoginTime")) {
                userInfo.upLoginTime = view.getString("upLoginTime");
            }

            if (view.has("leaveReason")) {
                userInfo.leaveReason = view.getString("leaveReason");
            }
            if (view.has("roleEntity")) {
                userInfo.roleEntity = view.getString("roleEntity");
            }

            if (view.has("isLock")) {
                userInfo.isLock = view.getString("isLock");
            }

            if (view.has("roleId")) {
                userInfo.roleId = view.getString("roleId");
            }
            if (view.has("identification")) {
                userInfo.identification = view.getString("identification");
            }
            if (view.has("isbinding")) {
                userInfo.isBinding = view.getString("isbinding");
            }
            if (view.has("isVirtual")) {
                userInfo.isVirtual = view.getString("isVirtual");
            }
            if (view.has("isValidated")) {
                userInfo.isValidated = view.getString("isValidated");
            }

            if (view.has("idCardNumber")) {
                userInfo.idCardNumber = view.getString("idCardNumber");
            }

            if (view.has("headId")) {
                userInfo.headId = view.getString("headId");
            }

            if (view.has("createdBy")) {
                userInfo.createdBy = view.getString("createdBy");
            }
            if (view.has("createdDate")) {
                userInfo.createdDate = view.getString("createdDate");
            }
            if (view.has("updatedBy")) {
                userInfo.updatedBy = view.getString("updatedBy");
            }

            if (view.has("updatedDate")) {
                userInfo.updatedDate = view.getString("updatedDate");
            }

            if (view.has("certificateType")) {
                userInfo.certificateType = view.getString("certificateType");
            }

            if (view.has("staffState")) {
                userInfo.staffState = view.getString("staffState");
            }

            if (view.has("serviceEndDate")) {
                userInfo.serviceEndDate = view.getString("serviceEndDate");
            }

            if (view.has("roles")) {
                userInfo.roles = view.getString("roles");
            }

            if (view.has("topInstitutionCode")) {
                userInfo.topInstitutionCode = view.getString("topInstitutionCode");
            }

            if (view.has("syncFlag")) {
                userInfo.syncFlag = view.getString("syncFlag");
            }
        } catch (JSONException ignored) {
            ignored.printStackTrace();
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
