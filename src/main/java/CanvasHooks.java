final class CanvasHooks {
    static void register(Display canvas) { }
}
