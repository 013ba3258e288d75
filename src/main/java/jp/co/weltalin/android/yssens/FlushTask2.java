package jp.co.weltalin.android.yssens;

/**
 * 計測終了後にセンサーのフラッシュを行う
 */
class FlushTask2 implements Runnable {

	private final BeaconSender sender;

	FlushTask2(BeaconSender sender) {
		this.sender = sender;
	}

	@Override
	public void run() {
		sender.sensor.flush();
	}
}
