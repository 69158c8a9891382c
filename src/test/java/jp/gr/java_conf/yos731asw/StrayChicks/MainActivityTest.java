/*
 * Drives the title screen under Robolectric: clicks a button, takes the intent it started, and
 * checks the target activity and extras. It feeds game results back to check where Continue
 * resumes, and seeds the preferences to check the score table filled on resume.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest{
	/**
	 * JUnit makes a new test instance per test, so each test gets a fresh activity that has been
	 * created, started and resumed.
	 */
	private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private MainActivity activity = controller.get();

	private Intent click(int button){
		activity.findViewById(button).performClick();
		// Each launch is taken off the started-activity queue, so the next click reads its own
		// intent.
		return shadowOf(activity).getNextStartedActivity();
	}

	private void assertPlays(Intent intent, int stage, boolean sound){
		assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(stage, intent.getIntExtra("stage", -1));
		// The fallback is the opposite of the expected value, so a missing extra fails the check
		// instead of matching by chance.
		assertEquals(sound, intent.getBooleanExtra("sound", !sound));
	}

	@Test
	public void tableShowsTheSavedHighScores(){
		RuntimeEnvironment.getApplication().getSharedPreferences("stray_chicks", Context.MODE_PRIVATE).edit()
				.putInt("score0", 1230).putInt("stage0", 12).putInt("score1", 40).putInt("stage1", 1).commit();
		ScoreView table = (ScoreView)activity.findViewById(R.id.scoreView);
		// Clearing the flag first shows that the redraw comes from the resume and not from setup.
		shadowOf(table).clearWasInvalidated();
		// back from the game
		controller.pause().resume();
		assertTrue(shadowOf(table).wasInvalidated());
		assertArrayEquals(new int[]{1230, 40, 0, 0, 0}, (int[])getField(table, "scores"));
		assertArrayEquals(new int[]{12, 1, 0, 0, 0}, (int[])getField(table, "stages"));
	}

	@Test
	public void startPlaysStageOneWithTheSoundSetting(){
		assertPlays(click(R.id.buttonStart), 1, true);
		activity.findViewById(R.id.checkSound).performClick();
		assertPlays(click(R.id.buttonStart), 1, false);
	}

	@Test
	public void continuePlaysTheStageAfterTheLastCleared(){
		Intent play = click(R.id.buttonContinue);
		assertPlays(play, 1, true);
		ShadowActivity shadow = shadowOf(activity);
		// The OK result stores 4, so Continue then asks for stage 5; the cancelled result with
		// null data changes nothing.
		shadow.receiveResult(play, Activity.RESULT_OK, new Intent().putExtra("cleared_stage", 4));
		assertPlays(click(R.id.buttonContinue), 5, true);
		shadow.receiveResult(play, Activity.RESULT_CANCELED, null);
		assertPlays(click(R.id.buttonContinue), 5, true);
	}

	@Test
	public void howToPlayOpensTheRules(){
		Intent intent = click(R.id.buttonHowToPlay);
		assertEquals(HowToPlayActivity.class.getName(), intent.getComponent().getClassName());
	}
}
