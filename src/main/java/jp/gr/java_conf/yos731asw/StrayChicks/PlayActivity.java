/*
 * Runs one game session: it builds the settings for the requested stage, hands them to the
 * PlaySurfaceView game loop, and reacts to the loop's events through a single GameListener. Each
 * onStart callback merges the current score into a five-entry high-score table kept in
 * SharedPreferences. Each onFinish callback either moves to the next stage, carrying the score, or
 * ends the activity with the cleared stage number as its result. The Stage object is the state
 * this activity and the view share; it is serialized into the instance-state bundle and read back
 * on re-creation.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * ゲーム画面
 */
public class PlayActivity extends Activity{
	private AdView adView;
	/**
	 * Current stage settings, replaced on each stage advance and read by both listener callbacks;
	 * onCreate sets it before the game loop is created.
	 */
	private Stage stageData;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play);
        this.adView = new AdView(this);
        this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        this.adView.setAdSize(AdSize.a);
        // The ad view is built in code and placed into the layout's admob container.
        LinearLayout ll = (LinearLayout)findViewById(R.id.admob);
        ll.addView(this.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
        final PlaySurfaceView surfaceView = (PlaySurfaceView)findViewById(R.id.surfaceView);
        // Registered before the game loop exists; PlaySurfaceView forwards events only to its
        // first listener, so this one receives onStart after redraws and onFinish after a
        // finishing touch.
        surfaceView.addListener(new GameListener(){
        	@Override
        	public void onStart(){
            	// スコアを保存する
        		if(stageData.score > 0){
        			SharedPreferences pref = getSharedPreferences("stray_chicks", MODE_PRIVATE);
        			SharedPreferences.Editor editor = pref.edit();
        			int memo;
        			int memoStage;
        			// Inserts the score into the descending top-five list: slots holding a score
        			// at or above it are skipped, the first lower slot takes the new score and
        			// stage, and each later slot takes the previous slot's old pair, so the fifth
        			// old entry falls off. Example: stored 50,40,30,20,10 and a score of 35 give
        			// 50,40,35,30,20. Missing slots read as 0, so a positive score fills the first
        			// empty one.
        			for(int i = 0, s = 0, stage = 0, score = 0; i < 5; i++){
        				memo = pref.getInt("score" + i, 0);
        				memoStage = pref.getInt("stage" + i, 0);
        				// s becomes 1 once the new score is placed; from then on score and stage
        				// hold the pair displaced from the slot before.
        				if(s != 0){
        					// 以降の順位を1つずつずらす
        					editor.putInt("score" + i, score);
        					editor.putInt("stage" + i, stage);
        				}else{
        					// On a tie the older entry stays ahead, because an equal stored score
        					// is skipped.
        					if(memo >= stageData.score){
        						continue;
        					}
        					editor.putInt("score" + i, stageData.score);
        					editor.putInt("stage" + i, stageData.stageIndex);
        					s = 1;
        				}
        				// Reached only after a write, so the pair just read is carried down into
        				// the next slot.
        				score = memo;
        				stage = memoStage;
        			}
        			// When no slot was beaten, the editor holds no changes and the stored table
        			// stays as it was.
        			editor.commit();
        		}
        	}
        	@Override
        	public void onFinish(){
        		// The session ends when isOver is true or the stage is randomized (stage 20, or
        		// any index outside 1 to 20); otherwise the next stage follows.
        		if(stageData.isOver() || stageData.randomized){
		            Intent intent = new Intent();
        			// When isOver is true the result reports the stage before the current one,
        			// e.g. stageIndex 5 gives cleared_stage 4; a randomized stage that is not over
        			// reports itself.
        			if(stageData.isOver()){
        				intent.putExtra("cleared_stage", stageData.stageIndex - 1);
        			}else{
        				intent.putExtra("cleared_stage", stageData.stageIndex);
        			}
	                setResult(RESULT_OK, intent);
        			finish();
        		}else{
        			// The next stage carries stageData.score into buildStage's score parameter.
        			stageData = buildStage(stageData.stageIndex + 1, stageData.score);
                	// setStageData only reaches the game loop because onCreate created it earlier.
                	surfaceView.setStageData(stageData);
        		}
        	}
        });
        Intent intent = getIntent();
        // A null bundle means a fresh start, using the stage from the "stage" extra (default 1)
        // and a score of 0; otherwise the Stage saved in onSaveInstanceState is reused.
        if(savedInstanceState == null){
        	// 未保存の状態から作成する
        	stageData = buildStage(intent.getIntExtra("stage", 1), 0);
            // createGameLoop must come before setStageData, because setStageData does nothing
            // while no game loop exists; the thread is only created here and onResume starts it.
            surfaceView.createGameLoop(intent.getBooleanExtra("sound", true));
            surfaceView.setStageData(stageData);
        }else{
        	// 保存状態から作成する
        	stageData = (Stage)savedInstanceState.getSerializable("stageData");
        	// restoreState creates the game loop itself before restoring into it, so this branch
        	// needs no separate createGameLoop call.
        	surfaceView.restoreState(savedInstanceState, stageData, intent.getBooleanExtra("sound", true));
        }
    }
	/**
	 * ステージ設定データを作成する
	 * @param stageIndex	ステージ番号
	 * @param score			現在までのスコア
	 * @return 作成したステージのデータ
	 */
	private Stage buildStage(int stageIndex, int score){
    	// Every switch branch assigns all of these, so each reaches the Stage constructor
    	// definitely assigned.
    	int clearChicks, trapLimit, startCell, endCell;
    	Position[] cells;
    	Block[] blocks;
    	// Only stage 20 and the default case set this to true, and that makes onFinish end the
    	// activity instead of building another stage.
    	boolean randomized = false;
    	// Any case that does not assign startCell keeps this 1.
    	startCell = 1;	
    	// ステージによって、条件を変える
    	switch(stageIndex){
    	// ステージ1：
    	case 1:
	    	// In every case, clearChicks is five times trapLimit: 20/4, 30/6, 40/8, 50/10, and
	    	// 10/2 in the default case.
	    	clearChicks = 20;
	    	trapLimit = 4;
	    	endCell = 7;
	    	// Each cells array starts with exactly one home (kind 0), followed only by traps (kind 1).
	    	cells = new Position[]{
	    			new Position(0, 14),
	    			new Position(1, 12), new Position(1, 0), new Position(1, 2)
	    	};
	    	blocks = new Block[]{
	    			new Block(3, 0, 1), new Block(5, 0, 1)
	    	};
	    	break;
    	// ステージ2：
    	case 2:
	    	clearChicks = 20;
	    	trapLimit = 4;
	    	endCell = 4;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 5), new Position(1, 9)
	    	};
	    	blocks = new Block[]{
	    			new Block(7, 0, 1)
	    	};
	    	startCell = 0;
	    	break;
    	// ステージ3：
    	case 3:
	    	clearChicks = 20;
	    	trapLimit = 4;
	    	endCell = 1;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 6), new Position(1, 8)
	    	};
	    	blocks = new Block[]{
	    			new Block(3, 1, 1), new Block(4, 1, 1), new Block(10, 0, 1)
	    	};
	    	break;
    	// ステージ4：
    	case 4:
	    	clearChicks = 20;
	    	trapLimit = 4;
	    	endCell = 1;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 3), new Position(1, 5), new Position(1, 10)
	    	};
	    	blocks = new Block[]{
	    			new Block(7, 0, 1), new Block(3, 1, 1), new Block(4, 1, 1)
	    	};
	    	break;
    	// ステージ5：
    	case 5:
	    	clearChicks = 20;
	    	trapLimit = 4;
	    	endCell = 4;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 0), new Position(1, 2),
	    			new Position(1, 9), new Position(1, 11)
	    	};
	    	blocks = new Block[]{
	    			new Block(9, 0, 1), new Block(11, 0, 1)
	    	};
	    	startCell = 4;
	    	break;
    	// ステージ6：
    	case 6:
	    	clearChicks = 30;
	    	trapLimit = 6;
	    	endCell = 5;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 0), new Position(1, 2), new Position(1, 10)
	    	};
	    	blocks = new Block[]{
	    			new Block(9, 1, 1), new Block(10, 1, 1)
	    	};
	    	startCell = 3;
	    	break;
    	// ステージ7：
    	case 7:
	    	clearChicks = 30;
	    	trapLimit = 6;
	    	endCell = 1;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 0), new Position(1, 2),
	    			new Position(1, 12), new Position(1, 14)
	    	};
	    	blocks = new Block[]{
	    			new Block(9, 1, 1), new Block(10, 1, 1), new Block(4, 0, 1)
	    	};
	    	break;
    	// ステージ8：
    	case 8:
	    	clearChicks = 30;
	    	trapLimit = 6;
	    	endCell = 2;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 12), new Position(1, 14)
	    	};
	    	blocks = new Block[]{
	    			new Block(3, 0, 1), new Block(5, 0, 1), new Block(7, 0, 1),
	    			new Block(9, 0, 1), new Block(11, 0, 1)
	    	};
	    	startCell = 0;
	    	break;
    	// ステージ9：
    	case 9:
	    	clearChicks = 30;
	    	trapLimit = 6;
	    	endCell = 2;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 12), new Position(1, 14)
	    	};
	    	blocks = new Block[]{
	    			new Block(3, 0, 1), new Block(4, 0, 1), new Block(5, 0, 1),
	    			new Block(6, 0, 1), new Block(7, 0, 1), new Block(8, 0, 1),
	    			new Block(9, 0, 1), new Block(10, 0, 1), new Block(11, 0, 1),
	    			new Block(3, 1, 1), new Block(4, 1, 1), new Block(6, 1, 1),
	    			new Block(7, 1, 1), new Block(9, 1, 1), new Block(10, 1, 1)
	    	};
	    	startCell = 0;
	    	break;
    	// ステージ10：
    	case 10:
	    	clearChicks = 30;
	    	trapLimit = 6;
	    	endCell = 1;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 12), new Position(1, 3), new Position(1, 11)
	    	};
	    	blocks = new Block[]{
	    			new Block(3, 0, 2), new Block(4, 1, 3), new Block(9, 0, 2)
	    	};
	    	break;
    	// ステージ11：
    	case 11:
	    	clearChicks = 40;
	    	trapLimit = 8;
	    	endCell = 2;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 9), new Position(1, 11)
	    	};
	    	blocks = new Block[]{
	    			new Block(3, 0, 1), new Block(5, 0, 1), new Block(7, 0, 1)
	    	};
	    	startCell = 0;
	    	break;
    	// ステージ12：
    	case 12:
	    	clearChicks = 40;
	    	trapLimit = 8;
	    	endCell = 8;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 9), new Position(1, 11), new Position(1, 0), new Position(1, 2)
	    	};
	    	blocks = new Block[]{
	    			new Block(0, 1, 2), new Block(1, 1, 2), new Block(9, 1, 1), new Block(10, 0, 1), new Block(10, 1, 1)
	    	};
	    	startCell = 6;
	    	break;
    	// ステージ13：
    	case 13:
	    	clearChicks = 40;
	    	trapLimit = 8;
	    	endCell = 7;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 9), new Position(1, 11), new Position(1, 0), new Position(1, 2)
	    	};
	    	blocks = new Block[]{
	    			new Block(1, 0, 1), new Block(3, 0, 1), new Block(5, 0, 1),
	    			new Block(6, 0, 1), new Block(8, 0, 1), new Block(10, 0, 1)
	    	};
	    	startCell = 7;
	    	break;
    	// ステージ14：
    	case 14:
	    	clearChicks = 40;
	    	trapLimit = 8;
	    	endCell = 2;
	    	cells = new Position[]{
	    			new Position(0, 6),
	    			new Position(1, 0), new Position(1, 11), new Position(1, 3), new Position(1, 12)
	    	};
	    	blocks = new Block[]{
	    			new Block(0, 0, 1), new Block(10, 1, 1), new Block(3, 0, 1), new Block(6, 0, 1), new Block(9, 0, 1)
	    	};
	    	startCell = 2;
	    	break;
    	// ステージ15：
    	case 15:
	    	clearChicks = 40;
	    	trapLimit = 8;
	    	endCell = 1;
	    	cells = new Position[]{
	    			new Position(0, 7),
	    			new Position(1, 0), new Position(1, 2), new Position(1, 12), new Position(1, 14)
	    	};
	    	blocks = new Block[]{
	    			new Block(4, 0, 1), new Block(6, 1, 1), new Block(7, 0, 1), new Block(7, 1, 1)
	    	};
	    	break;
    	// ステージ16：
    	case 16:
	    	clearChicks = 50;
	    	trapLimit = 10;
	    	endCell = 7;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 9), new Position(1, 11), new Position(1, 0), new Position(1, 2)
	    	};
	    	blocks = new Block[]{
	    			new Block(1, 0, 1), new Block(3, 1, 1), new Block(3, 0, 1),
	    			new Block(4, 1, 1), new Block(5, 0, 1), new Block(6, 0, 1),
	    			new Block(8, 0, 1), new Block(9, 1, 1), new Block(10, 0, 1), new Block(10, 1, 1)
	    	};
	    	startCell = 7;
	    	break;
    	// ステージ17：
    	case 17:
	    	clearChicks = 50;
	    	trapLimit = 10;
	    	endCell = 2;
	    	cells = new Position[]{
	    			new Position(0, 14),
	    			new Position(1, 11), new Position(1, 0), new Position(1, 12)
	    	};
	    	blocks = new Block[]{
	    			new Block(0, 0, 1), new Block(3, 0, 2), new Block(7, 0, 2), new Block(11, 0, 1)
	    	};
	    	startCell = 2;
	    	break;
    	// ステージ18：
    	case 18:
	    	clearChicks = 50;
	    	trapLimit = 10;
	    	endCell = 1;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 7), new Position(1, 12), new Position(1, 14)
	    	};
	    	blocks = new Block[]{
	    			new Block(4, 0, 1)
	    	};
	    	break;
    	// ステージ19：
    	case 19:
	    	clearChicks = 50;
	    	trapLimit = 10;
	    	endCell = 1;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 3), new Position(1, 5), new Position(1, 10), new Position(1, 12), new Position(1, 14)
	    	};
	    	blocks = new Block[]{
	    			new Block(3, 0, 1), new Block(5, 0, 1), new Block(9, 1, 1),
	    			new Block(10, 1, 1), new Block(3, 1, 1), new Block(4, 1, 1), new Block(10, 0, 1)
	    	};
	    	break;
    	// ステージ20：
    	case 20:
	    	clearChicks = 50;
	    	trapLimit = 10;
	    	endCell = 4;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 0), new Position(1, 1), new Position(1, 2), new Position(1, 3),
	    			new Position(1, 5), new Position(1, 9), new Position(1, 11), new Position(1, 12),
	    			new Position(1, 14)
	    	};
	    	// Stage 20 is the only numbered stage with no blocks.
	    	blocks = new Block[]{
	    	};
	    	startCell = 4;
	    	randomized = true;
	    	break;
    	// Any index other than 1 to 20, including 0 and negatives, gets this small randomized
    	// layout.
    	default:
	    	clearChicks = 10;
	    	trapLimit = 2;
	    	endCell = 8;
	    	cells = new Position[]{
	    			new Position(0, 13),
	    			new Position(1, 6), new Position(1, 12)
	    	};
	    	blocks = new Block[]{
	    			new Block(4, 0, 1), new Block(4, 1, 1), new Block(9, 0, 2), new Block(7, 1, 2)
	    	};
	    	startCell = 1;
	    	randomized = true;
    	}
    	// 算出した設定データをもとにインスタンスを作成する
    	return new Stage(stageIndex, clearChicks, trapLimit, startCell, endCell, cells, blocks, score, randomized);
	}
	@Override
	public void onDestroy(){
		// Releases the ad view before the activity is torn down.
		this.adView.destroy();
		super.onDestroy();
	}
	@Override
    protected void onPause(){
		// The ad is paused first and the game thread is stopped after super.onPause; stop joins
		// the thread, so onPause blocks until the loop has exited.
		this.adView.pause();
        super.onPause();
    	((PlaySurfaceView)findViewById(R.id.surfaceView)).stop();
    }
	@Override
    protected void onResume(){
        super.onResume();
        // start runs the game thread again, wrapping the loop in a new Thread if the old one ended
        // during onPause.
        this.adView.resume();
    	((PlaySurfaceView)findViewById(R.id.surfaceView)).start();
    }
	@Override
	protected void onSaveInstanceState(Bundle outState){
		// The view's loop state goes into the same bundle as the Stage, and onCreate reads both
		// back through restoreState.
		super.onSaveInstanceState(outState);
		((PlaySurfaceView)findViewById(R.id.surfaceView)).saveState(outState);
		// Live ripples are not Serializable and fade within two seconds: drop them before the save.
		stageData.ripples.clear();
		// putSerializable needs Stage to be Serializable; onCreate casts it back from the same
		// "stageData" key.
		outState.putSerializable("stageData", stageData);
	}
}
