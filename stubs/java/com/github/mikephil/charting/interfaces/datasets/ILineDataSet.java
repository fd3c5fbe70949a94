// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// what a line data set is to the chart data (c.c.a.a.d.k is the one kind).
package c.c.a.a.g.b;

public interface e_2 {
}
