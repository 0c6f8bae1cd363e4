/*
 * Describes one runtime permission request: the permission names to ask for, a request code, and
 * optional extra data. All constructors chain to the four-argument one, which uses a passed array
 * as is and otherwise picks a preset array by request code, so the code alone can select a
 * permission group.
 */
package com.garnonia.android.permission;

import android.Manifest;

/**
 * 权限
 */
public class PermissionInfo {


    /**
     * 所有的动态权限
     */
    private final String[] allPermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,//电话
            Manifest.permission.ACCESS_COARSE_LOCATION,//定位
            Manifest.permission.ACCESS_FINE_LOCATION,//定位
            Manifest.permission.READ_EXTERNAL_STORAGE,//SD卡读取
            Manifest.permission.WRITE_EXTERNAL_STORAGE,//SD卡写
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CHANGE_WIFI_STATE,//无线网络改变状态
            Manifest.permission.CAMERA,//相机
            Manifest.permission.READ_CONTACTS,//通讯录
            Manifest.permission.READ_CALENDAR,//日历
            Manifest.permission.RECORD_AUDIO//录音
    };


    /**
     * Returned for codes 99 and 106.
     */
    private final String[] cameraAndStoragePermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * Returned for code 100; calendarPermissions below serves code 101.
     */
    private final String[] contactPermissions = new String[]{
            Manifest.permission.READ_CONTACTS
    };

    private final String[] calendarPermissions = new String[]{
            Manifest.permission.READ_CALENDAR
    };

    /**
     * Same contents as cameraAndStoragePermissions, returned for code 98.
     */
    private final String[] cameraPermissionsCopy = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returned for codes 105 and 107.
     */
    private final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * Preset for codes 103 and 104; it is not final, but the constructor reads it only once, so
     * changing it later does not alter a request already built.
     */
    protected String[] basicPermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,//电话
            Manifest.permission.ACCESS_COARSE_LOCATION,//定位
            Manifest.permission.ACCESS_FINE_LOCATION,//定位
            Manifest.permission.READ_EXTERNAL_STORAGE,//SD卡读取
            Manifest.permission.WRITE_EXTERNAL_STORAGE,//SD卡写
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CHANGE_WIFI_STATE//无线网络改变状态
    };


    /**
     * Preset for codes 108 and 109.
     */
    protected String[] storageAndAudioPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO
    };


    /**
     * 申请的权限
     */
    private String[] permissions;
    /**
     * 申请码
     */
    private int requestCode;
    /**
     * 额外的参数
     */
    private String extra;
    /**
     * 额外的参数
     */
    private Object[] extras;

    /**
     * 创建申请权限的类
     */
    public PermissionInfo() {
        // With a null array and code -1 no preset matches, so getPermissions returns null.
        this(null, -1);
    }

    /**
     * 创建申请权限的类
     *
     * @param permissions 传入的
     * @param requestCode 申请code
     */
    public PermissionInfo(String[] permissions, int requestCode) {
        this(permissions, requestCode, null);
    }

    /**
     * 创建申请权限的类
     *
     * @param permissions 传入的
     * @param requestCode 申请code
     * @param extra       额外的字段
     */
    public PermissionInfo(String[] permissions, int requestCode, String extra) {
        this(permissions, requestCode, extra, null);
    }

    /**
     * 创建申请权限的类
     *
     * @param permissions 传入的
     * @param requestCode 申请code
     * @param extra       额外的字段
     * @param extras      额外的数据对象
     */
    public PermissionInfo(String[] permissions, int requestCode, String extra, Object[] extras) {
        // An explicit array always wins: new PermissionInfo(null, 100) yields {READ_CONTACTS},
        // while new PermissionInfo(arr, 100) keeps arr.
        this.permissions = permissions == null ? permissionsForCode(requestCode) : permissions;
        this.requestCode = requestCode;
        this.extra = extra;
        this.extras = extras;
    }

    /**
     * 通过code来获取对应的Permission字符串数组
     *
     * @param requestCode 请求码
     * @return 权限字符串数组
     */
    private String[] permissionsForCode(int requestCode) {
        // Returns this object's own preset array, not a copy; any code not listed, including -1,
        // gives null.
        switch (requestCode) {
            case 102:
                return allPermissions;
            case 103:
                return basicPermissions;
            case 104:
                return basicPermissions;
            case 105:
                return storagePermissions;
            case 98:
                return cameraPermissionsCopy;
            case 100:
                return contactPermissions;
            case 101:
                return calendarPermissions;
            case 99:
            case 106:
                return cameraAndStoragePermissions;
            case 108:
                return storageAndAudioPermissions;
            case 109:
                return storageAndAudioPermissions;
            case 107:
                return storagePermissions;
            default:
                return null;
        }
    }

    /**
     * 获取申请的权限
     *
     * @return 申请的权限
     */
    public String[] getPermissions() {
        // May be null when no array was given and the code has no preset; the stored array itself
        // is returned, so edits to it change this request.
        return permissions;
    }

    /**
     * 获取申请code
     *
     * @return 申请code
     */
    public int getRequestCode() {
        return requestCode;
    }

    public Object[] getExtras() {
        return extras;
    }
}
