// Stands in for the map server: the where clauses of queries (1=1, field = value, field > value and
// the other comparisons, joined with AND).
package mapserver;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.codehaus.jackson.JsonNode;

/** Evaluates a where clause against the attributes of one feature. */
final class Where {

  private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(<>|!=|>=|<=|=|>|<|(?i:like))\\s*(.+?)\\s*");

  private Where() {
  }

  static boolean matches(String where, JsonNode attributes) {
    if (where == null || where.trim().isEmpty())
      return true;
    for (String term : where.split("(?i)\\s+and\\s+")) {
      term = term.trim();
      while (term.startsWith("(") && term.endsWith(")"))
        term = term.substring(1, term.length() - 1).trim();
      Matcher m = TERM.matcher(term);
      if (!m.matches())
        throw new IllegalArgumentException("Invalid where clause: " + where);
      if (!test(value(m.group(1), attributes), m.group(2).toLowerCase(Locale.ROOT), value(m.group(3), attributes)))
        return false;
    }
    return true;
  }

  /** A quoted string, a number, or the value of the named field (case-insensitive). */
  private static Object value(String token, JsonNode attributes) {
    if (token.startsWith("'") && token.endsWith("'") && token.length() >= 2)
      return token.substring(1, token.length() - 1).replace("''", "'");
    if (token.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?"))
      return Double.valueOf(token);
    Iterator<Map.Entry<String, JsonNode>> it = attributes.getFields();
    while (it.hasNext()) {
      Map.Entry<String, JsonNode> e = it.next();
      if (e.getKey().equalsIgnoreCase(token)) {
        JsonNode v = e.getValue();
        return v.isNull() ? null : v.isNumber() ? (Object) v.getDoubleValue() : v.asText();
      }
    }
    throw new IllegalArgumentException("Invalid field: " + token);
  }

  private static boolean test(Object a, String op, Object b) {
    if (a == null || b == null)
      return false;
    // Only % is treated as a wildcard here, and _ is matched literally, unlike standard SQL LIKE,
    // where _ matches any single character.
    if ("like".equals(op))
      return a.toString().toLowerCase(Locale.ROOT)
          .matches(Pattern.quote(b.toString().toLowerCase(Locale.ROOT)).replace("%", "\\E.*\\Q"));
    int c;
    if (a instanceof Double && b instanceof Double)
      c = Double.compare((Double) a, (Double) b);
    else if (a instanceof Double)
      c = Double.compare((Double) a, Double.parseDouble(b.toString()));
    else if (b instanceof Double)
      c = Double.compare(Double.parseDouble(a.toString()), (Double) b);
    else
      c = a.toString().compareTo(b.toString());
    switch (op) {
    case "=":
      return c == 0;
    case "<>":
    case "!=":
      return c != 0;
    case ">":
      return c > 0;
    case ">=":
      return c >= 0;
    case "<":
      return c < 0;
    default:
      return c <= 0;
    }
  }
}
