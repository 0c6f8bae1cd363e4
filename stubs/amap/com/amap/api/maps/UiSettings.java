// Stand-in for the AMap map SDK's UiSettings (com.amap.api.maps): the map's own controls (undrawn).
package com.amap.api.maps;

public class UiSettings {
    private boolean zoomControlsEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }
}
