/*
 * The mission data that the pack generator writes: group "l" (three entries a mission: 3n the
 * layout, 3n+1 the tile attributes, 3n+2 the stage data), group "t" (the tile sets) and group "p"
 * (the 7 ship records), in the byte layouts that Stage parses (numbers little-endian). Positions in
 * the stage data are in 12-pixel tiles, row 0 at the top; a mission scrolls up from the bottom
 * (mission 4, free flight, is flown about an 80 x 80 map).
 */
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class MissionData {
  private static ByteArrayOutputStream out;
  /** The stage data being written: the map's copies down and the entities so far. */
  private static int copies;
  private static int count;

  /** Each mission's stage mode, time limit in seconds, tile set (its terrain) and palette (0 the day). */
  private static final int[][] HEADERS = {
    {0, 0, 0, 0}, {0, 0, 0, 1}, {0, 0, 2, 0}, {0, 0, 1, 0}, {1, 120, 0, 0},
    {0, 0, 3, 0}, {5, 0, 1, 0}, {0, 0, 2, 1}, {0, 0, 1, 1}, {0, 0, 0, 0},
  };

  static byte[][] levelEntries() {
    byte[][] entries = new byte[30][];
    for (int n = 0; n < 10; n++) {
      entries[3 * n] = layout(HEADERS[n], n == 4 ? 80 : 26, n == 4 ? 80 : 30);
      entries[3 * n + 1] = attributes();
      entries[3 * n + 2] = mission(n);
    }
    return entries;
  }

  /**
   * A layout: 4 header bytes, a byte Stage skips, the stage mode, the time limit / 15, the tile set,
   * its palette, the rows the map wraps by, one layer of tiles without flags: a river down the
   * middle, scattered tiles 1 and high ground 3. Stage.scaleMap stacks the layer.
   */
  static byte[] layout(int[] header, int cols, int rows) {
    out = new ByteArrayOutputStream();
    bytes(0, 0, 0, 0, 0, header[0], header[1], header[2], header[3], 30, 1, 0);
    word(cols);
    word(rows);
    bytes(0, 0);
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < cols; c++) {
        bytes(c == cols / 2 - 1 || c == cols / 2 ? 2 : (c * 5 + r * 3) % 17 == 0 ? 1 : (c + r * 7) % 23 == 0 ? 3 : 0);
      }
    }
    return out.toByteArray();
  }

  /** The tile attributes: 4 header bytes, then a byte per tile id; type 1 (bits 5-7) is high ground. */
  static byte[] attributes() {
    return new byte[] {0, 0, 0, 0, 0, 0, 0, 0x20};
  }

  /** The stage data of mission n (each case's note says what it holds). */
  static byte[] mission(int n) {
    switch (n) {
      case 0:
        return mission0();
      case 1:
        return mission1();
      case 2: // planes, a column of vehicles, a wave from the side
        stage(4);
        player(13, 115);
        for (int i = 0; i < 6; i++) {
          int row = 104 - 14 * i;
          plane(6, row, 4, i == 1 ? 2 : 0);
          plane(13, row - 2, 4, i == 3 ? 1 : 0);
          plane(20, row, 4, 0);
          vehicle(4 + 3 * i, row + 6);
          vehicle(22 - 3 * i, row + 4);
        }
        area(101, 13, 60, 0);
        area(119, 13, 30, 0);
        wave(56, 2, 30, count - 1, 13, 36, 24, 44);
        area(106, 13, 8, 0);
        return end();
      case 3: // vehicles and boats by the islands, then the chase (mode 3) of the craft (kind 12)
        stage(6);
        player(13, 175);
        for (int i = 0; i < 6; i++) {
          int row = 162 - 14 * i;
          vehicle(5, row);
          vehicle(21, row - 3);
          boat(13, row - 6);
          plane(9 + 8 * (i % 2), row - 9, 4, i == 2 ? 5 : 0);
        }
        area(101, 13, 88, 0);
        boss(80, 12, 60, 70);
        area(106, 13, 8, 0);
        return end();
      case 4: // free flight (mode 1): boats, vehicles, buildings and circling planes all over the map
        stage(1);
        player(40, 40);
        for (int i = 0; i < 20; i++) {
          boat(24 + i * 7 % 33, 24 + i * 11 % 33);
        }
        for (int i = 0; i < 6; i++) {
          vehicle(26 + 5 * i, 30 + i % 2 * 11);
          if (i < 4) {
            building(28 + 8 * i, 52);
            path(28 + 8 * i, 26, 4, 0, 56 - 8 * i, 30, 28 + 8 * i, 34, 1);
          }
        }
        return end();
      case 5: // the pass: planes, markers from side to side, drones
        stage(5);
        player(13, 145);
        for (int i = 0; i < 8; i++) {
          int row = 132 - 14 * i;
          plane(7, row, 4, i == 2 ? 3 : 0);
          plane(19, row, 4, 0);
          plane(13, row - 4, 4, i == 5 ? 1 : 0);
          marker(i % 2 == 0 ? 8 : 18, row - 7);
          marker(13, row - 10);
        }
        area(101, 13, 80, 0);
        marker(118, 13, 24);
        word(0);
        word(0);
        word(6);
        area(106, 13, 10, 0);
        return end();
      case 6: // the harbour (mode 5): buildings, boats, guns, then two great craft (kind 28) hold the view
        stage(5);
        player(13, 145);
        for (int i = 0; i < 7; i++) {
          int row = 134 - 12 * i;
          building(4 + i % 3, row);
          building(22 - i % 3, row - 4);
          boat(13, row - 8);
          if (i % 2 == 0) {
            turret(9 + i, row - 2);
          }
        }
        area(101, 13, 56, 0);
        area(119, 13, 50, 0);
        wave(55, 4, 48, count - 1, 22, 44, 6, 38);
        boss(40, 28, 30, 70);
        boss(40, 28, 30, 70);
        area(106, 13, 15, 0);
        return end();
      case 7: // the canyon: markers to fly through, guns on the walls, the ground target (mode 4, kind 13)
        stage(6);
        player(13, 175);
        for (int i = 0; i < 11; i++) {
          marker(8 + i % 4 * 3, 165 - 8 * i);
          marker(8 + (i + 2) % 4 * 3, 60 - 4 * i);
          if (i < 6) {
            turret(3 + i % 2 * 20, 150 - 12 * i);
            plane(13, 156 - 14 * i, 4, i == 3 ? 2 : 0);
          }
        }
        area(101, 13, 76, 0);
        boss(70, 13, 30, 4);
        area(106, 13, 6, 0);
        return end();
      case 8: // by night: boats, markers, the carrier (mode 6, kind 25) behind its checkpoint
        stage(6);
        player(13, 175);
        for (int i = 0; i < 6; i++) {
          int row = 162 - 12 * i;
          boat(6, row);
          boat(20, row - 5);
          marker(13, row - 8);
          plane(13, row - 3, 4, i == 1 ? 2 : 0);
          marker(i % 2 == 0 ? 9 : 17, 60 - 8 * i);
        }
        area(109, 13, 98, 0);
        boss(85, 25, 60, 4);
        area(106, 13, 8, 0);
        return end();
      default: // the final assault in the special ship: planes, guns, drones
        stage(5);
        player(13, 145);
        for (int i = 0; i < 8; i++) {
          int row = 132 - 14 * i;
          plane(6, row, 6, i == 3 ? 2 : 0);
          plane(13, row - 5, 6, 0);
          plane(20, row, 6, i == 5 ? 1 : 0);
          turret(i % 2 == 0 ? 4 : 22, row + 4);
        }
        area(101, 13, 76, 0);
        marker(118, 13, 20);
        word(0);
        word(0);
        word(6);
        area(106, 13, 8, 0);
        return end();
    }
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

  /** An enemy of a type (50, or 55 and 56 the waves): kind, health, the power-up it leaves (kind + 1), speed in pixels a frame. */
  private static void enemy(int type, int x, int y, int typeCode, int depth, int kind, int health, int drop, int speed) {
    entry(type, x, y, 0, typeCode, depth);
    bytes(kind);
    word(health);
    bytes(drop, speed);
  }

  /** A plane (kind 0, sprite 9) flying down the screen at 2 pixels a frame. */
  private static void plane(int x, int y, int health, int drop) {
    enemy(50, x, y, 1, 70, 0, health, drop, 2);
    word(90);
  }

  /** A plane (kind 1) flying three points from its start, firing at the last. */
  private static void path(int x, int y, int health, int drop, int x1, int y1, int x2, int y2, int fireAt) {
    enemy(50, x, y, 1, 70, 1, health, drop, 3);
    points(x1, y1, x2, y2, fireAt);
  }

  /** A wave: 5 planes of kind 1, 20 frames apart, held by the group (119) at index group. */
  private static void wave(int type, int x, int y, int group, int x1, int y1, int x2, int y2) {
    enemy(type, x, y, 1, 70, 1, 4, 0, 3);
    bytes(5, 20);
    word(group);
    points(x1, y1, x2, y2, 1);
  }

  /** Two skipped bytes, then two path points, the second with its flags. */
  private static void points(int x1, int y1, int x2, int y2, int flags) {
    bytes(0, 0, 2);
    word(x1);
    word(y1);
    bytes(0);
    word(x2);
    word(y2);
    bytes(flags);
  }

  /** A gun on the ground (kind 16, sprite 10). */
  private static void turret(int x, int y) {
    enemy(50, x, y, 26, 4, 16, 10, 0, 0);
  }

  /** A vehicle with its gun (kind 4, sprite 17). */
  private static void vehicle(int x, int y) {
    enemy(50, x, y, 12, 4, 4, 8, 0, 0);
  }

  /** A boat (kind 24, sprite 24) and the byte of its kind. */
  private static void boat(int x, int y) {
    enemy(50, x, y, 16, 4, 24, 8, 0, 0);
    bytes(0);
  }

  /** A building (kind 17, sprite 25). */
  private static void building(int x, int y) {
    enemy(50, x, y, 17, 4, 17, 12, 0, 0);
  }

  /** A great enemy of a stage mode (kinds 12, 13, 25, 28; sprite 15), placed in the middle. */
  private static void boss(int y, int kind, int health, int depth) {
    enemy(50, 13, y, 11, depth, kind, health, 0, 0);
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
   * The tile sets of the terrains (0 land, 1 sea, 2 desert, 3 mountains): 4 tiles of 12 x 12 pixels
   * in 2 palettes each (day, and the second of each: desert for the land, night or dusk for the
   * others), as loadTileImages reads them: the palette count, the length of a palette chunk, the
   * PLTE chunks, the PNG signature with IHDR (33 bytes), IEND (12), the tile count, and each tile's
   * IDAT chunk after its length.
   */
  static byte[][] tileSetEntries() {
    int[][][] sets = {
      {{0x3a7d3a, 0x4e9a4e, 0x3070c0, 0x6b5b3a}, {0xc8a860, 0xd8b870, 0x3070c0, 0x8b6b3a}},
      {{0x2060b0, 0x2a6cbc, 0x4a90d8, 0xc8b070}, {0x102040, 0x183058, 0x204878, 0x504828}},
      {{0xc8a860, 0xd8b870, 0x3070c0, 0x8b6b3a}, {0x8a6040, 0x9a7050, 0x405878, 0x5a3a20}},
      {{0x808890, 0x9098a0, 0x3070c0, 0xe8e8f0}, {0x404448, 0x484c50, 0x203860, 0x787880}},
    };
    byte[][] entries = new byte[sets.length][];
    for (int s = 0; s < sets.length; s++) {
      out = new ByteArrayOutputStream();
      bytes(2);
      word(24);
      for (int[] palette : sets[s]) {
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
      entries[s] = out.toByteArray();
    }
    return entries;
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
