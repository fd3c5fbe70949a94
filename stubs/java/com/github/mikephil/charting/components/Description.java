// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// the description text, drawn at the bottom right.
package c.c.a.a.c;

public class c_2 extends b_2 {
    public String text = "";

    public void a(String t) { text = t; }
}
