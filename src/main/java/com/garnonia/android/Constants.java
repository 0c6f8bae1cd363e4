/*
 * Holds the success and failure flags as JSON strings, built once from BaseResponse with Y and N.
 */
package com.garnonia.android;

import com.garnonia.android.response.BaseResponse;

public class Constants {
    public static final class Status {
        public static final String successFlag = BaseResponse.create("Y").toJsonString();
        public static final String failureFlag = BaseResponse.create("N").toJsonString();
    }


}
