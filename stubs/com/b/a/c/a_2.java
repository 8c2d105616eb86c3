// Stand-in for the hint overlay library's point target (called as com.b.a.c.a_2): a point on
// the screen that the hint marks.
package com.b.a.c;

public class a_2 {
	public final int x;
	public final int y;

	public a_2(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
