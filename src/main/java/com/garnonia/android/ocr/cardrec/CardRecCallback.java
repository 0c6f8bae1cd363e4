/*
 * Receives a parsed result, or an error message, which CardRecRequest passes as null.
 */
package com.garnonia.android.ocr.cardrec;

public interface CardRecCallback<T> {

    public void onResult(T result);

    public void onError(String message);

}
