/*
 * Models one ring that expands from the point where it was added and that chicks flee from. grow
 * widens it each frame until it reaches maxRadius, then reports finished. The chicks list records
 * chicks already triggered, so each reacts only once to this ripple.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.ArrayList;

public class Ripple{
	
	//定数
	private final float growFactor = 1.5f;
	
	//定数：色を変える
	private int[] colors = {0xff9999, 0xffcc99, 0xffff99, 0xccff99, 
							0xccccff, 0x9999cc, 0xcc99ff};
	
	//座標
	public float centerX, centerY;
	
	//半径
	public float radius, maxRadius;
	
	//波紋の成長速度・・
	private float growSpeed; 
	
	//波紋の描画色
	public Paint paint;
	
	//終了
	public boolean finished;
	
	//波紋に触れたヒヨコ
	private ArrayList<Chick2> chicks = new ArrayList<Chick2>();
	
	
	public Ripple(float centerX, float centerY, float maxRadius, int colIdx){
		this.centerX = centerX;
		this.centerY = centerY;
		
		radius = 1;
		this.maxRadius = maxRadius;
		// Growing by maxRadius/1.5 per second, a ripple reaches full size in about 1.5 s.
		growSpeed = maxRadius / growFactor;
		
		
		finished = false;

		//波紋の描画色を設定する
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		// colIdx picks one of the seven colours, so it must be 0 to 6. The gradient runs from
		// opaque to alpha 0xa0 and mirrors beyond maxRadius.
		paint.setShader(new RadialGradient(	centerX, centerY, this.maxRadius,  
											colors[colIdx]|0xff000000,colors[colIdx]|0xa0000000, 
											Shader.TileMode.MIRROR));  
	}
	
	
	public void addChick(Chick2 chick){
		chicks.add(chick);
	}
	
	
	//波紋を成長させる
	public boolean grow(long now, long pre){
		//半径を更新する
		float step = growSpeed * (now - pre) / 1000;
		
		// The last step clamps to maxRadius instead of overshooting it.
		if (maxRadius - radius < step){
			radius = maxRadius;
			finished = true;
		} else
			radius += step;
		
		return finished;
	}
	
	
	//ヒヨコが既に波紋に触れたかどうかをチェック
	public boolean hasChick(Chick2 chick){
		return chicks.contains(chick);
	}

}
