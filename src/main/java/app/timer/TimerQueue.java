package app.timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue which maintains entries in order
 * of their relative expiration.
 */
public class TimerQueue {
	private static final Logger log =  LoggerFactory.getLogger(TimerQueue.class);

    private Object lock;
    private volatile long base = System.currentTimeMillis();
    private Entry head = new Entry();
    private long offset;

    public static class Entry {
        TimerQueue owner;

        long delay;

        // guarded by owner's lock
        long expiry = 0;

        boolean expired = false;
        
        
        /**
         * A lone entry points to itself, so unlink on an entry that is not queued leaves the list
         * unchanged.
         */
        Entry next = this;
        Entry prev = this;

        protected Entry() {
        }

        private void unlink() {
            prev.next = next;
            next.prev = prev;
            next = this;
            prev = this;
            expired = false;
        }

        /**
         * Inserts e just before this entry. Taking p before prev is reassigned keeps the old
         * predecessor, which e must link back to.
         */
        private void linkBefore(Entry e) {
            Entry p = prev;
            prev.next = e;
            prev = e;
            prev.prev = p;
            prev.next = this;
        }

        /**
         * Does nothing if the entry was never scheduled, because owner is still null until
         * schedule sets it.
         */
        public void cancel() {
        	
            TimerQueue o = owner;
            if (o != null) {
                synchronized (o.lock) {
                    unlink();
                    expiry = 0;
                }
            }
        }
    }

    public TimerQueue() {
        lock = new Object();
        head.owner = this;
    }

    public TimerQueue(Object lock) {
        this.lock = lock;
        head.owner = this;
    }

    public long getBase() {
        return base;
    }
    
    public void setOffset(long offset){
    	this.offset = offset;
    }

    /**
     * Expiry is relative to base: with base 1000 and expiry 250, the entry expires at 1250. An
     * entry that is already queued (nonzero expiry) is unlinked first, so scheduling twice moves
     * it rather than linking it twice.
     */
    public void schedule(Entry e, long expiry) {
        synchronized (lock) {
            if (e.expiry != 0) {
                e.unlink();
                e.expiry = 0;
            }
            e.owner = this;
            e.expired = false;
            e.delay = expiry;
            e.expiry = base + expiry;
            Entry n = head.next;
            // Walks past later expiries, so an entry lands before any existing entries with an
            // equal expiry, nearer the head: those older ones are polled first.
            while ((n != head) && (n.expiry > e.expiry)) {
                n = n.next;
            }
            n.linkBefore(e);
        }
    }

    /**
     * Removes and returns the earliest entry if it has expired, otherwise null.
     */
    public Entry pollExpired() {
        Entry expired = null;
        synchronized (lock) {
        	// Subtracting offset moves the cutoff earlier: with base 5000 and offset 200, only
        	// entries with expiry up to 4800 are taken.
        	long expiredTime = base - offset;
        		
            // Only the tail is examined, so a call returns at most one entry even when several are
            // due.
            if (head.prev != head) {
                Entry e = head.prev;
                long t = expiredTime;
                if (e.expiry <= t) {
                    e.unlink();
                    e.expired = true;
                    expired = e;
                }
            }
        }
        return expired;
    }

    public void setBase(long base) {
        this.base = base;
    }

    public void clear(){
        synchronized (lock) {
            // Each entry is left alone, so a later cancel or schedule on one of them cannot link
            // stale neighbours back into the queue.
            while (head.next != head) {
                Entry e = head.next;
                e.unlink();
                e.expiry = 0;
            }
        }
    }
    
    /**
     * Returns -1 when the queue is empty.
     */
    public long nextDelay() {
        long delay = 0;
        synchronized (lock) {
           

            Entry next = head.prev;
            if (next == head) {
                delay = -1;
            } else {
        	// Same offset shift as in pollExpired: an expiry of 4800 with offset 200 and base 4900
        	// gives a delay of 100.
        	long expiredTime = offset + next.expiry;
            long dt = expiredTime - base;
            // if dt >= 0 return dt, otherwise return 0 by default
            if (dt >= 0) { 
                delay = dt;
            }
            }
            
        }
        return delay;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        for (Entry e = head.prev; e != head; e = e.prev) {
            buf.append("-->");
            buf.append(e);
        }
        return buf.toString();
    }
}
