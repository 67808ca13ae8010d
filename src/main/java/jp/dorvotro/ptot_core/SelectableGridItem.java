/*
 * Pairs any value with a mutable isSelected flag, which the grid and list adapters read to draw a
 * row and flip when it is tapped or checked.
 */
package jp.dorvotro.ptot_core;

import java.io.Serializable;

/**
 * グリッド＆選択可能な項目を表現するモデル
 */
public class SelectableGridItem<T> implements Serializable {
    private T object;
    public boolean isSelected;

    /**
     * コンストラクタ
     */
    public SelectableGridItem(T object, boolean isSelected) {
        this.object = object;
        this.isSelected = isSelected;
    }

    /**
     * 保持している項目を返す
     */
    public T getObject() {
        return object;
    }
}
