/*
 * The platform layer under the three game files: texts and fonts, the music tracks, the save in the
 * record store and the pause and exit of the MIDlet. Texts come from the resource texts.txt, one
 * "id=text" a line ("\n" in a text breaks the line). Laid-out text (short[]) holds the characters
 * of a string; it is wrapped to a width only when it is measured or drawn. Anchors are the lcdui
 * anchor bits: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32, 0 for top left.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class Device {
    static int spriteGroup;
    static int imageGroup;
    static int levelGroup;
    static int tileGroup;
    static int shipGroup;
    /** Height of the current font in pixels. */
    static int lineHeight;
    /** True from a track's start until the music is stopped. */
    static boolean musicPlaying;
    /** 0 none; 1 the notice that the save failed, drawn instead of the game until confirmed. */
    static int overlayMode;
    /** Hiding the canvas pauses the game only while this is set: after the boot set up the keys. */
    static boolean pauseAllowed;

    private static final String STORE = "acecombat";
    /** The texts shown in the pause and by the save-failure notice. */
    private static final int PAUSED_TEXT = 351;
    private static final int SAVE_FAILED_TEXT = 352;

    private static String[] texts;
    private static Font[] fonts;
    private static Font font;
    private static int[][] palettes;
    private static int[] colours;
    private static int colour;

    private static Player[] players = new Player[10];
    private static boolean musicOn;
    private static boolean soundOn;
    private static boolean exiting;
    /** The looping track last asked for: restartSound plays it again. 0 none. */
    private static int track;
    /** The track queueSound asked for, started at the end of the frame. 0 none. */
    private static int queued;

    /** Brings up fonts, colours and an empty text table, so text can be measured from the start. */
    static void initRenderer() {
        initText();
        loadFonts();
        loadColors();
        applyPalette(paletteAt(0));
        setFont(0);
        setHighlight(0);
    }

    /** Empties the text table until loadTexts fills it. */
    static void initText() {
        texts = new String[0];
    }

    /** Clears the queued track and the players, whose tracks are made on first use. */
    static void initAudio() {
        players = new Player[10];
        queued = 0;
    }

    /** The keys now work, so a pause (which only the '5' key ends) is allowed from here on. */
    static void initKeys() {
        pauseAllowed = true;
    }

    /** Makes the three fonts: 0 small (HUD), 1 medium (body text), 2 large (titles, menus). */
    static void loadFonts() {
        fonts = new Font[3];
        for (int i = 0; i < 3; i++) {
            selectFont(i);
        }
    }

    /** One palette of the three text colours: 0 normal, 1 highlighted, 2 dimmed. */
    static void loadColors() {
        palettes = new int[][] {{0xffffff, 0xffd840, 0xa0a0a0}};
    }

    /** Reads texts.txt: the highest id sets the table's size; ids with no line are empty. */
    static void loadTexts() {
        try {
            DataInputStream in = Display.openResource("texts.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) {
                bytes.write(b);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            Vector ids = new Vector();
            Vector lines = new Vector();
            int size = 0;
            for (int start = 0, end; start < all.length(); start = end + 1) {
                if ((end = all.indexOf('\n', start)) < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end).trim();
                int eq = line.indexOf('=');
                if (eq > 0) {
                    int id = Integer.parseInt(line.substring(0, eq).trim());
                    ids.addElement(new Integer(id));
                    lines.addElement(unescape(line.substring(eq + 1)));
                    size = Math.max(size, id + 1);
                }
            }
            texts = new String[size];
            for (int i = 0; i < ids.size(); i++) {
                texts[((Integer) ids.elementAt(i)).intValue()] = (String) lines.elementAt(i);
            }
        } catch (Exception e) {
            initText();
        }
    }

    private static String unescape(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                c = '\n';
                i++;
            }
            out.append(c);
        }
        return out.toString();
    }

    static int[] paletteAt(int index) {
        return palettes[index];
    }

    static void applyPalette(int[] palette) {
        colours = palette;
    }

    /** Makes font 0..2 from the device's system fonts. */
    static void selectFont(int index) {
        fonts[index] = Font.getFont(Font.FACE_PROPORTIONAL, index == 1 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
                index == 0 ? Font.SIZE_SMALL : index == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
    }

    /** Font 0..2 for the text drawn and measured next; sets lineHeight. */
    static void setFont(int index) {
        font = fonts[index];
        lineHeight = font.getHeight();
    }

    /** Colour 0..2 of the current palette for the text drawn next. */
    static void setHighlight(int index) {
        colour = colours[index];
    }

    /** The text of an id, or "" for an id without one. */
    static String getText(int id) {
        return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
    }

    static void drawText(Graphics g, String text, int x, int y, int anchor) {
        Vector lines = new Vector();
        lines.addElement(text);
        drawLines(g, lines, 0, 1, x, y, 0, 0, anchor);
    }

    /** Draws laid-out text as it is broken, without wrapping, each line anchored at x. */
    static void drawText(Graphics g, short[] text, int x, int y, int anchor) {
        Vector lines = wrap(toString(text), 0);
        drawLines(g, lines, 0, lines.size(), x, y, 0, 0, anchor);
    }

    static void drawTextById(Graphics g, int id, int x, int y, int anchor) {
        drawText(g, getText(id), x, y, anchor);
    }

    /**
     * Wraps the id's text to w and draws it from line firstLine, as many lines as fit in h. The
     * anchor places the lines inside the box x, y, w, h.
     */
    static void drawTextArea(Graphics g, int id, int x, int y, int w, int h, int firstLine, int anchor) {
        Vector lines = wrap(getText(id), w);
        drawLines(g, lines, firstLine, Math.min(lines.size() - firstLine, h / lineHeight), x, y, w, h, anchor);
    }

    static void drawWrapped(Graphics g, short[] text, int x, int y, int w, int h, int anchor) {
        Vector lines = wrap(toString(text), w);
        drawLines(g, lines, 0, Math.min(lines.size(), h / lineHeight), x, y, w, h, anchor);
    }

    /** Lays a string out as text (short[]) for drawWrapped, measureLine and wrapLineCount. */
    static short[] wrapText(String text) {
        short[] laidOut = new short[text.length()];
        for (int i = 0; i < laidOut.length; i++) {
            laidOut[i] = (short) text.charAt(i);
        }
        return laidOut;
    }

    /** Lines of the id's text wrapped to the width; 0 for an empty text. */
    static int countLines(int id, int width) {
        return wrap(getText(id), width).size();
    }

    static int wrapLineCount(short[] text, int width) {
        return wrap(toString(text), width).size();
    }

    /** Width of laid-out text: its widest line. */
    static int measureLine(short[] text) {
        Vector lines = wrap(toString(text), 0);
        int width = 0;
        for (int i = 0; i < lines.size(); i++) {
            width = Math.max(width, textWidth((String) lines.elementAt(i)));
        }
        return width;
    }

    static int textWidth(String text) {
        return font.stringWidth(text);
    }

    static int textWidthOf(int id) {
        return textWidth(getText(id));
    }

    private static String toString(short[] text) {
        char[] chars = new char[text.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) text[i];
        }
        return new String(chars);
    }

    /**
     * Breaks the text at each '\n' and, for a width above 0, between words so that each line fits
     * the width in the current font; a word wider than the width is cut. An empty text has no
     * lines; an empty paragraph is one empty line.
     */
    static Vector wrap(String text, int width) {
        Vector lines = new Vector();
        for (int start = 0, end; start < text.length(); start = end + 1) {
            if ((end = text.indexOf('\n', start)) < 0) {
                end = text.length();
            }
            String line = "";
            for (int from = start, to; from <= end; from = to + 1) {
                if ((to = text.indexOf(' ', from)) < 0 || to > end) {
                    to = end;
                }
                String word = text.substring(from, to);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (width <= 0 || font.stringWidth(joined) <= width) {
                    line = joined;
                    continue;
                }
                if (line.length() > 0) {
                    lines.addElement(line);
                }
                while (word.length() > 1 && font.stringWidth(word) > width) {
                    int cut = word.length() - 1;
                    while (cut > 1 && font.substringWidth(word, 0, cut) > width) {
                        cut--;
                    }
                    lines.addElement(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line = word;
            }
            lines.addElement(line);
        }
        return lines;
    }

    /**
     * Draws count lines from first, one lineHeight apart, in the current font and colour with a
     * dark shadow. The anchor's horizontal bits align each line in x..x+w, its vertical bits the
     * block in y..y+h (a box of 0 by 0 is a point).
     */
    private static void drawLines(Graphics g, Vector lines, int first, int count, int x, int y, int w, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - count * lineHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - count * lineHeight;
        }
        g.setFont(font);
        for (int i = 0; i < count; i++) {
            String line = (String) lines.elementAt(first + i);
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx += (w - font.stringWidth(line)) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx += w - font.stringWidth(line);
            }
            g.setColor(0);
            g.drawString(line, lx + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(colour);
            g.drawString(line, lx, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
    }

    /**
     * Plays track id (32768 + n, the file sound<n>.mid) loops times, -1 for ever, stopping any
     * other: one track plays at a time. Nothing plays while the sound is off or the music mode is
     * off; a looping track asked for then is kept for restartSound.
     */
    static void playSound(int id, int loops) {
        if (loops < 0) {
            track = id;
        }
        if (!soundOn || !musicOn) {
            return;
        }
        silence();
        int n = id - 32768;
        try {
            if (players[n] == null || players[n].getState() == Player.CLOSED) {
                players[n] = Manager.createPlayer(Display.openResource("sound" + n + ".mid"), "audio/midi");
            }
            players[n].setLoopCount(loops);
            players[n].setMediaTime(0);
            players[n].start();
            musicPlaying = true;
        } catch (Exception e) {
            // a track that cannot play stays silent
        }
    }

    /** Plays the looping track at the end of the frame unless it is playing already. */
    static void queueSound(int id) {
        queued = id;
    }

    static void stopSound(int id) {
        if (id == track) {
            track = 0;
        }
        stop(players[id - 32768]);
    }

    /** Stops every track and forgets the one to restart. */
    static void stopMusic() {
        track = 0;
        silence();
    }

    /** Stops and frees every track. */
    static void stopAllSounds() {
        stopMusic();
        closePlayers();
    }

    static boolean isSoundPlaying(int id) {
        Player p = players[id - 32768];
        return p != null && p.getState() == Player.STARTED;
    }

    /**
     * The music mode: music on or off. The code has no sound effects (all ten ids are tracks), so
     * effects changes nothing. Turning the music off stops the track.
     */
    static void setMusic(boolean music, boolean effects) {
        musicOn = music;
        if (!music) {
            silence();
        }
    }

    static void configureMusic(boolean music, boolean effects, boolean restart) {
        setMusic(music, effects);
        if (restart) {
            restartSound();
        }
    }

    /** The sound switch over all tracks; off stops the one playing. */
    static void setSoundOn(boolean on) {
        soundOn = on;
        if (!on) {
            silence();
        }
    }

    static boolean isSoundOn() {
        return soundOn;
    }

    /** Plays again the looping track last asked for, if any. */
    static void restartSound() {
        if (track != 0) {
            playSound(track, -1);
        }
    }

    private static void silence() {
        for (int i = 0; i < players.length; i++) {
            stop(players[i]);
        }
        musicPlaying = false;
    }

    private static void stop(Player p) {
        try {
            if (p != null && p.getState() == Player.STARTED) {
                p.stop();
            }
        } catch (Exception e) {
            // a player that cannot stop has stopped
        }
    }

    private static void closePlayers() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
        musicPlaying = false;
    }

    /** The saved state, or null when the store is missing or holds nothing. */
    static ByteArrayInputStream readState() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            try {
                if (store.getNumRecords() > 0) {
                    return new ByteArrayInputStream(store.getRecord(1));
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // a missing store, or an empty record, is no save
        }
        return null;
    }

    /** Keeps the state as the store's one record; when that fails, the notice says so. */
    static void writeState(ByteArrayOutputStream state) {
        try {
            byte[] bytes = state.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            overlayMode = 1;
        }
    }

    /** True when a save is kept. */
    static boolean hasProgress() {
        return readState() != null;
    }

    /** Asks the run loop to end: it then saves and destroys the MIDlet (Display.exitGame). */
    static void exitApp() {
        exiting = true;
    }

    static boolean isExiting() {
        return exiting;
    }

    /** Before the exit: the tracks are freed and the game no longer pauses. */
    static void shutdown() {
        pauseAllowed = false;
        stopAllSounds();
    }

    static void drawOverlay(Graphics g) {
        drawNotice(g, SAVE_FAILED_TEXT);
    }

    /** The notice closes on confirm. */
    static void updateOverlay() {
        if (Display.isKeyPressed(0x5020L)) {
            overlayMode = 0;
        }
    }

    /** The paused picture. */
    static void drawMessage(Graphics g) {
        drawNotice(g, PAUSED_TEXT);
    }

    /** A text centred on black over the whole canvas, in the body font. */
    private static void drawNotice(Graphics g, int id) {
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        setFont(1);
        setHighlight(0);
        drawTextArea(g, id, 0, 0, Display.screenWidth, Display.screenHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** The game has paused: the music stops (reloadResources starts it again) and the picture shows. */
    static void showPaused() {
        silence();
        CanvasHooks.canvas.repaint();
    }

    /** On resuming: the players are let go, to be made again when played. */
    static void releaseResources() {
        closePlayers();
    }

    /** On resuming: the track that was playing before the pause plays again. */
    static void reloadResources() {
        restartSound();
    }

    /** Starts the track queueSound asked for this frame, unless it is already playing. */
    static void endFrame() {
        if (queued != 0 && !isSoundPlaying(queued)) {
            playSound(queued, -1);
        }
        queued = 0;
    }
}
