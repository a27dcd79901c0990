package app.game;

/** An item moving along a lane of the playfield. */
public class Tile {
    public int lane;
    public int pos;
    /**
     * Kinds used by Game: 4 unused, 2 rising, 0 falling, 1 and 3 falling at speed 4 after a
     * collision.
     */
    public int kind;
    public int speed;

    public Tile(int lane, int pos, int kind, int speed) {
        this.lane = lane;
        this.pos = pos;
        this.kind = kind;
        this.speed = speed;
    }
}
