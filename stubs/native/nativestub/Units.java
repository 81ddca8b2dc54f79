/*
 * Stand-in for the native geometry library: the table of angular and area unit codes behind the
 * natives of AngularUnit and AreaUnit.
 */
package nativestub;

import java.util.HashMap;
import java.util.Map;

/** Names, display names, plural names and abbreviations by unit code. */
final class Units {
  /** code -> {name, display name, plural display name, abbreviation}. */
  static final Map<Integer, String[]> TABLE = new HashMap<>();
  /** Angular unit sizes in radians, for units that are one size under two codes. */
  static final Map<Integer, Double> RADIANS = new HashMap<>();

  private Units() {
  }

  private static void angular(int code, String name, String display, String plural, String abbr, double radians) {
    TABLE.put(code, new String[] {name, display, plural, abbr});
    RADIANS.put(code, radians);
  }

  /** An area unit "square <unit> (<qualifier>)"; plural is the plural of the unit word. */
  private static void area(int code, String unit, String plural, String qualifier, String abbr) {
    String q = qualifier == null ? "" : " (" + qualifier + ")";
    String name = "Square_" + Character.toUpperCase(unit.charAt(0)) + unit.substring(1)
        + (qualifier == null ? "" : "_" + qualifier.replace(' ', '_'));
    TABLE.put(code, new String[] {name, "square " + unit + q, "square " + plural + q, abbr});
  }

  static {
    double deg = Math.PI / 180;
    angular(9101, "Radian", "radian", "radians", "rad", 1);
    angular(9102, "Degree", "degree", "degrees", "deg", deg);
    angular(9103, "Minute", "minute", "minutes", "min", deg / 60);
    angular(9104, "Second", "second", "seconds", "sec", deg / 3600);
    angular(9105, "Grad", "grad", "grads", "gr", Math.PI / 200);
    angular(9106, "Gon", "gon", "gons", "gon", Math.PI / 200);
    angular(9109, "Microradian", "microradian", "microradians", "urad", 1e-6);
    angular(9112, "Minute_Centesimal", "centesimal minute", "centesimal minutes", "c", Math.PI / 20000);
    angular(9113, "Second_Centesimal", "centesimal second", "centesimal seconds", "cc", Math.PI / 2000000);
    angular(9114, "Mil_6400", "mil", "mils", "mil", Math.PI / 3200);

    TABLE.put(109401, new String[] {"Hectare", "hectare", "hectares", "ha"});
    TABLE.put(109402, new String[] {"Acre", "acre", "acres", "ac"});
    TABLE.put(109403, new String[] {"Acre_US", "US survey acre", "US survey acres", "ac (US)"});
    area(109404, "meter", "meters", null, "m2");
    area(109405, "foot", "feet", null, "ft2");
    area(109406, "foot", "feet", "US", "ft2 (US)");
    area(109407, "foot", "feet", "Clarke", "ft2 (Clarke)");
    area(109408, "fathom", "fathoms", null, "fath2");
    area(109409, "nautical mile", "nautical miles", null, "nmi2");
    area(109410, "meter", "meters", "German", "m2 (German)");
    area(109411, "chain", "chains", "US", "ch2 (US)");
    area(109412, "link", "links", "US", "lk2 (US)");
    area(109413, "mile", "miles", "US", "mi2 (US)");
    area(109414, "kilometer", "kilometers", null, "km2");
    area(109415, "yard", "yards", "Clarke", "yd2 (Clarke)");
    area(109416, "chain", "chains", "Clarke", "ch2 (Clarke)");
    area(109417, "link", "links", "Clarke", "lk2 (Clarke)");
    area(109418, "yard", "yards", "Sears", "yd2 (Sears)");
    area(109419, "foot", "feet", "Sears", "ft2 (Sears)");
    area(109420, "chain", "chains", "Sears", "ch2 (Sears)");
    area(109421, "link", "links", "Sears", "lk2 (Sears)");
    area(109422, "yard", "yards", "Benoit 1895 A", "yd2 (Benoit A)");
    area(109423, "foot", "feet", "Benoit 1895 A", "ft2 (Benoit A)");
    area(109424, "chain", "chains", "Benoit 1895 A", "ch2 (Benoit A)");
    area(109425, "link", "links", "Benoit 1895 A", "lk2 (Benoit A)");
    area(109426, "yard", "yards", "Benoit 1895 B", "yd2 (Benoit B)");
    area(109427, "foot", "feet", "Benoit 1895 B", "ft2 (Benoit B)");
    area(109428, "chain", "chains", "Benoit 1895 B", "ch2 (Benoit B)");
    area(109429, "link", "links", "Benoit 1895 B", "lk2 (Benoit B)");
    area(109430, "foot", "feet", "1865", "ft2 (1865)");
    area(109431, "foot", "feet", "Indian", "ft2 (Indian)");
    area(109432, "foot", "feet", "Indian 1937", "ft2 (Indian 1937)");
    area(109433, "foot", "feet", "Indian 1962", "ft2 (Indian 1962)");
    area(109434, "foot", "feet", "Indian 1975", "ft2 (Indian 1975)");
    area(109435, "yard", "yards", "Indian", "yd2 (Indian)");
    area(109436, "yard", "yards", "Indian 1937", "yd2 (Indian 1937)");
    area(109437, "yard", "yards", "Indian 1962", "yd2 (Indian 1962)");
    area(109438, "yard", "yards", "Indian 1975", "yd2 (Indian 1975)");
    area(109439, "mile", "miles", null, "mi2");
    area(109440, "foot", "feet", "Gold Coast", "ft2 (Gold Coast)");
    area(109441, "foot", "feet", "British 1936", "ft2 (British 1936)");
    area(109442, "yard", "yards", null, "yd2");
    area(109443, "yard", "yards", "US", "yd2 (US)");
    area(109444, "chain", "chains", null, "ch2");
    area(109445, "link", "links", null, "lk2");
    area(109446, "yard", "yards", "Sears 1922 truncated", "yd2 (Sears 1922 T)");
    area(109447, "foot", "feet", "Sears 1922 truncated", "ft2 (Sears 1922 T)");
    area(109448, "chain", "chains", "Sears 1922 truncated", "ch2 (Sears 1922 T)");
    area(109449, "link", "links", "Sears 1922 truncated", "lk2 (Sears 1922 T)");
    area(109450, "decimeter", "decimeters", null, "dm2");
    area(109451, "centimeter", "centimeters", null, "cm2");
    area(109452, "millimeter", "millimeters", null, "mm2");
    area(109453, "inch", "inches", null, "in2");
    area(109454, "inch", "inches", "US", "in2 (US)");
    area(109455, "rod", "rods", null, "rd2");
    area(109456, "rod", "rods", "US", "rd2 (US)");
    area(109457, "nautical mile", "nautical miles", "US", "nmi2 (US)");
    area(109458, "nautical mile", "nautical miles", "UK", "nmi2 (UK)");
    area(109459, "smoot", "smoots", null, "smoot2");
    area(109460, "50 kilometer", "50 kilometers", null, "50km2");
    area(109461, "150 kilometer", "150 kilometers", null, "150km2");
  }

  static String field(int code, int i) {
    String[] row = TABLE.get(code);
    return row == null ? null : row[i];
  }

  static int id(int code) {
    return TABLE.containsKey(code) ? code : -1;
  }

  /** The same code, or two angular codes of one size (grad and gon). */
  static boolean same(int a, int b) {
    if (a == b) {
      return TABLE.containsKey(a);
    }
    Double ra = RADIANS.get(a), rb = RADIANS.get(b);
    return ra != null && ra.equals(rb);
  }
}
