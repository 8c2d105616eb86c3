// Stand-in for the hint overlay library's PointTarget: a point on
// the screen that the hint marks.
package com.espian.showcaseview.targets;

public class PointTarget {
	public final int x;
	public final int y;

	public PointTarget(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
