/*
 * Calls the pieces the game loop is built from directly. Stage.layout turns cells, holes and
 * blocks into pixel walls and circles. Chick2.update moves a chick frame by frame against walls,
 * ripples and holes, and Ripple.grow widens a ripple. GameThread draws one frame per phase onto
 * recorded canvases. Updates take a later and then an earlier time in milliseconds, 33 ms apart.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * The rules the game's jobs rest on: the field's layout, a chick's moves, a ripple's growth and the
 * drawing of each phase.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest{
	private static final int W = 320, H = 470;
	// 100 x 100 box, the field inside it
	private final Wall[] box = {
			new Wall(0, 0, 0, 100, 1, 0), new Wall(100, 0, 100, 100, -1, 0),
			new Wall(0, 0, 100, 0, 0, 1), new Wall(0, 100, 100, 100, 0, -1)};
	/**
	 * This ripple list is shared with the chicks built here; tests add ripples to it to reach a
	 * chick.
	 */
	private final ArrayList<Ripple> ripples = new ArrayList<Ripple>();

	/**
	 * There are two holes, a home in cell 4 and a trap in cell 0. There are two blocks: a
	 * horizontal one of span 1 on cell 3 and a vertical one of span 2 on cell 1.
	 */
	private Stage laidOutStage(){
		Stage s = new Stage(1, 6, 2, 0, 0,
				new Position[]{new Position(0, 4), new Position(1, 0)},
				new Block[]{new Block(3, 0, 1), new Block(1, 1, 2)}, 0, false);
		s.layout(W, H, RuntimeEnvironment.getApplication());
		return s;
	}

	@Test
	public void layoutBuildsWallsHolesAndChicksFromTheMargins(){
		// mdpi: margins 8, 8, 52 and 24, so a cell is 101.33 x 78.8
		Stage s = laidOutStage();
		// The left and right borders sit at 8 and 320 - 8 = 312, the top and bottom at 52 and 470
		// - 24 = 446. That gives 304 / 3 and 394 / 5 for the cell size.
		float[][] borders = {{8, 0, 8, H, 1, 0}, {312, 0, 312, H, -1, 0}, {0, 52, W, 52, 0, 1}, {0, 446, W, 446, 0, -1}};
		for(int i = 0; i < 4; i++){
			Wall w = s.walls[i];
			assertEquals(i + "", borders[i][0], w.x1, 0.01f);
			assertEquals(i + "", borders[i][1], w.y1, 0.01f);
			assertEquals(i + "", borders[i][2], w.x2, 0.01f);
			assertEquals(i + "", borders[i][3], w.y2, 0.01f);
			assertEquals(i + "", (int)borders[i][4], w.dirX);
			assertEquals(i + "", (int)borders[i][5], w.dirY);
		}
		assertEquals(12, s.walls.length);
		// a horizontal bar on the lower edge of cell 3, its upper face towards the top
		Block bar = s.blocks[0];
		// Cell 3 spans x 8 to 109.33, and its lower edge is y 209.6. The bar runs from 8 + 0.2 ×
		// 101.33 = 28.27 to 89.07 and reaches 7.88 either side of that edge, giving walls at
		// 201.72 and 217.48.
		assertEquals(28.27f, s.walls[4].x1, 0.01f);
		assertEquals(89.07f, s.walls[4].x2, 0.01f);
		assertEquals(201.72f, s.walls[4].y1, 0.01f);
		assertEquals(-1, s.walls[4].dirY);
		assertEquals(217.48f, s.walls[5].y1, 0.01f);
		assertEquals(s.walls[4].x1, bar.x, 0.01f);
		assertEquals(s.walls[4].y1, bar.y, 0.01f);
		assertEquals(60.8f, bar.width, 0.01f);
		assertEquals(15.76f, bar.height, 0.01f);
		// a vertical bar two cells long on the right edge of cell 1
		Block post = s.blocks[1];
		// Cell 1's right edge is x 210.67, and the post's faces lie 10.13 either side of it. It
		// runs from 52 + 15.76 = 67.76 to 209.6 - 15.76 = 193.84, two cells less an inset at each
		// end.
		assertEquals(200.53f, s.walls[10].x1, 0.01f);
		assertEquals(67.76f, s.walls[10].y1, 0.01f);
		assertEquals(193.84f, s.walls[10].y2, 0.01f);
		assertEquals(-1, s.walls[10].dirX);
		assertEquals(220.8f, s.walls[11].x1, 0.01f);
		assertEquals(s.walls[10].x1, post.x, 0.01f);
		assertEquals(20.27f, post.width, 0.01f);
		assertEquals(126.08f, post.height, 0.01f);
		// the home in the middle of cell 4, large; the trap pulled into the corner of cell 0, small
		Chick home = s.holes[0], trap = s.holes[1];
		assertEquals(0, home.kind);
		// Cell 4's centre is 8 + 1.5 × 101.33 = 160 across and 130.8 + 39.4 = 170.2 down.
		assertEquals(160f, home.x, 0.01f);
		assertEquals(170.2f, home.y, 0.01f);
		assertEquals(7.88f, home.fallRadius, 0.01f);
		assertEquals(31.52f, home.pullRadius, 0.01f);
		assertEquals(1, trap.kind);
		// The trap sits 15.76 in from the field's corner at (8, 52).
		assertEquals(23.76f, trap.x, 0.01f);
		assertEquals(67.76f, trap.y, 0.01f);
		assertEquals(23.64f, trap.pullRadius, 0.01f);
		// all six chicks in cell 0, and a second layout adds none
		s.layout(W, H, RuntimeEnvironment.getApplication());
		assertEquals(6, s.chicks.size());
		for(Chick2 c: s.chicks){
			// These bounds are those of cell 0.
			assertTrue(c.posX >= 8 && c.posX <= 109.34f && c.posY >= 52 && c.posY <= 130.8f);
		}
	}

	@Test
	public void chickTurnsBackOffTheWalls(){
		// Sixty seconds of 33 ms frames, with the chick checked against the box after each one.
		Chick2 chick = new Chick2(50, 50, ripples, new Chick[0], box, 1, 200);
		for(long t = 0; t < 60000; t += 33){
			chick.update(t + 33, t);
			assertTrue(chick.posX >= 0 && chick.posX <= 100 && chick.posY >= 0 && chick.posY <= 100);
		}
		assertTrue(chick.walkedDistance > 0);
	}

	@Test
	public void chickFleesARippleOnce(){
		Chick2 chick = new Chick2(50, 50, ripples, new Chick[0], box, 2, 5);
		Ripple ripple = new Ripple(55, 50, 1000, 0);
		ripples.add(ripple);
		// At the ripple's starting radius, the chick 5 px away is not reached; at radius 10 it is.
		chick.update(33, 0);
		assertTrue(chick.state != 1);
		ripple.radius = 10;
		chick.update(66, 33);
		assertEquals(1, chick.state);
		assertTrue(ripple.hasChick(chick));
		assertTrue(chick.posX < 50);
		// still inside the ripple once the flight is over, it is not scared again
		ripple.radius = 1000;
		for(long t = 66; t < 5000; t += 33){
			chick.update(t + 33, t);
			// The flight ends near 2000 ms. The ripple still covers the chick, but it has already
			// recorded the chick, so the chick is not scared again.
			assertEquals(t < 2000, chick.state == 1);
		}
	}

	@Test
	public void chickIsDrawnIntoAHoleAndFallsIn(){
		for(int kind = 0; kind < 2; kind++){
			Chick hole = new Chick(kind, 50, 50, 5, 30);
			// The chick starts 22 px from the hole, inside pullRadius 30 but outside fallRadius 5.
			// It must end in state 4 for a home or 5 for a trap, within 5 px of the centre.
			Chick2 chick = new Chick2(72, 50, ripples, new Chick[]{hole}, box, 3, 10);
			boolean fell = false;
			for(long t = 0; !fell && t < 10000; t += 33){
				fell = chick.update(t + 33, t);
				assertTrue(fell || chick.state <= 3);
			}
			assertTrue(fell);
			assertEquals(kind == 0 ? 4 : 5, chick.state);
			assertEquals(50, chick.posX, 5);
		}
		// one long frame, as after a pause, still ends in the hole and not past it
		Chick2 late = new Chick2(72, 50, ripples, new Chick[]{new Chick(0, 50, 50, 5, 30)}, box, 5, 10);
		// A single frame spanning 5000 ms.
		assertTrue(late.update(5000, 0));
		assertEquals(4, late.state);
		// a fleeing chick runs over a trap
		Chick trap = new Chick(1, 50, 50, 5, 30);
		Chick2 chick = new Chick2(50, 50, ripples, new Chick[]{trap}, box, 4, 10);
		Ripple ripple = new Ripple(60, 50, 1000, 0);
		ripple.radius = 100;
		ripples.add(ripple);
		// A chick made to flee by the ripple, then placed on the trap's centre, keeps fleeing and
		// does not fall in.
		assertFalse(chick.update(33, 0));
		assertEquals(1, chick.state);
		chick.posX = 50;
		assertFalse(chick.update(66, 33));
		assertEquals(1, chick.state);
	}

	@Test
	public void rippleStopsGrowingAtItsMaxRadius(){
		Ripple ripple = new Ripple(0, 0, 30, 6);
		// The ripple is not done after 1 s at radius 21. It reaches 30 in the next second, reports
		// true, and stays at 30.
		assertFalse(ripple.grow(1000, 0));
		assertEquals(21, ripple.radius, 0.01f);
		assertTrue(ripple.grow(2000, 1000));
		assertEquals(30, ripple.radius, 0.01f);
		assertTrue(ripple.grow(3000, 2000));
		assertEquals(30, ripple.radius, 0.01f);
	}

	@Test
	public void eachPhaseDrawsItsFrame(){
		final ArrayList<Canvas> frames = new ArrayList<Canvas>();
		// Each lockCanvas call hands out a fresh bitmap canvas and records it, so frames holds one
		// canvas per phase in phase order.
		GameThread loop = new GameThread(new ShadowSurfaceView.FakeSurfaceHolder(){
			@Override
			public Canvas lockCanvas(){
				frames.add(new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)));
				return frames.get(frames.size() - 1);
			}
		}, RuntimeEnvironment.getApplication(), false);
		Stage s = laidOutStage();
		loop.attachGame(s);
		loop.setSize(W, H);
		// This single ripple makes PLAY the only phase expected to draw a circle.
		s.addRipple(100, 100, W);
		s.elapsedTime = 170000;
		for(int phase = 0; phase <= 4; phase++){
			// Each draw follows a 2000 ms tick of the result timer; the clear and game-over frames
			// are then expected to show text_touchscreen.
			loop.setPhase(phase);
			((ElapsedTimer)getField(loop, "resultTimer")).tick(2000, 0);
			callInstanceMethod(loop, "drawFrame");
		}
		// Phase 0 draws none of the field art or chicks, and the clear frame draws the field but
		// no moving chick.
		String[] shown = {"", "text_ready", "", "text_clear", "text_gameover"};
		String[] field = {"background_evening", "ground", "home", "trap", "obstacle_horizontal", "obstacle_vertical", "edge", "sun", "vista", "text_score_small", "ns6"};
		for(int phase = 0; phase <= 4; phase++){
			String frame = shadowOf(frames.get(phase)).getDescription();
			assertTrue(frame, frame.contains(shown[phase]));
			assertEquals(phase == 2, shadowOf(frames.get(phase)).hasDrawnCircle());
			for(String art: field){
				assertEquals(phase + art, phase != 0, frame.contains("drawable/" + art));
			}
			assertEquals(phase + frame, phase != 0 && phase != 3, frame.contains("chick_move_l"));
			assertEquals(phase + frame, phase >= 3, frame.contains("text_touchscreen"));
		}
	}
}
