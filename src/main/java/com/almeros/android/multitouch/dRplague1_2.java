package com.almeros.android.multitouch;

/**
 * Holds the licence flag. Only the native library sets it; the screens only save it and restore
 * it from their saved state.
 */
public class dRplague1_2 {
    public static boolean o;
}
