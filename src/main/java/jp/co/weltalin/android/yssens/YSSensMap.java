package jp.co.weltalin.android.yssens;

import java.util.HashMap;

/**
 * ビーコンのパラメータやリンクデータを組み立てるマップ
 */
@SuppressWarnings("rawtypes")
public class YSSensMap extends HashMap {
}
