// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// a point in pixels (the marker's offset).
package c.c.a.a.j;

public class d_2 {
    public final float x, y;

    public d_2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
