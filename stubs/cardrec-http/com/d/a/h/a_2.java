// Stand-in for the request headers of the HTTP helper library com.d.a (not served): the header
// names and values, in the order they were added.
package com.d.a.h;

import java.util.LinkedHashMap;
import java.util.Map;

public class a_2 {

    public Map<String, String> b = new LinkedHashMap<>();

    public void a(String key, String value) {
        b.put(key, value);
    }
}
