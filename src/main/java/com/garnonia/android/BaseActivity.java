/*
 * Base for the app's activities. In onCreate it sets up a shared progress dialog, a message
 * handler that holds the activity only weakly, a launch intent that is never null and the
 * FileProvider authority, and onDestroy undoes them. Runtime permissions go through request, which
 * stores a PermissionInfo under a key tied to this instance, then either asks the system or
 * reports straight to dealRequestPermission; the system's answers come back there through
 * onRequestPermissionsResult. For code 102 with camera and storage granted, initMode loads the
 * face detector off the main thread and signals the handler, which closes the dialog. AsyncTasks
 * registered through addTask or getImg are cancelled on destroy.
 */
package com.garnonia.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Selection;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.garnonia.android.archive.WebArchiveManager;
import com.garnonia.android.permission.PermissionInfo;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.GuideHelper;
import com.garnonia.android.util.ImageLoader;
import com.garnonia.android.util.Logger;
import com.garnonia.android.util.StatusBarUtil;
import com.garnonia.android.util.StorageDirs;
import com.garnonia.android.image.ImageParams;
import com.garnonia.android.image.ImageProcessTask;
import com.jalralio.facedetect.FaceDetectorFacade;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class BaseActivity extends android.support.v7.app.AppCompatActivity implements DialogInterface.OnDismissListener {

    /**
     * The handler treats a message with this what value as the end of initMode's loading and
     * dismisses the progress dialog; other values go to handleMsg.
     */
    protected static final int MESSAGE_LOAD_FINISH = 12;
    protected WebArchiveManager webArchiveManager;
    protected Activity mSelf;
    /**
     * Replaced by an empty Intent in onCreate when getIntent returns null, so subclasses read
     * extras without a null check.
     */
    protected Intent mSafeIntent;
    protected ProgressDialog mProgressDialog;
    /**
     * Created at the end of onCreate and null before it, so subclasses use it only after calling
     * super.onCreate.
     */
    protected Handler handler;
    /**
     * Null until onCreate sets it to the package name plus a fixed suffix; getUriFromCamera passes
     * it as the FileProvider authority, which must match a provider declared for the app.
     */
    protected String FILE_PROVIDER_NAME = null;
    /**
     * AsyncTasks owned by this activity: finished ones are pruned on each addTask, and the rest
     * are cancelled in onDestroy.
     */
    private ArrayList<AsyncTask> tasks = new ArrayList<AsyncTask>();
    /**
     * Keyed by getKey; getPermissionInfo removes an entry as it reads it.
     */
    private HashMap<String, PermissionInfo> permissionInfoHashMap = new HashMap<String, PermissionInfo>();
    protected boolean isForeground = false;

    /**
     * Prefixes the request code with this instance's hash, so for a hash of 12345 and code 102 the
     * key is "12345_102".
     */
    private String getKey(int requestCode) {
        return hashCode() + "_" + requestCode;
    }

    /**
     * Static and holding the activity only weakly, so queued messages don't keep a destroyed
     * activity in memory; a message is dropped when the activity is gone or finishing.
     */
    private static class MessageHandler extends Handler {

        WeakReference<BaseActivity> activityRef;

        public MessageHandler(BaseActivity baseActivity) {
            this.activityRef = new WeakReference<>(baseActivity);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (msg.what == MESSAGE_LOAD_FINISH) {
                activity.dismissProgressDialog();
            } else {
                activity.handleMsg(msg);
            }

        }
    }

    /**
     * Receives every message whose what is not MESSAGE_LOAD_FINISH, only while the activity is
     * alive and not finishing; it does nothing unless overridden.
     */
    protected void handleMsg(Message message) {

    }

    /**
     * Builds the shared indeterminate dialog. Touches outside it don't close it, its dismissal
     * reaches onDismiss, and its key presses go to onProgressDialogKey.
     */
    private void init() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnDismissListener(this);
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                return onProgressDialogKey(dialog, keyCode, event);
            }
        });
    }

    /**
     * Prunes finished tasks before adding, so the list doesn't grow with completed work; a null
     * task is ignored but still triggers the pruning.
     */
    protected void addTask(AsyncTask task) {
        removeFinishedTask();
        if (task != null) {
            tasks.add(task);
        }
        Logger.debug("addTask size=" + tasks.size());
    }

    protected void addPermission(int whichPermission, PermissionInfo permissionInfo) {
        permissionInfoHashMap.put(getKey(whichPermission), permissionInfo);
    }

    /**
     * Does nothing below Android 6.0, where permissions are granted at install, or when there is
     * no permission array. Otherwise the info is stored first. A fully granted set reports success
     * at once; a set with a missing permission is sent to the system, and if any of its
     * permissions has no rationale to show, dealRequestPermission(false) runs before the request
     * goes out.
     */
    protected void request(PermissionInfo permissionInfo) {
        if (permissionInfo == null || permissionInfo.getPermissions() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        addPermission(permissionInfo.getRequestCode(), permissionInfo);
        if (!isGranted(permissionInfo.getPermissions())) {

            if (isNeedShowToast(permissionInfo.getPermissions())) {
                dealRequestPermission(false, permissionInfo.getRequestCode());
            }
            requestPermissions(permissionInfo.getPermissions(), permissionInfo.getRequestCode());
        } else {
            dealRequestPermission(true, permissionInfo.getRequestCode());
        }

    }

    /**
     * Stops at the first permission that is not granted; an empty array, or a system below 6.0,
     * counts as granted.
     */
    protected boolean isGranted(String[] permissions) {
        boolean isGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < permissions.length; i++) {
                if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    break;
                }
            }
        }
        return isGranted;
    }

    /**
     * True as soon as one permission has no rationale to show, which the system reports for a
     * permission never asked for or refused with "don't ask again"; an empty array, or a system
     * below 6.0, gives false.
     */
    protected boolean isNeedShowToast(String[] permissions) {
        boolean isNeedShowToast = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < permissions.length; i++) {
                isNeedShowToast = !shouldShowRequestPermissionRationale(permissions[i]);
                if (isNeedShowToast) {
                    break;
                }
            }
        }
        return isNeedShowToast;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // An empty grantResults means the request was interrupted, so nothing is reported;
        // otherwise the outcome is read from the live permission state rather than from
        // grantResults.
        if (grantResults != null) {
            if (grantResults.length > 0) {
                dealRequestPermission(isGranted(permissions), requestCode);

            }
        }
    }

    protected void dealRequestPermission(boolean isPass, int whichPermission) {
        // Only code 102 is handled. The face-detector setup runs when camera and storage are both
        // granted and the flag that initMode sets at its end is still clear, so later results
        // don't start it again; a false isPass shows the storage-denied toast.
        if (whichPermission == 102) {
            if (isGranted(new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"})
                    && !MyApplication.isDebugEnabled()) {
                initMode();
            }
            if (isPass) {
                Logger.info("permission ok call");
            } else {
                shortToast(getResources().getString(R.string.saas_permission_sd_read_write_not_allowed));
            }
        }
    }

    /**
     * Puts the cursor at the end of the text; text that is not Spannable is left alone.
     */
    protected void setSelection(CharSequence text) {
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }

    /**
     * Runs the detector init on the AsyncTask pool so the main thread isn't blocked; the flag is
     * set and MESSAGE_LOAD_FINISH is sent only after init returns, and the handler then closes the
     * dialog on the main thread.
     */
    protected void initMode() {
        showProgressDialog();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            FaceDetectorFacade.getInstance().init(this);
            MyApplication.setDebugEnabled(true);
            handler.sendEmptyMessage(MESSAGE_LOAD_FINISH);
        });
    }

    /**
     * cancel(true) also interrupts a running task; the list is then emptied.
     */
    protected void cancelTasks() {
        Logger.debug("cancelTasks size=" + tasks.size());
        for (AsyncTask task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Skips a finishing activity or a dialog already showing, so repeated calls don't stack.
     */
    public void showProgressDialog() {
        if (!this.isFinishing()
                && mProgressDialog != null
                && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Back closes the dialog and the whole activity and consumes the key; other keys return false
     * so the dialog handles them as usual.
     */
    protected boolean onProgressDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialogInterface.dismiss();
            finish();
            return true;
        }

        return false;
    }

    protected void onProgressDialogDismiss() {

    }


    protected void setStatusBarColor(int color) {
        setStatusBarColorInt(getResources().getColor(color));
    }

    /**
     * Below Android 6.0 the system offers no dark status-bar icons, so a pure white bar is swapped
     * for color_666666 to keep the icons visible; other colors, and newer systems, pass through
     * unchanged.
     */
    protected void setStatusBarColorInt(int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                && color == getResources().getColor(R.color.color_ffffff)) {
            color = getResources().getColor(R.color.color_666666);
        }
        StatusBarUtil.setColor(this, color);
    }

    protected void requestBasePermission() {
        // With no explicit array, PermissionInfo picks the full permission set for code 102, so this
        // asks for every runtime permission at once.
        request(new PermissionInfo(null, 102));
    }

    /**
     * The chosen image comes back to onActivityResult under request code 1001.
     */
    protected void getPicFromAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 1001);

    }

    /**
     * The camera app writes the full photo to the file through the URI from getUriFromCamera; the
     * result arrives under request code 1000.
     */
    protected void getPicFromCamera(File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriFromCamera(file));
        startActivityForResult(intent, 1000);
    }

    /**
     * From Android 7.0 a file URI handed to another app raises FileUriExposedException, so a
     * FileProvider content URI is built with FILE_PROVIDER_NAME; older systems get the plain file
     * URI.
     */
    protected Uri getUriFromCamera(File file) {
        Uri camera = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            camera = FileProvider.getUriForFile(this, FILE_PROVIDER_NAME, file);
        } else {
            camera = Uri.fromFile(file);
        }
        return camera;
    }

    /**
     * Asks a crop screen for a 1:1 region scaled to 300x300 and written as JPEG to outUri.
     * return-data false keeps the bitmap out of the result intent, and the grant flags let the
     * crop app read data and write outUri; the result arrives under request code 1002.
     */
    protected void cropPhoto(Uri data, Uri outUri) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(data, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        startActivityForResult(intent, 1002);
    }

    /**
     * Final, so subclasses react through onProgressDialogDismiss, which runs only for the shared
     * progress dialog.
     */
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (dialogInterface == mProgressDialog) {
            onProgressDialogDismiss();
        }
    }

    /**
     * requestWindowFeature must come before setContentView, so call this in onCreate ahead of the
     * layout.
     */
    protected void setFullScreen() {
        Window window = getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Gives the params this activity as context, starts the task and registers it so onDestroy
     * cancels it; the returned task lets the caller cancel it sooner.
     */
    protected ImageProcessTask getImg(ImageParams params, ImageProcessTask.Callback callback) {
        ImageProcessTask task = new ImageProcessTask(callback);
        params.setContext(this);
        task.execute(params);
        addTask(task);
        return task;
    }

    /**
     * A second call for the same code returns null, because the entry is removed on read.
     */
    protected PermissionInfo getPermissionInfo(int whichPermission) {
        PermissionInfo permissionInfo = permissionInfoHashMap.get(getKey(whichPermission));
        permissionInfoHashMap.remove(getKey(whichPermission));
        return permissionInfo;
    }

    /**
     * Collects finished tasks first and removes them afterwards, since removing from the list
     * while iterating over it would throw ConcurrentModificationException.
     */
    protected void removeFinishedTask() {
        ArrayList<AsyncTask> removeTasks = new ArrayList<AsyncTask>();
        for (AsyncTask task : tasks) {
            if (task.getStatus() == AsyncTask.Status.FINISHED) {
                removeTasks.add(task);
            }
        }

        tasks.removeAll(removeTasks);
    }

    /**
     * Loads the avatar for the saved username and skips a null or recycled bitmap; the bitmap is
     * set through runOnUiThread because views may only be touched on the main thread.
     */
    protected void setUserAvatar(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        ImageLoader.loadAvatar(GuideHelper.getUsername(), new ImageLoader.AvatarCallback() {
            @Override
            public void onAvatarLoaded(Bitmap bitmap) {
                if (bitmap == null || bitmap.isRecycled()) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Posted to the UI thread, so background callbacks can call either overload.
     */
    protected void shortToast(String msg) {
        runOnUiThread(() -> StorageDirs.showToast(BaseActivity.this, msg));


    }

    protected void shortToast(int stringId) {
        runOnUiThread(() -> StorageDirs.showToast(BaseActivity.this, stringId));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.addActivity(this);
        mSelf = this;
        FILE_PROVIDER_NAME = getApplicationContext().getPackageName() + ".my.package.name.provider";
        webArchiveManager= WebArchiveManager.getInstance();
        init();
        mSafeIntent = getIntent();
        if (mSafeIntent == null) {
            mSafeIntent = new Intent();
        }
        // Created on the main thread, so the handler uses the main looper and its handleMessage
        // and dialog updates run there.
        handler = new MessageHandler(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops delayed and queued messages so none run after destruction; the progress dialog
        // whose finish message may be among them is closed here.
        handler.removeCallbacksAndMessages(null);
        dismissProgressDialog();
        MyApplication.removeActivity(this);
        // Cancels tasks registered through addTask or getImg so they don't outlive the activity.
        cancelTasks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }
}
