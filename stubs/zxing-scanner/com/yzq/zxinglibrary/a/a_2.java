// Stand-in for the zxing scanner library's screen options (com.yzq.zxinglibrary.a.a_2), passed to
// CaptureActivity as the "zxingConfig" extra: four switches and two colour resources for the camera
// screen. The stand-in CaptureActivity has no camera screen, so it keeps them without use.
package com.yzq.zxinglibrary.a;

import java.io.Serializable;

public class a_2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean a;
    private boolean b;
    private boolean c;
    private boolean d;
    private int colorA;
    private int colorB;

    public void a(boolean value) {
        a = value;
    }

    public void b(boolean value) {
        b = value;
    }

    public void c(boolean value) {
        c = value;
    }

    public void d(boolean value) {
        d = value;
    }

    public void a(int colorRes) {
        colorA = colorRes;
    }

    public void b(int colorRes) {
        colorB = colorRes;
    }
}
