/*
 * Consumer loop for an EventBuffer. It waits on the queue, hands each non-DUMMY event to
 * handleEvent, and asks the manager to flush when online and either the flush period has passed or
 * the buffer is full. A full buffer while offline is trimmed instead. An uncaught error ends the
 * loop, cleans up and switches the buffer to its fallback.
 */
package jp.co.weltalin.android.yssens;

class EventQueueThread implements Runnable {

	private long waitSeconds;
	final EventBuffer buffer;

	EventQueueThread(EventBuffer buffer) {
		super();
		this.buffer = buffer;
		// Read once, so a later change to the flush frequency does not reach a running thread.
		this.waitSeconds = buffer.config.getFlushFrequencySeconds();
	}

	@Override
	public void run() {
		EventRecord event = null;

		try {
			while(buffer.running) {
				buffer.polling = true;
				try {
					// The wait is in milliseconds, and periods under one second wait one second:
					// 30 gives 30000, and 0 gives 1000.
					long timeout = (waitSeconds < 1) ? 1000 : (1000 * waitSeconds);
					event = (EventRecord) buffer.queue.poll(timeout, EventBuffer.pollUnit);
				} catch(Exception ex) {
					SensCommon.logErrorMessage( SensCommon.stackTraceToString(ex) );
				}
				
				if(event != null) {
					// DUMMY records are dropped without being handled or counted toward a flush.
					if(event.type == EventType.DUMMY) {
						continue;
					}

					buffer.handleEvent(event);
					
					if(buffer.config.isNetworkConnected() && buffer.isOlderThan(waitSeconds)) {
						buffer.config.requestFlush();
					}
					
					if(buffer.isBufferFull()) {
						if(buffer.config.isNetworkConnected()) {
							buffer.config.requestFlush();
						} else {
							// Offline with a full buffer, the oldest events above the maximum are
							// dropped instead of sent.
							buffer.trim();
						}
					}
				}
			}
		} catch(Throwable t) {
			SensCommon.logException("YSSensEventBuffer.startQueueThread.thread.run", t);
			buffer.cleanup();
			buffer.fallBack();
		}
		buffer.polling = false;
		return;
	}
}
