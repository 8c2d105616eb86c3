// Stand-in for the hint overlay library's listener (called as com.b.a.a_2).
package com.b.a;

public interface a_2 {
	/** The hint was hidden. */
	void a(b_2 hint);

	/** The hint was shown. */
	void b(b_2 hint);
}
