final class MenuData {
    static int[][] menuRows;
    static int[][] menuActions;
}
