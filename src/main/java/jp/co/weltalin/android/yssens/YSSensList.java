package jp.co.weltalin.android.yssens;

import java.util.ArrayList;

/**
 * リンクデータ（モジュール、リンク）のリスト
 */
@SuppressWarnings("rawtypes")
public class YSSensList extends ArrayList {
}
