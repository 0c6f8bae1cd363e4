// Part of the AMap search stand-ins (no counterpart in the SDK): the POI data they answer from,
// read once from amap_pois.txt at the classpath root (stubs/amap).
package com.amap.api.services.core;

import android.location.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PoiTable {

    /** One line of the data file: the POI and the address parts a PoiItem does not carry. */
    public static final class Row {
        public final String country;
        public final String street;
        public final String number;
        public final PoiItem poi;

        Row(String[] f) {
            country = f[2];
            street = f[7];
            number = f[8];
            poi = new PoiItem(f[0], new LatLonPoint(Double.parseDouble(f[9]), Double.parseDouble(f[10])), f[6],
                    street + number, f[3], f[4], f[1], f[5]);
        }
    }

    private static List<Row> rows;

    private PoiTable() {
    }

    public static synchronized List<Row> rows() {
        if (rows == null) {
            List<Row> read = new ArrayList<>();
            try (InputStream in = PoiTable.class.getClassLoader().getResourceAsStream("amap_pois.txt");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        read.add(new Row(line.split("\\|")));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("amap_pois.txt unreadable", e);
            }
            rows = read;
        }
        return rows;
    }

    /** The rows within radius metres of the point, nearest first. */
    public static List<Row> within(double latitude, double longitude, float radius) {
        List<Row> found = new ArrayList<>();
        for (Row row : rows()) {
            if (distance(row, latitude, longitude) <= radius) {
                found.add(row);
            }
        }
        Collections.sort(found, (a, b) -> Float.compare(distance(a, latitude, longitude),
                distance(b, latitude, longitude)));
        return found;
    }

    private static float distance(Row row, double latitude, double longitude) {
        float[] result = new float[1];
        LatLonPoint p = row.poi.getLatLonPoint();
        Location.distanceBetween(latitude, longitude, p.getLatitude(), p.getLongitude(), result);
        return result[0];
    }
}
