package com.esri.core.geometry;

/**
 * An angular unit.
 */
public class AngularUnit extends Unit {

  /**
   * Angular units codes.
   */
  public static interface Code {
    /**
     * Angular unit assessed in radians, the SI unit.
     */
    public static final int RADIAN = 9101;

    /**
     * Angular unit assessed in degrees. One degree equals 0.0174532925199432958 radians.
     */
    public static final int DEGREE = 9102;

    /**
     * Angular unit assessed in minutes. One minute equals 0.0174532925199432958 / 60 radians.
     */
    public static final int MINUTE = 9103;

    /**
     * Angular unit assessed in seconds. One second equals 0.0174532925199432958 / 3600 radians.
     */
    public static final int SECOND = 9104;

    /**
     * Angular unit assessed in gradians. One gradian equals \f$\pi\f$ / 200 radians.
     */
    public static final int GRAD = 9105;

    /**
     * Angular unit assessed in gons. One gon equals \f$\pi\f$ / 200 radians.
     */
    public static final int GON = 9106;

    /**
     * Angular unit assessed in microradians. One microradian equals 0.000001 radian.
     */
    public static final int MICRORADIAN = 9109;

    /**
     * Angular unit assessed in centesimal minutes. One centesimal minute equals \f$\pi\f$ / 20000 radians.
     */
    public static final int MINUTE_CENTESIMAL = 9112;

    /**
     * Angular unit assessed in centesimal seconds. One centesimal second equals \f$\pi\f$ / 2000000
     * radians.
     */
    public static final int SECOND_CENTESIMAL = 9113;

    /**
     * Angular unit assessed in mils (6400). One mil equals \f$\pi\f$ / 3200 radians.
     */
    public static final int MIL_6400 = 9114;
  }

  AngularUnit(int wkid) {
    mWKID = wkid;
  }

  /**
   * Returns angular unit name.
   * 
   * @return String
   */
  @Override
  public String getName() {

    // Each name is fetched from native code once and then cached on the instance.
    if (mName == null)
      mName = nativeGetName(mWKID);

    return mName;
  }

  static native String nativeGetName(int wkid);

  /**
   * Returns angular unit display name.
   * 
   * @return String
   */
  @Override
  public String getDisplayName() {

    if (mDisplayName == null)
      mDisplayName = nativeGetDisplayName(mWKID);

    return mDisplayName;
  }

  static native String nativeGetDisplayName(int wkid);

  /**
   * Returns angular plural unit display name.
   */
  @Override
  public String getPluralDisplayName() {

    if (mPluralDisplayName == null)
      mPluralDisplayName = nativeGetPluralDisplayName(mWKID);

    return mPluralDisplayName;
  }

  static native String nativeGetPluralDisplayName(int wkid);

  /**
   * Returns angular unit abbreviation.
   * 
   * @return String
   */
  @Override
  public String getAbbreviation() {

    if (mAbbreviation == null)
      mAbbreviation = nativeGetAbbreviation(mWKID);

    return mAbbreviation;
  }

  static native String nativeGetAbbreviation(int wkid);

  /**
   * Returns angular unit ID.
   * 
   * @return int
   */
  @Override
  public int getID() {

    // -1 marks an ID not yet fetched. If the native lookup itself returns -1, it is fetched again
    // on every call.
    if (mID == -1)
      mID = nativeGetID(mWKID);

    return mID;

  }

  static native int nativeGetID(int wkid);

  /**
   * Returns angular unit conversion factor.
   * 
   * @param dstUnit
   *          The unit to convert to. The unit should be an instance of angular unit.
   * @return double
   */
  @Override
  public double getConversionFactor(Unit dstUnit) {
    // Only angular units convert to each other. Other types throw GeometryException, and a null
    // dstUnit throws NullPointerException.
    if (dstUnit.getUnitType() != UnitType.Angular)
      throw new GeometryException("invalid_call");

    // Both factors go to radians, so the result converts a value in this unit to dstUnit. From
    // MINUTE to DEGREE it is (0.0174532925199432958 / 60) / 0.0174532925199432958 = 1/60.
    return getUnitToBaseFactor() / dstUnit.getUnitToBaseFactor();
  }

  /**
   * Compares two angular units.
   * 
   * @param other
   * @return boolean
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    if (!(other instanceof AngularUnit))
      return false;

    AngularUnit o = (AngularUnit) other;

    // Equality is decided natively from the two WKIDs. Different WKIDs may still compare equal if
    // the native side treats them as one unit.
    return nativeEquals(mWKID, o.mWKID);
  }

  static native boolean nativeEquals(int wkid1, int wkid2);

  public UnitType getUnitType() {
    return UnitType.Angular;
  }

  /**
   * Divides by the unit's size in radians. For DEGREE, pi radians become about 180.
   */
  public double convertFromRadians(double valueToConvert) {
    return valueToConvert / getUnitToBaseFactor();
  }

  public double convertToRadians(double valueToConvert) {
    return valueToConvert * getUnitToBaseFactor();
  }

}
