package com.garnonia.android.util.upload;

import android.text.TextUtils;

import com.garnonia.android.response.BaseResponse;
import com.garnonia.android.util.Logger;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracks one batch, keyed by the path of each processed file; count is the number of files
 * expected.
 */
public class UploadTracker {

    private int count = 0;

    private HashMap<String, UploadRecord> records = new HashMap<>();

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * A missing file is recorded too, so its failed upload counts toward isAllDone. For an empty
     * path the only effect is a log line.
     */
    public void recordFile(String filePath) {
        String message;
        if (TextUtils.isEmpty(filePath)) {
            message = "filePath is empty";
        } else {
            File tempFile = new File(filePath);
            UploadRecord record = new UploadRecord();
            record.setPath(filePath);
            records.put(filePath, record);
            if (tempFile.exists()) {
                message = "recordFile filePath = " + filePath;
            } else {
                message = filePath + " is not exist";
            }
        }
        Logger.log(message);
    }

    /**
     * fileHash is the file path. success marks the record as reported, uploaded holds the outcome.
     * The file at that path is then deleted, which is the source itself when no upload directory
     * was available. Unknown keys leave the file in place.
     */
    public void markResult(String fileHash, boolean uploaded, String result) {
        UploadRecord record = records.get(fileHash);
        if (record != null) {
            record.setSuccess(true);
            record.setUploaded(uploaded);
            record.setResult(result);
            deleteTempFile(fileHash);
        } else {
            Logger.log("fileHash  not contain " + fileHash);
        }
    }

    /**
     * Counts reported records, whatever their outcome.
     */
    public int countSuccess() {
        int countSuccess = 0;
        for (UploadRecord record : records.values()) {
            if (record.isSuccess()) {
                countSuccess++;
            }
        }
        return countSuccess;
    }

    public void deleteTempFile(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                file.delete();
                Logger.log("tempFilePath isExists = true  file =" + path);
            } else {
                Logger.log("tempFilePath isExists = false  file =" + path);
            }
        }
    }


    /**
     * Counts records whose uploaded flag is set, i.e. results the server accepted.
     */
    public int countFailed() {
        int countFailed = 0;
        for (UploadRecord record : records.values()) {
            if (record.isUploaded()) {
                countFailed++;
            }
        }
        return countFailed;
    }

    /**
     * Flag "N" when none were accepted; otherwise "Y", with the message comparing accepted to
     * reported. E.g. 3 reported and 2 accepted gives the partial message. A record whose result is
     * not JSON object text is logged and left out of the data array.
     */
    public String buildResultJson() {
        BaseResponse response = new BaseResponse();
        if (countFailed() == 0) {
            response.setResultFlag("N").setMessage("Upload file failed");
        } else {
            response.setResultFlag("Y");
            if (countFailed() == countSuccess()) {
                response.setMessage("Upload all files successfully");
            } else {
                response.setMessage("Uploading partial files successfully");
            }
            JSONArray dataArray = new JSONArray();
            for (UploadRecord record : records.values()) {
                try {
                    JSONObject object = new JSONObject(record.getResult());
                    dataArray.put(object);
                } catch (Exception e) {
                    Logger.log(e.getMessage());
                }
            }
            response.setReturnData(dataArray);
        }
        return response.toJson().toString();
    }

    /**
     * True once reported equals expected; with count 0 this is already true.
     */
    public boolean isAllDone() {
        return countSuccess() == count;
    }

    public boolean isAllFailed() {
        return countFailed() == 0;
    }

    public void clear() {
        records.clear();
    }
}
