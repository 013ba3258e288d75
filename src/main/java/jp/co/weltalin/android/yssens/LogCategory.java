/*
 * Categories for SDK usage errors; toString gives the bracketed label logEnumError prints after
 * the kind.
 */
package jp.co.weltalin.android.yssens;

 
enum LogCategory {
	CONFIG,
	ORDER,
	MSTPARAM,
	PRMCONTEXT;

	public String toString() {
		switch(this) {
		case CONFIG: 
			return("[初期設定]");
		case ORDER: 
			return("[メソッド実行順序]");
		case MSTPARAM: 
			return("[必須パラメータ]");
		case PRMCONTEXT: 
			return("[パラメータフォーマット]");
		default: 
			return("");
		}
	}
}
