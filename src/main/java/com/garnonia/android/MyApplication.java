/*
 * Keeps process-wide state for the app: a static Context captured in onCreate, a static list of
 * activities that callers add and remove by hand, and a debug flag set from outside. onCreate must
 * run before the static getters, because getRegistrationId, isDebuggable, getVersionName and
 * getAppPackageName all read appContext. onCreate also starts the JPush and JShare SDKs.
 * onTerminate releases the face detector, stops location updates and finishes every tracked
 * activity.
 */
package com.garnonia.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.jiguang.share.android.api.JShareInterface;
import cn.jpush.android.api.JPushInterface;

import com.garnonia.android.location.core.LocationService;
import com.garnonia.android.util.Logger;
import com.jalralio.facedetect.FaceDetectorFacade;

import java.util.ArrayList;

public class MyApplication extends Application {
    private static boolean debugEnabled ;

    private static Context appContext ;
    /**
     * Holds only what addActivity put in; entries leave only through removeActivity or the two
     * finish methods.
     */
    private static ArrayList<Activity> activities =new  ArrayList<Activity>();

    public static void finishAllActivities(){
        for (Activity a:activities){
            a.finish();
        }
        activities.clear();
    }

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void setDebugEnabled(boolean mDebugEnabled) {
        MyApplication.debugEnabled = mDebugEnabled;
    }

    /**
     * Matches by fully qualified class name, so an instance of a subclass of activityClass does
     * not count; an empty list returns false.
     */
    public static boolean hasActivity(Class activityClass){
        for (Activity a:activities){
            Logger.debug("activityClass="+activityClass.getName() +" activity="+a.getClass().getName());
            if (a.getClass().getName().equals(activityClass.getName())){
                return true ;
            }
        }
        return false ;
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void finishOtherActivities(Class activityClass){
        // Finished activities are collected and removed after the loop, because removing from the
        // list while iterating it would throw ConcurrentModificationException.
        ArrayList<Activity> removeList = new ArrayList<>();
        for (Activity a:activities){
            Logger.debug("activityClass="+activityClass.getName() +" activity="+a.getClass().getName());
            if (!a.getClass().getName().equals(activityClass.getName())){
                removeList.add(a);
                a.finish();
            }
        }
        activities.removeAll(removeList);
    }

    public static boolean hasMultipleActivities(){
        return activities.size() > 1;
    }

    public static Context getAppContext(){
        return appContext;
    }

    public static String getRegistrationId(){
        return JPushInterface.getRegistrationID(appContext);
    }

    /**
     * Reads FLAG_DEBUGGABLE from the application flags; any exception, such as a null appContext
     * before onCreate, leaves the result false.
     */
    public static boolean isDebuggable() {
        boolean debuggable = false;
        try {
            ApplicationInfo appinfo = appContext.getApplicationInfo();
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        catch(Exception e) {

        }
        return debuggable;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static String getVersionName(){
        try {
            return getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(),0) .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to an empty string when the package lookup fails.
            return "";
        }
    }

    public static String getAppPackageName(){
        return getAppContext().getPackageName();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the SDK initializers below and every static getter see a context.
        appContext = this ;
        //启动监听程序
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        JShareInterface.init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Logger.debug("onTerminate");
        FaceDetectorFacade.getInstance().release();
        LocationService.getInstance().stopLocation();
        finishAllActivities();
    }
}
