/*
 * Tracks one upload batch: the expected file count is set up front, each processed file path gets
 * a record, and results are marked against those paths as they arrive. The batch is done when the
 * number of reported records equals the expected count, and buildResultJson then turns the records
 * into one response string. Marking a result also deletes the file at that path.
 */
package com.garnonia.android.util.upload;

import android.text.TextUtils;

import com.garnonia.android.response.BaseResponse;
import com.garnonia.android.util.Logger;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadTracker {

    /**
     * Expected number of files, compared with countReported in isAllDone.
     */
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
            // A path recorded twice replaces its earlier record, which resets its reported and
            // uploaded state.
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
     * The record at filePath is marked reported, and uploaded holds the outcome.
     * The file at that path is then deleted, which is the source itself when no upload directory
     * was available. Unknown keys leave the file in place.
     */
    public void markResult(String filePath, boolean uploaded, String result) {
        UploadRecord record = records.get(filePath);
        if (record != null) {
            record.setReported(true);
            record.setUploaded(uploaded);
            record.setResult(result);
            deleteTempFile(filePath);
        } else {
            Logger.log("fileHash  not contain " + filePath);
        }
    }

    public int countReported() {
        int countReported = 0;
        // Counts records that have a result, successful or not, by scanning all records on every
        // call.
        for (UploadRecord record : records.values()) {
            if (record.isReported()) {
                countReported++;
            }
        }
        return countReported;
    }

    public void deleteTempFile(String path) {
        if (path != null) {
            File file = new File(path);
            // Directories and missing paths are only logged; a null path does nothing.
            if (file.exists() && file.isFile()) {
                file.delete();
                Logger.log("tempFilePath isExists = true  file =" + path);
            } else {
                Logger.log("tempFilePath isExists = false  file =" + path);
            }
        }
    }


    public int countUploaded() {
        int countUploaded = 0;
        for (UploadRecord record : records.values()) {
            if (record.isUploaded()) {
                countUploaded++;
            }
        }
        return countUploaded;
    }

    /**
     * With no uploads it returns an "N" response with no data. Otherwise the flag is "Y", and the
     * message separates full from partial success: 3 reported with 2 uploaded gives the partial
     * message. Results that do not parse as a JSON object, such as a plain-text failure message,
     * are logged and left out of the data array.
     */
    public String buildResultJson() {
        BaseResponse response = new BaseResponse();
        if (countUploaded() == 0) {
            response.setResultFlag("N").setMessage("Upload file failed");
        } else {
            response.setResultFlag("Y");
            if (countUploaded() == countReported()) {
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

    public boolean isAllDone() {
        // For example, count 3 with 2 reported returns false; the third result makes it true.
        return countReported() == count;
    }

    public boolean isAllFailed() {
        return countUploaded() == 0;
    }

    /**
     * Leaves count as it was; only the records are removed.
     */
    public void clear() {
        records.clear();
    }
}
