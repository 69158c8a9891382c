/*
 * Draws a centred high-score table from digit drawables: a header row of rank, score and stage
 * labels, then five rows, each with a rank digit, a five-digit score and a stage number of up to
 * two digits. Sizes are given in dp and scaled by display density at draw time, while the view
 * size comes from onSizeChanged. Nothing is drawn until setScores has supplied both arrays, and
 * each array must hold at least five entries.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * ハイスコアビュー
 */
public class ScoreView extends View{
	private Drawable[] digitDrawables = new Drawable[10];
	private Drawable stageLabel;
	private Drawable scoreLabel;
	private Drawable rankLabel;
	/**
	 * These sizes are in dp; onDraw multiplies them by the display density.
	 */
	private final int digitWidth = 12;
	private final int digitHeight = 12;
	private final int labelWidth = 48;
	private final int labelHeight = 48;
	private final int rankWidth = 40;
	private int[] scores;
	private int[] stages;
	private int	width;
	private int	height;
	public ScoreView(Context context, AttributeSet attrs){
		super(context, attrs);
		setFocusable(true);
	    digitDrawables[0] = context.getResources().getDrawable(R.drawable.ns0);
	    digitDrawables[1] = context.getResources().getDrawable(R.drawable.ns1);
	    digitDrawables[2] = context.getResources().getDrawable(R.drawable.ns2);
	    digitDrawables[3] = context.getResources().getDrawable(R.drawable.ns3);
	    digitDrawables[4] = context.getResources().getDrawable(R.drawable.ns4);
	    digitDrawables[5] = context.getResources().getDrawable(R.drawable.ns5);
	    digitDrawables[6] = context.getResources().getDrawable(R.drawable.ns6);
	    digitDrawables[7] = context.getResources().getDrawable(R.drawable.ns7);
	    digitDrawables[8] = context.getResources().getDrawable(R.drawable.ns8);
	    digitDrawables[9] = context.getResources().getDrawable(R.drawable.ns9);
	    stageLabel = context.getResources().getDrawable(R.drawable.text_stage_small);
	    scoreLabel = context.getResources().getDrawable(R.drawable.text_score_small);
	    rankLabel = context.getResources().getDrawable(R.drawable.text_rank_small);
	    scores = null;
	    stages = null;
	}
	/**
	 * ハイスコアをセットします。
	 * @param scores	スコアリスト
	 * @param stages		ステージ欄に表示する数値のリスト
	 */
	public void setScores(int[] scores, int[] stages){
		this.scores = scores;
		this.stages = stages;
	}
	@Override
	protected void onDraw(Canvas canvas){
		if(scores != null && stages != null){
			float startX, startY, dX, digitSize, rowSpacing;
			int top, bottom;
			int score, place;
			float screenDensity = getResources().getDisplayMetrics().density;
			// 順位欄 + 余白 + スコア欄 + ステージ欄の幅
			float areaWidth = (rankWidth + digitWidth * 2 + digitWidth * 7 + labelWidth) * screenDensity;
		    // The table is 11 digit heights tall: the header plus five rows spaced two digit
		    // heights apart, with the last row ending one digit below its top; the leftover height
		    // is split evenly above and below.
		    startY = (height - (digitHeight * 11) * screenDensity) / 2.0f;
		    startX = (width - areaWidth) / 2.0f;
		    digitSize = digitWidth * screenDensity;
		    top = (int)startY;
		    bottom = (int)(startY + digitSize);
		    rankLabel.setBounds((int)startX, top,
		    		(int)(startX + rankWidth * screenDensity),
		    		bottom);
		    rankLabel.draw(canvas);
		    // The score label starts half a digit past the start of the score column.
		    dX = (width - areaWidth) / 2.0f + (rankWidth + digitWidth * 2) * screenDensity + digitSize / 2.0f;
		    scoreLabel.setBounds((int)dX, top,
		    		(int)(dX + labelWidth * screenDensity),
		    		bottom);
		    scoreLabel.draw(canvas);
		    dX = (width - areaWidth) / 2.0f + (rankWidth + digitWidth * 2 + digitWidth * 7) * screenDensity;
		    stageLabel.setBounds((int)dX, top,
		    		(int)(dX + labelWidth * screenDensity),
		    		bottom);
		    stageLabel.draw(canvas);
		    rowSpacing = digitSize * 2.0f;
		    startY += rowSpacing;
		    for(int i = 0; i < 5; i++){
			    // 順位を描画する
			    startX = (width - areaWidth) / 2.0f + ((rankWidth - digitWidth) / 2) * screenDensity;
			    top = (int)startY;
			    bottom = (int)(startY + digitSize);
			    // Index i + 1 draws the ranks 1 to 5.
			    digitDrawables[i + 1].setBounds((int)startX, top,
			    		(int)(startX + digitSize),
			    		bottom);
			    digitDrawables[i + 1].draw(canvas);
			    startX = (width - areaWidth) / 2.0f + (rankWidth + digitWidth * 2) * screenDensity;
			    // スコアを描画する
			    if(scores[i] == 0){
			    	// A zero score leaves the column blank but advances the same 7 digits as a
			    	// drawn score (5 digits plus the 2-digit gap), so the stage column stays
			    	// aligned.
			    	startX += 7.0f * digitSize;
			    }else{
			    	score = scores[i];
			    	place = 10000;
			    	// Splits the score from the 10000 place downward with leading zeros, which
			    	// covers 0 to 99999; e.g. 345 draws 0, 0, 3, 4, 5.
			    	for(int j = 0; j < 5; j++){
			    		int n = score / place;
			    		score = score % place;
			    		place /= 10;
			    		digitDrawables[n].setBounds((int)startX, top,
			    				(int)(startX + digitSize),
			    				bottom);
			    		digitDrawables[n].draw(canvas);
			    		startX += digitSize;
			    	}
			    	startX += rowSpacing;
			    }
			    // ステージ欄の数値を描画する
			    if(stages[i] != 0){
			    	// One digit of gap, then the tens slot, which stays blank below 10: 7 draws a
			    	// blank then 7, while 13 draws 1 then 3. A stage value of 0 draws nothing.
			    	startX += digitSize;
			    	if(stages[i] >= 10){
					    digitDrawables[stages[i] / 10].setBounds((int)startX, top,
					    		(int)(startX + digitSize),
					    		bottom);
					    digitDrawables[stages[i] / 10].draw(canvas);
			    	}
			    	startX += digitSize;
				    digitDrawables[stages[i] % 10].setBounds((int)startX, top,
				    		(int)(startX + digitSize),
				    		bottom);
				    digitDrawables[stages[i] % 10].draw(canvas);
			    }
			    startY += rowSpacing;
		    }
		}
	}
	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh){
		// Stored for onDraw; both stay 0 until the first layout.
		this.width = width;
		this.height = height;
	}
}
