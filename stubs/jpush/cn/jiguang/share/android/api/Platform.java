// Stand-in for the JShare platform handle (cn.jiguang.share.android.api.Platform) passed to
// PlatActionListener: carries the name of the platform shared to.
package cn.jiguang.share.android.api;

public class Platform {
    private final String name;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
