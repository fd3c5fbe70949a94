// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// the line data: the data sets a chart draws.
package c.c.a.a.d;

import c.c.a.a.g.b.e_2;

import java.util.List;

public class j {
    public final List<e_2> sets;

    public j(List<e_2> sets) { this.sets = sets; }
}
