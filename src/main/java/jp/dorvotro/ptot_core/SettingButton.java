/*
 * Compound view that inflates R.layout.button_setting into itself and sets the text of a child
 * TextView chosen by its position.
 */
package jp.dorvotro.ptot_core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingButton extends LinearLayout {

	public SettingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.button_setting, this);
	}
	
	/**
	 * テキストをセットする
	 * @param id	テキストをセットする子ビューのインデックス
	 * @param text	セットしたい文字列
	 */
	public void setText(int id, String text) {
		// id is a child index, not a view id, and the child at that index must be a TextView.
		TextView tv = (TextView)this.getChildAt(id);
		tv.setText(text);
	}
}
