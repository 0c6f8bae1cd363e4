// Stand-in for the string callback of the HTTP helper library com.d.a (not served): b is called
// with a successful response, c with a failed one, both on the main thread.
package com.d.a.c;

import com.d.a.h.d_2;

public class c_2 {

    public void b(d_2<String> response) {
    }

    public void c(d_2<String> response) {
    }
}
