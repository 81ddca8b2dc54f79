/*
 * Abstract base for geometries whose points sit in an indexed sequence. Subclasses supply the
 * storage through per-point access (Point, PointData, PointDataEx), bulk copies into caller-sized
 * arrays, and coordinate reads and writes addressed by semantics, point index and coordinate
 * index. The concrete getPoint(int, Point) and the private fetch helpers are built only on these
 * abstract hooks. The attribute-change callbacks inherited from Geometry do nothing here.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * Base class for geometries made of an indexed sequence of points.
 * 
 */

abstract class PointSequenceGeometry extends Geometry implements Serializable {

	public abstract int getPointCount();
	
	public abstract Point getPoint(int pointIndex);

	/**
	 * Fills an existing Point through readPoint instead of returning a Point.
	 */
	public void getPoint(int pointIndex, Point ptOut) {
		readPoint(pointIndex, ptOut);
	}

	public abstract void setPoint(int pointIndex, Point pt);
	
	abstract PointData getPointData(int pointIndex);
	
	abstract void setPointData(int pointIndex, PointData data);

	abstract void updatePointData(int pointIndex, PointData dataUpdate);

	abstract PointDataEx getPointDataEx(int pointIndex);

	abstract void setPointDataEx(int pointIndex, PointDataEx data);
	
	private PointData[] fetchPointDataArray() {
		// The array is sized to the current point count before copyPointDataArray fills it.
		PointData[] arr = new PointData[getPointCount()];
		copyPointDataArray(arr);
		return arr;
	}

	private PointDataEx[] fetchExtraPointDataArray() {
		PointDataEx[] arr = new PointDataEx[getPointCount()];
		copyExtraPointDataArray(arr);
		return arr;
	}
	
	abstract void copyPoints(Point[] arr);
	
	abstract void copyPointDataArray(PointData[] arr);
	
	abstract void copyExtraPointDataArray(PointDataEx[] arr);
	
	abstract double getCoordinateValue(int semantics, int ipoint, int coordIndex);
	
	abstract int getCoordinateInt(int semantics, int ipoint, int coordIndex);

	abstract void setCoordinateValue(int semantics, int ipoint, int coordIndex,
			double value);
	
	abstract void setCoordinateInt(int semantics, int ipoint, int coordIndex,
			int value);
	
	abstract void readPoint(int ipoint, Point pt);

	abstract void writePoint(int ipoint, Point pt);

	@Override
	void beforeAttributeChange(int semantics) {
	}
	

	@Override
	void afterAttributeChange(int semantics) {
	}


}
