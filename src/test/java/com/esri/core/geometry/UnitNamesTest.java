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
    AngularUnit minute = new AngularUnit(AngularUnit.Code.MINUTE);
    assertEquals(1.0 / 60, minute.getConversionFactor(degree), 1e-12);
    assertEquals(Math.PI / 2, Unit.convertUnits(90, degree, new AngularUnit(AngularUnit.Code.RADIAN)), 1e-12);
  }

  @Test
  public void angularEqualityFollowsTheUnitNotTheCode() {
    AngularUnit degree = new AngularUnit(AngularUnit.Code.DEGREE);
    assertEquals(degree, new AngularUnit(AngularUnit.Code.DEGREE));
    assertNotEquals(degree, new AngularUnit(AngularUnit.Code.RADIAN));
    // grads and gons are one unit under two codes
    assertEquals(new AngularUnit(AngularUnit.Code.GRAD), new AngularUnit(AngularUnit.Code.GON));
    assertFalse(degree.equals(new LinearUnit(LinearUnit.Code.METER)));
  }

  @Test
  public void unknownCodesHaveNoNameOrId() {
    AngularUnit unknown = new AngularUnit(1);
    assertEquals(null, unknown.getName());
    assertEquals(-1, unknown.getID());
    assertFalse(unknown.equals(new AngularUnit(1)));
  }

  @Test
  public void areaUnitsHaveNamesAndConvert() {
    AreaUnit km2 = new AreaUnit(AreaUnit.Code.SQUARE_KILOMETER);
    AreaUnit hectare = new AreaUnit(AreaUnit.Code.HECTARE);
    assertEquals("Square_Kilometer", km2.getName());
    assertEquals("square kilometer", km2.getDisplayName());
    assertEquals("square feet (US)", new AreaUnit(AreaUnit.Code.SQUARE_FOOT_US).getPluralDisplayName());
    assertEquals("ha", hectare.getAbbreviation());
    assertEquals(AreaUnit.Code.HECTARE, hectare.getID());
    assertEquals(100, km2.getConversionFactor(hectare), 1e-9);
    assertEquals(1, Unit.convertUnits(640, new AreaUnit(AreaUnit.Code.ACRE),
        new AreaUnit(AreaUnit.Code.SQUARE_MILE_STATUTE)), 1e-9);
    assertTrue(km2.equals(new AreaUnit(AreaUnit.Code.SQUARE_KILOMETER)));
    assertFalse(km2.equals(hectare));
  }

  @Test(expected = GeometryException.class)
  public void areaDoesNotConvertToLength() {
    new AreaUnit(AreaUnit.Code.SQUARE_METER).getConversionFactor(new LinearUnit(LinearUnit.Code.METER));
  }

  @Test
  public void linearUnitsConvertThroughMetres() {
    LinearUnit foot = new LinearUnit(LinearUnit.Code.FOOT);
    LinearUnit metre = (LinearUnit) SpatialReference.create(102100).getUnit();
    assertEquals("Meter", metre.getName());
    assertEquals("Feet", foot.getPluralDisplayName());
    assertEquals(0.3048, foot.convertToMeters(1), 1e-12);
    assertEquals(1, new LinearUnit(LinearUnit.Code.MILE_STATUTE).convertFromMeters(1609.344), 1e-12);
    assertEquals(3, Unit.convertUnits(0.9144, metre, foot), 1e-9);
  }
}
