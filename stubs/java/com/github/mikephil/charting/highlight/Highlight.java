// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// a highlight: the x and y of the tapped entry.
package c.c.a.a.f;

public class c_2 {
    public final float x, y;

    public c_2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
