/*
 * Maps JavaScript-side names to ExportedObject wrappers. A name belongs to its first registration,
 * and later ones under the same name are ignored.
 */
package com.garnonia.android.jsbridge;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册Java对象，将Java对象转换成{@link com.garnonia.android.jsbridge.ExportedObject}
 */
class ObjectRegistry {

    //注册的对象
    Map<String, ExportedObject> objects = new HashMap<String, ExportedObject>();

    ExportedObject getExported(String name) {
        if (objects.containsKey(name)) return objects.get(name);
        return null;
    }

    void addExported(ExportedObject exported) {
        if (objects.containsKey(exported.getName())) return;
        objects.put(exported.getName(), exported);
    }

    /**
     * @param name   在JS端的名字
     * @param object JAVA对象
     */
    <T> void put(String name, T object) {
        // The wrapper is built, and its methods scanned, before the duplicate check, so a badly
        // annotated object throws even when its name is already taken.
        ExportedObject exportedObject = new ExportedObject(name, object);
        addExported(exportedObject);
    }
}
