/*
 * Error kinds whose bracketed label starts each logEnumError message.
 */
package jp.co.weltalin.android.yssens;

 
enum SdkErrorKind {
	USAGE;

	public String toString() {
		switch(this) {
		case USAGE: 
			return("[SDK利用方法エラー]");
		default: 
			return("");
		}
	}
}
