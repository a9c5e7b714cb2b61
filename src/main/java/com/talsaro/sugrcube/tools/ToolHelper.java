package com.talsaro.sugrcube.tools;

import java.util.Locale;

/**
 * Small text helpers shared by several screens.
 */
public class ToolHelper {
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** Schemes a radio station address may use: web streams and the common streaming protocols. */
    private static final String[] RADIO_STATION_SCHEMES = {"http://", "https://", "mms://", "mmsh://", "rtsp://", "rtmp://"};

    private ToolHelper() {
    }

    /**
     * Android reports the SSID of a connected network in double quotes (e.g. "\"Home\"").
     * Returns it without them. null stays null.
     */
    public static String getRealSsid(String ssid) {
        if (ssid == null) {
            return null;
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * A byte count as readable text, e.g. 512 -> "512 B", 1536 -> "1.5 KB", 12900000 -> "12.3 MB".
     */
    public static String getSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " " + SIZE_UNITS[0];
        }
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, SIZE_UNITS[unit]);
    }

    /**
     * True when the address starts with a stream scheme (http, https, mms, rtsp, rtmp) and has
     * a host part after it.
     */
    public static boolean isValidRadioStationAddress(String address) {
        if (address == null) {
            return false;
        }
        String lower = address.trim().toLowerCase(Locale.US);
        for (String scheme : RADIO_STATION_SCHEMES) {
            if (lower.startsWith(scheme) && lower.length() > scheme.length()) {
                return true;
            }
        }
        return false;
    }
}
