import javax.microedition.lcdui.Graphics;

final class Animation {
    Sprite sprite;
    int posX;
    int posY;
    Animation(Sprite sprite) { this.sprite = sprite; }
    void setSequence(short seq) { }
    void setPosition(int x, int y) { }
    void setFrame(int frame) { }
    void setPlaying(boolean playing) { }
    void update() { }
    void paint(Graphics g) { }
}
