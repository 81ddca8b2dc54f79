/*
 * Describes one linear unit from a fixed table of codes, sizes in metres and names. Loading the
 * class copies each code and size into BASE_FACTORS, and a constructor looks its code up in the
 * same table for the names. Conversions divide or multiply by getUnitToBaseFactor, and equality
 * and hashing depend only on the code.
 */
package com.esri.core.geometry;

/**
 * A linear unit.
 */
public class LinearUnit extends Unit {

  /**
   * Linear units codes.
   */
  public static interface Code {
    public static final int METER = 9001;

    public static final int FOOT = 9002;

    public static final int FOOT_US = 9003;

    public static final int FOOT_CLARKE = 9005;

    public static final int FATHOM = 9014;

    public static final int NAUTICAL_MILE = 9030;

    public static final int METER_GERMAN = 9031;

    public static final int CHAIN_US = 9033;

    public static final int LINK_US = 9034;

    public static final int MILE_US = 9035;

    public static final int KILOMETER = 9036;

    public static final int YARD_CLARKE = 9037;

    public static final int CHAIN_CLARKE = 9038;

    public static final int LINK_CLARKE = 9039;

    public static final int FOOT_1865 = 9070;

    public static final int FOOT_INDIAN = 9080;

    public static final int MILE_STATUTE = 9093;

    public static final int FOOT_GOLD_COAST = 9094;

    public static final int FOOT_BRITISH_1936 = 9095;

    public static final int YARD = 9096;

    public static final int CHAIN = 9097;

    public static final int LINK = 9098;
  }

  /** Code, size in metres, name, plural name, abbreviation. */
  static final Object[][] TABLE = {
      { Code.METER, 1.0, "Meter", "Meters", "m" },
      { Code.FOOT, 0.3048, "Foot", "Feet", "ft" },
      { Code.FOOT_US, 1200.0 / 3937, "US Survey Foot", "US Survey Feet", "ftUS" },
      { Code.FOOT_CLARKE, 0.3047972654, "Clarke's Foot", "Clarke's Feet", "ftCla" },
      { Code.FATHOM, 1.8288, "Fathom", "Fathoms", "fath" },
      { Code.NAUTICAL_MILE, 1852.0, "Nautical Mile", "Nautical Miles", "nmi" },
      { Code.METER_GERMAN, 1.0000135965, "German Meter", "German Meters", "GLM" },
      { Code.CHAIN_US, 66 * 1200.0 / 3937, "US Survey Chain", "US Survey Chains", "chUS" },
      { Code.LINK_US, 0.66 * 1200.0 / 3937, "US Survey Link", "US Survey Links", "lkUS" },
      { Code.MILE_US, 5280 * 1200.0 / 3937, "US Survey Mile", "US Survey Miles", "miUS" },
      { Code.KILOMETER, 1000.0, "Kilometer", "Kilometers", "km" },
      { Code.YARD_CLARKE, 0.9143917962, "Clarke's Yard", "Clarke's Yards", "ydCla" },
      { Code.CHAIN_CLARKE, 20.1166195164, "Clarke's Chain", "Clarke's Chains", "chCla" },
      { Code.LINK_CLARKE, 0.201166195164, "Clarke's Link", "Clarke's Links", "lkCla" },
      { Code.FOOT_1865, 0.30480083333333, "Foot 1865", "Feet 1865", "ft1865" },
      { Code.FOOT_INDIAN, 0.30479951024814, "Indian Foot", "Indian Feet", "ftInd" },
      { Code.MILE_STATUTE, 1609.344, "Statute Mile", "Statute Miles", "mi" },
      { Code.FOOT_GOLD_COAST, 0.30479971018151, "Gold Coast Foot", "Gold Coast Feet", "ftGC" },
      { Code.FOOT_BRITISH_1936, 0.3048007491, "British Foot 1936", "British Feet 1936", "ftBr" },
      { Code.YARD, 0.9144, "Yard", "Yards", "yd" },
      { Code.CHAIN, 20.1168, "Chain", "Chains", "ch" },
      { Code.LINK, 0.201168, "Link", "Links", "lk" } };

  static {
    // The casts hold because each row boxes an int code to Integer and a double size to Double; a
    // size written as an int literal such as 1000 would box to Integer and fail the cast when the
    // class loads. The US survey sizes derive from 1200 / 3937 ≈ 0.3048006 m per foot: a chain is
    // 66 of those (≈ 20.11684 m), a link 0.66 and a mile 5280 (≈ 1609.3472 m).
    for (Object[] row : TABLE)
      BASE_FACTORS.put((Integer) row[0], (Double) row[1]);
  }

  /**
   * Every row is scanned without stopping; a code missing from TABLE leaves the names as they
   * were, while the codes are still stored.
   */
  LinearUnit(int wkid) {
    mWKID = wkid;
    mID = wkid;
    for (Object[] row : TABLE) {
      if (((Integer) row[0]).intValue() == wkid) {
        mName = (String) row[2];
        mDisplayName = mName;
        mPluralDisplayName = (String) row[3];
        mAbbreviation = (String) row[4];
      }
    }
  }

  @Override
  public String getName() {
    return mName;
  }

  @Override
  public String getDisplayName() {
    return mDisplayName;
  }

  @Override
  public String getPluralDisplayName() {
    return mPluralDisplayName;
  }

  @Override
  public String getAbbreviation() {
    return mAbbreviation;
  }

  @Override
  public int getID() {
    return mID;
  }

  @Override
  public UnitType getUnitType() {
    return UnitType.Linear;
  }

  /**
   * Returns the factor that turns a value in this unit into dstUnit, which must be linear.
   */
  @Override
  public double getConversionFactor(Unit dstUnit) {
    if (dstUnit.getUnitType() != UnitType.Linear)
      throw new GeometryException("invalid_call");
    // If the base factors are the TABLE sizes, Foot to Yard gives 0.3048 / 0.9144 ≈ 0.3333, so 3
    // ft become 1 yd; a non-linear target is refused first.
    return getUnitToBaseFactor() / dstUnit.getUnitToBaseFactor();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof LinearUnit))
      return false;
    // Only the code is compared, so two units built from the same code are equal whatever their
    // names; hashCode hashes the same code to stay consistent.
    return mWKID == ((LinearUnit) other).mWKID;
  }

  @Override
  public int hashCode() {
    return NumberUtils.hashInt(mWKID);
  }

  /** Converts a length in metres into this unit. */
  public double convertFromMeters(double valueToConvert) {
    // Divides by the size of one unit: with a factor of 0.3048, 1 metre is about 3.2808 of this
    // unit.
    return valueToConvert / getUnitToBaseFactor();
  }

  /** Converts a length in this unit into metres. */
  public double convertToMeters(double valueToConvert) {
    // Inverse of convertFromMeters: 10 units of factor 0.3048 are 3.048 metres.
    return valueToConvert * getUnitToBaseFactor();
  }
}
