// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// an entry: x (d()) and y (c()).
package c.c.a.a.d;

public class i {
    private final float x, y;

    public i(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float c() { return y; }
    public float d() { return x; }
}
