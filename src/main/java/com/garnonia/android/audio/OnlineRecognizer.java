/*
 * Streams 16 kHz mono 16-bit microphone audio to a WebSocket speech service and reports each
 * server message as a Y or N JSON BaseResponse through OnlineCallback. start hands the session to
 * a worker from a cached thread pool. The worker opens the socket, creates the recorder, and sends
 * each chunk it reads while status stays STATUS_START. stopRecord and release end the loop from
 * the caller's thread by changing status, and the worker's finally block then closes the socket.
 */
package com.garnonia.android.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.garnonia.android.MyApplication;
import com.garnonia.android.response.BaseResponse;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.Logger;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.java_websocket.drafts.Draft_6455;

public class OnlineRecognizer {
    /**
     * Set from getMinBufferSize; it is both the recorder's buffer size and the size of each read.
     */
    private int bufferSize = 0;
    private AudioRecord audioRecord;
    private RecognizerStatus status = RecognizerStatus.STATUS_NO_READY;
    private ExecutorService executor = Executors.newCachedThreadPool();
    private Future task;
    private SpeechSocketClient socket;
    private OnlineCallback callback;
    private String url;

    public enum RecognizerStatus {
        STATUS_NO_READY,
        STATUS_READY,
        STATUS_START,
        STATUS_PAUSE,
        STATUS_STOP,
        STATUS_RELEASE
    }

    public OnlineRecognizer(OnlineCallback callback) {
        this.callback = callback;
    }

    private void notifyResult(boolean succeed, String message) {
        BaseResponse result = BaseResponse.empty();
        RecognitionResult speechResult = new RecognitionResult();
        // A new RecognitionResult is made for each message, so each callback carries only that
        // message's transcript, never an accumulated one.
        if (!succeed || speechResult.parse(message) == null) {
            // Failures, and messages without a transcript, always carry the generic localized
            // message, whatever the cause.
            result.setResultFlag("N")
                    .setMessage(MyApplication.getAppContext().getString(R.string.saas_audio_record_parse_fail));
        } else {
            result.setResultFlag("Y").setReturnData(speechResult.getTranscript());
        }
        if (callback != null) {
            callback.onlineAudioCallBack(result.toJsonString());
        }
    }

    private void startSession(String serviceUrl) {
        this.url = serviceUrl;
        runSession();
    }

    private AudioRecord createAudioRecord() {
        if (audioRecord != null) {
            stopRecord();
        }
        // If the device rejects this format, getMinBufferSize returns a negative error code and
        // the AudioRecord constructor throws; runSession reports that as a failure.
        bufferSize = AudioRecord.getMinBufferSize(16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        status = RecognizerStatus.STATUS_READY;
        return new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    private void runSession() {
        try {
            if (socket != null) {
                socket.closeSocket();
                socket = null;
            }
            // Only messages are forwarded; handshake, error and close events from the socket are
            // ignored here.
            socket = new SpeechSocketClient(new URI(url), new Draft_6455(), new SocketListener() {

                @Override
                public void onMessage(String message) {
                    notifyResult(true, message);
                }

                @Override
                public void onHandshake(String message) {

                }

                @Override
                public void onError(Exception ex) {

                }

                @Override
                public void onClosed(String message) {

                }
            });
        } catch (Exception ex) {
            Logger.debug("init webSocketClient " + ex.getMessage());
            notifyResult(false, "");
            return;
        }
        // The connect result is not checked; sendAudio reconnects once if a send finds the socket
        // closed.
        socket.connectSocket();
        try {
            // The worker reads through its own reference, since stopRecord and release clear the
            // field from another thread.
            AudioRecord record = audioRecord = createAudioRecord();
            record.startRecording();
            status = RecognizerStatus.STATUS_START;
            byte[] buffer = new byte[bufferSize];
            while (true) {
                if (status != RecognizerStatus.STATUS_START) {
                    break;
                }
                int readResult = record.read(buffer, 0, bufferSize);
                // Zero or negative reads (error codes) send nothing, and the loop keeps polling.
                if (readResult > 0) {
                    // Only the bytes read are sent: with a 1,280-byte buffer and a 640-byte read,
                    // 640 bytes go out.
                    socket.sendAudio(Arrays.copyOfRange(buffer, 0, readResult));
                } else {
                    Logger.debug("readResult = " + readResult);
                }
            }
        } catch (Exception ex) {
            // A microphone that fails to start or to read ends the session with a failure.
            Logger.debug("record " + ex.getMessage());
            notifyResult(false, "");
        } finally {
            // Whether the loop ended by status or by an exception, the socket is closed here after
            // an EOS frame.
            socket.closeSocket();
            socket = null;
        }
    }

    public void stopRecord() {
        // The status changes before the recorder is released, so the worker stops reading.
        status = RecognizerStatus.STATUS_STOP;
        try {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Exception ex) {
            Logger.debug("stopRecord = " + ex.getMessage());
            // A recorder that never started refuses to stop; it is released all the same.
            audioRecord.release();
            audioRecord = null;
        }
        if (task != null) {
            // cancel(true) interrupts the worker thread; the loop itself exits on the status
            // change.
            task.cancel(true);
        }
        task = null;
    }

    public void start(String serviceUrl) {
        // A second start while streaming reports a failure instead of opening a parallel session;
        // any other status, including after release, submits a new one.
        if (status == RecognizerStatus.STATUS_START) {
            notifyResult(false, "");
        } else {
            this.task = executor.submit(() -> startSession(serviceUrl));
        }
    }

    public void release() {
        // The callback is cleared first so nothing is reported after release; the status change
        // ends the worker's loop, and its finally block closes the socket.
        callback = null;
        status = RecognizerStatus.STATUS_RELEASE;
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    public interface OnlineCallback {
        void onlineAudioCallBack(String result);
    }

}
