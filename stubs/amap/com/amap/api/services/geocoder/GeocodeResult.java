// Stand-in for the AMap search SDK's GeocodeResult (com.amap.api.services.geocoder): the answer to an
// address-to-point search, which the callers never start.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
