package com.esri.core.geometry;

/**
 * Passed to long operations so that they can report progress; operations here ignore it.
 */
public class ProgressTracker {
}
