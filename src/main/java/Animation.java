/*
 * An animation of a sprite: one of the sprite's animations (the sequence) played one frame per
 * update and looped, drawn at a position kept in 22.10 fixed point.
 */
import javax.microedition.lcdui.Graphics;

final class Animation {
  Sprite sprite;
  int posX;
  int posY;
  /** The sprite animation played, and the index of its frame shown. */
  int sequence;
  int frame;
  boolean playing;

  Animation(Sprite sprite) {
    this.sprite = sprite;
  }

  /** Starts the sprite's animation seq from its first frame. */
  void setSequence(short seq) {
    sequence = seq;
    frame = 0;
    playing = true;
  }

  /** Places the anchor at a position in pixels. */
  void setPosition(int x, int y) {
    posX = x << 10;
    posY = y << 10;
  }

  void setFrame(int frame) {
    this.frame = frame;
  }

  void setPlaying(boolean playing) {
    this.playing = playing;
  }

  /** Moves on one frame while playing; after the last frame comes the first. */
  void update() {
    if (playing && ++frame >= sprite.frameCounts[sequence]) {
      frame = 0;
    }
  }

  void paint(Graphics g) {
    sprite.drawFrame(g, sequence, frame, posX >> 10, posY >> 10, 0);
  }
}
