/*
 * The mission data that the pack generator writes: group "l" (three entries a mission: 3n the
 * layout, 3n+1 the tile attributes, 3n+2 the stage data), group "t" (the tile sets) and group "p"
 * (the 7 ship records), in the byte layouts that Stage parses (numbers little-endian). Positions in
 * the stage data are in 12-pixel tiles, row 0 at the top; a mission scrolls up from the bottom.
 */
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class MissionData {
  private static ByteArrayOutputStream out;
  /** The stage data being written: the map's copies down and the entities so far. */
  private static int copies;
  private static int count;

  static byte[][] levelEntries() {
    return new byte[][] {layout(0), attributes(), mission0(), layout(1), attributes(), mission1()};
  }

  /**
   * A layout: 4 header bytes, a byte Stage skips, the stage mode, the time limit / 15, the tile set,
   * its palette, the rows the map wraps by, one layer of 26 x 30 tiles without flags: a river down
   * the middle, scattered tiles 1 and high ground 3. Stage.scaleMap stacks the layer.
   */
  static byte[] layout(int palette) {
    out = new ByteArrayOutputStream();
    bytes(0, 0, 0, 0, 0, 0, 0, 0, palette, 30, 1, 0);
    word(26);
    word(30);
    bytes(0, 0);
    for (int r = 0; r < 30; r++) {
      for (int c = 0; c < 26; c++) {
        bytes(c == 12 || c == 13 ? 2 : (c * 5 + r * 3) % 17 == 0 ? 1 : (c + r * 7) % 23 == 0 ? 3 : 0);
      }
    }
    return out.toByteArray();
  }

  /** The tile attributes: 4 header bytes, then a byte per tile id; type 1 (bits 5-7) is high ground. */
  static byte[] attributes() {
    return new byte[] {0, 0, 0, 0, 0, 0, 0, 0x20};
  }

  /** The training flight: planes to shoot, markers to fly through, the exit. */
  static byte[] mission0() {
    stage(3);
    player(13, 85);
    plane(8, 70, 4, 0);
    plane(18, 62, 4, 0);
    plane(13, 54, 4, 3);
    marker(13, 75);
    marker(7, 58);
    marker(19, 46);
    path(1, 48, 4, 0, 25, 44, 12, 40, 1);
    path(25, 38, 4, 0, 1, 34, 13, 30, 1);
    turret(6, 50);
    turret(20, 42);
    plane(10, 36, 4, 2);
    plane(16, 36, 4, 0);
    marker(13, 32);
    area(106, 13, 25, 0);
    return end();
  }

  /** The first mission: waves of planes and guns, a checkpoint, drones, the gate's alert: 6 kills in 30 s. */
  static byte[] mission1() {
    stage(6);
    player(13, 175);
    for (int i = 0; i < 4; i++) {
      int row = 160 - 14 * i;
      plane(7, row, 6, i == 1 ? 2 : 0);
      plane(13, row - 3, 6, i == 2 ? 5 : 0);
      plane(19, row, 6, i == 3 ? 3 : 0);
      turret(i % 2 == 0 ? 4 : 22, row + 5);
    }
    path(1, 128, 8, 1, 25, 122, 13, 118, 1);
    path(25, 112, 8, 0, 1, 106, 13, 102, 1);
    area(101, 13, 108, 0);
    marker(13, 100);
    for (int i = 0; i < 4; i++) {
      int row = 94 - 12 * i;
      plane(5 + 5 * i, row, 6, i == 0 ? 1 : 0);
      turret(21 - 5 * i, row - 4);
    }
    path(1, 50, 8, 0, 25, 46, 13, 44, 1);
    area(118, 13, 62, 0);
    word(6);
    for (int i = 0; i < 10; i++) {
      plane(4 + 2 * i, 36 - 2 * i, 6, i == 4 ? 3 : 0);
    }
    area(117, 13, 40, 0);
    bytes(30, 6, 0);
    return end();
  }

  private static void stage(int copiesDown) {
    out = new ByteArrayOutputStream();
    copies = copiesDown;
    count = 0;
  }

  /** An entry's type, place, sprite animation, type code (the sprite, Stage.typeTable) and depth. */
  private static void entry(int type, int x, int y, int animation, int typeCode, int depth) {
    marker(type, x, y);
    bytes(animation, typeCode, 0, depth);
  }

  /** The plane: type code 0 is the ship flown. */
  private static void player(int x, int y) {
    entry(0, x, y, 0, 0, 60);
  }

  /** An enemy: kind, health, the power-up it leaves (kind + 1), speed in pixels a frame. */
  private static void enemy(int x, int y, int typeCode, int depth, int kind, int health, int drop, int speed) {
    entry(50, x, y, 0, typeCode, depth);
    bytes(kind);
    word(health);
    bytes(drop, speed);
  }

  /** A plane (kind 0, sprite 9) flying down the screen at 2 pixels a frame. */
  private static void plane(int x, int y, int health, int drop) {
    enemy(x, y, 1, 70, 0, health, drop, 2);
    word(90);
  }

  /** A plane (kind 1) flying three points from its start, firing at the last. */
  private static void path(int x, int y, int health, int drop, int x1, int y1, int x2, int y2, int fireAt) {
    enemy(x, y, 1, 70, 1, health, drop, 3);
    bytes(0, 0, 2);
    word(x1);
    word(y1);
    bytes(0);
    word(x2);
    word(y2);
    bytes(fireAt);
  }

  /** A gun on the ground (kind 16, sprite 10). */
  private static void turret(int x, int y) {
    enemy(x, y, 26, 4, 16, 10, 0, 0);
  }

  /** An entry's type and place; alone, a marker (100). */
  private static void marker(int type, int x, int y) {
    count++;
    bytes(type);
    word(x);
    word(y);
  }

  private static void marker(int x, int y) {
    marker(100, x, y);
  }

  /** A trigger area (checkpoint, exit, drones, gate): width in tiles (0 the whole width), no height. */
  private static void area(int type, int x, int y, int width) {
    marker(type, x, y);
    word(width);
    word(0);
  }

  /** The stage data: 4 header bytes, the map's copies across (1) and down, the entities, no shapes. */
  private static byte[] end() {
    byte[] entries = out.toByteArray();
    out = new ByteArrayOutputStream();
    bytes(0, 0, 0, 0, 1, copies, count);
    out.write(entries, 0, entries.length);
    bytes(0);
    return out.toByteArray();
  }

  /**
   * The tile set 0: 4 tiles of 12 x 12 pixels in 2 palettes (green land, desert), as loadTileImages
   * reads it: the palette count, the length of a palette chunk, the PLTE chunks, the PNG signature
   * with IHDR (33 bytes), IEND (12), the tile count, and each tile's IDAT chunk after its length.
   */
  static byte[][] tileSetEntries() {
    int[][] palettes = {{0x3a7d3a, 0x4e9a4e, 0x3070c0, 0x6b5b3a}, {0xc8a860, 0xd8b870, 0x3070c0, 0x8b6b3a}};
    out = new ByteArrayOutputStream();
    bytes(palettes.length);
    word(24);
    for (int[] palette : palettes) {
      byte[] rgb = new byte[12];
      for (int i = 0; i < 12; i++) {
        rgb[i] = (byte) (palette[i / 3] >> 16 - 8 * (i % 3));
      }
      chunk("PLTE", rgb);
    }
    bytes(0x89, 'P', 'N', 'G', 13, 10, 26, 10);
    chunk("IHDR", new byte[] {0, 0, 0, 12, 0, 0, 0, 12, 8, 3, 0, 0, 0});
    chunk("IEND", new byte[0]);
    bytes(4);
    for (int tile = 0; tile < 4; tile++) {
      byte[] rows = new byte[12 * 13];
      for (int i = 0; i < rows.length; i++) {
        rows[i] = (byte) (i % 13 == 0 ? 0 : tile);
      }
      Deflater deflater = new Deflater();
      deflater.setInput(rows);
      deflater.finish();
      byte[] packed = new byte[256];
      int length = deflater.deflate(packed);
      byte[] data = new byte[length];
      System.arraycopy(packed, 0, data, 0, length);
      word(length + 12);
      chunk("IDAT", data);
    }
    return new byte[][] {out.toByteArray()};
  }

  /** A PNG chunk: length and CRC big-endian. */
  private static void chunk(String type, byte[] data) {
    byte[] head = type.getBytes();
    CRC32 crc = new CRC32();
    crc.update(head);
    crc.update(data);
    int length = data.length;
    bytes(length >>> 24, length >> 16, length >> 8, length);
    out.write(head, 0, 4);
    out.write(data, 0, length);
    long sum = crc.getValue();
    bytes((int) (sum >> 24), (int) (sum >> 16), (int) (sum >> 8), (int) sum);
  }

  /**
   * The 7 ships: the stars needed, then for each of the 3 levels speed, acceleration, turn rate,
   * armour, firepower, fire rate and the price of the level (a 32-bit value).
   */
  static byte[][] shipEntries() {
    int[][] ships = {
      {0, 4, 3, 3, 5, 2, 3, 0, 4, 4, 3, 7, 3, 3, 3000, 5, 4, 4, 9, 3, 4, 6000},
      {0, 5, 3, 3, 3, 2, 4, 0, 5, 4, 4, 4, 3, 4, 3000, 6, 4, 4, 6, 3, 5, 6000},
      {5, 4, 4, 4, 8, 3, 3, 8000, 5, 4, 4, 10, 4, 3, 5000, 5, 5, 5, 12, 4, 4, 8000},
      {10, 6, 5, 4, 6, 3, 5, 12000, 6, 5, 5, 8, 4, 5, 6000, 7, 5, 5, 10, 4, 6, 9000},
      {15, 5, 5, 5, 10, 4, 4, 16000, 6, 5, 5, 12, 5, 4, 8000, 6, 6, 6, 14, 5, 5, 12000},
      {20, 7, 6, 5, 8, 5, 5, 20000, 7, 6, 6, 10, 5, 6, 10000, 8, 6, 6, 12, 6, 6, 15000},
      {25, 7, 6, 6, 12, 5, 6, 25000, 8, 7, 6, 14, 6, 6, 12000, 8, 7, 7, 16, 6, 7, 18000},
    };
    byte[][] entries = new byte[7][];
    for (int s = 0; s < 7; s++) {
      out = new ByteArrayOutputStream();
      bytes(ships[s][0]);
      for (int level = 0; level < 3; level++) {
        for (int i = 1; i <= 6; i++) {
          bytes(ships[s][7 * level + i]);
        }
        int price = ships[s][7 * level + 7];
        bytes(price, price >> 8, price >> 16, price >> 24);
      }
      entries[s] = out.toByteArray();
    }
    return entries;
  }

  private static void bytes(int... values) {
    for (int value : values) {
      out.write(value);
    }
  }

  private static void word(int value) {
    bytes(value, value >> 8);
  }
}
