/*
 * Holds a mosaic method, a where clause and lock raster ids, and turns them into the JSON value of
 * a mosaic request parameter, writing only the fields that are set. The copy constructor, equals
 * and hashCode all cover the same three fields, so a copy equals its template until one of them
 * changes.
 */
package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How an image service mosaics its rasters: the method, a where clause selecting the rasters and,
 * for the lock raster method, the raster ids. Sent as the "mosaicRule" request parameter.
 */
public class MosaicRule implements Serializable {

  private static final long serialVersionUID = 1L;

  public static enum METHOD {
    None, Center, NorthWest, Nadir, Viewpoint, Attribute, LockRaster, Seamline;
  }

  METHOD method;
  String where;
  int[] lockRasterIds;

  public MosaicRule() {
  }

  /**
   * Copies the template; the raster id array is copied too.
   */
  public MosaicRule(MosaicRule template) {
    // A null template leaves every field null.
    if (template != null) {
      method = template.method;
      where = template.where;
      // Cloning means later writes into the template's id array don't reach the copy;
      // setLockRasterIds and getLockRasterIds, by contrast, store and return the caller's array as
      // given.
      lockRasterIds = template.lockRasterIds == null ? null : template.lockRasterIds.clone();
    }
  }

  public METHOD getMethod() {
    return method;
  }

  public void setMethod(METHOD method) {
    this.method = method;
  }

  public String getWhere() {
    return where;
  }

  public void setWhere(String where) {
    this.where = where;
  }

  public int[] getLockRasterIds() {
    return lockRasterIds;
  }

  public void setLockRasterIds(int[] lockRasterIds) {
    this.lockRasterIds = lockRasterIds;
  }

  /**
   * The "mosaicRule" request value, e.g. {"mosaicMethod":"esriMosaicLockRaster","lockRasterIds":[3]}.
   */
  public String toJson() throws Exception {
    Map<String, Object> json = new LinkedHashMap<String, Object>();
    if (method != null)
      json.put("mosaicMethod", "esriMosaic" + method.name());
    if (where != null)
      json.put("where", where);
    // An empty id array is still put in the map; only null leaves the key out.
    if (lockRasterIds != null)
      json.put("lockRasterIds", lockRasterIds);
    return EsriJsonUtils.toJson(json);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // With all three fields null this gives 31·1+0 = 31, then 31·31 = 961, then 961·31 = 29791;
    // Arrays.hashCode gives 0 for a null array.
    result = prime * result + Arrays.hashCode(lockRasterIds);
    result = prime * result + ((method == null) ? 0 : method.hashCode());
    result = prime * result + ((where == null) ? 0 : where.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    MosaicRule other = (MosaicRule) obj;
    return method == other.method && Arrays.equals(lockRasterIds, other.lockRasterIds)
        && (where == null ? other.where == null : where.equals(other.where));
  }

  @Override
  public String toString() {
    return "MosaicRule [method=" + method + ", where=" + where + ", lockRasterIds="
        + Arrays.toString(lockRasterIds) + "]";
  }
}
