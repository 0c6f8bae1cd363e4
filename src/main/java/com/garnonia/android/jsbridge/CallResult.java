/*
 * Pairs a Java-to-JavaScript call id with the value the page returned for it.
 */
package com.garnonia.android.jsbridge;

class CallResult {

    private String id;

    private Object value;

    CallResult(String id, Object value) {
        this.id = id;
        this.value = value;
    }

    String getId() {
        return id;
    }

    Object getValue() {
        return value;
    }
}
