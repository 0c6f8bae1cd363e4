// Stand-in for the response of the HTTP helper library com.d.a (not served): the HTTP status,
// the failure (if any) and the body.
package com.d.a.h;

public class d_2<T> {

    private final int code;
    private final Throwable throwable;
    private final T body;

    public d_2(int code, Throwable throwable, T body) {
        this.code = code;
        this.throwable = throwable;
        this.body = body;
    }

    public int a() {
        return code;
    }

    public Throwable b() {
        return throwable;
    }

    public T c() {
        return body;
    }
}
