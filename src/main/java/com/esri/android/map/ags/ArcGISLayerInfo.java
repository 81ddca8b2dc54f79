/*
 * Describes one sublayer of a map service: its name, id, visibility, scale range, optional field
 * and type metadata, and its links to a parent and children. The dynamic map service layer builds
 * these objects, sets scales through the package-only setters and links parents with addChild and
 * the parentLayer field. Callers change visibility, which getImage there reads when it builds the
 * hidden-layer list.
 */
package com.esri.android.map.ags;

import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ArcGISLayerInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  final String name;

  final int id;

  /**
   * The dynamic layer's getImage reads this field directly, and false adds the id to the hidden
   * list.
   */
  boolean visible;

  Field[] fields;

  FeatureType[] types;

  String typeIdField;

  ArcGISLayerInfo parentLayer;

  /**
   * Both scales stay 0 unless they are set from service metadata.
   */
  double minScale = 0;

  double maxScale = 0;

  final ArrayList<ArcGISLayerInfo> childLayers = new ArrayList<ArcGISLayerInfo>();

  public ArcGISLayerInfo(String name, int layerId) {
    this.name = name;
    this.id = layerId;
  }

  /**
   * Sets the parent link only; it does not add this layer to the parent's children.
   */
  public ArcGISLayerInfo(String name, int layerId, ArcGISLayerInfo parentLayer) {
    this.name = name;
    this.id = layerId;
    this.parentLayer = parentLayer;
  }

  /**
   * Returns a new array on each call, empty for a leaf, so changing the array does not change
   * childLayers.
   */
  public ArcGISLayerInfo[] getLayers() {
    if (childLayers == null)
      return null;
    else
      return childLayers.toArray(new ArcGISLayerInfo[] {});
  }

  // package only
  final void addChild(ArcGISLayerInfo child) {
    this.childLayers.add(child);
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public String getName() {
    return name;
  }

  public int getId() {
    return id;
  }

  public ArcGISLayerInfo getParentLayer() {
    return parentLayer;
  }

  public Field[] getFields() {
    return fields;
  }

  public void setFields(Field[] fields) {
    this.fields = fields;
  }

  public FeatureType[] getTypes() {
    return types;
  }

  public void setTypes(FeatureType[] types) {
    this.types = types;
  }

  public String getTypeIdField() {
    return typeIdField;
  }

  public void setTypeIdField(String typeIdField) {
    this.typeIdField = typeIdField;
  }

  public double getMinScale() {
    return minScale;
  }

  final void setMinScale(double minScale) {
    this.minScale = minScale;
  }

  public double getMaxScale() {
    return maxScale;
  }

  final void setMaxScale(double maxScale) {
    this.maxScale = maxScale;
  }

  @Override
  public String toString() {
    return "ArcGISLayerInfo [name=" + name + ", id=" + id + ", visible="
        + visible + ", fields=" + Arrays.toString(fields) + ", types="
        + Arrays.toString(types) + ", typeIdField=" + typeIdField
        + ", minScale=" + minScale + ", maxScale=" + maxScale + "]";
  }

}
