/*
 * Prepares the SQLite buffer, then fetches the advertising ID and publishes the filled holder to
 * the EventSender singleton. If the buffer step throws, no ID is fetched and the error is logged.
 */
package jp.co.weltalin.android.yssens;

/**
 * 初期化タスク。バッファを用意し、広告 ID を取得する（どちらもメインスレッド外で行う）
 */
class InitTask implements Runnable {

	private final SensManager manager;

	InitTask(SensManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		try {
			manager.initSqliteBuffer();

			AdvertisingIdHolder holder = new AdvertisingIdHolder();
			holder.fetchAdvertisingId();
			EventSender.getInstance().advertisingIdHolder = holder;
		} catch (Throwable t) {
			SensCommon.logException("YSSensInitTask.run", t);
		}
	}
}
