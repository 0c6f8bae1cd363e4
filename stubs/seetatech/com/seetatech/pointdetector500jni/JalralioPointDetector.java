package com.seetatech.pointdetector500jni;

/**
 * Stand-in for the face engine's 5-point landmark detector (a native engine that cannot be had
 * here). Plain stand-in: no model is read; the five points (eyes, nose tip, mouth corners) are
 * placed at fixed proportions inside the given face box.
 */
public class JalralioPointDetector {

    private static final float[][] PROPORTIONS = {
            {0.3f, 0.35f}, {0.7f, 0.35f}, {0.5f, 0.55f}, {0.35f, 0.75f}, {0.65f, 0.75f}};

    public boolean InitPointDetector(String modelPath) {
        return true;
    }

    /**
     * @param faceRect x, y, width, height of the face
     * @return x and y of each of the five points, one after the other
     */
    public int[] DetectLandmarks(byte[] img, int width, int height, int[] faceRect) {
        int[] points = new int[PROPORTIONS.length * 2];
        for (int i = 0; i < PROPORTIONS.length; i++) {
            points[i * 2] = faceRect[0] + (int) (faceRect[2] * PROPORTIONS[i][0]);
            points[i * 2 + 1] = faceRect[1] + (int) (faceRect[3] * PROPORTIONS[i][1]);
        }
        return points;
    }
}
