/*
 * Runs a game loop on its own thread that advances a stage of stray chicks and paints it onto a
 * SurfaceHolder's canvas. Each pass of run() takes the holder's lock, lets updatePhase move time
 * forward for the current phase, then has drawFrame paint the layers that phase shows, and sleeps
 * out the rest of frameDelay. The phase field steps through idle, start, play, clear and game
 * over. Every change of phase except a restore goes through setPhase, which sets the frame rate,
 * resets timers, adds the clear bonus and plays a jingle. Touch handling, resizing, saving,
 * restoring and attaching a stage take the same lock, so none of them runs in the middle of a
 * pass.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class GameThread implements Runnable
	{
	/**
	 * Sizes in dp, multiplied by the display density at draw time; chickRadius 16 gives a 32 dp
	 * chick square, 96 px at density 3.
	 */
	private final int chickRadius=16;
	/**
	 * The escape animation flips frame every 32 dp of flight, four times the 8 dp step used for
	 * walking and capture.
	 */
	private final int escapeFrameLength=chickRadius*2;
	private final int digitSpacing=12;
	private final int dialogWidth=200;
	private final int dialogHeight=48;
	private final int titleWidth=200;
	private final int titleHeight=48;
	private final int bannerWidth=200;
	private final int hudSpacing=40;
	private final int gameoverWidth=200;
	private final int sunSize=20;

	private final int clearTextWidth=200;
	private final int scoreDigitSpacing=digitSpacing;
	/**
	 * Widths in dp of the cleared-time and time-bonus labels, which are right-aligned to one
	 * shared boundary in drawResultText.
	 */
	private final int resultTextOffset=112;
	private final int timeBonusOffset=96;
	private final int scoreTextHeight=dialogHeight;
	private final int stageTextHeight=dialogHeight;
	private final int readyTextOffset=100;
	private final int touchTextOffset=100;
	/**
	 * Top of the all-stages banner, 50 dp below the screen centre.
	 */
	private final int allClearOffset=bannerWidth/4;

	/**
	 * Vertical gap in dp between the screen centre and each of the two result rows.
	 */
	private final int digitGap=10;
	private final int skyHeight=28;

	private final int hudIconSize=20;
	/**
	 * In the last 20000 ms before the 180000 ms limit, drawField switches to the evening
	 * background.
	 */
	private final int warningTime=20000;

	/**
	 * Used as the full side length in dp of the HUD icons, not half of it.
	 */
	private final int iconRadius=16;

	/**
	 * Phase values; a drawn frame, the timer ticked and the touches accepted all depend on which
	 * one is current.
	 */
	private final int phaseIdle=0;
	private final int phaseStart=1;
	private final int phasePlay=2;
	private final int phaseClear=3;
	private final int phaseGameOver=4;

	protected SurfaceHolder surfaceHolder;
	protected Context context;
	private boolean running;
	private boolean soundEnabled;
	private int screenWidth;
	private int screenHeight;
	private int phase;
	/**
	 * Zero means there was no previous pass, so updatePhase takes a zero time delta next time.
	 */
	private long lastTime=0;
	/**
	 * Target milliseconds per loop pass: 33 while playing (about 30 passes per second), 500 in
	 * every other phase.
	 */
	private long frameDelay;
	private Stage game;
	private ThresholdTimer readyTimer;
	private ElapsedTimer resultTimer;
	private Paint redPaint;
	private Paint whitePaint;
	private Paint whiteStrokePaint;
	private Drawable textReady;
	private Drawable textClear;
	private Drawable textGameover;
	private Drawable textTouchscreen;
	private Drawable textClearedTime;
	private Drawable textTimeBonus;
	private Drawable textStageSmall;
	private Drawable textScoreSmall;

	private Drawable obstacleHorizontal;
	private Drawable obstacleVertical;
	private Drawable vista;
	private Drawable sun;

	private Drawable homeIcon;
	private Drawable trapIcon;
	private Drawable chickIcon;
	private Drawable homeHouse;
	private Drawable trapHouse;
	private Drawable textSlashSmall;
	private Drawable textColonSmall;
	private Drawable textAllStageCleared;

	private Drawable edge;
	private Drawable ground;

	private SoundPool soundPool;
	/**
	 * Sound slots: 0 clear, 1 game over, 2 ripple tap, 3 chick home, 4 chick trapped; filled by
	 * run().
	 */
	private int soundIds[]=new int[5];
	/**
	 * Indexed by digit value, so every digit pulled out of a number must be 0 to 9.
	 */
	private Drawable digits[]=new Drawable[10];
	private Drawable chickMoveFrames[]=new Drawable[2];
	private Drawable chickCaptureFrames[]=new Drawable[2];
	private Drawable chickEscapeFrames[]=new Drawable[2];
	private Drawable chickSleepFrames[]=new Drawable[2];
	/**
	 * Index 0 noon, 1 evening, 2 night, chosen by elapsed time in drawField.
	 */
	private Drawable backgrounds[]=new Drawable[3];
	/**
	 * Only the first listener is ever notified, from updatePhase.
	 */
	private Vector<RedrawListener> listeners=new Vector<RedrawListener>();

	private void updatePhase()
		{
		// All timing uses wall-clock milliseconds, with the delta since the previous pass taken
		// from lastTime.
		long now=System.currentTimeMillis();

		// After a start or setRunning, the first pass sees a zero delta, so time spent stopped
		// never counts toward the stage.
		if(lastTime==0)
			lastTime=now;

		switch(phase)
			{
			case phaseStart:
				// Play begins on the pass where the ready timer's tick reports true.
				if(readyTimer.tick(now,lastTime))
					setPhase(phasePlay);
				break;

			case phasePlay:
				// updatePlaying returns true on game over or on clearing a randomized stage, and
				// only then is the first listener told.
				if(updatePlaying(now))
					{
					if(listeners.size()>0)
						listeners.get(0).onRedraw();
					}
				break;

			case phaseClear:
			case phaseGameOver:
				// The result timers only advance here; drawResultText, drawGameOverText and
				// handleTouch read their halfway and expired states.
				resultTimer.tick(now,lastTime);
				break;
			}

		// Updated for every phase, idle included, so the next delta never spans more than one
		// pass.
		lastTime=now;
		}

	private void drawField(Canvas gc)
		{
		Resources resources=context.getResources();
		// getDimension returns pixels; topHeight minus topMargin is where the sky band ends and
		// the field begins.
		float topHeight=resources.getDimension(R.dimen.play_field_margin_top);
		float topMargin=resources.getDimension(R.dimen.play_field_border_height);
		float groundSize=resources.getDimension(R.dimen.ground_image_size);


		// background
		if(game.elapsedTime>=180000)
			{
			backgrounds[2].setBounds(0,0,screenWidth,(int)(topHeight-topMargin));
			backgrounds[2].draw(gc);
			}
		else if(180000-game.elapsedTime<=warningTime)
			{
			backgrounds[1].setBounds(0,0,screenWidth,(int)(topHeight-topMargin));
			backgrounds[1].draw(gc);
			}
		else
			{
			backgrounds[0].setBounds(0,0,screenWidth,(int)(topHeight-topMargin));
			backgrounds[0].draw(gc);
			}

		// Whole ground tiles from the field's top edge; the last row and column may run past the
		// screen edge.
		for(float y=topHeight-topMargin;y<screenHeight;y+=groundSize)
			{
			for(float x=0;x<screenWidth;x+=groundSize)
				{
				ground.setBounds(new Rect((int)x,(int)y,(int)(x+groundSize),(int)(y+groundSize)));
				ground.draw(gc);
				}
			}

		// Each hole icon is a square of side 2*pullRadius centred on x,y.
		for(Chick i:game.holes)
			{
			// Kind 0 draws a home icon; any other kind draws a trap.
			if(i.kind==0) // home
				{
				homeIcon.setBounds((int)(i.x-i.pullRadius),(int)(i.y-i.pullRadius),(int)(i.x+i.pullRadius),(int)(i.y+i.pullRadius));
				homeIcon.draw(gc);
				}
			else // trap
				{
				trapIcon.setBounds((int)(i.x-i.pullRadius),(int)(i.y-i.pullRadius),(int)(i.x+i.pullRadius),(int)(i.y+i.pullRadius));
				trapIcon.draw(gc);
				}
			}

		// obstacles
		for(Block i:game.blocks)
			{
			// Orientation 0 picks the horizontal image, any other value the vertical one; both are
			// stretched to the block's own rectangle.
			if(i.orientation==0) // horizontal
				{
				obstacleHorizontal.setBounds((int)i.x,(int)i.y,(int)(i.x+i.width),(int)(i.y+i.height));
				obstacleHorizontal.draw(gc);
				}
			else // vertical
				{
				obstacleVertical.setBounds((int)i.x,(int)i.y,(int)(i.x+i.width),(int)(i.y+i.height));
				obstacleVertical.draw(gc);
				}
			}

		// border
		edge.setBounds(0,(int)(topHeight-topMargin),screenWidth,screenHeight);
		edge.draw(gc);
		}

	/**
	 * Advances one play step and reports whether the first redraw listener should be notified.
	 */
	private boolean updatePlaying(long t)
		{
		ArrayList<Ripple> deadRipples=new ArrayList<Ripple>();
		ArrayList<Chick2> deadChicks=new ArrayList<Chick2>();

		boolean notifyListener=false;

		game.elapsedTime+=t-lastTime;
		// The 3 minute limit is checked first, so nothing moves on the pass the time runs out.
		if(game.elapsedTime>=180000)
			{
			setPhase(phaseGameOver);
			return true;
			}

		// Finished ripples are gathered here and removed after the loop, so the list is not
		// changed while it is iterated.
		for(Ripple i:game.ripples)
			if(i.grow(t,lastTime))
				deadRipples.add(i);

		for(Ripple i:deadRipples)
			game.ripples.remove(i);

		// Chicks are handled the same way: update returns true once a chick is done, and it leaves
		// the list after scoring.
		for(Chick2 i:game.chicks)
			{
			if(i.update(t,lastTime))
				{
				// State 4 scores 10 points. Every other finished chick counts toward the trap
				// limit in trappedCount.
				if(i.state==4) // reached home
					{
					game.score+=10;

					if(soundEnabled)
						soundPool.play(soundIds[3],1,1,0,0,1);
					}
				else // trapped
					{
					game.trappedCount++;

					if(soundEnabled)
						soundPool.play(soundIds[4],1,1,0,0,1);
					}
				deadChicks.add(i);
				}
			}

		for(Chick2 i:deadChicks)
			game.chicks.remove(i);

		// The trap limit is checked before the empty list, so if the last chick is trapped and
		// reaches the limit, the stage ends as game over, not clear.
		if(game.trappedCount>=game.trapLimit)
			{
			setPhase(phaseGameOver);
			return true;
			}
		else if(game.chicks.size()==0)
			{
			setPhase(phaseClear);
			// Entering clear through setPhase has already added the time bonus to the score.
			notifyListener=game.randomized;
			}

		return notifyListener;
		}

	private void drawFrame()
		{
		// Before setSize has reported a real size, nothing is drawn.
		if(screenWidth==0||screenHeight==0)
			return;

		Canvas c=surfaceHolder.lockCanvas();
		// lockCanvas returns null while the surface is not ready; that frame is skipped and the
		// canvas is not unlocked.
		if(c!=null)
			{
			// Each phase paints back to front: field, sky and sun, chicks, HUD, then that phase's
			// overlay text.
			switch(phase)
				{
				case phaseIdle:
					c.drawColor(0xFF000000);
					break;

				case phaseStart:
					drawField(c);
					drawSkyAndSun(c);
					drawChicks(c);
					drawHud(c);
					drawReadyText(c);
					break;

				case phasePlay:
					drawField(c);
					drawSkyAndSun(c);

					// Ripples are only drawn during play and sit under the chicks.
					for(Ripple i:game.ripples)
						c.drawCircle(i.centerX,i.centerY,i.radius,i.paint);

					drawChicks(c);
					drawHud(c);
					break;

				case phaseClear:
					// The clear screen draws no chicks, since the list is empty when play moves to
					// clear.
					drawField(c);
					drawSkyAndSun(c);
					drawHud(c);
					drawResultText(c);
					break;

				case phaseGameOver:
					drawField(c);
					drawSkyAndSun(c);
					drawChicks(c);
					drawHud(c);
					drawGameOverText(c);
					break;
				}

			surfaceHolder.unlockCanvasAndPost(c);
			}
		}

	private void drawChicks(Canvas canvas)
		{
		// Chicks are squares of 2*chickRadius dp around their position, rotated to their heading.
		float dencity=this.context.getResources().getDisplayMetrics().density;
		Drawable drawable;

		for(Chick2 i:game.chicks)
			{
			// save and restore wrap the rotation so it does not build up across chicks or reach
			// the HUD drawn later.
			canvas.save();

			canvas.rotate(i.getAngle(),i.posX,i.posY);
			if(i.state==0) // moving
				{
				// Walking alternates frames every 8 dp; at density 2, a walked distance of 40 px
				// gives 40/16 = 2, frame 0, and 50 px gives 3, frame 1.
				int frame=(int)(i.walkedDistance/(8*dencity))%2;
				chickMoveFrames[frame].setBounds(new Rect((int)(i.posX-chickRadius*dencity),(int)(i.posY-chickRadius*dencity),(int)(i.posX+chickRadius*dencity),(int)(i.posY+chickRadius*dencity)));
				drawable=chickMoveFrames[frame];
				}
			else if(i.state==1) // escaping
				{
				int frame=(int)(i.fleeDistance/(escapeFrameLength*dencity))%2;
				chickEscapeFrames[frame].setBounds(new Rect((int)(i.posX-chickRadius*dencity),(int)(i.posY-chickRadius*dencity),(int)(i.posX+chickRadius*dencity),(int)(i.posY+chickRadius*dencity)));
				drawable=chickEscapeFrames[frame];
				}
			else if(i.state==2) // sleeping
				{
				// Sleeping flips frame every 500 units of restTimer instead of by distance.
				int frame=(int)(i.restTimer/500)%2;
				chickSleepFrames[frame].setBounds(new Rect((int)(i.posX-chickRadius*dencity),(int)(i.posY-chickRadius*dencity),(int)(i.posX+chickRadius*dencity),(int)(i.posY+chickRadius*dencity)));
				drawable=chickSleepFrames[frame];
				}
			else if(i.state==3) // captured
				{
				int frame=(int)(i.chaseDistance/(8*dencity))%2;
				chickCaptureFrames[frame].setBounds(new Rect((int)(i.posX-chickRadius*dencity),(int)(i.posY-chickRadius*dencity),(int)(i.posX+chickRadius*dencity),(int)(i.posY+chickRadius*dencity)));
				drawable=chickCaptureFrames[frame];
				}
			else
				{
				chickMoveFrames[0].setBounds(new Rect((int)(i.posX-chickRadius*dencity),(int)(i.posY-chickRadius*dencity),(int)(i.posX+chickRadius*dencity),(int)(i.posY+chickRadius*dencity)));
				drawable=chickMoveFrames[0];
				}

			drawable.draw(canvas);
			canvas.restore();
			}
		}

	private void drawReadyText(Canvas c)
		{
		float dencity=this.context.getResources().getDisplayMetrics().density;

		// Centred dialog box; at width 1080 and density 3 it spans 600 px, from 240 to 840.
		textReady.setBounds((int)((screenWidth-(dialogWidth*dencity))/2),(int)((screenHeight-(dialogHeight*dencity))/2),(int)((screenWidth+(dialogWidth*dencity))/2),(int)((screenHeight+(dialogHeight*dencity))/2));
		textReady.draw(c);
		}

	private void drawResultText(Canvas canvas)
		{
		float dencity=this.context.getResources().getDisplayMetrics().density;
		Resources resources=this.context.getResources();
		float textHeight=resources.getDimension(R.dimen.text_small_height);

		// The clear title sits between 148 dp and 100 dp above the screen centre.
		textClear.setBounds((int)((screenWidth-(titleWidth*dencity))/2),(int)((screenHeight/2)-(148*dencity)),(int)((screenWidth+(titleWidth*dencity))/2),(int)((screenHeight/2)-(100*dencity)));
		textClear.draw(canvas);

		// The cleared time and the bonus appear only from halfway through the result timer.
		if(resultTimer.isHalfway())
			{
			// cleared time
			int timeBonusOffset2=Math.max(resultTextOffset,timeBonusOffset);
			float lastXBoundary=(((screenWidth+((timeBonusOffset2+60)*dencity))/2)-60*dencity);

			textClearedTime.setBounds((int)(lastXBoundary-(resultTextOffset*dencity)),(int)((screenHeight/2)-(textHeight+digitGap*dencity)),(int)lastXBoundary,(int)((screenHeight/2)-(digitGap*dencity)));
			textClearedTime.draw(canvas);

			float digitX=(lastXBoundary+(digitSpacing*dencity));
			// Time is shown as M:SS; 95432 ms gives minute 1, tens 3 from 35432/10000 and seconds
			// 5 from 5432/1000, so 1:35.
			digits[(int)(game.elapsedTime/60000)].setBounds((int)(digitX),(int)((screenHeight/2)-(textHeight+digitGap*dencity)),(int)(digitX+(digitSpacing*dencity)),(int)((screenHeight/2)-(digitGap*dencity)));
			digits[(int)(game.elapsedTime/60000)].draw(canvas);

			textColonSmall.setBounds((int)(digitX+(digitSpacing*dencity)),(int)((screenHeight/2)-(textHeight+digitGap*dencity)),(int)(digitX+(digitSpacing*dencity)+(digitSpacing*dencity)),(int)((screenHeight/2)-(digitGap*dencity)));
			textColonSmall.draw(canvas);

			digits[(int)((game.elapsedTime%60000)/10000)].setBounds((int)(digitX+(digitSpacing*dencity)+(digitSpacing*dencity)),(int)((screenHeight/2)-(textHeight+digitGap*dencity)),(int)(digitX+(digitSpacing*dencity)+(digitSpacing*dencity)+(digitSpacing*dencity)),(int)((screenHeight/2)-(digitGap*dencity)));
			digits[(int)((game.elapsedTime%60000)/10000)].draw(canvas);

			// Skips the colon and tens slots so the seconds digit lands 36 dp after the minute
			// digit.
			digitX+=(digitSpacing*dencity)+(digitSpacing*dencity)+(digitSpacing*dencity);
			digits[(int)((game.elapsedTime%10000)/1000)].setBounds((int)(digitX),(int)((screenHeight/2)-(textHeight+digitGap*dencity)),(int)(digitX+(digitSpacing*dencity)),(int)((screenHeight/2)-(digitGap*dencity)));
			digits[(int)((game.elapsedTime%10000)/1000)].draw(canvas);

			// time bonus
			textTimeBonus.setBounds((int)(lastXBoundary-(timeBonusOffset*dencity)),(int)((screenHeight/2)+(digitGap*dencity)),(int)lastXBoundary,(int)((screenHeight/2)+(textHeight+digitGap*dencity)));
			textTimeBonus.draw(canvas);

			digitX=(lastXBoundary+(digitSpacing*dencity));
			// The bonus comes from 15 second buckets; a clear only happens below 180000 ms, so the
			// index is at most 11.
			int num=ScoreTable.scores[(int)(game.elapsedTime/15000)];

			// Always four digits with leading zeros, 350 showing as 0350; a bonus must stay below
			// 10000 for each digit to be 0 to 9.
			for(int i=1000;i>=1;i/=10)
				{
				int j=num/i;
				num=num%i;

				digits[j].setBounds((int)(digitX),(int)((screenHeight/2)+(digitGap*dencity)),(int)(digitX+(digitSpacing*dencity)),(int)((screenHeight/2)+(textHeight+digitGap*dencity)));
				digits[j].draw(canvas);
				digitX+=(digitSpacing*dencity);
				}
			}

		// Once the result timer expires, the touch prompt appears and handleTouch starts returning
		// 1 on release.
		if(resultTimer.isExpired())
			{
			// all stages cleared
			if(game.randomized)
				{
				textAllStageCleared.setBounds((int)((screenWidth-(bannerWidth*dencity))/2),(int)((screenHeight/2)+(allClearOffset*dencity)),(int)((screenWidth+(bannerWidth*dencity))/2),(int)((screenHeight/2)+((allClearOffset+20)*dencity)));
				textAllStageCleared.draw(canvas);
				}

			// touch screen prompt
			textTouchscreen.setBounds((int)((screenWidth-(dialogWidth*dencity))/2),(int)((screenHeight/2)+(touchTextOffset*dencity)),(int)((screenWidth+(dialogWidth*dencity))/2),(int)((screenHeight/2)+(112*dencity)));
			textTouchscreen.draw(canvas);
			}
		}

	private void drawGameOverText(Canvas canvas)
		{
		float dencity=this.context.getResources().getDisplayMetrics().density;

		// game over
		textGameover.setBounds((int)((screenWidth-(dialogWidth*dencity))/2),(int)((screenHeight/2)-(140*dencity)),(int)((screenWidth+(dialogWidth*dencity))/2),(int)((screenHeight/2)-(100*dencity)));
		textGameover.draw(canvas);

		if(resultTimer.isExpired())
			{
			// touch screen prompt
			textTouchscreen.setBounds((int)((screenWidth-(dialogWidth*dencity))/2),(int)((screenHeight/2)+(touchTextOffset*dencity)),(int)((screenWidth+(dialogWidth*dencity))/2),(int)((screenHeight/2)+(112*dencity)));
			textTouchscreen.draw(canvas);
			}
		}

	private void drawSkyAndSun(Canvas c)
		{
		float dencity=this.context.getResources().getDisplayMetrics().density;
		// The sun crosses the screen once over 180000 ms; at width 1080 and 90000 ms its centre is
		// at x 540.
		sun.setBounds((int)((screenWidth*game.elapsedTime/180000)-sunSize*dencity/2),0,(int)((screenWidth*game.elapsedTime/180000)+sunSize*dencity/2),(int)(sunSize*dencity));
		sun.draw(c);
		// The vista strip is drawn after the sun, so it lies on top of it.
		vista.setBounds(0,0,screenWidth,(int)(skyHeight*dencity));
		vista.draw(c);
		}

	private void drawHud(Canvas canvas)
		{
		float dencity=this.context.getResources().getDisplayMetrics().density;
		Resources resources=this.context.getResources();
		float topHeight=resources.getDimension(R.dimen.play_field_margin_top);
		float bottomHeight=resources.getDimension(R.dimen.play_field_margin_bottom);
		float topMargin=resources.getDimension(R.dimen.play_field_border_height);
		float textHeight=resources.getDimension(R.dimen.text_small_height);

		// score label
		textScoreSmall.setBounds((int)((screenWidth-(120*dencity))/2),(int)((topHeight-topMargin-textHeight)/2),(int)(((screenWidth-(120*dencity))/2)+(48*dencity)),(int)(((topHeight-topMargin+textHeight)/2)));
		textScoreSmall.draw(canvas);
		// score
		float statusScorePosX=((screenWidth-(120*dencity))/2)+60*dencity;
		int num=game.score;

		// Five digits with leading zeros, so 230 shows as 00230; the score must stay below 100000.
		for(int i=10000;i>=1;i/=10)
			{
			int j=num/i;
			num=num%i;
			digits[j].setBounds((int)(statusScorePosX),(int)((topHeight-topMargin-textHeight)/2),(int)(statusScorePosX+(digitSpacing*dencity)),(int)(((topHeight-topMargin+textHeight)/2)));
			digits[j].draw(canvas);
			statusScorePosX+=(digitSpacing*dencity);
			}

		// stage label
		float statusStageLeft=(screenWidth/2-(84*dencity))/2;
		textStageSmall.setBounds((int)(statusStageLeft),(int)(topHeight-((topMargin+textHeight)/2)),(int)(statusStageLeft+(48*dencity)),(int)(topHeight-((topMargin-textHeight)/2)));
		textStageSmall.draw(canvas);
		// stage number
		float statusStageValueLeft=statusStageLeft+60*dencity;

		// Stage numbers have no leading zeros: 42 skips the hundreds slot and draws 4 then 2, and
		// up to 999 fits.
		if(game.stageIndex>=100)
			{
			digits[game.stageIndex/100].setBounds((int)(statusStageValueLeft),(int)(topHeight-((topMargin+textHeight)/2)),(int)(statusStageValueLeft+(digitSpacing*dencity)),(int)(topHeight-((topMargin-textHeight)/2)));
			digits[game.stageIndex/100].draw(canvas);
			statusStageValueLeft+=(digitSpacing*dencity);
			}

		if(game.stageIndex>=10)
			{
			digits[(game.stageIndex%100)/10].setBounds((int)(statusStageValueLeft),(int)(topHeight-((topMargin+textHeight)/2)),(int)(statusStageValueLeft+(digitSpacing*dencity)),(int)(topHeight-((topMargin-textHeight)/2)));
			digits[(game.stageIndex%100)/10].draw(canvas);
			statusStageValueLeft+=(digitSpacing*dencity);
			}

		digits[game.stageIndex%10].setBounds((int)(statusStageValueLeft),(int)(topHeight-((topMargin+textHeight)/2)),(int)(statusStageValueLeft+(digitSpacing*dencity)),(int)(topHeight-((topMargin-textHeight)/2)));
		digits[game.stageIndex%10].draw(canvas);
		// remaining chicks icon
		float statusChickLeft=screenWidth/2+(screenWidth/2-46*dencity)/2;
		chickIcon.setBounds((int)(statusChickLeft),(int)(topHeight-((topMargin+iconRadius*dencity)/2)),(int)(statusChickLeft+(iconRadius*dencity)),(int)(topHeight-((topMargin-iconRadius*dencity)/2)));
		chickIcon.draw(canvas);
		// remaining chicks count
		float statusChickValueLeft=statusChickLeft+22*dencity;

		int count=game.chicks.size();
		if(count>=10)
			{
			int j=count/10;
			digits[j].setBounds((int)(statusChickValueLeft),(int)(topHeight-((topMargin+textHeight)/2)),(int)(statusChickValueLeft+(digitSpacing*dencity)),(int)(topHeight-((topMargin-textHeight)/2)));
			digits[j].draw(canvas);
			statusChickValueLeft+=(digitSpacing*dencity);
			}

		int j=count%10;
		digits[j].setBounds((int)(statusChickValueLeft),(int)(topHeight-((topMargin+textHeight)/2)),(int)(statusChickValueLeft+(digitSpacing*dencity)),(int)(topHeight-((topMargin-textHeight)/2)));
		digits[j].draw(canvas);
		// home icon
		float statusHomeLeft=(screenWidth/2-46*dencity)/2;
		homeHouse.setBounds((int)(statusHomeLeft),(int)(screenHeight-((bottomHeight+iconRadius*dencity)/2)),(int)(statusHomeLeft+(iconRadius*dencity)),(int)(screenHeight-((bottomHeight-iconRadius*dencity)/2)));
		homeHouse.draw(canvas);
		// chicks at home
		float statusHomeValueLeft=statusHomeLeft+22*dencity;
		// Chicks at home are those that left the list without being trapped.
		count=game.chickCount-game.chicks.size()-game.trappedCount;

		if(count>=10)
			{
			j=count/10;
			digits[j].setBounds((int)(statusHomeValueLeft),(int)(screenHeight-((bottomHeight+textHeight)/2)),(int)(statusHomeValueLeft+(digitSpacing*dencity)),(int)(screenHeight-((bottomHeight-textHeight)/2)));
			digits[j].draw(canvas);
			statusHomeValueLeft+=(digitSpacing*dencity);
			}

		j=count%10;
		digits[j].setBounds((int)(statusHomeValueLeft),(int)(screenHeight-((bottomHeight+textHeight)/2)),(int)(statusHomeValueLeft+(digitSpacing*dencity)),(int)(screenHeight-((bottomHeight-textHeight)/2)));
		digits[j].draw(canvas);

		// trap icon
		float statusTrapLeft=screenWidth/2+(screenWidth/2-82*dencity)/2;
		trapHouse.setBounds((int)(statusTrapLeft),(int)(screenHeight-((bottomHeight+iconRadius*dencity)/2)),(int)(statusTrapLeft+(iconRadius*dencity)),(int)(screenHeight-((bottomHeight-iconRadius*dencity)/2)));
		trapHouse.draw(canvas);
		// trapped chicks; the tens slot is always reserved
		float statusTrapValueLeft=statusTrapLeft+22*dencity;

		if(game.trappedCount>=10)
			{
			j=game.trappedCount/10;
			digits[j].setBounds((int)(statusTrapValueLeft),(int)(screenHeight-((bottomHeight+textHeight)/2)),(int)(statusTrapValueLeft+(digitSpacing*dencity)),(int)(screenHeight-((bottomHeight-textHeight)/2)));
			digits[j].draw(canvas);
			}
		statusTrapValueLeft+=(digitSpacing*dencity);

		j=game.trappedCount%10;
		digits[j].setBounds((int)(statusTrapValueLeft),(int)(screenHeight-((bottomHeight+textHeight)/2)),(int)(statusTrapValueLeft+(digitSpacing*dencity)),(int)(screenHeight-((bottomHeight-textHeight)/2)));
		digits[j].draw(canvas);
		statusTrapValueLeft+=(digitSpacing*dencity);

		// /
		textSlashSmall.setBounds((int)(statusTrapValueLeft),(int)(screenHeight-((bottomHeight+textHeight)/2)),(int)(statusTrapValueLeft+(digitSpacing*dencity)),(int)(screenHeight-((bottomHeight-textHeight)/2)));
		textSlashSmall.draw(canvas);
		statusTrapValueLeft+=(digitSpacing*dencity);

		// trap limit
		if(game.trapLimit>=10)
			{
			digits[game.trapLimit/10].setBounds((int)(statusTrapValueLeft),(int)(screenHeight-((bottomHeight+textHeight)/2)),(int)(statusTrapValueLeft+(digitSpacing*dencity)),(int)(screenHeight-((bottomHeight-textHeight)/2)));
			digits[game.trapLimit/10].draw(canvas);
			statusTrapValueLeft+=(digitSpacing*dencity);
			}

		digits[game.trapLimit%10].setBounds((int)(statusTrapValueLeft),(int)(screenHeight-((bottomHeight+textHeight)/2)),(int)(statusTrapValueLeft+(digitSpacing*dencity)),(int)(screenHeight-((bottomHeight-textHeight)/2)));
		digits[game.trapLimit%10].draw(canvas);
		}

	public int handleTouch(MotionEvent e)
		{
		synchronized(surfaceHolder)
			{
			int result=0;

			// getAction is compared as is, so only these three plain actions are handled.
			switch(e.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					if(phase==phasePlay)
						{
						// A tap plays the ripple sound only when addRipple reports that a ripple
						// was added; drags add ripples silently.
						if(game.addRipple(e.getX(),e.getY(),screenWidth))
							if(soundEnabled)
								soundPool.play(soundIds[2],1,1,0,0,1);
						}
					break;

				case MotionEvent.ACTION_MOVE:
					if(phase==phasePlay)
						game.addRipple(e.getX(),e.getY(),screenWidth);

					break;

				case MotionEvent.ACTION_UP:
					if(phase==phaseClear||phase==phaseGameOver)
						{
						// Returns 1 only on a release after the result timer has expired; every
						// other case returns 0.
						if(resultTimer.isExpired())
							result=1;
						}

					break;
				}

			return result;
			}
		}

	public void setPhase(int x)
		{
		// Callers inside the loop already hold this lock, and Java monitors are reentrant, so
		// taking it again does not block.
		synchronized(surfaceHolder)
			{
			switch(x)
				{
				case phaseIdle:
					frameDelay=500;
					break;

				case phaseStart:
					readyTimer.reset();
					frameDelay=500;
					break;

				case phasePlay:
					frameDelay=33;
					break;

				case phaseClear:
					resultTimer.reset();
					// The clear bonus is added once on entering clear, using the same 15 second
					// bucket drawResultText shows.
					game.score+=ScoreTable.scores[(int)(game.elapsedTime/15000)];
					frameDelay=500;

					if(soundEnabled)
						soundPool.play(soundIds[0],1,1,0,0,1);

					break;

				case phaseGameOver:
					resultTimer.reset();
					frameDelay=500;

					if(soundEnabled)
						soundPool.play(soundIds[1],1,1,0,0,1);

					break;
				}

			// The phase changes only after the timers and frame delay for it are ready.
			phase=x;
			}
		}

	public void setSize(int w,int h)
		{
		synchronized(surfaceHolder)
			{
			screenWidth=w;
			screenHeight=h;

			// Layout runs when both a positive size and a stage exist, so whichever of setSize and
			// attachGame comes second triggers it.
			if(w>0&&h>0&&game!=null)
				game.layout(w,h,context);
			}
		}

	public void saveState(Bundle m)
		{
		synchronized(surfaceHolder)
			{
			// Only start, clear and game over save a timer; play and idle store just the phase.
			m.putInt("status",phase);

			switch(phase)
				{
				case phaseStart:
					m.putSerializable("stateParam",readyTimer);
					break;

				case phaseClear:
				case phaseGameOver:
					m.putSerializable("stateParam",resultTimer);
					break;
				}
			}
		}

	public void restoreState(Bundle m,Stage g)
		{
		synchronized(surfaceHolder)
			{
			game=g;

			int phase2=m.getInt("status");

			switch(phase2)
				{
				case phaseStart:
					readyTimer=(ThresholdTimer)m.getSerializable("stateParam");
					break;

				case phaseClear:
				case phaseGameOver:
					resultTimer=(ElapsedTimer)m.getSerializable("stateParam");
					break;
				}

			// setPhase would reset the timer just restored and add the clear bonus a second time.
			phase=phase2;
			// Mirrors the frame delays set in setPhase.
			frameDelay=(phase2==phasePlay)?33:500;
			}
		}

	public void addListener(RedrawListener listener)
		{
		// A listener already present is not added twice.
		if(!listeners.contains(listener))
			listeners.add(listener);
		}

	public void attachGame(Stage s)
		{
		synchronized(surfaceHolder)
			{
			game=s;

			if(screenWidth>0&&screenHeight>0)
				game.layout(screenWidth,screenHeight,context);

			// Entering start resets the ready timer, so each attached stage begins with a fresh
			// countdown.
			setPhase(phaseStart);
			}
		}

	/**
	 * Clearing lastTime makes the next pass start with a zero time delta. It takes the loop's lock,
	 * so a pass in progress never sees lastTime cleared halfway.
	 */
	public void setRunning(boolean r)
		{
		synchronized(surfaceHolder)
			{
			lastTime=0;
			running=r;
			}
		}

	public GameThread(SurfaceHolder surfaceHolder,Context context,boolean soundEnabled)
		{
		this.surfaceHolder=surfaceHolder;
		this.context=context;
		this.running=false;
		this.soundEnabled=soundEnabled;
		this.screenWidth=0;
		this.screenHeight=0;
		this.lastTime=0;
		// Both timers exist from the start, so a restore or setPhase never finds them null.
		readyTimer=new ThresholdTimer();
		resultTimer=new ElapsedTimer();
		redPaint=new Paint();
		redPaint.setAntiAlias(true);
		redPaint.setColor(0xFFFF0000);
		redPaint.setStyle(Paint.Style.STROKE);
		redPaint.setStrokeWidth(1);
		whitePaint=new Paint();
		whitePaint.setAntiAlias(true);
		whitePaint.setColor(0xFFFFFFFF);
		whiteStrokePaint=new Paint();
		whiteStrokePaint.setAntiAlias(true);
		whiteStrokePaint.setColor(0xFFFFFFFF);
		whiteStrokePaint.setStyle(Paint.Style.STROKE);
		whiteStrokePaint.setStrokeWidth(1);

		chickMoveFrames[0]=this.context.getResources().getDrawable(R.drawable.chick_move_l);
		chickMoveFrames[1]=this.context.getResources().getDrawable(R.drawable.chick_move_r);

		chickCaptureFrames[0]=this.context.getResources().getDrawable(R.drawable.chick_capture_l);
		chickCaptureFrames[1]=this.context.getResources().getDrawable(R.drawable.chick_capture_r);

		chickEscapeFrames[0]=this.context.getResources().getDrawable(R.drawable.chick_escape_l);
		chickEscapeFrames[1]=this.context.getResources().getDrawable(R.drawable.chick_escape_r);

		chickSleepFrames[0]=this.context.getResources().getDrawable(R.drawable.chick_sleep_a);
		chickSleepFrames[1]=this.context.getResources().getDrawable(R.drawable.chick_sleep_b);

		digits[0]=this.context.getResources().getDrawable(R.drawable.ns0);
		digits[1]=this.context.getResources().getDrawable(R.drawable.ns1);
		digits[2]=this.context.getResources().getDrawable(R.drawable.ns2);
		digits[3]=this.context.getResources().getDrawable(R.drawable.ns3);
		digits[4]=this.context.getResources().getDrawable(R.drawable.ns4);
		digits[5]=this.context.getResources().getDrawable(R.drawable.ns5);
		digits[6]=this.context.getResources().getDrawable(R.drawable.ns6);
		digits[7]=this.context.getResources().getDrawable(R.drawable.ns7);
		digits[8]=this.context.getResources().getDrawable(R.drawable.ns8);
		digits[9]=this.context.getResources().getDrawable(R.drawable.ns9);

		textReady=this.context.getResources().getDrawable(R.drawable.text_ready);
		textClear=this.context.getResources().getDrawable(R.drawable.text_clear);
		textGameover=this.context.getResources().getDrawable(R.drawable.text_gameover);
		textTouchscreen=this.context.getResources().getDrawable(R.drawable.text_touchscreen);
		textClearedTime=this.context.getResources().getDrawable(R.drawable.text_clearedtime);
		textTimeBonus=this.context.getResources().getDrawable(R.drawable.text_timebonus);
		textStageSmall=this.context.getResources().getDrawable(R.drawable.text_stage_small);
		textScoreSmall=this.context.getResources().getDrawable(R.drawable.text_score_small);

		backgrounds[0]=this.context.getResources().getDrawable(R.drawable.background_noon);
		backgrounds[1]=this.context.getResources().getDrawable(R.drawable.background_evening);
		backgrounds[2]=this.context.getResources().getDrawable(R.drawable.background_night);
		obstacleHorizontal=this.context.getResources().getDrawable(R.drawable.obstacle_horizontal);
		obstacleVertical=this.context.getResources().getDrawable(R.drawable.obstacle_vertical);
		vista=this.context.getResources().getDrawable(R.drawable.vista);
		sun=this.context.getResources().getDrawable(R.drawable.sun);

		homeIcon=this.context.getResources().getDrawable(R.drawable.home);
		trapIcon=this.context.getResources().getDrawable(R.drawable.trap);
		chickIcon=this.context.getResources().getDrawable(R.drawable.chick);
		homeHouse=this.context.getResources().getDrawable(R.drawable.home_house);
		trapHouse=this.context.getResources().getDrawable(R.drawable.trap_house);
		textSlashSmall=this.context.getResources().getDrawable(R.drawable.text_slash_small);
		textColonSmall=this.context.getResources().getDrawable(R.drawable.text_colon_small);
		textAllStageCleared=this.context.getResources().getDrawable(R.drawable.text_allstagecleared);

		edge=this.context.getResources().getDrawable(R.drawable.edge);
		ground=this.context.getResources().getDrawable(R.drawable.ground);

		// Up to five streams at once on the music stream; the sounds are loaded later in run.
		soundPool=new SoundPool(5,AudioManager.STREAM_MUSIC,0);

		// Starts idle with a 500 ms frame delay; idle touches no stage, so it runs safely before
		// one is attached.
		setPhase(phaseIdle);
		}

	@Override
	public void run()
		{
		long pollTime;

		// Loaded on each run, into the pool created either by the constructor or by the end of the
		// previous run.
		soundIds[0]=soundPool.load(context,R.raw.clear,1);
		soundIds[1]=soundPool.load(context,R.raw.gameover,1);
		soundIds[2]=soundPool.load(context,R.raw.sonic4,1);
		soundIds[3]=soundPool.load(context,R.raw.piyo,1);
		soundIds[4]=soundPool.load(context,R.raw.trap4,1);

		while(running)
			{
			pollTime=System.currentTimeMillis();

			// Update and draw happen under one lock, so a touch or phase change waits until the
			// frame is posted.
			synchronized(surfaceHolder)
				{
				// Until an initialized stage is attached, the loop just sleeps.
				if(game!=null&&game.isInitialized())
					{
					updatePhase();
					drawFrame();
					}
				}

			pollTime=System.currentTimeMillis()-pollTime;

			try
				{
				// Sleeps out the rest of the frame: at 33 ms with 12 ms of work it sleeps 21 ms;
				// after an overrun it still sleeps 5 ms.
				if(pollTime>frameDelay)
					Thread.sleep(5);
				else
					Thread.sleep(frameDelay-pollTime);
				}
			catch(InterruptedException e)
				{
				}
			}

		// A released pool cannot play, so the next run of this Runnable gets a fresh one.
		soundPool.release();
		soundPool=new SoundPool(5,AudioManager.STREAM_MUSIC,0);
		}
	}
