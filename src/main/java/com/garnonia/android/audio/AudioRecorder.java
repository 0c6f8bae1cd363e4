/*
 * Records microphone audio to an AAC file in an MPEG-4 container and uploads it with a type
 * parameter and its length in seconds. The server's JSON, or a failure JSON, goes to an
 * AudioRecordListener. The state field orders the work: start moves IDLE to RECORDING, stop
 * normally moves RECORDING to BUSY while the upload runs, and finishRecognition returns to IDLE
 * after each outcome. Recorder errors and size or duration limits end a recording through stop.
 * After release, later results go nowhere.
 */
package com.garnonia.android.audio;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;

import okhttp3.OkHttpClient;

import com.garnonia.android.MyApplication;
import com.garnonia.android.archive.WebArchiveManager;
import com.garnonia.android.network.ApiUrls;
import com.garnonia.android.network.request.BaseRequest;
import com.garnonia.android.network.request.FileUploadRequest;
import com.garnonia.android.response.BaseResponse;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.Logger;
import com.garnonia.android.util.StorageDirs;

import java.io.File;

public class AudioRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    private File outputFile;
    private MediaRecorder recorder = null;
    private OkHttpClient session;
    /**
     * Once RELEASED, nothing resets the state, because finishRecognition returns early in that
     * state.
     */
    private final int RECORDING = 1;
    private final int IDLE = 2;
    private final int BUSY = 3;
    private final int RELEASED = 4;
    private int state = IDLE;
    private String type = "";
    private AudioRecordListener listener;
    private String dirPath = StorageDirs.getSaasDir("audio");

    public AudioRecorder(AudioRecordListener listener) {
        // Every recording overwrites this same file, so its contents are only valid until the next
        // start.
        outputFile = new File(dirPath, "tempAmr.m4a");
        this.listener = listener;
        Logger.debug(outputFile.getPath());
    }

    private void finishRecognition(String result, String error) {
        if (state == RELEASED) {
            return;//对象已经释放，不在响应回调
        }
        // Any empty result, whatever the error text, becomes a failure JSON with the localized
        // parse-failure message; the error text is only logged.
        if (TextUtils.isEmpty(result)) {
            Logger.debug("exception = " + error);
            result = BaseResponse.create("N").setMessage(MyApplication.getAppContext()
                    .getString(R.string.saas_audio_record_parse_fail)).toJsonString();
        }
        if (listener != null) {
            listener.onAudioRecordFinish(result);
        }
        // Each outcome, success or failure, returns to IDLE so the next start is accepted.
        state = IDLE;
    }

    private void configureRecorder() {
        // A recorder reset by a second start is released before it is replaced.
        if (recorder != null) {
            recorder.release();
        }
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        recorder.setAudioEncodingBitRate(256000);
        recorder.setOutputFile(outputFile.getPath());
        recorder.setOnErrorListener(this);
        recorder.setOnInfoListener(this);
        // The limits are 10 MB (10 × 1024 × 1024 = 10,485,760 bytes) and one hour (60 × 60 × 1000
        // = 3,600,000 ms); reaching either ends the recording through onInfo.
        recorder.setMaxFileSize(10 * 1024 * 1024);
        recorder.setMaxDuration(60 * 60 * 1000);
        // The HTTP client is captured when recording starts; uploadAudio reports a failure if it
        // is null.
        session = WebArchiveManager.getInstance().getHttpClient();
    }

    private boolean resetRecorder() {
        try {
            if (recorder == null) {
                return false;
            }
            recorder.reset();
            return true;
        } catch (Exception ex) {
            Logger.debug(ex.getMessage());
            return false;
        }
    }

    private boolean startRecording() {
        try {
            configureRecorder();
            recorder.prepare();
            recorder.start();
            return true;
        } catch (Exception ex) {
            Logger.debug(ex.getMessage());
            if (recorder != null) {
                // A recorder that fails to prepare or start is released, so the next start builds
                // a fresh one.
                recorder.release();
                recorder = null;
            }
            return false;
        }
    }

    private boolean stopRecording() {
        try {
            if (recorder == null) {
                return false;
            }
            recorder.stop();
            recorder.release();
            recorder = null;
            return true;
        } catch (Exception ex) {
            Logger.debug("stop " + ex.getMessage());
            // A recorder that refuses to stop (for example right after start) is released all
            // the same.
            recorder.release();
            recorder = null;
            return false;
        }
    }

    private String getDurationSeconds() {
        if (outputFile == null) {
            return "";
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(outputFile.getPath());
            player.prepare();
            long duration = player.getDuration();
            Logger.debug("duration = " + duration);
            player.release();
            // Integer division truncates, so a 2,900 ms clip reports 2; any failure to read the
            // file yields an empty duration.
            return String.valueOf(duration / 1000);
        } catch (Exception ex) {
            Logger.debug(ex.getMessage());
            player.release();
        }
        return "";
    }

    private void uploadAudio() {
        if (session == null) {
            finishRecognition(null, "Create network request failed!");
        } else {
            Logger.debug("start request");
            FileUploadRequest request = new FileUploadRequest();
            request.addParam("param", type);
            Logger.debug("param = " + type);
            request.addParam("duration", getDurationSeconds());
            request.setFileName(outputFile.getName())
                    .setFile(outputFile).setContentType("audios/*");
            request.setClient(session);
            request.setUrl(ApiUrls.fingerGenieUrl());
            request.setCallback(new BaseRequest.ResultCallback<BaseResponse>() {
                @Override
                public void onSuccess(BaseResponse response) {
                    finishRecognition(response.getRawJson(), null);
                }

                @Override
                public void onError(String msg, int errorCode) {
                    finishRecognition(null, msg);
                }
            });
            request.execute();
            // BUSY turns away new starts until the upload callback calls finishRecognition.
            state = BUSY;
        }
    }

    public void start(String type) {
        Logger.debug("start type = " + type);
        String error = "";
        if (state == IDLE) {
            boolean success = startRecording();
            // The type is kept here for the upload that stop later triggers.
            this.type = type;
            if (success) {
                state = RECORDING;
                return;
            } else {
                error = "Turn on speech recognition failed";
            }
        } else if (state == RECORDING) {
            // A start during recording resets the recorder and restarts from IDLE.
            // configureRecorder then releases the reset recorder and records afresh into the same
            // file, so the earlier audio is discarded.
            if (resetRecorder()) {
                state = IDLE;
                start(type);
                return;
            } else {
                error = "Reset speech recognition failed";
            }
        } else if (state == BUSY) {
            // In BUSY this error is reported; in RELEASED the empty error reaches
            // finishRecognition, which ignores it.
            error = "Voice analysis is in progress, please be patient!";
        }
        finishRecognition(null, error);
    }

    public boolean stop() {
        Logger.debug("start stop,status = " + state);
        boolean success;
        if (state == RECORDING) {
            success = stopRecording();
            if (success) {
                uploadAudio();
            } else {
                finishRecognition(null, "Stop speech recognition failed");
            }
        } else {
            success = false;
            // Calling stop outside RECORDING reports a failure through finishRecognition.
            finishRecognition(null, "Voice analysis is in progress, please be patient!");
        }
        return success;
    }

    public void release() {
        Logger.debug("start release");
        // The state changes first, so an upload still in flight finds RELEASED and its result is
        // dropped.
        state = RELEASED;
        stopRecording();
        listener = null;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Logger.debug("onError = " + what);
        // A recorder error is handled like a normal stop, so whatever was captured is still
        // uploaded, or the failed stop is reported.
        stop();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Logger.debug("onInfo = " + what);
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
            // Approaching the size limit also stops, so the recording ends before the limit itself
            // is hit.
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING:
                stop();
                break;
            default:
                break;
        }
    }

    public interface AudioRecordListener {
        void onAudioRecordFinish(String result);
    }
}
