final class ResourcePack {
    static void openResource(String name, int mode) { }
    static byte[] readResource(int index) { return null; }
    static void closeResource() { }
}
