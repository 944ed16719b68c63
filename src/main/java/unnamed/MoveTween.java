package unnamed;

/**
 * Moves its owner from one point to another over a timed span, or turns it to face an angle, and
 * sets the matching animation.
 */
public final class MoveTween
{

	public Creature path;
	public int fromX;
	public int fromY;
	public int toX;
	public int toY;
	public int startTime;
	public int endTime;
	public int duration;
	public int distance;
	public boolean pending;
	public int targetX;
	public int targetY;
	public int speed;
	public boolean rotating;
	public int angle;
	public boolean moving;
	public Creature alternate;
	public int offsetA;
	public int offsetB;
	public boolean active;
	public int result[];
	final Actor2 owner;

	public MoveTween(Actor2 actor)
	{
		owner = actor;
		pending = false;
		rotating = false;
		result = new int[2];
	}

	/**
	 * Returns direction and animation state; when the start and end are the same point the timing
	 * fields are left as they were.
	 */
	public final int[] computeStep()
	{
		result[0] = Actor2.getDirection(owner);
		result[1] = Actor2.getAnimState(owner);
		distance = GameUtil.distance(fromX, fromY, toX, toY);
		if (distance > 0)
		{
			startTime = GameClock.getCurrentTime();
			endTime = startTime;
			owner.moveTimer = 0;
			// speed bonus is a percentage on top of the base rate
			if (duration != 0 && Actor2.getSpeedBonus(owner) > -100)
				endTime += (distance * 1000) / ((duration * (100 + Actor2.getSpeedBonus(owner))) / 100);
			GameUtil.directionFromDelta(Actor2.getDirection(owner), Actor2.getAnimState(owner), fromX, fromY, toX, toY, result);
		}
		return result;
	}

	/**
	 * A pending request is turned into a move only once; later calls go through the idle branch.
	 */
	public final void update(boolean state)
	{
		if (pending)
		{
			fromX = Actor2.getX(owner);
			fromY = Actor2.getY(owner);
			toX = targetX;
			toY = targetY;
			duration = speed;
			pending = false;
			moving = true;
			int info[] = computeStep();
			owner.setDirection(info[0]);
			owner.setFacing(info[0]);
			owner.setAnimState(info[1]);
			// Requires alternate to be set whenever a move is pending, unlike the idle branch
			// which checks for null.
			if (!alternate.isDirectional())
				Actor2.setAnimation(owner, offsetA + Actor2.getAnimState(owner));
			else
				Actor2.setAnimation(owner, offsetA + Actor2.getDirection(owner));
		} else
		{
			moving = false;
			if (rotating)
			{
				// face a point at a fixed distance along the angle
				int nx = Actor2.getX(owner) + (int)((long)GameConfig.lookDistance * GameUtil.cosDegrees(angle) / 10000L);
				int ny = Actor2.getY(owner) + (int)((long)GameConfig.lookDistance * GameUtil.sinDegrees(angle) / 10000L);
				GameUtil.directionFromDelta(Actor2.getDirection(owner), Actor2.getAnimState(owner), Actor2.getX(owner), Actor2.getY(owner), nx, ny, result);
				owner.setDirection(result[0]);
				owner.setFacing(result[0]);
				owner.setAnimState(result[1]);
			}
			if (state && alternate != null)
			{
				if (alternate.isDirectional())
					Actor2.setAnimation(owner, offsetB + Actor2.getDirection(owner));
				else
					Actor2.setAnimation(owner, offsetB + Actor2.getAnimState(owner));
			}
		}
	}
}
