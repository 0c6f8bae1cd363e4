/*
 * Counts steps from the device's step-detector sensor. Each time the running total reaches a
 * multiple of 20, it uploads a fixed batch of 20 through one reused GenericRequest. start and stop
 * register and unregister this listener, and the registered flag keeps repeated calls from doing
 * it twice. setListener and setHttpClient configure the shared uploader; changes apply only to
 * uploads made after the call.
 */
package com.garnonia.android.step;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import okhttp3.OkHttpClient;

import com.garnonia.android.MyApplication;
import com.garnonia.android.network.ApiUrls;
import com.garnonia.android.network.request.BaseRequest;
import com.garnonia.android.network.request.GenericRequest;
import com.garnonia.android.util.Logger;

public class SensorEventHelper implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor stepSensor;
    private boolean registered;
    private Context context;
    /**
     * Batch size: it is both the upload interval and the stepsNum value sent.
     */
    private int stepThreshold = 20;
    private int stepCount = 0;
    private GenericRequest uploader;

    public SensorEventHelper() {
        this.registered = false;
        this.context = MyApplication.getAppContext();
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a step detector. registerListener then
        // returns false and no events arrive.
        this.stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        this.uploader = new GenericRequest();
        this.uploader.setUrl(ApiUrls.saveMarkstepUrl());
    }

    public void start() {
        if (!registered) {
            sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
            registered = true;
        }
    }

    public void setListener( BaseRequest.ResultCallback callback) {
        uploader.setCallback(callback);
    }

    public void setHttpClient(OkHttpClient client) {
        uploader.setClient(client);
    }

    public void stop() {
        if (registered) {
            sensorManager.unregisterListener(this, stepSensor);
            registered = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            int accuracy = event.accuracy;
            Sensor sensor = event.sensor;
            float[] values = event.values;
            long timestamp = event.timestamp;
            StringBuilder builder = new StringBuilder();
            builder.append(String.format(" accuracy = %d ", accuracy));
            builder.append(String.format(" sensor = %s ", sensor.toString()));
            for (int i = 0; i < values.length; i++) {
                builder.append(String.format(" values[%d] = %f ", i, values[i]));
            }
            builder.append(" timestamp = ").append(timestamp);
            Logger.log("onSensorChanged = " + builder.toString());
            if (values != null && values.length > 0) {
                // The step detector reports 1.0 per detected step, so each event adds one.
                // Example: the 20th event brings stepCount to 20, 20 % 20 == 0, and "20" is
                // uploaded; the next upload happens at 40.
                stepCount += (int) values[0];
                if (stepCount % stepThreshold == 0) {
                    // The value sent is the threshold, not stepCount, so each upload reports one
                    // batch of 20 rather than the running total.
                    uploader.addParam("stepsNum", String.valueOf(stepThreshold));
                    uploader.execute();
                }
            }

        } catch (Exception e) {
            Logger.log(e.getMessage());
        }
    }
}
