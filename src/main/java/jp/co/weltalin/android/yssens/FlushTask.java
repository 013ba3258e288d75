/*
 * Runs SensManager.flush on whichever thread executes it; if flush throws, it resets EventSender's
 * sending flag and logs the stack trace.
 */
package jp.co.weltalin.android.yssens;

/**
 * メインスレッド外でバッファのイベントを送信する
 */
class FlushTask implements Runnable {

	private final SensManager manager;

	FlushTask(SensManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		try {
			manager.flush();
		} catch (Throwable t) {
			EventSender.setSending(false);
			SensCommon.logErrorMessage(SensCommon.stackTraceToString(t));
		}
	}
}
