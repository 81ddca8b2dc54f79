package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.io.Serializable;

/**
 * The part that geocode and reverse geocode results share: a location and its spatial reference.
 */
public class LocatorResult implements Serializable {
  private static final long serialVersionUID = 1L;

  Point location;

  SpatialReference spatialReference;

  /**
   * @return the location of this result.
   */
  public Point getLocation()
  {
    return location;
  }

  /**
   * @return the spatial reference of the location.
   */
  public SpatialReference getSpatialReference()
  {
    return spatialReference;
  }

  @Override
  public int hashCode()
  {
    return 31 + ((location == null) ? 0 : location.hashCode());
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    LocatorResult other = (LocatorResult) obj;
    return location == null ? other.location == null : location.equals(other.location);
  }
}
