package unnamed;

/**
 * Moves its owner from one point to another over a timed span, or turns it to face an angle, and
 * sets the matching animation.
 */
public final class ActorMover
{

	public Actor actor;
	public int startX;
	public int startY;
	public int targetX;
	public int targetY;
	public int startTime;
	public int endTime;
	public int speed;
	public int totalDistance;
	public boolean useMid;
	public int midX;
	public int midY;
	public int midSpeed;
	public boolean faceTarget;
	public int facingAngle;
	public boolean active;
	public Actor target;
	public int layerBase;
	public int layerBaseAlt;
	public boolean animationApplied;
	public int result[];
	final Actor2 owner;

	public ActorMover(Actor2 owner)
	{
		this.owner = owner;
		useMid = false;
		faceTarget = false;
		// computePosition and finishLeg both write into this one array and computePosition returns
		// it, so a caller holding it sees it change on the next call.
		result = new int[2];
	}

	/**
	 * Returns direction and animation state; when the start and end are the same point the timing
	 * fields are left as they were.
	 */
	public final int[] computePosition()
	{
		result[0] = owner.getDirection();
		result[1] = owner.getAnimState();
		// A zero distance leaves result holding the owner's current direction and animation state.
		totalDistance = GameUtil.distance(startX, startY, targetX, targetY);
		if (totalDistance > 0)
		{
			startTime = RequestTask.getCurrentTime();
			// endTime starts at startTime and is pushed out by the travel time in ms. For example,
			// speed 100 with a bonus of 20 gives a rate of 120, so a distance of 240 ends
			// 240*1000/120 = 2000 ms later. A zero speed, or a bonus of -100 or less, leaves
			// endTime at startTime.
			endTime = startTime;
			owner.moveProgress = 0;
			// speed bonus is a percentage on top of the base rate
			if (speed != 0 && owner.getSpeedBonus() > -100)
				endTime += (totalDistance * 1000) / ((speed * (100 + owner.getSpeedBonus())) / 100);
			GameUtil.directionFromDelta(owner.getDirection(), owner.getAnimState(), startX, startY, targetX, targetY, result);
		}
		return result;
	}

	/**
	 * Ends the current leg. A pending second leg (useMid) is started instead, only once; later
	 * calls stop the move and, with playEndAnimation, play the layerBaseAlt animation.
	 */
	public final void finishLeg(boolean playEndAnimation)
	{
		if (useMid)
		{
			startX = owner.getPosX();
			startY = owner.getPosY();
			targetX = midX;
			targetY = midY;
			speed = midSpeed;
			// Cleared before computePosition, so the next finishLeg ends the move instead of
			// starting this leg again.
			useMid = false;
			active = true;
			int info[] = computePosition();
			owner.setDirection(info[0]);
			owner.setFacing(info[0]);
			owner.setAnimState(info[1]);
			// Requires target to be set whenever a move is pending, unlike the idle branch
			// which checks for null.
			if (!target.isDirectional())
				owner.triggerFirstEffect(layerBase + owner.getAnimState());
			else
				owner.triggerFirstEffect(layerBase + owner.getDirection());
		} else
		{
			active = false;
			if (faceTarget)
			{
				// face a point at a fixed distance along the angle
				int lookX = owner.getPosX() + (int)((long)GameConfig.lookDistance * GameUtil.cosDegrees(facingAngle) / 10000L);
				// The long product keeps lookDistance times the trig value, which is scaled by
				// 10000, from overflowing int before the division.
				int lookY = owner.getPosY() + (int)((long)GameConfig.lookDistance * GameUtil.sinDegrees(facingAngle) / 10000L);
				GameUtil.directionFromDelta(owner.getDirection(), owner.getAnimState(), owner.getPosX(), owner.getPosY(), lookX, lookY, result);
				owner.setDirection(result[0]);
				owner.setFacing(result[0]);
				owner.setAnimState(result[1]);
			}
			if (playEndAnimation && target != null)
			{
				if (target.isDirectional())
					owner.triggerFirstEffect(layerBaseAlt + owner.getDirection());
				else
					owner.triggerFirstEffect(layerBaseAlt + owner.getAnimState());
			}
		}
	}
}
