/*
 * Base for event stores drained by a background consumer. Producers put EventRecord items on an
 * unbounded blocking queue. startThread runs an EventQueueThread that polls the queue and calls
 * the abstract storage hooks. Subclasses decide where events are kept, how they are batched for
 * sending, and what fallBack does after the consumer fails.
 */
package jp.co.weltalin.android.yssens;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

abstract class EventBuffer {
	
	protected static final TimeUnit pollUnit = TimeUnit.MILLISECONDS;
	protected Thread thread = null;
	/**
	 * Clearing running ends the consumer loop, and polling is true while the loop runs; both are
	 * volatile because another thread reads them.
	 */
	protected volatile boolean running = true;
	protected volatile boolean polling = false;
	protected BlockingQueue queue = null;
	protected SensManager config = null;

	public EventBuffer() {
		this.queue = new LinkedBlockingQueue<EventRecord>();
		this.config = SensManager.getInstance();
	}
	
	/**
	 * True when at least flushInterval seconds have passed since the manager's last send; a last
	 * send at 100 with now 160 and an interval of 60 gives true.
	 */
	boolean isOlderThan(long flushInterval) {
		long now = System.currentTimeMillis() / 1000;
		long last = SensManager.getInstance().getLastSendTime();
		return (now - last >= flushInterval);
	}
	
	public abstract void cleanup();
	public abstract void deleteEvents( ArrayList<Integer> ids );
	public abstract void addEvent(EventRecord event);
	public abstract void writeEvents(
		JSONArray events,
		ArrayList<Integer> ids,
		int batchSize
	);
	public abstract void trim();
	public abstract void handleEvent(EventRecord event);
	public abstract boolean isBufferFull();
	public abstract boolean isAvailable();
	public abstract void fallBack();

	public void startThread() {
		Runnable task = new EventQueueThread(this);
		thread = new Thread(task);
		thread.start();
	}

}
