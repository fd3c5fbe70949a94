// Part of the stand-in for the line chart library (shrunk names c.c.a.a.*; no registry serves it),
// the listener told when a tap selects an entry, a(entry, highlight), or none, a().
package c.c.a.a.h;

import c.c.a.a.d.i;
import c.c.a.a.f.c_2;

public interface d_2 {
    void a(i entry, c_2 highlight);
    void a();
}
