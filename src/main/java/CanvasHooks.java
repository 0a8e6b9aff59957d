/*
 * Holds the game canvas for the platform code (Device repaints it when the game pauses).
 */
final class CanvasHooks {
    static Display canvas;

    static void register(Display display) {
        canvas = display;
    }
}
