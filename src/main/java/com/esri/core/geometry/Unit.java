package com.esri.core.geometry;

import java.util.HashMap;

/**
 * A unit of measure identified by its well-known id. Units of one type convert to each other
 * through their size in the base unit of the type: the metre, the radian or the square metre.
 */
public abstract class Unit {

  int mWKID = -1;

  /** The id as reported by getID; -1 until fetched. */
  int mID = -1;

  String mName;

  String mDisplayName;

  String mPluralDisplayName;

  String mAbbreviation;

  /** Size of each unit in its base unit, by well-known id. */
  static final HashMap<Integer, Double> BASE_FACTORS = new HashMap<Integer, Double>();

  private static void factor(int wkid, double f) {
    BASE_FACTORS.put(wkid, f);
  }

  private static void area(int wkid, double side) {
    BASE_FACTORS.put(wkid, side * side);
  }

  static {
    // angular units, in radians
    double deg = 0.0174532925199432958;
    factor(AngularUnit.Code.RADIAN, 1);
    factor(AngularUnit.Code.DEGREE, deg);
    factor(AngularUnit.Code.MINUTE, deg / 60);
    factor(AngularUnit.Code.SECOND, deg / 3600);
    factor(AngularUnit.Code.GRAD, Math.PI / 200);
    factor(AngularUnit.Code.GON, Math.PI / 200);
    factor(AngularUnit.Code.MICRORADIAN, 0.000001);
    factor(AngularUnit.Code.MINUTE_CENTESIMAL, Math.PI / 20000);
    factor(AngularUnit.Code.SECOND_CENTESIMAL, Math.PI / 2000000);
    factor(AngularUnit.Code.MIL_6400, Math.PI / 3200);
    // linear units are added by LinearUnit, in metres
    // area units, in square metres
    double usFoot = 1200.0 / 3937;
    area(AreaUnit.Code.HECTARE, 100);
    factor(AreaUnit.Code.ACRE, 4046.8564224);
    factor(AreaUnit.Code.ACRE_US, 43560 * usFoot * usFoot);
    area(AreaUnit.Code.SQUARE_METER, 1);
    area(AreaUnit.Code.SQUARE_FOOT, 0.3048);
    area(AreaUnit.Code.SQUARE_FOOT_US, usFoot);
    area(AreaUnit.Code.SQUARE_FOOT_CLARKE, 0.3047972654);
    area(AreaUnit.Code.SQUARE_FATHOM, 1.8288);
    area(AreaUnit.Code.SQUARE_NAUTICAL_MILE, 1852);
    area(AreaUnit.Code.SQUARE_METER_GERMAN, 1.0000135965);
    area(AreaUnit.Code.SQUARE_CHAIN_US, 66 * usFoot);
    area(AreaUnit.Code.SQUARE_LINK_US, 0.66 * usFoot);
    area(AreaUnit.Code.SQUARE_MILE_US, 5280 * usFoot);
    area(AreaUnit.Code.SQUARE_KILOMETER, 1000);
    area(AreaUnit.Code.SQUARE_YARD_CLARKE, 0.9143917962);
    area(AreaUnit.Code.SQUARE_CHAIN_CLARKE, 20.1166195164);
    area(AreaUnit.Code.SQUARE_LINK_CLARKE, 0.201166195164);
    area(AreaUnit.Code.SQUARE_YARD_SEARS, 0.91439841461602867);
    area(AreaUnit.Code.SQUARE_FOOT_SEARS, 0.91439841461602867 / 3);
    area(AreaUnit.Code.SQUARE_CHAIN_SEARS, 0.91439841461602867 * 22);
    area(AreaUnit.Code.SQUARE_LINK_SEARS, 0.91439841461602867 * 0.22);
    area(AreaUnit.Code.SQUARE_YARD_BENOIT_A, 0.9143992);
    area(AreaUnit.Code.SQUARE_FOOT_BENOIT_A, 0.9143992 / 3);
    area(AreaUnit.Code.SQUARE_CHAIN_BENOIT_A, 0.9143992 * 22);
    area(AreaUnit.Code.SQUARE_LINK_BENOIT_A, 0.9143992 * 0.22);
    area(AreaUnit.Code.SQUARE_YARD_BENOIT_B, 0.91439920428981);
    area(AreaUnit.Code.SQUARE_FOOT_BENOIT_B, 0.91439920428981 / 3);
    area(AreaUnit.Code.SQUARE_CHAIN_BENOIT_B, 0.91439920428981 * 22);
    area(AreaUnit.Code.SQUARE_LINK_BENOIT_B, 0.91439920428981 * 0.22);
    area(AreaUnit.Code.SQUARE_FOOT_1865, 0.30480083333333);
    area(AreaUnit.Code.SQUARE_FOOT_INDIAN, 0.30479951024814);
    area(AreaUnit.Code.SQUARE_FOOT_INDIAN_1937, 0.30479841);
    area(AreaUnit.Code.SQUARE_FOOT_INDIAN_1962, 0.3047996);
    area(AreaUnit.Code.SQUARE_FOOT_INDIAN_1975, 0.3047995);
    area(AreaUnit.Code.SQUARE_YARD_INDIAN, 0.30479951024814 * 3);
    area(AreaUnit.Code.SQUARE_YARD_INDIAN_1937, 0.30479841 * 3);
    area(AreaUnit.Code.SQUARE_YARD_INDIAN_1962, 0.3047996 * 3);
    area(AreaUnit.Code.SQUARE_YARD_INDIAN_1975, 0.3047995 * 3);
    area(AreaUnit.Code.SQUARE_MILE_STATUTE, 1609.344);
    area(AreaUnit.Code.SQUARE_FOOT_GOLD_COAST, 0.30479971018151);
    area(AreaUnit.Code.SQUARE_FOOT_BRITISH_1936, 0.3048007491);
    area(AreaUnit.Code.SQUARE_YARD, 0.9144);
    area(AreaUnit.Code.SQUARE_YARD_US, 3 * usFoot);
    area(AreaUnit.Code.SQUARE_CHAIN, 20.1168);
    area(AreaUnit.Code.SQUARE_LINK, 0.201168);
    area(AreaUnit.Code.SQUARE_YARD_SEARS_1922_TRUNC, 0.914398);
    area(AreaUnit.Code.SQUARE_FOOT_SEARS_1922_TRUNC, 0.914398 / 3);
    area(AreaUnit.Code.SQUARE_CHAIN_SEARS_1922_TRUNC, 20.116756);
    area(AreaUnit.Code.SQUARE_LINK_SEARS_1922_TRUNC, 0.20116756);
    area(AreaUnit.Code.SQUARE_DECIMETER, 0.1);
    area(AreaUnit.Code.SQUARE_CENTIMETER, 0.01);
    area(AreaUnit.Code.SQUARE_MILLIMETER, 0.001);
    area(AreaUnit.Code.SQUARE_INCH, 0.0254);
    area(AreaUnit.Code.SQUARE_INCH_US, usFoot / 12);
    area(AreaUnit.Code.SQUARE_ROD, 5.0292);
    area(AreaUnit.Code.SQUARE_ROD_US, 16.5 * usFoot);
    area(AreaUnit.Code.SQUARE_NAUTICAL_MILE_US, 1853.248);
    area(AreaUnit.Code.SQUARE_NAUTICAL_MILE_UK, 1853.184);
    area(AreaUnit.Code.SQUARE_SMOOT, 1.7018);
    area(AreaUnit.Code.SQUARE_KM50, 50000);
    area(AreaUnit.Code.SQUARE_KM150, 150000);
  }

  Unit() {
  }

  public abstract String getName();

  public abstract String getDisplayName();

  public abstract String getPluralDisplayName();

  public abstract String getAbbreviation();

  public abstract int getID();

  public abstract UnitType getUnitType();

  /**
   * Returns the factor that turns a value in this unit into dstUnit. Throws GeometryException
   * when dstUnit is of another unit type.
   */
  public abstract double getConversionFactor(Unit dstUnit);

  /**
   * Size of this unit in the base unit of its type (metres, radians or square metres). Throws
   * GeometryException for an unknown id.
   */
  public double getUnitToBaseFactor() {
    Double f = BASE_FACTORS.get(mWKID);
    if (f == null)
      throw new GeometryException("unknown unit " + mWKID);
    return f;
  }

  /**
   * Returns the unit of a code of LinearUnit.Code, AngularUnit.Code or AreaUnit.Code: codes from
   * 9000 to 9099 are linear, from 9100 to 9199 angular, and the others area units.
   */
  public static Unit create(int unitCode) {
    if (unitCode >= 9000 && unitCode < 9100)
      return new LinearUnit(unitCode);
    if (unitCode >= 9100 && unitCode < 9200)
      return new AngularUnit(unitCode);
    return new AreaUnit(unitCode);
  }

  /**
   * Converts a value from one unit to another of the same type; units of different types throw
   * GeometryException.
   */
  public static double convertUnits(double value, Unit fromUnit, Unit toUnit) {
    return value * fromUnit.getConversionFactor(toUnit);
  }

  /**
   * Converts the first count values from one unit to another of the same type into results.
   */
  public static void convertUnits(double[] values, int count, Unit fromUnit, Unit toUnit,
      double[] results) {
    double f = fromUnit.getConversionFactor(toUnit);
    for (int i = 0; i < count; i++)
      results[i] = values[i] * f;
  }
}
