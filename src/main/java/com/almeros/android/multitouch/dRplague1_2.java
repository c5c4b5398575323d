package com.almeros.android.multitouch;

/**
 * Holds the licence flag. Only the native library sets it; no Java code does.
 */
public class dRplague1_2 {
    public static boolean o;
}
