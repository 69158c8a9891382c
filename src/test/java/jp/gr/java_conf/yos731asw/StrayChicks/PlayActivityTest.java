/*
 * Drives the game screen as a whole under Robolectric. Each test builds PlayActivity with stage
 * and sound extras and reports a surface size, then lets the real loop thread run while it sends
 * touch events and edits the stage under the surface holder's lock. Private state (stage, loop,
 * phase, sound pool, result timer) is read by reflection, so renaming those fields breaks these
 * tests. Waits poll the loop's state, and every test stops the loop afterwards.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Parcel;
import android.view.MotionEvent;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.concurrent.Callable;

/**
 * The game's jobs, driven through PlayActivity with its real loop thread and touch events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayActivityTest.ReleasingSoundPool.class)
public class PlayActivityTest{
	private static final int W = 320, H = 470;
	/**
	 * These are the values the loop's phase field takes; RulesTest also draws phase 0, which comes
	 * before START.
	 */
	private static final int START = 1, PLAY = 2, CLEAR = 3, GAME_OVER = 4;

	/**
	 * As on a device, a released pool plays nothing.
	 */
	@Implements(SoundPool.class)
	public static class ReleasingSoundPool extends ShadowSoundPool{
		/**
		 * Set by release. From then on _play returns 0 without recording, so played() reports
		 * false for any sound sent to a released pool.
		 */
		boolean released;
		@Implementation
		protected void release(){
			released = true;
		}
		@Override
		@Implementation
		protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId){
			return released ? 0 : super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId);
		}
	}

	private ActivityController<PlayActivity> controller;
	private PlayActivity activity;
	private PlaySurfaceView view;

	/**
	 * A non-null bundle goes to setup as saved state, as after recreation. The surface-changed
	 * call gives the view its W x H size, and the tests read the laid-out stage right after it.
	 */
	private void start(int stage, boolean sound, Bundle saved){
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
				.putExtra("stage", stage).putExtra("sound", sound);
		controller = Robolectric.buildActivity(PlayActivity.class, intent);
		controller = saved == null ? controller.setup() : controller.setup(saved);
		activity = controller.get();
		view = (PlaySurfaceView)activity.findViewById(R.id.surfaceView);
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, W, H);
	}

	@After
	public void stopLoop(){
		// Ends the loop thread so that it does not outlive its test.
		view.stop();
	}

	private Stage stage(){
		return getField(activity, "stageData");
	}

	private GameThread loop(){
		return getField(view, "gameLoop");
	}

	private int phase(){
		return (Integer)getField(loop(), "phase");
	}

	private boolean played(int sound){
		SoundPool pool = getField(loop(), "soundPool");
		return shadowOf(pool).wasResourcePlayed(sound);
	}

	/**
	 * The loop runs on its own thread, so the condition is polled every 20 ms, and the test fails
	 * once about 6 s have passed.
	 */
	private static void waitUntil(Callable<Boolean> condition) throws Exception{
		long end = System.currentTimeMillis() + 6000;
		while(!condition.call()){
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private void waitForPhase(final int phase) throws Exception{
		waitUntil(() -> phase() == phase);
	}

	/**
	 * Until this timer expires, touches on the clear or game-over screen do nothing, as the first
	 * touch in the clear test shows.
	 */
	private void waitForResultScreen() throws Exception{
		waitUntil(() -> ((ElapsedTimer)getField(loop(), "resultTimer")).isExpired());
	}

	private void touch(int action, float x, float y){
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void startsStageOneLaidOut(){
		start(1, true, null);
		Stage s = stage();
		assertEquals(1, s.stageIndex);
		assertEquals(START, phase());
		assertEquals(4, s.holes.length);
		assertEquals(0, s.holes[0].kind);
		for(int i = 1; i < 4; i++){
			assertEquals(1, s.holes[i].kind);
		}
		// the four borders and four walls round each of the two blocks
		assertEquals(12, s.walls.length);
		assertEquals(20, s.chicks.size());
		for(Chick2 c: s.chicks){
			// Walls 0 and 1 are the left and right borders, and 2 and 3 the top and bottom, so
			// every chick must start inside the field.
			assertTrue(c.posX > s.walls[0].x1 && c.posX < s.walls[1].x1);
			assertTrue(c.posY > s.walls[2].y1 && c.posY < s.walls[3].y1);
		}
	}

	@Test
	public void touchesMakeRipplesThatScareChicksIntoHomeAndTraps() throws Exception{
		start(1, true, null);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// A touch before PLAY makes no ripple.
		assertEquals(0, stage().ripples.size());
		waitForPhase(PLAY);
		final Stage s = stage();
		final Chick2 scared = s.chicks.get(0);
		// The touch lands 10 px to the right of the first chick. Like the other mid-game edits
		// here, it is made while holding the holder's lock.
		synchronized(view.getHolder()){
			touch(MotionEvent.ACTION_DOWN, scared.posX + 10, scared.posY);
		}
		assertEquals(1, s.ripples.size());
		assertTrue(played(R.raw.sonic4));
		for(int i = 0; i < 15; i++){
			touch(MotionEvent.ACTION_MOVE, 50 + i, 300);
		}
		// One down and fifteen moves make sixteen touches, yet the count stops at 10.
		assertEquals(10, s.ripples.size());
		waitUntil(() -> scared.state == 1);

		final Chick2 home, trapped;
		synchronized(view.getHolder()){
			// Chick 1 is set on the home hole, and the last other walking chick on the trap. Both
			// must vanish, giving score 10 and one trapped chick.
			home = s.chicks.get(1);
			home.posX = s.holes[0].x;
			home.posY = s.holes[0].y;
			Chick2 walking = null;
			for(Chick2 c: s.chicks){
				if(c.state == 0 && c != home) walking = c;
			}
			trapped = walking;
			trapped.posX = s.holes[1].x;
			trapped.posY = s.holes[1].y;
		}
		waitUntil(() -> !s.chicks.contains(home) && !s.chicks.contains(trapped));
		assertEquals(10, s.score);
		assertEquals(1, s.trappedCount);
		assertTrue(played(R.raw.piyo));
		assertTrue(played(R.raw.trap4));
	}

	@Test
	public void clearAddsTimeBonusAndTouchStartsNextStage() throws Exception{
		start(1, true, null);
		waitForPhase(PLAY);
		Stage s = stage();
		synchronized(view.getHolder()){
			s.score = 100;
			// 47000 ms holds three whole 15 s slots, so slot 3 of the table is the bonus.
			s.elapsedTime = 47000;
			s.chicks.clear();
		}
		waitForPhase(CLEAR);
		// one slot of the table per 15 s played
		assertEquals(100 + ScoreTable.scores[3], s.score);
		assertTrue(played(R.raw.clear));
		// Touching before the result screen is ready leaves the same stage in place.
		touch(MotionEvent.ACTION_UP, 10, 10);
		assertSame(s, stage());
		waitForResultScreen();
		touch(MotionEvent.ACTION_UP, 10, 10);
		assertEquals(2, stage().stageIndex);
		// The score carries over into stage 2.
		assertEquals(100 + ScoreTable.scores[3], stage().score);
		assertEquals(START, phase());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void trapLimitEndsGameAndRanksTheScore() throws Exception{
		// There are three saved rows. A game over at stage 3 with 300 ranks below the saved 300,
		// pushing 100 down to slot 3 and leaving slot 4 empty.
		RuntimeEnvironment.getApplication().getSharedPreferences("stray_chicks", Context.MODE_PRIVATE).edit()
				.putInt("score0", 500).putInt("stage0", 9)
				.putInt("score1", 300).putInt("stage1", 5)
				.putInt("score2", 100).putInt("stage2", 2).commit();
		start(3, true, null);
		waitForPhase(PLAY);
		Stage s = stage();
		synchronized(view.getHolder()){
			s.score = 300;
			s.trappedCount = s.trapLimit;
		}
		waitForPhase(GAME_OVER);
		assertTrue(played(R.raw.gameover));
		waitForResultScreen();
		SharedPreferences pref = activity.getSharedPreferences("stray_chicks", Context.MODE_PRIVATE);
		int[] scores = {500, 300, 300, 100, 0};
		int[] stages = {9, 5, 3, 2, 0};
		for(int i = 0; i < 5; i++){
			assertEquals(scores[i], pref.getInt("score" + i, 0));
			assertEquals(stages[i], pref.getInt("stage" + i, 0));
		}
		touch(MotionEvent.ACTION_UP, 10, 10);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result reports stage 2, the one before the stage that was lost.
		assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("cleared_stage", -1));
	}

	@Test
	public void threeMinutesEndTheGame() throws Exception{
		start(1, false, null);
		waitForPhase(PLAY);
		synchronized(view.getHolder()){
			// This is one millisecond short of three minutes; the game ends with all 20 chicks
			// still out.
			stage().elapsedTime = 3 * 60 * 1000 - 1;
		}
		waitForPhase(GAME_OVER);
		assertEquals(20, stage().chicks.size());
	}

	@Test
	public void clearingStageTwentySavesTheScoreAndFinishes() throws Exception{
		// Clearing stage 20 saves the score at once and finishes on the next touch instead of
		// going on. The bonus comes from slot 0 because the clear takes under 15 s.
		start(20, true, null);
		waitForPhase(PLAY);
		Stage s = stage();
		synchronized(view.getHolder()){
			s.score = 50;
			s.chicks.clear();
		}
		waitForPhase(CLEAR);
		waitForResultScreen();
		SharedPreferences pref = activity.getSharedPreferences("stray_chicks", Context.MODE_PRIVATE);
		assertEquals(50 + ScoreTable.scores[0], pref.getInt("score0", 0));
		assertEquals(20, pref.getInt("stage0", 0));
		touch(MotionEvent.ACTION_UP, 10, 10);
		assertTrue(activity.isFinishing());
		assertEquals(20, shadowOf(activity).getResultIntent().getIntExtra("cleared_stage", -1));
	}

	@Test
	public void pauseStopsTheLoopAndResumeGoesOnWithoutTheTimeAway() throws Exception{
		start(1, false, null);
		waitForPhase(PLAY);
		final Stage s = stage();
		controller.pause();
		// Time stays frozen across a 1 s pause and grows by under 1 s after the resume, so time
		// away is not counted.
		final long paused = s.elapsedTime;
		Thread.sleep(1000);
		assertEquals(paused, s.elapsedTime);
		controller.resume();
		waitUntil(() -> s.elapsedTime > paused);
		assertTrue(s.elapsedTime - paused < 1000);
		assertSame(s, stage());
		assertEquals(PLAY, phase());
	}

	/**
	 * Saves, stops and destroys the activity, then sends the bundle through a Parcel so the saved
	 * stage is serialized and comes back as new objects. The intent's stage 1 gives way to the
	 * saved stage, since the test expects stage 4.
	 */
	private void recreate(){
		controller.pause();
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved).stop().destroy();
		// the system keeps the saved state as a parcel
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(saved);
		parcel.setDataPosition(0);
		saved = parcel.readBundle(getClass().getClassLoader());
		parcel.recycle();
		start(1, false, saved);
	}

	@Test
	public void recreationBringsBackTheStage() throws Exception{
		start(4, false, null);
		waitForPhase(PLAY);
		Stage before = stage();
		before.score = 120;
		// a touch just before leaving leaves a ripple alive when the state is saved
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals(1, before.ripples.size());
		recreate();
		Stage after = stage();
		assertNotSame(before, after);
		assertEquals(4, after.stageIndex);
		assertEquals(120, after.score);
		assertEquals(before.chicks.size(), after.chicks.size());
		// The loop may move the chick between saving and reading, hence the 5 px slack.
		assertEquals(before.chicks.get(0).posX, after.chicks.get(0).posX, 5);
		assertEquals(PLAY, phase());

		// on the result screen, its bonus counted once and its time kept
		synchronized(view.getHolder()){
			after.chicks.clear();
		}
		waitForPhase(CLEAR);
		waitForResultScreen();
		// After recreation on the result screen, the score gets no second bonus and the phase
		// stays CLEAR. The first touch goes straight to stage 5, so the expired result timer came
		// back too.
		int score = after.score;
		recreate();
		assertEquals(score, stage().score);
		assertEquals(CLEAR, phase());
		touch(MotionEvent.ACTION_UP, 10, 10);
		assertEquals(5, stage().stageIndex);
	}

	@Test
	public void soundPlaysOnlyWhenOnAndStillAfterAPause() throws Exception{
		// With sound off, nothing plays; this first loop is stopped before a second activity is
		// built.
		start(1, false, null);
		waitForPhase(PLAY);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals(1, stage().ripples.size());
		assertFalse(played(R.raw.sonic4));
		view.stop();

		start(1, true, null);
		waitForPhase(PLAY);
		// With sound on, a touch after pause and resume must still play, which a released pool
		// would not record.
		controller.pause();
		controller.resume();
		final Stage s = stage();
		final long resumed = s.elapsedTime;
		waitUntil(() -> s.elapsedTime > resumed);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		assertTrue(played(R.raw.sonic4));
	}
}
