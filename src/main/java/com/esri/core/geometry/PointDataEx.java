package com.esri.core.geometry;

/**
 * Extra per-vertex data. Geometries here hold none, so it is empty.
 */
final class PointDataEx {
}
