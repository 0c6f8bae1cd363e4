// Stand-in for the HTTP helper library BaseCardRecRequest calls under the scrambled name com.d.a
// (not served anywhere): the entry point that opens a JSON POST to a URL, carried out by OkHttp.
package com.d.a;

public class a_2 {

    public static <T> com.d.a.i.a_2<T> a(String url) {
        return new com.d.a.i.a_2<T>(url);
    }
}
