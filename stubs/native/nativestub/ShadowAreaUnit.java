/*
 * Stand-in for the native geometry library: the natives of com.esri.core.geometry.AreaUnit, run by
 * Robolectric in place of the library.
 */
package nativestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Unit names, ids and equality from the table in {@link Units}. */
@Implements(className = "com.esri.core.geometry.AreaUnit", isInAndroidSdk = false)
public class ShadowAreaUnit {

  @Implementation
  protected static String nativeGetName(int wkid) {
    return Units.field(wkid, 0);
  }

  @Implementation
  protected static String nativeGetDisplayName(int wkid) {
    return Units.field(wkid, 1);
  }

  @Implementation
  protected static String nativeGetPluralDisplayName(int wkid) {
    return Units.field(wkid, 2);
  }

  @Implementation
  protected static String nativeGetAbbreviation(int wkid) {
    return Units.field(wkid, 3);
  }

  @Implementation
  protected static int nativeGetID(int wkid) {
    return Units.id(wkid);
  }

  @Implementation
  protected static boolean nativeEquals(int wkid1, int wkid2) {
    return Units.same(wkid1, wkid2);
  }
}
