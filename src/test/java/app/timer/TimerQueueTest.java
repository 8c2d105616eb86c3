/*
 * Tests for TimerQueue. pollExpired is expected to hand out entries in due order once base minus
 * offset reaches their time, and entries that were cleared, cancelled or scheduled again are not
 * handed out twice.
 */
package app.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TimerQueueTest {
	static class Job extends TimerQueue.Entry {
	}

	@Test
	public void expiredEntriesComeOutEarliestFirstAndEqualOnesInOrder() {
		TimerQueue q = new TimerQueue();
		q.setBase(1000);
		Job late = new Job(), early = new Job(), alsoEarly = new Job();
		// Due times are base plus delay: 1300, 1100 and 1100, so nextDelay is 1100 - 1000 = 100,
		// and equal times keep the order they were scheduled in.
		q.schedule(late, 300);
		q.schedule(early, 100);
		q.schedule(alsoEarly, 100);
		assertEquals(100, q.nextDelay());
		assertNull(q.pollExpired());
		q.setBase(1400);
		assertSame(early, q.pollExpired());
		assertSame(alsoEarly, q.pollExpired());
		assertSame(late, q.pollExpired());
		assertNull(q.pollExpired());
		assertEquals(-1, q.nextDelay());
	}

	@Test
	public void offsetMovesTheCutoffEarlier() {
		TimerQueue q = new TimerQueue();
		q.setBase(0);
		Job j = new Job();
		q.schedule(j, 500);
		q.setOffset(200);
		// With offset 200 the cutoff is base - 200. At base 600 that is 400, which misses the
		// entry due at 500. At base 700 it is 500, which reaches it.
		q.setBase(600);
		assertNull(q.pollExpired());
		q.setBase(700);
		assertSame(j, q.pollExpired());
	}

	@Test
	public void clearedEntriesStayOutAfterCancelOrReschedule() {
		TimerQueue q = new TimerQueue();
		q.setBase(0);
		Job a = new Job(), b = new Job(), c = new Job();
		q.schedule(a, 10);
		q.schedule(b, 20);
		q.clear();
		a.cancel();
		assertEquals(-1, q.nextDelay());
		// Scheduling c a second time leaves one entry for it, so it comes out exactly once at base
		// 100.
		q.schedule(c, 30);
		q.schedule(c, 40);
		q.setBase(100);
		assertSame(c, q.pollExpired());
		assertNull(q.pollExpired());
	}
}
