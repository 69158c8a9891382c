/*
 * Simulates one chick in the play field, moved forward in milliseconds by update, which the owner
 * calls each frame with the current and previous times. Each call first checks the shared ripple
 * list, which can start a flee away from a ripple's centre. It then checks the hole array, which
 * can start a chase or end the chick. The frame's time is then spent in a state machine: walk,
 * flee and rest each use part of it and return the rest, so one call can pass through several
 * states. Walking and fleeing move in segments against the shared wall array, and rayWallIntersect
 * stops each segment at the nearest wall. getAngle turns the current velocity into a heading for
 * drawing.
 */
package jp.gr.java_conf.yos731asw.StrayChicks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

public class Chick2 implements Serializable{

	//Constants
	private final int maxTimeout = 10000; //whole timeout
	private final int minWalkTime = 5000;  //minimum walk timeout
	private final int fleeDuration = 2000;  //flee timeout
	private final int idleBaseTime = 5000;  //default idol timeout
	/**
	 * A rest lasts this plus 0 to 2000 ms, so 3000 to 5000 ms.
	 */
	private final int restBaseTime = 3000; 


	//reference
	private ArrayList<Ripple> ripples;
	/**
	 * holes, walls and ripples are kept as the references passed in. Stage passes its own ripples
	 * list, so ripples it adds later are checked by update.
	 */
	private Chick[] holes;
	private Wall[] walls;
	private Random random;
	/**
	 * Hole being chased. moveToward sets it, and chaseStep and update read it while state is 3.
	 */
	private Chick target;

	//state variable
	public float posX, posY;
	private float velocityX, velocityY;     //walking speed
	/**
	 * Distances travelled since the current walk, flee or chase began. startIdle, fleeFrom and
	 * moveToward each reset their own one.
	 */
	public float walkedDistance, fleeDistance, chaseDistance;
	/**
	 * Milliseconds left in the current walk leg. walk counts it down, and update starts a rest or
	 * a new leg when it reaches 0.
	 */
	private long idleTimer;
	/**
	 * Milliseconds left in the flee. It is forced to 0 when a wall hit leaves the chick with no
	 * velocity.
	 */
	private long fleeTimer;
	public long restTimer;

	private long seed;       //rand
	private float speed;     //walking speed
	private float minSpeed;  //min. walking speed
	private float maxSpeed;
	private float fleeVelX, fleeVelY;
	private float chaseVelX, chaseVelY;


	public int state;
	/*
	 * 0 : walk state
	 * 1 : flee state
	 * 2 : rest state
	 * 3 : chase state
	 * 4 : fall state
	 * 5 : dead state
	 * -1: not started
	 */

	//コンストラクタ。初期状態では何もしない。
	public Chick2(float posX, float posY, ArrayList<Ripple> ripples, Chick[] holes, Wall[] walls, long seed, float speed){

		this.posX = posX;
		this.posY = posY;

		this.ripples = ripples;
		this.holes   = holes; 
		this.walls   = walls;

		this.seed = seed;
		this.speed = speed;
		// Walking speeds are drawn between speed/2 and speed, and fleeing uses 4×speed. For
		// example, speed 54 gives 27 to 54 for walking and 216 for fleeing, in units per second.
		minSpeed = speed/2;
		maxSpeed = speed*4;

		// Adding the per-chick seed keeps chicks built in the same millisecond from sharing one
		// random sequence.
		random = new Random(System.currentTimeMillis()+this.seed);

		// With -1, the first update that has positive time calls startIdle.
		state = -1;
	}


	//２点間の角度を求める
	private double angleTo(double x1, double y1, double x2, double y2){
		// Returns the heading of (x1,y1) seen from (x2,y2) in degrees, with 0 pointing up the
		// screen and values growing clockwise: right is 90, down 180, left 270. The +450 branch
		// covers moves up and to the left, where atan2 gives -180 to -90; it keeps the result in 0
		// to 360. For example, a move of (-1,-1) gives -135+450 = 315.
		return Math.atan2(y1-y2, x1-x2)* 180 / Math.PI + 
				((x1 >= x2 || y1 >= y2) ? 90 : 450);
	}

	//２点が線分になるレイと線分の交点を求める
	private float rayWallIntersect(float rayPosX, float rayPosY, float rayVelX, float rayVelY, float wallX1, float wallY1, float wallX2, float wallY2){
		// Returns t in 0..1, the fraction of the step vector (rayVelX, rayVelY) at which the ray
		// from the start point crosses the wall segment, or NaN if it does not cross. (lx, ly) is
		// the wall's unit normal, and t is solved from the line equation n·p + c = 0.
		float lx = -(wallY2-wallY1);
		float ly =  (wallX2-wallX1);
		float l = (float)Math.hypot(lx, ly);
		// A zero-length wall leaves the normal at (0,0), so t below is 0 and NaN is returned.
		if (l > 0) l = 1f/l;
		lx *= l; ly *= l;

		float t = lx*rayVelX + ly*rayVelY;
		// The step runs parallel to the wall's line.
		if (t == 0) return Float.NaN;
		t = -(lx*rayPosX + ly*rayPosY + (-wallX1*lx -wallY1*ly))/t;
		// The crossing lies behind the start point or beyond this step.
		if (t < 0 || t > 1) return Float.NaN;

		float cx = rayPosX + rayVelX*t;
		float cy = rayPosY + rayVelY*t;
		// The dot product of the vectors from the crossing to both ends is negative only strictly
		// between the ends, so touching an end point counts as no hit. For example, with wall
		// (0,0)-(10,0), the point (5,0) gives -25 and is a hit, while (10,0) gives 0 and is not.
		if ((cx-wallX1)*(cx-wallX2) + (cy-wallY1)*(cy-wallY2) >= 0)
			return Float.NaN;

		return t;				     
	}


	//歩行状態の時間を1ステップ[ms]進める
	private long walk(long deltaTime){

		// Walks for at most idleTimer ms of deltaTime and returns the unused time, which update
		// spends in the next state. Within that slice it repeats these steps: cast the remaining
		// motion as a ray, find the nearest wall crossing, move there, pick a new direction away
		// from the wall, and carry on with the time left.
		long step;


		//最後の同一方向への散策時間が来たかどうか
		step = (deltaTime >= idleTimer)? idleTimer: deltaTime;
		long remaining = step;

		//現在位置から同一方向に壁に突き当たるまで走行
		boolean nextAngle = false;   //最初だけは無条件で

		//Wallの衝突ごとに計算させたくないが・・
		ArrayList<Wall> intersectedWalls = new ArrayList<Wall>();

		float stepX, stepY;
		float dist, moveX, moveY;

		while (remaining > 0){  //もし同じ方向に向かって突き当たるまでいく
			// Velocity is per second, so the step for remaining ms is velocity*remaining/1000.
			stepX = velocityX*remaining/1000;
			stepY = velocityY*remaining/1000;

			intersectedWalls.clear();

			//iteration for find direction (walls)
			dist = 0;    //紐解くときの確認用

			//全ての壁の線分の交点を求める
			for (Wall wall: walls){
				// A wall is tested only if one of its end points is ahead of the chick on each
				// axis it moves along. A zero velocity component lets every wall pass that axis.
				if ((velocityX > 0 && (wall.x1 >= posX || wall.x2 >= posX)) || 
						(velocityX < 0 && (wall.x1 <= posX || wall.x2 <= posX)) || 
						velocityX == 0){
					if ((velocityY > 0 && (wall.y1 >= posY || wall.y2 >= posY)) || 
							(velocityY < 0 && (wall.y1 <= posY || wall.y2 <= posY)) || 
							velocityY == 0){
						float t = rayWallIntersect(posX, posY, stepX, stepY, wall.x1, wall.y1, wall.x2, wall.y2);
						// After a bounce the chick sits on the wall it hit, which would give t = 0
						// again. nextAngle skips such hits so the new direction can leave that
						// wall.
						if (!Float.isNaN(t) && !(nextAngle && t == 0)){
							//最短の交点のみ見つけたい
							if (intersectedWalls.size() == 0 || t == dist){
								// Add nearest walls
								intersectedWalls.add(wall);
								dist = t;
							}else if (t < dist){
								//Reset for finding nearer intersection
								intersectedWalls.clear();
								intersectedWalls.add(wall);
								dist = t;
							}
						}
					}
				}
			}


			if (intersectedWalls.size() == 0){
				//ぶつからずに最後まで移動
				posX += stepX;
				posY += stepY;		

				//移動距離の加算
				walkedDistance += (float)Math.hypot(stepX, stepY);
				remaining = 0;
			}else{
				//ぶつかる時には、最も近い壁との交点座標
				moveX = stepX * dist;
				moveY = stepY * dist;
				posX += moveX;
				posY += moveY;

				walkedDistance += (float)Math.hypot(moveX, moveY);
				remaining -= (long)(remaining*dist);

				int dx, dy;

				dx = dy = 0;

				//Adjust next walking velocity
				for (Wall wall: intersectedWalls){
					// A non-zero wall direction sets the sign of the next velocity on that axis.
					// When several walls give one, the last in the list wins.
					if (wall.dirX != 0) dx = wall.dirX;
					if (wall.dirY != 0) dy = wall.dirY;
				}

				chooseVelocity(dx, dy);
				nextAngle = true;
			}
		}


		//残り時間を減らす
		idleTimer -= step;

		return deltaTime - step;  //残りステップ時間を返す。
	}


	//wallの法線ベクトルを利用して、次の速度を決める方式
	private void chooseVelocity(int dx, int dy){
		//速度の大きさ一定、方向ランダムにする
		float s = random.nextFloat()*(speed-minSpeed) + minSpeed;  //速さ
		// The speed is uniform in [minSpeed, speed) and the angle in [0, π/2), so both components
		// start non-negative and their signs are set below. For example, dx = 1 and dy = 0 give a
		// rightward velocity with a random vertical sign.
		float a = (float)(random.nextDouble()*Math.PI/2);          //弧度法の角度

		//速度情報を更新する
		velocityX = (float)Math.cos(a)*s;
		velocityY = (float)Math.sin(a)*s;		

		//壁に逃げないようにrandomに
		if (dx == 0){
			velocityX *= (random.nextInt()%2 == 0)? -1: 1;
		}else{
			velocityX *= dx;
		}

		//壁に逃げないようにrandomに
		if (dy == 0){
			velocityY *= (random.nextInt()%2 == 0)? -1: 1;
		}else{
			velocityY *= dy;
		}		
	}


	//移動先の座標を与える
	private void moveToward(Chick hole, float dist){
		// Sets the chase velocity to speed along the unit vector toward the hole, with dist being
		// the distance update just measured. For example, a hole 30 right and 40 down with dist 50
		// and speed 54 gives (32.4, 43.2).
		float deltaX = hole.x - posX;
		float deltaY = hole.y - posY;

		//目標速度の設定
		chaseVelX = speed*deltaX/dist;
		chaseVelY = speed*deltaY/dist;

		target = hole;
		chaseDistance = 0;

		state = 3;	
	}


	//leepの逆ベクトル
	private void fleeFrom(Ripple ripple, float dist){
		// Points the flee velocity away from the ripple centre at maxSpeed, normalised by dist,
		// and starts a 2000 ms flee.
		float deltaX = posX - ripple.centerX;
		float deltaY = posY - ripple.centerY;

		//目標速度の設定
		fleeVelX = maxSpeed*deltaX/dist;
		fleeVelY = maxSpeed*deltaY/dist;

		fleeTimer = fleeDuration;
		fleeDistance = 0;

		state = 1;
	}


	//leep処理
	private long flee(long deltaTime){
		// Works like walk, capped by fleeTimer. The difference is that a wall hit turns the motion
		// into a slide along the wall at full speed instead of a new random direction.
		long step;
		step = (deltaTime >= fleeTimer)? fleeTimer: deltaTime;
		long remaining = step;

		//現在位置から同一方向に壁に突き当たるまで走行
		boolean nextAngle = false;   //最初だけは無条件で
		ArrayList<Wall> intersectedWalls = new ArrayList<Wall>();
		float stepX, stepY;
		float dist, moveX, moveY;

		while (remaining > 0){  //もし同じ方向に向かって突き当たるまでいく
			stepX = fleeVelX*remaining/1000;
			stepY = fleeVelY*remaining/1000;

			intersectedWalls.clear();

			//iteration for find direction (walls)
			dist = 0;    //紐解くときの確認用

			//全ての壁の線分の交点を求める
			for (Wall wall: walls){
				if ((fleeVelX > 0 && (wall.x1 >= posX || wall.x2 >= posX)) || 
						(fleeVelX < 0 && (wall.x1 <= posX || wall.x2 <= posX)) || 
						fleeVelX == 0){
					if ((fleeVelY > 0 && (wall.y1 >= posY || wall.y2 >= posY)) || 
							(fleeVelY < 0 && (wall.y1 <= posY || wall.y2 <= posY)) || 
							fleeVelY == 0){
						float t = rayWallIntersect(posX, posY, stepX, stepY, wall.x1, wall.y1, wall.x2, wall.y2);
						if (!Float.isNaN(t) && !(nextAngle && t == 0)){
							//最短の交点のみ見つけたい
							if (intersectedWalls.size() == 0 || t == dist){
								// Add nearest walls
								intersectedWalls.add(wall);
								dist = t;
							}else if (t < dist){
								//Reset for finding nearer intersection
								intersectedWalls.clear();
								intersectedWalls.add(wall);
								dist = t;
							}
						}
					}
				}
			}


			if (intersectedWalls.size() == 0){
				//ぶつからずに最後まで移動
				posX += stepX;
				posY += stepY;		

				//移動距離の加算
				fleeDistance += (float)Math.hypot(stepX, stepY);
				remaining = 0;
			}else{
				//ぶつかる時には、最も近い壁との交点座標
				moveX = stepX * dist;
				moveY = stepY * dist;
				posX += moveX;
				posY += moveY;

				fleeDistance += (float)Math.hypot(moveX, moveY);
				remaining -= (long)(remaining*dist);

				//Adjust next walking velocity
				for (Wall wall: intersectedWalls){
					// A wall with dirX stops x motion and moves the whole speed to y with its sign
					// kept, so (30, 40) becomes (0, 50). A dirY wall does the same on the other
					// axis. If the other component is already 0, or both kinds are hit at once,
					// the velocity becomes (0, 0).
					if (wall.dirX != 0){
						if (fleeVelY != 0) fleeVelY = (float)Math.hypot(fleeVelX, fleeVelY) * ((fleeVelY > 0)? 1: -1);
						fleeVelX = 0;
					}
					if (wall.dirY != 0){
						if (fleeVelX != 0) fleeVelX = (float)Math.hypot(fleeVelX, fleeVelY) * ((fleeVelX > 0)? 1: -1);
						fleeVelY = 0;
					}
				}
				nextAngle = true;
			}
			//in case diagonal direction and both reach the same wall under high speed.
			if (fleeVelX == 0 && fleeVelY == 0){
				remaining = 0;
			}
		}


		//残り時間を減らす
		if (fleeVelX == 0 && fleeVelY == 0){
			fleeTimer = 0;
		}else{
			fleeTimer -= step;
		}

		return deltaTime - step;  //残りステップ時間を返す。
	}


	//孵化初期から射出して走行
	private void startIdle(){
		// Starts a new walk leg in a random direction, lasting 5000 to 10000 ms, since
		// nextInt(5001) gives 0 to 5000.
		chooseVelocity(0, 0);
		idleTimer = idleBaseTime + random.nextInt(5001);    
		walkedDistance = 0;
		state = 0;	
	}


	//滞在処理
	private long rest(long deltaTime){
		// Uses up to restTimer ms and returns the rest of deltaTime, as walk does.
		long step = (deltaTime >= restTimer)? restTimer: deltaTime;
		restTimer -= step;
		deltaTime -= step;
		return deltaTime;  //残りステップ時間を返す。
	}


	private void startRest(){
		// The rest lasts 3000 to 5000 ms.
		restTimer = restBaseTime + random.nextInt(2001);
		state = 2;   //rest state
	}


	//追いかけてくる
	private boolean chaseStep(long deltaTime){
		//chase time
		float deltaX = chaseVelX * deltaTime / 1000;
		// Moves straight toward the target for the whole deltaTime, with no wall checks. Returns
		// true once the chick is within the hole's fallRadius.
		float deltaY = chaseVelY * deltaTime / 1000;
		// A long frame stops at the hole's centre instead of carrying the chick past it.
		if (Math.hypot(deltaX, deltaY) > Math.hypot(target.x - posX, target.y - posY)){
			deltaX = target.x - posX;
			deltaY = target.y - posY;
		}
		posX += deltaX;
		posY += deltaY;
		chaseDistance += (float)Math.hypot(deltaX, deltaY);
		return (float)Math.hypot(posX - target.x, posY - target.y) <= target.fallRadius;
	}


	/**
	 * Returns the heading for drawing, taken from the current state's velocity. A resting chick
	 * keeps its last walking heading, a chick not yet started faces 180 (down), and falling or
	 * dead ones face 0.
	 */
	public float getAngle(){
		double startX = posX;
		double startY = posY;
		double endX, endY;

		switch (state){
		case 0: //walking.
		case 2: //resting.
			endX = posX + velocityX;
			endY = posY + velocityY;
			break;
		case 1: //fleeing.
			endX = posX + fleeVelX;
			endY = posY + fleeVelY;		
			break;
		case 3: //chasing.
			endX = posX + chaseVelX;
			endY = posY + chaseVelY;
			break;
		case -1: //not started.
			return 180;
		default:
			return 0;  //match to falling/dead state
		}

		// 角度（度）を算出する。
		return (float)angleTo(endX, endY, startX, startY);
	}


	//チックの状態を一定時間数[ms]、更新する。
	public boolean update(long now, long pre){
		float dist;
		// deltaTime is the frame length in ms. If it is zero or negative, the state loop is
		// skipped but the ripple and hole checks still run.
		long deltaTime = now - pre;

		//波紋に入ったかどうかチェック
		for (Ripple ripple : ripples){
			// Each ripple triggers a given chick at most once, because addChick below records it.
			// The square test only screens out chicks outside the ripple's bounding box; the exact
			// distance decides.
			if (ripple.hasChick(this)) continue;

			//leepに含まれるかチェック
			if (posX >= ripple.centerX - ripple.radius && posX <= ripple.centerX + ripple.radius &&
					posY >= ripple.centerY - ripple.radius && posY <= ripple.centerY + ripple.radius){

				dist = (float)Math.hypot(posX - ripple.centerX, posY - ripple.centerY);

				//波紋内にはいったかどうかを判断
				if (dist <= ripple.radius){
					fleeFrom(ripple, dist);
					ripple.addChick(this);
					// Only the first ripple that catches the chick in a frame sets the flee.
					break;
				}
			}
		}


		//穴が近づいたかどうかチェック
		for (Chick hole : holes){

			//歩行中以外は種類0の穴のみ判定
			if (hole.kind != 0 && state != 0) continue;

			//近傍判定
			if (posX >= hole.x - hole.pullRadius && posX <= hole.x + hole.pullRadius &&
					posY >= hole.y - hole.pullRadius && posY <= hole.y + hole.pullRadius){

				// Holes are tested after ripples, so a chick that started fleeing this frame is no
				// longer in state 0 and only kind 0 holes act on it.
				dist = (float)Math.hypot(posX - hole.x, posY - hole.y);

				// Within fallRadius the chick falls (kind 0) or dies at once. Between fallRadius and
				// pullRadius it starts chasing, unless it is already chasing.
				if (dist <= hole.fallRadius)
					state = (hole.kind == 0)? 4: 5;
				else if (dist <= hole.pullRadius && state != 3)
					moveToward(hole, dist);

				// Only the first hole whose square box contains the chick is handled each frame,
				// even if the chick lies outside that hole's circles.
				break;
			}
		}

		//戻り値
		boolean result = false;

		// Each state uses part of deltaTime and may switch state, so one frame can finish a walk
		// leg and spend the time left in a rest. State -1 uses no time and moves straight to
		// walking.
		while (deltaTime > 0){
			switch (state){
			case -1:
				startIdle();
				break;

			case 0:
				deltaTime = walk(deltaTime);

				//同一の歩行状態を繰り返す
				if (idleTimer == 0){
					// One leg in three is followed by a rest; otherwise a fresh walk leg starts.
					if (random.nextInt(3) == 0)
						startRest();
					else
						startIdle();
				}
				break;

			case 1:
				deltaTime = flee(deltaTime);
				
				if (fleeTimer == 0){
					startIdle();
				}
				break;

			case 2:
				deltaTime = rest(deltaTime);

				if (restTimer == 0)
					startIdle();
				break;

			case 3:
				// Chasing uses up the whole frame. Reaching the hole sets the fall or dead state
				// and makes update return true.
				if (chaseStep(deltaTime)){
					state = (target.kind == 0)? 4: 5;
					result = true;
				}
				deltaTime = 0;
				break;

			// Fallen and dead chicks stay put and return true on every later update.
			case 4: //fall
			case 5: //dead
				deltaTime = 0;
				result = true;
				break;
			}

		}

		//ゴール・落下・死を返す。
		return result;
	}
}
