package app.radioone.player;

/** Counts the bytes moved for playback. */
class Fx {
    long total;
    void addBytes(long b) { total += b; }
}
