/*
 * Draws a horizontal stacked bar. For each entry in counts it fills a rectangle in the matching
 * color, as wide as that count's share of total and placed right after the earlier segments.
 * Callers set counts, colors and total directly before the view draws. colors needs at least as
 * many entries as counts, and nothing is drawn while counts is null.
 */
package jp.dorvotro.ptot_core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

    // カスタムViewクラス
    public class ProgressBarView extends View {

    	private Paint mPaint = new Paint();

    	public List<Integer> counts;
    	public List<Integer> colors;
    	public Integer total;

    	public ProgressBarView(Context context) {
            super(context);
        }

        public ProgressBarView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ProgressBarView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
           

        	float offset_x = 0;
           	int width = this.getWidth();
           	int height = this.getHeight();
           	
           	if (this.counts != null) {
           	
           	Integer count = this.counts.size();
           	
           	Float offset_ratio = (float)0;
           	
           	for (Integer i = 0; i < count; i++) {
           		
           		// The float cast avoids integer division. Example: counts [2, 3], total 10 and
           		// width 200 give segments from 0 to 40 and from 40 to 100, and the rest of the bar
           		// stays unpainted.
           		Float ratio = (float)counts.get(i) / total;

           		Integer color = colors.get(i);

           		// This local Paint hides the mPaint field, so each segment gets a fresh Paint with
           		// its own color.
           		Paint mPaint = new Paint();
           		mPaint.setColor(color);
           		mPaint.setStrokeWidth(height);

           		// 各区間は直前までの比率の合計位置から描画する
           		offset_x = offset_ratio * width;
           		float offset_x2 = offset_x + ratio * width;
           		
           		canvas.drawRect(offset_x, 0, offset_x2, height, mPaint);
           		
           		offset_ratio += ratio;
           	}
           	}
        }
 }
