/*
 * Title screen: its buttons start the game activity at stage 1 or at the stage after the last one
 * cleared, or open the rules screen, and it shows a five-row high-score table. Progress and scores
 * share the "stray_chicks" preferences. The game's OK result writes "cleared_stage", which
 * Continue reads on its next press. Each resume rereads the score slots, so the table follows what
 * the game saved.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

/**
 * タイトル画面
 */
public class MainActivity extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		findViewById(R.id.buttonStart).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				play(1);
			}
		});
		// With nothing saved, the default 0 gives stage 1; after stage 4 is cleared, Continue
		// starts stage 5.
		findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// 最後にクリアしたステージの次から始める
				play(getSharedPreferences("stray_chicks", MODE_PRIVATE).getInt("cleared_stage", 0) + 1);
			}
		});
		findViewById(R.id.buttonHowToPlay).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				startActivity(new Intent(MainActivity.this, HowToPlayActivity.class));
			}
		});
	}
	/**
	 * ゲーム画面を開始する
	 * @param stage	開始するステージ番号
	 */
	private void play(int stage){
		Intent intent = new Intent(this, PlayActivity.class);
		intent.putExtra("stage", stage);
		// The checkbox is read at the moment of the press, so each game gets the setting shown
		// then.
		intent.putExtra("sound", ((CheckBox)findViewById(R.id.checkSound)).isChecked());
		startActivityForResult(intent, 0);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled return, whose data may be null, leaves the saved stage as it was; an OK
		// result without the extra stores 0, sending Continue back to stage 1.
		if(resultCode == RESULT_OK){
			getSharedPreferences("stray_chicks", MODE_PRIVATE).edit()
				.putInt("cleared_stage", data.getIntExtra("cleared_stage", 0)).commit();
		}
	}
	@Override
	protected void onResume(){
		super.onResume();
		// ハイスコアを読み込む
		SharedPreferences pref = getSharedPreferences("stray_chicks", MODE_PRIVATE);
		int[] scores = new int[5];
		int[] stages = new int[5];
		// A slot that was never saved reads as score 0 at stage 0.
		for(int i = 0; i < 5; i++){
			scores[i] = pref.getInt("score" + i, 0);
			stages[i] = pref.getInt("stage" + i, 0);
		}
		ScoreView scoreView = (ScoreView)findViewById(R.id.scoreView);
		scoreView.setScores(scores, stages);
		// setScores does not redraw
		scoreView.invalidate();
	}
}
