/*
 * Checks the unit objects that Unit.create and a spatial reference's getUnit return. It covers
 * their names, display names, abbreviations and ids, how equality behaves across codes and unit
 * types, and conversion factors within one unit type. Conversions are checked against known
 * values, and converting area to length must throw GeometryException. A code that matches no unit
 * gives an object with no name and id -1, which is not equal even to another such object.
 */
package com.esri.core.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Names, ids, equality and conversions of angular, area and linear units. */
@RunWith(RobolectricTestRunner.class)
public class UnitNamesTest {

  @Test
  public void angularUnitsHaveNamesAndConvert() {
    AngularUnit degree = (AngularUnit) SpatialReference.create(4326).getUnit();
    assertEquals("Degree", degree.getName());
    assertEquals("degrees", degree.getPluralDisplayName());
    assertEquals("deg", degree.getAbbreviation());
    assertEquals(AngularUnit.Code.DEGREE, degree.getID());
    assertEquals(180, degree.convertFromRadians(Math.PI), 1e-9);
    Unit minute = Unit.create(AngularUnit.Code.MINUTE);
    // getConversionFactor(target) gives how many target units make one of this unit: a minute is
    // 1/60 of a degree.
    assertEquals(1.0 / 60, minute.getConversionFactor(degree), 1e-12);
    // 90 degrees is a quarter turn, pi / 2 radians.
    assertEquals(Math.PI / 2, Unit.convertUnits(90, degree, Unit.create(AngularUnit.Code.RADIAN)), 1e-12);
  }

  @Test
  public void angularEqualityFollowsTheUnitNotTheCode() {
    Unit degree = Unit.create(AngularUnit.Code.DEGREE);
    assertEquals(degree, Unit.create(AngularUnit.Code.DEGREE));
    assertNotEquals(degree, Unit.create(AngularUnit.Code.RADIAN));
    // grads and gons are one unit under two codes
    assertEquals(Unit.create(AngularUnit.Code.GRAD), Unit.create(AngularUnit.Code.GON));
    assertFalse(degree.equals(Unit.create(LinearUnit.Code.METER)));
  }

  @Test
  public void unknownCodesHaveNoNameOrId() {
    Unit unknown = Unit.create(1);
    assertEquals(null, unknown.getName());
    assertEquals(-1, unknown.getID());
    assertFalse(unknown.equals(Unit.create(1)));
  }

  @Test
  public void areaUnitsHaveNamesAndConvert() {
    Unit km2 = Unit.create(AreaUnit.Code.SQUARE_KILOMETER);
    Unit hectare = Unit.create(AreaUnit.Code.HECTARE);
    assertEquals("Square_Kilometer", km2.getName());
    assertEquals("square kilometer", km2.getDisplayName());
    assertEquals("square feet (US)", Unit.create(AreaUnit.Code.SQUARE_FOOT_US).getPluralDisplayName());
    assertEquals("ha", hectare.getAbbreviation());
    assertEquals(AreaUnit.Code.HECTARE, hectare.getID());
    // By the same rule, one square kilometre makes 100 hectares.
    assertEquals(100, km2.getConversionFactor(hectare), 1e-9);
    // 640 acres make one square statute mile.
    assertEquals(1, Unit.convertUnits(640, Unit.create(AreaUnit.Code.ACRE),
        Unit.create(AreaUnit.Code.SQUARE_MILE_STATUTE)), 1e-9);
    assertTrue(km2.equals(Unit.create(AreaUnit.Code.SQUARE_KILOMETER)));
    assertFalse(km2.equals(hectare));
  }

  @Test(expected = GeometryException.class)
  public void areaDoesNotConvertToLength() {
    Unit.create(AreaUnit.Code.SQUARE_METER).getConversionFactor(Unit.create(LinearUnit.Code.METER));
  }

  @Test
  public void linearUnitsConvertThroughMetres() {
    LinearUnit foot = (LinearUnit) Unit.create(LinearUnit.Code.FOOT);
    LinearUnit metre = (LinearUnit) SpatialReference.create(102100).getUnit();
    assertEquals("Meter", metre.getName());
    assertEquals("Feet", foot.getPluralDisplayName());
    // The international foot is exactly 0.3048 m.
    assertEquals(0.3048, foot.convertToMeters(1), 1e-12);
    assertEquals(1, ((LinearUnit) Unit.create(LinearUnit.Code.MILE_STATUTE)).convertFromMeters(1609.344), 1e-12);
    // 0.9144 m is one yard, three feet of 0.3048 m.
    assertEquals(3, Unit.convertUnits(0.9144, metre, foot), 1e-9);
  }
}
