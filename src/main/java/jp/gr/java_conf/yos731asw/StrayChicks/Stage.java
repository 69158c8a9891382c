/*
 * Holds one stage's settings and play state, and builds its geometry from a grid of 3 columns and
 * 5 rows whose cells are numbered row*3 + column. layout must run first: it turns the screen size
 * and margins into hole positions, boundary and block walls, and line vertices for drawing. On its
 * first call it also creates the chicks in the area between the start and end cells, giving each
 * the stage's ripples list and its holes and walls arrays. addRipple feeds that shared list up to
 * ten entries. isOver decides the end of the stage from elapsedTime and trappedCount, which this
 * class only resets.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

public class Stage implements Serializable{
	
	//画面構成に関する定数
	private final int gridCols = 3;   //grid columns
	private final int gridRows = 5;   //grid rows
	private final float offsetRatio = 0.1f;  //対象セルと残りの枠までの長さの係数
	private final float insetRatio = 0.2f; //両サイドの空白を除いたサイズ
	private final float wallRatio = 0.1f;   //壁の厚みと全体のサイズの割合
	private final float largeHoleRatio = 0.4f;   //大きい穴の半径とセルのサイズの割合
	private final float smallHoleRatio = 0.3f;   //小さい穴の半径とセルのサイズの割合
	/**
	 * addRipple refuses a new ripple while the list already holds this many.
	 */
	private final int maxRipples = 10;
	/**
	 * Matches the seven colours in Ripple; colorIndex cycles from 0 to 6.
	 */
	private final int colorCount = 7;
	
	//プロパティー
	public int stageIndex;
	public int chickCount;
	public int trapLimit;

	public int score;
	public boolean randomized;
	
	//ゲームの状態
	public ArrayList<Chick2> chicks;
	public Chick[] holes;    //画面配置が決まった時点での射影座標を保存
	public Wall[] walls;
	public float[] vertexData;
    
	//クラスインスタンス
	private Position[] cells;
	public Block[] blocks;
	/**
	 * Cell numbers (row*3 + column) of the corners of the area where chicks start.
	 */
	private int startCell, endCell;

	
	//描画関連
	public ArrayList<Ripple> ripples;
	
	//状態の変数
	public int trappedCount;
	public long elapsedTime;
	/**
	 * Set by the first layout; chicks are created only while it is false.
	 */
	private boolean initialized;
	private int colorIndex;

	
	/**
	 * Only stores the settings and empties the lists; holes, walls and chicks do not exist until
	 * layout runs.
	 */
	public Stage(int stageIndex, int chickCount, int trapLimit, int startCell, int endCell, Position[] cells, Block[] blocks, int score, boolean randomized){
		this.stageIndex = stageIndex;
		this.chickCount = chickCount;
		this.trapLimit = trapLimit;
		this.startCell = startCell;
		this.endCell = endCell;
		this.cells = cells;
		this.blocks = blocks;
		this.score = score;
		this.randomized = randomized;
		
		chicks = new ArrayList<Chick2>();
		ripples = new ArrayList<Ripple>();
		trappedCount = 0;
		elapsedTime = 0;
		initialized = false;
		colorIndex = 0;
	}


	//外郭壁の設定をする
	public void layout(int width, int height, Context context){
		//矩形の領域の座標を求める
		
		//Resourceから画面の余白を取得する
		float left = context.getResources().getDimension(R.dimen.play_field_margin_left);
		float right = context.getResources().getDimension(R.dimen.play_field_margin_right);
		float top = context.getResources().getDimension(R.dimen.play_field_margin_top);
		float bottom = context.getResources().getDimension(R.dimen.play_field_margin_bottom);

		// For example, a 1080×1800 screen with no margins gives cells of 360×360.
		float gridWidth = (width - left - right) / gridCols;
		float gridHeight = (height - top - bottom) / gridRows;
		
		//対象セルを矩形で与え、壁と壁の間の座標として求める
        //Hole追加
        holes = new Chick[cells.length];
        float largeRadius = Math.min(gridWidth, gridHeight) * largeHoleRatio;
        float smallRadius = Math.min(gridWidth, gridHeight) * smallHoleRatio;
        // With 360×360 cells the offset is 36, so edge holes sit 72 in from the margin; in a
        // 1080-wide field the column x values are 72, 540 and 1008. The kind 0 radius is 144 and
        // the others are 108.
        float offset = Math.min(gridWidth, gridHeight) * offsetRatio;
        for (int i = 0; i < cells.length; i++){
        	// cells[i].cell is split into a column and a row. Edge columns and rows use offset*2 from
        	// the margin instead of the cell centre.
        	int gridX = cells[i].cell % gridCols;
        	int gridY = cells[i].cell / gridCols;
        	float x, y;
        	
        	if (gridX == 0){
        		x = offset*2 + left;
        	}else if (gridX == 2){
        		x = width - right - offset*2;
        	}else{
        		x = gridX * gridWidth + gridWidth/2 + left;
        	}
        	
        	if (gridY == 0){
        		y = top + offset*2;
        	}else if (gridY == 4){
        		y = height - bottom - offset*2;
        	}else{
        		y = gridY * gridHeight + gridHeight/2 + top;
        	}
        	
        	// The home (kind 0) gets largeRadius.
        	holes[i] = new Chick(cells[i].kind , x, y, offset, (cells[i].kind == 0)? largeRadius: smallRadius);
        }
        

        
		// There are four boundary walls along the margins, each spanning the whole screen, then
		// four per block starting at index 4 + 4*i. Boundary directions point into the play field,
		// for example (1, 0) at the left margin and (0, -1) at the bottom.
		walls = new Wall[blocks.length * 4 + 4];
		walls[0] = new Wall(left, 0, left, height, 1, 0);
		walls[1] = new Wall(width - right, 0,  width - right, height, -1, 0);
		walls[2] = new Wall(0, top, width, top, 0, 1);
		walls[3] = new Wall(0, height - bottom,  width, height - bottom, 0, -1);

		//セルの中に配設されている壁の形を決めてゆく
		for (int i = 0; i < blocks.length; i++){
			int gridX = blocks[i].cell % gridCols;
			int gridY = blocks[i].cell / gridCols;

			//縦配置か横配置かを判定して、壁のオブジェクトを生成して、一定領域の矩形を返す。
	        if (blocks[i].orientation == 0){
	        	// Orientation 0 is a horizontal bar on row gridY's lower edge,
	        	// 2*wallRatio*gridHeight thick and span cells long, inset by insetRatio*gridWidth
	        	// at each end.
	        	walls[i*4+0+4] = new Wall(gridX*gridWidth + left + gridWidth*insetRatio, (gridY+1)*gridHeight + top - gridHeight*wallRatio,  
														  		   (blocks[i].span + gridX)*gridWidth + left - gridWidth*insetRatio, (gridY+1)*gridHeight + top - gridHeight*wallRatio,  
														  		   0, -1);
	        	walls[i*4+1+4] = new Wall(gridX*gridWidth + left + gridWidth*insetRatio, (gridY+1)*gridHeight + top + gridHeight*wallRatio,  
		        		   								   (blocks[i].span + gridX)*gridWidth + left - gridWidth*insetRatio, (gridY+1)*gridHeight + top + gridHeight*wallRatio,  
		        		   								    0, 1);
	        	walls[i*4+2+4] = new Wall(gridX*gridWidth + left + gridWidth*insetRatio, (gridY+1)*gridHeight + top - gridHeight*wallRatio,  
		        		                                        gridX*gridWidth + left + gridWidth*insetRatio, (gridY+1)*gridHeight + top + gridHeight*wallRatio,  
		        		                                        -1, 0);
	        	walls[i*4+3+4] = new Wall((blocks[i].span + gridX)*gridWidth + left - gridWidth*insetRatio, (gridY+1)*gridHeight + top - gridHeight*wallRatio,  
		        		  		                            (gridX + blocks[i].span)*gridWidth + left - gridWidth*insetRatio, (gridY+1)*gridHeight + top + gridHeight*wallRatio,  
		        		            						 1, 0);
	        	// The block rectangle for drawing starts at the top face's left end and is as wide
	        	// as that face.
	        	blocks[i].x = walls[i*4+0+4].x1;
	        	blocks[i].y = walls[i*4+0+4].y1;
	        	blocks[i].width  = walls[i*4+0+4].x2 - walls[i*4+0+4].x1;
	        	blocks[i].height = gridHeight * wallRatio * 2;
	        }else{
	        	// Otherwise it is a vertical bar on column gridX's right edge, inset by
	        	// insetRatio*gridHeight at each end.
	        	walls[i*4+0+4] = new Wall((gridX+1)*gridWidth + left - gridWidth*wallRatio, gridY*gridHeight + top + gridHeight*insetRatio,  
														   		(gridX+1)*gridWidth + left + gridWidth*wallRatio,  gridY*gridHeight + top + gridHeight*insetRatio,  
														   		0, -1);
	        	walls[i*4+1+4] = new Wall((gridX+1)*gridWidth + left - gridWidth*wallRatio, (blocks[i].span + gridY)*gridHeight + top - gridHeight*insetRatio, 
			   						   							(gridX+1)*gridWidth + left + gridWidth*wallRatio, (blocks[i].span + gridY)*gridHeight + top - gridHeight*insetRatio,
			   						   							0, 1);
	        	walls[i*4+2+4] = new Wall((gridX+1)*gridWidth + left - gridWidth*wallRatio, gridY*gridHeight + top + gridHeight*insetRatio, 
	                							(gridX+1)*gridWidth + left - gridWidth*wallRatio,(blocks[i].span + gridY)*gridHeight + top - gridHeight*insetRatio,  
	                							-1, 0);
	        	walls[i*4+3+4] = new Wall((gridX+1)*gridWidth + left + gridWidth*wallRatio, gridY*gridHeight + top + gridHeight*insetRatio,  
	                								  (gridX+1)*gridWidth + left + gridWidth*wallRatio, (gridY + blocks[i].span)*gridHeight + top - gridHeight*insetRatio,  
	                								  1, 0);
	        	// The rectangle starts at the top end of the left side.
	        	blocks[i].x = walls[i*4+2+4].x1;
	        	blocks[i].y = walls[i*4+2+4].y1;
	        	blocks[i].width  = gridWidth * wallRatio * 2;
	        	blocks[i].height =  walls[i*4+2+4].y2 - walls[i*4+2+4].y1;
	        }
		}
		
		
		// vertexデータを更新する
		vertexData = new float[walls.length * 4 + 8 + 16];

		int cnt = 0;
		
		//壁の頂点を設定する
		for (int i= 0; i < walls.length; i++){
			vertexData[cnt++] = walls[i].x1;
			vertexData[cnt++] = walls[i].y1;
			vertexData[cnt++] = walls[i].x2;
			vertexData[cnt++] = walls[i].y2;
		}
		
		//セル境界線を追加する
		for (int i = 0; i < 4; i++){
			vertexData[cnt++] = 0;
			vertexData[cnt++] = top + gridHeight * (i+1);
			vertexData[cnt++] = width;
			vertexData[cnt++] = top + gridHeight * (i+1);
		}
		for (int i = 0; i < 2; i++){
			vertexData[cnt++] = left + gridWidth * (i+1);
			vertexData[cnt++] = 0;
			vertexData[cnt++] = left + gridWidth * (i+1);
			vertexData[cnt++] = height;
		}
		
		
		//ヒヨコの初期リストを作る
		if (!initialized){
			float x = left + gridWidth * (startCell % gridCols);
			float y = top + gridHeight * (startCell / gridCols);
			// The start area runs from the start cell's top-left corner to the end cell's
			// bottom-right corner. For example, start 12 and end 14 cover the whole bottom row, 3
			// cells wide and 1 high.
			float width2  = gridWidth * (endCell % gridCols - startCell % gridCols + 1);
			float height2 = gridHeight * (endCell / gridCols - startCell / gridCols + 1);
			Random rand = new Random(System.currentTimeMillis());
			for (int i = 0; i < chickCount; i++){
				// Each chick gets its own seed from rand and a walking speed of width/20 per
				// second, which is 54 for a 1080-wide screen.
				chicks.add(new Chick2(	x + rand.nextFloat()*width2, 
										y + rand.nextFloat()*height2, 
										ripples,
										holes, 
										walls, 
										rand.nextLong(),
										width/20.0f));  //walking speed relative to canvas
			}
		}
		
		initialized = true;
	}
	
	
	public boolean isInitialized(){
		return initialized;
	}
	
	
	//波紋を追加する
	public boolean addRipple(float x, float y, int originalSize){
		// The max radius is a quarter of originalSize, and the colour index advances after each
		// ripple, wrapping from 6 to 0. Returns false, adding nothing, when ten ripples are
		// already listed.
		if (ripples.size() < maxRipples){
			ripples.add(new Ripple(x, y, (float)originalSize / 4, colorIndex));
			if (colorIndex == colorCount-1){
				colorIndex = 0;
			}else{
				colorIndex++;
			}
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Returns false before the first layout, whatever the counters say.
	 */
	public boolean isOver(){
		// The stage ends after three minutes (180000 ms) or when trapLimit chicks are trapped.
		return initialized && (elapsedTime >= 3*60*1000 || trappedCount >= trapLimit);
	}
}
