/*
 * The resource packs. A group ("s" sprite definitions, "i" sprite images, "l" levels, "t" tile
 * sets, "p" ship records) is one resource file of that name, written by the pack generator of the
 * build: an int count, then each entry as an int length and its bytes. One group is open at a time.
 */
import java.io.DataInputStream;

final class ResourcePack {
  private static byte[][] entries;

  /**
   * Reads every entry of the group. The mode is the platform's tag for the group
   * (Device.spriteGroup and so on); all groups are stored alike, so it picks nothing here.
   */
  static void openResource(String name, int mode) {
    try {
      DataInputStream in = Display.openResource(name);
      entries = new byte[in.readInt()][];
      for (int i = 0; i < entries.length; ++i) {
        in.readFully(entries[i] = new byte[in.readInt()]);
      }
      in.close();
    } catch (java.io.IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /** The bytes of entry index of the open group. */
  static byte[] readResource(int index) {
    return entries[index];
  }

  static void closeResource() {
    entries = null;
  }
}
