package com.teltavel.facefilter;

public class DonateActivity {

    static String resolveString(int id) {
        // The id names one of the code's hidden strings (the ad unit id); hidden strings are not decoded in this build, so none is resolved.
        return "";
    }
}
