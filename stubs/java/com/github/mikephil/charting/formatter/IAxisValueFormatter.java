// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// the formatter that turns an axis value into its label.
package c.c.a.a.e;

public interface d_2 {
    String a(float value, c.c.a.a.c.a_2 axis);
}
