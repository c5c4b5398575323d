/*
 * Declares an empty final class that has no fields or methods.
 */
package com.teltavel.facefilter;

public final class FacePlaceholder {}
