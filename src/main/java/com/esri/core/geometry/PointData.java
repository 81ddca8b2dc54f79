package com.esri.core.geometry;

/**
 * Per-vertex attributes beyond x and y. Geometries here hold none, so it is empty.
 */
final class PointData {
}
