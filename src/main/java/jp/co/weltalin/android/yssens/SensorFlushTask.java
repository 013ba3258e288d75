/*
 * Calls flush on the sender's sensor; nothing is caught, so any exception reaches the running
 * thread.
 */
package jp.co.weltalin.android.yssens;

/**
 * 計測終了後にセンサーのフラッシュを行う
 */
class SensorFlushTask implements Runnable {

	private final BeaconSender sender;

	SensorFlushTask(BeaconSender sender) {
		this.sender = sender;
	}

	@Override
	public void run() {
		sender.sensor.flush();
	}
}
