/*
 * The menus and text pages of GameEngine, by menu id. A row array holds the count at index 0, the
 * title text at 1, the rows at 2..count-2 (text ids; 0x1000 hides a row, 0x800 makes it
 * unselectable) and the left and right soft-key frames of sprite 49 at count-1 and count. The
 * action array gives each row's action by the same index, then the confirm and back actions.
 * A text page (5, 11, 12, 16, 17, 19) holds its text at index 2; page 19 lays out its own table.
 */
final class MenuData {
    static int[][] menuRows = {
        null,
        {5, 1, 36, 37, 19, 9},
        {10, 103, 10, 306, 11, 2, 3, 26, 13, 19, 11},
        {5, 2, 36, 37, 19, 11},
        {8, 3, 21, 22, 23, 24, 25, 19, 11},
        {4, 21, 29, 9, 11},
        null,
        {5, 4, 14, 15, 19, 11},
        {5, 5, 14, 15, 19, 11},
        {8, 6, 16, 17, 36, 37, 18, 19, 11},
        {5, 7, 14, 15, 19, 11},
        {4, 22, 30, 9, 11},
        {4, 23, 31, 9, 11},
        null,
        null,
        {5, 8, 14, 15, 19, 11},
        {4, 24, 32, 9, 11},
        {4, 25, 33, 9, 11},
        {5, 9, 19, 20, 19, 9},
        {4, 26, 103, 9, 11}};
    static int[][] menuActions = {
        null,
        {0, 0, 5, 6, 1, 0},
        {0, 0, 15, 23, 21, 7, 8, 20, 10, 1, 10},
        {0, 0, 5, 6, 1, 2},
        {0, 0, 9, 18, 19, 25, 26, 1, 2},
        {0, 0, 0, 0, 2},
        null,
        {0, 0, 3, 4, 1, 2},
        {0, 0, 3, 4, 1, 2},
        {0, 0, 16, 17, 5, 6, 14, 1, 16},
        {0, 0, 3, 4, 1, 2},
        {0, 0, 0, 0, 2},
        {0, 0, 0, 0, 2},
        null,
        null,
        {0, 0, 3, 4, 1, 2},
        {0, 0, 0, 0, 2},
        {0, 0, 0, 0, 2},
        {0, 0, 3, 4, 1, 0},
        {0, 0, 0, 0, 2}};
}
