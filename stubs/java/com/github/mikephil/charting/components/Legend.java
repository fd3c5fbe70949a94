// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// the legend. It is drawn at the top left with a circle per entry, the place and form the app
// asks for; its own entries, when given, replace one per data set.
package c.c.a.a.c;

public class e_2 extends b_2 {
    public enum g { TOP }
    public enum d_2 { LEFT }
    public enum c_2 { CIRCLE }

    public f[] entries;
    public float formSize = 8f;

    public void a(g vertical) { }
    public void a(d_2 horizontal) { }
    public void a(c_2 form) { }
    public void a(f[] custom) { entries = custom; }
    public void c(float sizeDp) { formSize = sizeDp; }
}
