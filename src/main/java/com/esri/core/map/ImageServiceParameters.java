/*
 * Holds the settings for an image service request: output format, pixel type, nodata value,
 * resampling method, compression quality, band ids, a mosaic rule and a rendering rule. All of
 * them are plain getters and setters except the copy constructor. equals and hashCode compare all
 * eight fields, so two parameter sets with the same values are treated as the same.
 */
package com.esri.core.map;

import java.io.Serializable;
import java.util.Arrays;

public class ImageServiceParameters  implements Serializable {
  
  private static final long serialVersionUID = 1L;

  public static enum RSP {
    RSP_BilinearInterpolation,
    RSP_CubicConvolution,
    RSP_Majority;
  }
  
  public static enum IMAGE_FORMAT{
    jpgpng,
    png,
    png8,    //8-bit PNG
    png24,   //24-bit PNG
    jpg,
    bmp,
    gif,
    tiff;
  }
  
  IMAGE_FORMAT format = null;
  public static enum PIXEL_TYPE {C128, C64, F32, F64, S16, S32, S8, U1, U16, U2, U32, U4, U8, UNKNOWN};
  PIXEL_TYPE pixelType;
  /**
   * noData and compressionQuality start at -1 rather than 0. The copy constructor, equals and
   * hashCode treat that value like any other.
   */
  int noData = -1;
  RSP interpolation;
  int compressionQuality = -1;
  int [] bandIds;
  MosaicRule mosaicRule;
  RasterFunction renderingRule;
  
  public ImageServiceParameters(){
    
  }
  
  /**
   * With a null template every field keeps its default. Otherwise enums and ints are assigned
   * directly and the band array is copied into a new array. The two rules go through their own
   * copy constructors, so the new object holds its own instances rather than the template's.
   */
  public ImageServiceParameters(ImageServiceParameters template) {
    if (template != null) {
      format = template.format;
      pixelType = template.pixelType;
      noData = template.noData;
      interpolation = template.interpolation;
      compressionQuality = template.compressionQuality;
      if (template.bandIds == null) {
        bandIds = null;
      } else {
        bandIds = new int[template.bandIds.length];
        // Copies every element. For example, bands {3, 2, 1} give a new three-element array, so
        // later edits to the template's array leave this one unchanged.
        System.arraycopy(template.bandIds, 0, bandIds, 0, bandIds.length);
      }
      if (template.mosaicRule == null) {
        mosaicRule = null;
      } else {
        mosaicRule = new MosaicRule(template.mosaicRule);
      }
      if (template.renderingRule == null) {
        renderingRule = null;
      } else {
        renderingRule = new RasterFunction(template.renderingRule);
      }
    }
  }

  public IMAGE_FORMAT getFormat() {
    return format;
  }

  public void setFormat(IMAGE_FORMAT format) {
    this.format = format;
  }

  public PIXEL_TYPE getPixelType() {
    return pixelType;
  }

  public void setPixelType(PIXEL_TYPE pixelType) {
    this.pixelType = pixelType;
  }

  public int getNoData() {
    return noData;
  }

  public void setNoData(int noData) {
    this.noData = noData;
  }

  public RSP getInterpolation() {
    return interpolation;
  }

  public void setInterpolation(RSP interpolation) {
    this.interpolation = interpolation;
  }

  public int getCompressionQuality() {
    return compressionQuality;
  }

  public void setCompressionQuality(int compressionQuality) {
    this.compressionQuality = compressionQuality;
  }

  public int[] getBandIds() {
    return bandIds;
  }

  /**
   * Stores the caller's array itself, unlike the copy constructor, so later changes the caller
   * makes to that array show up here.
   */
  public void setBandIds(int[] bandIds) {
    this.bandIds = bandIds;
  }

  public MosaicRule getMosaicRule() {
    return mosaicRule;
  }

  public void setMosaicRule(MosaicRule mosaicRule) {
    this.mosaicRule = mosaicRule;
  }

  public RasterFunction getRenderingRule() {
    return renderingRule;
  }

  public void setRenderingRule(RasterFunction renderingRule) {
    this.renderingRule = renderingRule;
  }

  /**
   * Folds the same eight fields that equals compares, so equal objects get equal hashes.
   * Arrays.hashCode hashes the band ids by content, and a null field adds 0.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(bandIds);
    result = prime * result + compressionQuality;
    result = prime * result + ((format == null) ? 0 : format.hashCode());
    result = prime * result
        + ((interpolation == null) ? 0 : interpolation.hashCode());
    result = prime * result
        + ((mosaicRule == null) ? 0 : mosaicRule.hashCode());
    result = prime * result + noData;
    result = prime * result
        + ((pixelType == null) ? 0 : pixelType.hashCode());
    result = prime * result
        + ((renderingRule == null) ? 0 : renderingRule.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Comparing runtime classes means an instance of a subclass never equals an instance of this
    // class.
    if (getClass() != obj.getClass())
      return false;
    ImageServiceParameters other = (ImageServiceParameters) obj;
    // Arrays.equals compares by content and treats two null arrays as equal.
    if (!Arrays.equals(bandIds, other.bandIds))
      return false;
    if (compressionQuality != other.compressionQuality)
      return false;
    // Enum fields can be compared with != because each constant exists only once. This also covers
    // the case where both are null.
    if (format != other.format)
      return false;
    if (interpolation != other.interpolation)
      return false;
    if (mosaicRule == null) {
      if (other.mosaicRule != null)
        return false;
    } else if (!mosaicRule.equals(other.mosaicRule))
      return false;
    if (noData != other.noData)
      return false;
    if (pixelType != other.pixelType)
      return false;
    if (renderingRule == null) {
      if (other.renderingRule != null)
        return false;
    } else if (!renderingRule.equals(other.renderingRule))
      return false;
    return true;
  }

  @Override
  public String toString() {
    // Arrays.toString prints the band ids as a bracketed list instead of the array's identity
    // hash.
    return "ImageServiceParameters [format=" + format + ", pixelType="
        + pixelType + ", noData=" + noData + ", interpolation="
        + interpolation + ", compressionQuality=" + compressionQuality
        + ", bandIds=" + Arrays.toString(bandIds) + ", mosaicRule="
        + mosaicRule + ", renderingRule=" + renderingRule + "]";
  }

  
  
}
