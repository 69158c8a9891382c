/*
 * Under Robolectric, builds the rules screen through its full start-up and checks that clicking
 * its close button finishes the activity.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HowToPlayActivityTest{
	@Test
	public void closeButtonClosesTheRules(){
		HowToPlayActivity activity = Robolectric.setupActivity(HowToPlayActivity.class);
		activity.findViewById(R.id.buttonClose).performClick();
		assertTrue(activity.isFinishing());
	}
}
