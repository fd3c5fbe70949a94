// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// a legend entry: its label (a) and colour (f).
package c.c.a.a.c;

public class f {
    public String a;
    public int f;
}
