/*
 * Network-driven unit. create binds it to the game_netplayer script session and announces it with
 * command 10005 (carrying its unit id) and command 10010. Each update runs the Actor tick, the
 * mover and the formation. Once more than netTimeout ms have passed since lastTick while no reply
 * is awaited, the unit queues itself with GameWorld.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Character extends Actor {
	public long lastTick;
	public boolean waitingReply;
	public boolean notifyOnChange;
	public boolean spawnedAtLoad;
	public boolean flagged;
	public int priority;

	private Character(int kind, int typeId, int unitId)
	{
		// kind is always 1. The kind argument is not used here.
		super(1, typeId, unitId);
	}

	public static Character create(int typeId,int unitId)
	{
		Character character = new Character(1, typeId, unitId);
		character.session=ScriptSession.findByName("game_netplayer").getVm();
		character.sendCommand(10005, new Integer(unitId));
		character.sendCommand(10010, null);
		character.lastTick=GameUtil.nowMillis();
		return character;
	}
	public final void setSelectedNet(boolean active)
	{
		super.setSelectedNet(active);
		if (GameWorld.player.target == this)
			sendCommand(10100, new Integer(1));
	}
	/**
	 * Mode-2 timers draw before the mover, and the other directly drawn timers after it.
	 */
	public final void paint(Graphics g, int i, int j)
	{
		paintTimers(g, i, j, true);
		mover.paint(g, i, j);
		paintTimers(g, i, j, false);
	}
	public final void update()
	{
		super.update();
		mover.update();
		layoutChildren();
		if(!waitingReply && GameUtil.nowMillis() -lastTick > GameConfig.netTimeout)
		{
			GameWorld.queueActor(this);
		}
	}
	public final boolean isDirectional()
	{
		return true;
	}
}
