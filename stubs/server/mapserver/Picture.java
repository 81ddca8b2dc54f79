// Stands in for the map server: draws the PNG images it serves (tiles, map and raster exports, the
// Bing tiles and logo) plainly with java.awt, labelled with a tiny built-in pixel font.
package mapserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import javax.imageio.ImageIO;
import org.codehaus.jackson.JsonNode;

/** A picture of a map box: background, features and labels. */
final class Picture {

  /** 3x5 glyphs, one row of three bits per digit, top row first. */
  private static final String CHARS = "0123456789LRCQ/-";
  private static final int[][] GLYPHS = {
    {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
    {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7},
    {4, 4, 4, 4, 7}, {6, 5, 6, 5, 5}, {7, 4, 4, 4, 7}, {7, 5, 5, 7, 1}, {1, 1, 2, 4, 4}, {0, 0, 7, 0, 0}};

  final BufferedImage image;
  final Graphics2D g;
  /** The box drawn: xmin, ymin, xmax, ymax in map units. */
  final double[] box;

  Picture(int width, int height, double[] box, Color background) {
    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    g = image.createGraphics();
    this.box = box;
    if (background != null) {
      g.setColor(background);
      g.fillRect(0, 0, width, height);
    }
  }

  double px(double x) {
    return (x - box[0]) / (box[2] - box[0]) * image.getWidth();
  }

  double py(double y) {
    return (box[3] - y) / (box[3] - box[1]) * image.getHeight();
  }

  /** Draws polygons filled and points as dots, in the colours given. */
  void features(List<JsonNode> geometries, Color fill, Color line) {
    for (JsonNode geom : geometries) {
      if (geom == null)
        continue;
      if (geom.has("rings")) {
        Path2D path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        for (JsonNode ring : geom.get("rings"))
          for (int i = 0; i < ring.size(); i++) {
            double x = px(ring.get(i).get(0).getDoubleValue()), y = py(ring.get(i).get(1).getDoubleValue());
            if (i == 0)
              path.moveTo(x, y);
            else
              path.lineTo(x, y);
          }
        path.closePath();
        g.setColor(fill);
        g.fill(path);
        g.setColor(line);
        g.setStroke(new BasicStroke(2));
        g.draw(path);
      } else if (geom.has("x")) {
        int x = (int) Math.round(px(geom.get("x").getDoubleValue()));
        int y = (int) Math.round(py(geom.get("y").getDoubleValue()));
        g.setColor(line);
        g.fillOval(x - 5, y - 5, 10, 10);
        g.setColor(fill);
        g.fillOval(x - 3, y - 3, 6, 6);
      }
    }
  }

  /** Writes text in the pixel font, each font pixel a square of the given size. */
  void text(String s, int x, int y, int scale, Color color) {
    g.setColor(color);
    for (char c : s.toCharArray()) {
      int i = CHARS.indexOf(c);
      if (i >= 0)
        for (int row = 0; row < 5; row++)
          for (int col = 0; col < 3; col++)
            if ((GLYPHS[i][row] >> (2 - col) & 1) != 0)
              g.fillRect(x + col * scale, y + row * scale, scale, scale);
      x += 4 * scale;
    }
  }

  byte[] png() throws IOException {
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }
}
