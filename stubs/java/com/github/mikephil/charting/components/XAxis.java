// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// the x axis, with its place (only BOTTOM is asked for and drawn) and label rotation in degrees.
package c.c.a.a.c;

public class i extends c.c.a.a.c.a_2 {
    public enum a_2 { BOTTOM }

    public float rotation;

    public void a(a_2 position) { }
    public void f(float degrees) { rotation = degrees; }
}
