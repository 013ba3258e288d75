package jp.co.weltalin.android.yssens;

/**
 * SecureRandom の不具合対策。
 * 対策が必要なのは Android 4.1 から 4.3（API 16 から 18）だけで、このアプリの minSdk は 21 なので、
 * 行うことはない。
 */
final class PRNGFixes {

	private PRNGFixes() {
	}

	/**
	 * Empty body: calling apply() has no effect on any API level.
	 */
	static void apply() {
	}
}
