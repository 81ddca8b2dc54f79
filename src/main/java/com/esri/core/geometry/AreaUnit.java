package com.esri.core.geometry;

/**
 * An area unit.
 */
public class AreaUnit extends Unit {
  /**
   * Area units codes.
   */
  public static interface Code {
    /** Hectare. */
    public static final int HECTARE = 109401;

    /** Acre. */
    public static final int ACRE = 109402;

    /** Survey Acre. */
    public static final int ACRE_US = 109403;

    /** SI base unit. */
    public static final int SQUARE_METER = 109404;

    /** International foot. */
    public static final int SQUARE_FOOT = 109405;

    /** Survey Foot. */
    public static final int SQUARE_FOOT_US = 109406;

    /** Clarke foot. */
    public static final int SQUARE_FOOT_CLARKE = 109407;

    /** Fathom. */
    public static final int SQUARE_FATHOM = 109408;

    /** Nautical mile. */
    public static final int SQUARE_NAUTICAL_MILE = 109409;

    /** German meter. */
    public static final int SQUARE_METER_GERMAN = 109410;

    /** Chain_us. */
    public static final int SQUARE_CHAIN_US = 109411;

    /** Link_us. */
    public static final int SQUARE_LINK_US = 109412;

    /** Mile_us. */
    public static final int SQUARE_MILE_US = 109413;

    /** Kilometer. */
    public static final int SQUARE_KILOMETER = 109414;

    /** Yard_clarke. */
    public static final int SQUARE_YARD_CLARKE = 109415;

    /** Chain_clarke. */
    public static final int SQUARE_CHAIN_CLARKE = 109416;

    /** Link_clarke. */
    public static final int SQUARE_LINK_CLARKE = 109417;

    /** Yard_sears. */
    public static final int SQUARE_YARD_SEARS = 109418;

    /** Foot_sears. */
    public static final int SQUARE_FOOT_SEARS = 109419;

    /** Chain_sears. */
    public static final int SQUARE_CHAIN_SEARS = 109420;

    /** Link_sears. */
    public static final int SQUARE_LINK_SEARS = 109421;

    /** Yard_benoit_1895_a. */
    public static final int SQUARE_YARD_BENOIT_A = 109422;

    /** Foot_benoit_1895_a. */
    public static final int SQUARE_FOOT_BENOIT_A = 109423;

    /** Chain_benoit_1895_a. */
    public static final int SQUARE_CHAIN_BENOIT_A = 109424;

    /** Link_benoit_1895_a. */
    public static final int SQUARE_LINK_BENOIT_A = 109425;

    /** Yard_benoit_1895_b. */
    public static final int SQUARE_YARD_BENOIT_B = 109426;

    /** Foot_benoit_1895_b. */
    public static final int SQUARE_FOOT_BENOIT_B = 109427;

    /** Chain_benoit_1895_b. */
    public static final int SQUARE_CHAIN_BENOIT_B = 109428;

    /** Link_benoit_1895_b. */
    public static final int SQUARE_LINK_BENOIT_B = 109429;

    /** Foot_1865. */
    public static final int SQUARE_FOOT_1865 = 109430;

    /** Foot_indian. */
    public static final int SQUARE_FOOT_INDIAN = 109431;

    /** Foot_indian. */
    public static final int SQUARE_FOOT_INDIAN_1937 = 109432;

    /** Foot_indian. */
    public static final int SQUARE_FOOT_INDIAN_1962 = 109433;

    /** Foot_indian. */
    public static final int SQUARE_FOOT_INDIAN_1975 = 109434;

    /** Yard_indian. */
    public static final int SQUARE_YARD_INDIAN = 109435;

    /** Yard_indian. */
    public static final int SQUARE_YARD_INDIAN_1937 = 109436;

    /** Yard_indian. */
    public static final int SQUARE_YARD_INDIAN_1962 = 109437;

    /** Yard_indian. */
    public static final int SQUARE_YARD_INDIAN_1975 = 109438;

    /** Statute mile. */
    public static final int SQUARE_MILE_STATUTE = 109439;

    /** Gold Coast foot. */
    public static final int SQUARE_FOOT_GOLD_COAST = 109440;

    /** Foot_british_1936. */
    public static final int SQUARE_FOOT_BRITISH_1936 = 109441;

    /** Yard. */
    public static final int SQUARE_YARD = 109442;

    /** Yard_us_survey. */
    public static final int SQUARE_YARD_US = 109443;

    /** Chain. */
    public static final int SQUARE_CHAIN = 109444;

    /** Link. */
    public static final int SQUARE_LINK = 109445;

    /** Yard_sears_1922_truncated. */
    public static final int SQUARE_YARD_SEARS_1922_TRUNC = 109446;

    /** Foot_sears_1922_truncated. */
    public static final int SQUARE_FOOT_SEARS_1922_TRUNC = 109447;

    /** Chain_sears_1922_truncated. */
    public static final int SQUARE_CHAIN_SEARS_1922_TRUNC = 109448;

    /** Link_sears_1922_truncated. */
    public static final int SQUARE_LINK_SEARS_1922_TRUNC = 109449;

    /** Decimeter. */
    public static final int SQUARE_DECIMETER = 109450;

    /** Centimeter. */
    public static final int SQUARE_CENTIMETER = 109451;

    /** Millimeter. */
    public static final int SQUARE_MILLIMETER = 109452;

    /** Inch. */
    public static final int SQUARE_INCH = 109453;

    /** Inch_us. */
    public static final int SQUARE_INCH_US = 109454;

    /** Rod. */
    public static final int SQUARE_ROD = 109455;

    /** Rod_us. */
    public static final int SQUARE_ROD_US = 109456;

    /** Nautical mile_us. */
    public static final int SQUARE_NAUTICAL_MILE_US = 109457;

    /** Nautical mile_uk. */
    public static final int SQUARE_NAUTICAL_MILE_UK = 109458;

    /** Smoot. */
    public static final int SQUARE_SMOOT = 109459;

    /** 50 kilometer. */
    public static final int SQUARE_KM50 = 109460;

    /** 150 kilometer. */
    public static final int SQUARE_KM150 = 109461;
  }

  AreaUnit(int wkid) {
    mWKID = wkid;
  }

  /**
   * Returns area unit name.
   * 
   * @return String
   */
  public String getName() {

    // Each name is fetched from native code once and then cached on the instance.
    if (mName == null)
      mName = nativeGetName(mWKID);

    return mName;
  }

  static native String nativeGetName(int wkid);

  /**
   * Returns area unit display name.
   * 
   * @return String
   */
  public String getDisplayName() {

    if (mDisplayName == null)
      mDisplayName = nativeGetDisplayName(mWKID);

    return mDisplayName;
  }

  static native String nativeGetDisplayName(int wkid);

  /**
   * Returns area plural unit display name.
   */
  @Override
  public String getPluralDisplayName() {

    if (mPluralDisplayName == null)
      mPluralDisplayName = nativeGetPluralDisplayName(mWKID);

    return mPluralDisplayName;
  }

  static native String nativeGetPluralDisplayName(int wkid);

  /**
   * Returns area unit abbreviation.
   * 
   * @return String
   */
  public String getAbbreviation() {

    if (mAbbreviation == null)
      mAbbreviation = nativeGetAbbreviation(mWKID);

    return mAbbreviation;
  }

  static native String nativeGetAbbreviation(int wkid);

  /**
   * Returns area unit ID.
   * 
   * @return int
   */
  public int getID() {

    // -1 marks an ID not yet fetched. If the native lookup itself returns -1, it is fetched again
    // on every call.
    if (mID == -1)
      mID = nativeGetID(mWKID);

    return mID;

  }

  static native int nativeGetID(int wkid);

  /**
   * Returns area unit conversion factor.
   * 
   * @param dstUnit
   *          The unit to convert to. The unit should be an instance of area unit.
   * @return double
   */
  public double getConversionFactor(Unit dstUnit) {
    // Only area units convert to each other. Other types throw GeometryException, and a null
    // dstUnit throws NullPointerException.
    if (dstUnit.getUnitType() != UnitType.Area)
      throw new GeometryException("invalid call");

    // Both factors go to the square-meter base, so the result multiplies a value in this unit into
    // dstUnit. Square kilometers (1e6) to hectares (1e4) give 100.
    return getUnitToBaseFactor() / dstUnit.getUnitToBaseFactor();
  }

  /**
   * Compares two area units.
   * 
   * @param other
   * @return boolean
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    // Any AreaUnit instance passes, including subclasses. The WKIDs then decide.
    if (!(other instanceof AreaUnit))
      return false;

    AreaUnit o = (AreaUnit) other;

    // Equality is decided natively from the two WKIDs, not from the cached names.
    return nativeEquals(mWKID, o.mWKID);
  }

  static native boolean nativeEquals(int wkid1, int wkid2);

  @Override
  public UnitType getUnitType() {
    return UnitType.Area;
  }

  /**
   * Inverse of convertToBase. Dividing then multiplying by the same factor round-trips a value, up
   * to floating-point rounding.
   */
  private double convertFromBase(double valueToConvert) {
    return valueToConvert / getUnitToBaseFactor();
  }

  private double convertToBase(double valueToConvert) {
    return valueToConvert * getUnitToBaseFactor();
  }

}
