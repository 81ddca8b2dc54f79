package com.esri.core.geometry;

/**
 * The kinds of unit.
 */
public enum UnitType {
  Linear, Angular, Area
}
