/*
 * The mission data that the pack generator writes: group "l" (three entries a mission: 3n the
 * layout, 3n+1 the tile attributes, 3n+2 the stage data), group "t" (the tile sets) and group "p"
 * (the 7 ship records), in the byte layouts that Stage parses.
 */
final class MissionData {

  static byte[][] levelEntries() {
    return new byte[0][];
  }

  static byte[][] tileSetEntries() {
    return new byte[0][];
  }

  static byte[][] shipEntries() {
    return new byte[0][];
  }
}
