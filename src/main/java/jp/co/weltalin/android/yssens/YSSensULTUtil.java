package jp.co.weltalin.android.yssens;

/**
 * パラメータのキーと値の検証
 */
class YSSensULTUtil {

	/** キーの最大長（SDK 自身が送るキーもすべて 8 文字以内） */
	static final int MAX_KEY_LENGTH = 8;

	/** 値の最大長（スクロール、閲覧時間の記録も 300 文字で区切って送る） */
	static final int MAX_VALUE_LENGTH = 300;

	/**
	 * 1 から 8 文字のキー。"_" で始まるキーは SDK が _put で付けるもの（_ol, _sn, _E, _p など）なので不可
	 */
	static boolean isValidUltKey(String key) {
		// Null and empty keys are rejected.
		if (!SensCommon.isNotEmpty(key)) {
			return false;
		}
		// For example, "abcdefgh" passes, while "abcdefghi" (nine characters) and "_x" fail.
		return key.length() <= MAX_KEY_LENGTH && !key.startsWith("_");
	}

	/**
	 * アプリが渡すページパラメータのキー。規則は isValidUltKey と同じ
	 */
	static boolean isValidPageParamKey(String key) {
		return isValidUltKey(key);
	}

	/**
	 * 1 から 300 文字の値
	 */
	static boolean isValidUltVariable(String value) {
		if (!SensCommon.isNotEmpty(value)) {
			return false;
		}
		// Length counts UTF-16 chars, not encoded bytes.
		return value.length() <= MAX_VALUE_LENGTH;
	}
}
