/*
 * Hosts a game loop on a SurfaceView: a GameThread gets this view's holder and runs on its own
 * Thread, and the view relays the loop's redraw events and touch results to the first registered
 * GameListener. createGameLoop (or restoreState) must run first, since start, setStageData and
 * saveState do nothing until a loop exists. start and stop then start and join the thread across
 * pause and resume, and the cached surface size is passed to the loop on each start.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Vector;

/**
 * ゲーム画面のサーフェスビュー
 */
public class PlaySurfaceView extends SurfaceView implements SurfaceHolder.Callback{
	private SurfaceHolder		surfaceHolder;
	private GameThread			gameLoop = null;
	private Thread				gameThread = null;
	/**
	 * addListener skips duplicates, and only the entry at index 0 ever receives events.
	 */
	private Vector<GameListener> listeners = new Vector<GameListener>();
	private int					surfaceWidth = 0;
	private int					surfaceHeight = 0;
	public PlaySurfaceView(Context context, AttributeSet attrs){
		super(context, attrs);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		setFocusable(true);
	}
	public void surfaceCreated(SurfaceHolder holder){
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
		this.surfaceWidth = width;
		this.surfaceHeight = height;
		if(gameLoop != null){
			gameLoop.setSize(width, height);
		}
	}
	public void surfaceDestroyed(SurfaceHolder holder){
		stop();
	}
	/**
	 * 実行中のゲームループ開始
	 */
	public void start(){
		if(gameThread != null){
			gameLoop.setSize(surfaceWidth, surfaceHeight);
			// A terminated Thread cannot be started again, so a new one wraps the same loop; the
			// NEW check makes repeated start calls do nothing while the thread is running.
			if(gameThread.getState() == Thread.State.TERMINATED){
				gameThread = new Thread(gameLoop);
			}
			if(gameThread.getState() == Thread.State.NEW){
				gameLoop.setRunning(true);
				gameThread.start();
			}
		}
	}
	/**
	 * ゲーム状態を保存する
	 * @param bundle	状態を保存するオブジェクト
	 */
	public void saveState(Bundle bundle){
		if(gameLoop != null){
			gameLoop.saveState(bundle);
		}
	}
	/**
	 * ゲーム状態を復元する
	 * @param bundle		状態が保存されたオブジェクト
	 * @param stageData		ステージ設定データ
	 * @param soundEnabled	効果音有効
	 */
	public void restoreState(Bundle bundle, Stage stageData, boolean soundEnabled){
		createGameLoop(soundEnabled);
		gameLoop.restoreState(bundle, stageData);
	}
	/**
	 * リスナーを登録する
	 * @param listener	登録するリスナー
	 */
	public void addListener(GameListener listener){
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	/**
	 * ステージデータを設定する
	 * @param stageData		ステージ設定データ
	 */
	public void setStageData(Stage stageData){
		if(gameLoop != null){
			gameLoop.attachGame(stageData);
		}
	}
	/**
	 * ゲームループを作成する
	 * @param soundEnabled	効果音有効
	 */
	public void createGameLoop(boolean soundEnabled){
		if(gameLoop == null){
	        // ゲームループを作成
	        gameLoop = new GameThread(surfaceHolder, getContext(), soundEnabled);
	        // リドロー完了イベントで、リスナーを呼び出す
	        gameLoop.addListener(new RedrawListener(){
	    		public void onRedraw(){
	    			if(listeners.size() > 0){
	    				listeners.get(0).onStart();
	    			}
	    		}
	    	});
	        gameThread = new Thread(gameLoop);
		}
	}
	/**
	 * ゲームループを停止する
	 */
	public void stop(){
        if(gameThread != null && gameThread.getState() != Thread.State.TERMINATED){
        	gameLoop.setRunning(false);
        	boolean retry = true;
        	// Joins again after each interruption, so the loop thread has always ended by the time
        	// stop returns.
        	while(retry){
                try{
                	gameThread.join();
                	retry = false;
                }catch(InterruptedException eInterrupt){
                }
        	}
        }
	}
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(gameLoop != null){
			// 戻り値が1のとき、リスナーの終了処理を呼び出す
			if(gameLoop.handleTouch(event) == 1){
	        	if(listeners.size() > 0){
	        		listeners.get(0).onFinish();
	        	}
			}
		}
		// Every touch is consumed, whether or not a loop exists.
		return true;
	}
}
