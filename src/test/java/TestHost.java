/*
 * Starts the game once per test run the way the README does without a window: MicroEmulator's
 * Headless host with the large device, the system class loader and an in-memory record store.
 */
final class TestHost {
  private static boolean started;

  static synchronized void start() throws Exception {
    if (!started) {
      started = true;
      System.setProperty("java.awt.headless", "true");
      org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
          "--appclassloader", "system", "--rms", "memory", "acecombat"});
    }
    for (int i = 0; i < 200 && Display.instance == null; ++i) {
      Thread.sleep(50);
    }
  }

  /** Presses and releases a key the way the emulator delivers it, then waits for frames to pass. */
  static void key(int code, int frames) throws InterruptedException {
    Display.instance.keyPressed(code);
    Thread.sleep(90);
    Display.instance.keyReleased(code);
    waitFrames(frames);
  }

  static void waitFrames(int frames) throws InterruptedException {
    int end = Display.frameCounter + frames;
    for (int i = 0; i < frames * 40 && Display.frameCounter < end; ++i) {
      Thread.sleep(10);
    }
  }

  /** Waits until the canvas shows the screen, at most the given milliseconds. */
  static boolean waitScreen(int screen, int millis) throws InterruptedException {
    for (int i = 0; i < millis / 20 && Display.screenId != screen; ++i) {
      Thread.sleep(20);
    }
    return Display.screenId == screen;
  }
}
