// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// the y axis: how many labels, evenly spaced, and the room above and below the values in percent
// of their range.
package c.c.a.a.c;

public class j extends a_2 {
    public int labelCount = 6;
    public float spaceTop = 10f, spaceBottom = 10f;

    public void a(int count, boolean force) { labelCount = Math.max(2, count); }
    public void g(float percent) { spaceTop = percent; }
    public void f(float percent) { spaceBottom = percent; }
}
