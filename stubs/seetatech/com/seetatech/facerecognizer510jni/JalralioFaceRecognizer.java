package com.seetatech.facerecognizer510jni;

/**
 * Stand-in for the face engine's native face recognizer (cannot be had here). Plain stand-in: the
 * app only releases it, and it holds no model, so there is nothing to free.
 */
public class JalralioFaceRecognizer {

    public void Destroy() {
    }
}
