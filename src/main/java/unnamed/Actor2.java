/*
 * Moves and draws one on-map body: it keeps a set of named sprite animations, a position, a
 * direction and a walk speed, plus captions, floating text or image items and shake offsets drawn
 * around it. update() runs once per frame. It moves the body along a leg set up by startMovement
 * through its ActorMover, or straight along its direction with sideways sliding when blocked, then
 * advances every animation, ages floating items and releases one pending item. paint() draws
 * captions, floating items, animations and, for actors of kind 6, an HP/MP bar, in an order chosen
 * by layout[5]. The bounding box is the union of the playing animations' bounds, recomputed lazily
 * after applyEffect sets layoutDirty.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 游戏中的活动实体（精灵），管理特效动画、朝向、移动和状态显示
public final class Actor2
{
    // 特效动画列表，用于渲染精灵的各层效果
    private Vector effects = new Vector();

    // 特效名称到动画的映射表，快速查找特效
    private Hashtable effectsByName = new Hashtable();

    // 精灵在游戏世界中的X坐标，初始值为屏幕外
    private int posX = -1000;

    // 精灵在游戏世界中的Y坐标
    private int posY;

    // 精灵的朝向方向，影响特效动画的播放方向
    private byte direction;

    // 动画状态值
    private byte animState;

    // 精灵的朝向
    private byte facing;

    // 基础属性值（用于计算每帧移动量）
    private short baseSpeed;

    // 属性加成值（百分比）
    private short speedBonus;
    private boolean active;              // 精灵是否处于活动状态
    private boolean visible;             // 精灵是否可见
    private boolean animated;            // 是否执行每帧更新
    private boolean autoAttack;          // 移动时是否进行碰撞检测
    // 精灵包围盒：[x, y, 宽, 高]
    private int[] bounds = new int[4];
    // 标签文本列表，每项为 [文本字符串, 文本颜色, 图标对象, 帧索引数组]
    private Vector captions = new Vector();
    // 布局配置：[锚点模式, 行间距, 描边模式, 水平偏移, 垂直偏移, 绘制模式]
    private int[] layout = new int[6];
    private boolean showCaptions;        // 是否显示标签
    // 标签显示区域高度
    private int captionHeight;

    // 正在显示的飞出文字/图片列表
    private Vector missiles = new Vector();

    // 待发射文字/图片队列，每项为 [RenderItem实例, 剩余延迟]
    private Vector pendingMissiles = new Vector();

    // 绘制偏移效果队列，每项为 [方向, 帧数, 幅度, 当前帧]
    private Vector tickEffects = new Vector();

    /**
     * Slot number stored by setMapSlot; -1 until it is set.
     */
    private int mapSlot = -1;

    /**
     * Map id stored by setMapId; -1 until it is set.
     */
    private int mapId = -1;

    // 本帧移动步长（像素）
    private int walkStep;

    // 移动步长的小数部分累计（百分之一像素）
    private int walkStepFraction;

    // 是否有特效仍在播放
    private boolean busy;

    // 飞行移动进度累计（用于按比例分配飞行距离）
    public int moveProgress;

    // 特效变化后需重新计算包围盒
    private boolean layoutDirty = false;

    // 缓存的世界坐标碰撞盒 [x, y, 宽, 高]
    private int[] worldBounds = new int[4];

    // 标签计时器ID，-1表示无计时器
    private int timerId = -1;

    // 临时标签文本行，null 表示无
    private String[] captionLines = null;

    // 血条宽度
    private static int hpBarWidth  = 20;

    // 血条高度
    private static int hpBarHeight = 3;

    // 血条全局设置：-1 未读取, 1 不绘制
    private static int hpBarFlag   = -1;

    // 血条状态：-1 未检查, 0 不显示, 1 显示
    private int barState = -1;

    // 精灵移动控制器，管理移动状态机
    public ActorMover mover;

    public final int getMapId() {
        return mapId;
    }

    public final void setMapId(int value) {
        mapId = value;
    }

    /**
     * The mover is bound to this body and given the actor. paint, update and startMovement read
     * mover.actor without a null check, so the actor passed here must not be null.
     */
    public Actor2(Actor actor) {
        mover = new ActorMover(this);
        mover.actor = actor;
    }

    public final byte getDirection() {
        return direction;
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    public final int getBaseSpeed() {
        return baseSpeed;
    }

    public final void setBaseSpeed(int value) {
        // The value is cast to short, so inputs outside the short range wrap around.
        baseSpeed = (short) value;
    }

    public final int getSpeedBonus() {
        return speedBonus;
    }

    public final void setSpeedBonus(int value) {
        speedBonus = (short) value;
    }

    public final void setShowCaptions(boolean show) {
        showCaptions = show;
    }

    // 根据特效名称查找特效动画
    public final SpriteAnimation getEffect(String key) {
        return (SpriteAnimation) effectsByName.get(key);
    }

    // 添加特效动画到列表，防止重复添加（以名称为唯一标识）
    public final void addEffect(SpriteAnimation effect) {
        // A name already present is ignored silently, so the list and the table always hold the
        // same set of effects.
        if (!effectsByName.containsKey(effect.getName())) {
            effects.addElement(effect);
            effectsByName.put(effect.getName(), effect);
        }
    }

    // 移除指定名称的特效动画
    public final void removeEffect(String key) {
        // The table entry is dropped first, then the first list entry with that name; an unknown
        // name leaves both unchanged.
        effectsByName.remove(key);
        int size = effects.size();
        int index = -1;
        for (int i = 0; i < size; i++) {
            SpriteAnimation e = (SpriteAnimation) effects.elementAt(i);
            if (e.getName().equals(key)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            effects.removeElementAt(index);
        }
    }

    // 返回所有已注册的特效名称列表
    public final Vector getEffectNames() {
        // Names come in the Hashtable's enumeration order, which need not match the drawing order
        // of the effects list.
        Vector result = new Vector();
        Enumeration names = effectsByName.keys();
        while (names.hasMoreElements()) {
            result.addElement(names.nextElement());
        }
        return result;
    }

    // 查询指定特效是否为多帧动画，不存在时返回 false
    public final boolean hasActiveEffect(String key) {
        SpriteAnimation effect = (SpriteAnimation) effectsByName.get(key);
        if (effect != null)
            return effect.isMultiFrame();
        return false;
    }

    // 查找第一个正在播放但尚未标记出发的特效
    public final SpriteAnimation findReadyEffect() {
        // The list is scanned in drawing order, so after sortEffects the lowest-pivot match is
        // returned; null means no effect qualifies.
        SpriteAnimation result = null;
        for (int i = 0; i < effects.size(); i++) {
            SpriteAnimation e = (SpriteAnimation) effects.elementAt(i);
            if (e.isPlaying() && !e.isStarted()) {
                result = e;
                break;
            }
        }
        return result;
    }

    // 激活指定特效（开始播放）
    public final void enableEffect(String key) {
        SpriteAnimation effect = (SpriteAnimation) effectsByName.get(key);
        if (effect != null)
            effect.setPlaying(true);
    }

    // 停用指定特效（停止播放）
    public final void disableEffect(String key) {
        SpriteAnimation effect = (SpriteAnimation) effectsByName.get(key);
        if (effect != null)
            effect.setPlaying(false);
    }

    // 标记指定特效为已出发
    public final void startEffect(String key) {
        SpriteAnimation effect = (SpriteAnimation) effectsByName.get(key);
        if (effect != null)
            effect.markStarted(true);
    }

    // 设置指定特效的播放步长
    public final void setEffectLevel(String key, int value) {
        SpriteAnimation effect = (SpriteAnimation) effectsByName.get(key);
        if (effect != null)
            effect.setPaintMode(value);
    }

    /**
     * Exchange sort: iVal always holds the current element at index i, so each later comparison is
     * made against the smallest value found so far. For pivots [3,1,2], pass one gives [1,3,2] and
     * pass two gives [1,2,3]. The resulting order is the drawing order in paint, so effects later
     * in the list are painted on top.
     */
    public final void sortEffects() {
        // 按 pivot 值升序排序特效
        int size = effects.size();
        for (int i = 0; i < size - 1; i++) {
            SpriteAnimation iVal = (SpriteAnimation) effects.elementAt(i);
            for (int j = i + 1; j < size; j++) {
                SpriteAnimation jVal = (SpriteAnimation) effects.elementAt(j);
                if (iVal.getPivot() > jVal.getPivot()) {
                    effects.setElementAt(iVal, j);
                    effects.setElementAt(jVal, i);
                    iVal = jVal;
                }
            }
        }
    }

    // 检查指定名称的特效是否存在
    public final boolean containsEffect(String key) {
        // True for any registered effect, whether or not it is playing.
        return (effectsByName.get(key) != null);
    }

    // 让指定或全部特效播放一个动作
    public final void applyEffect(String key, int action, int startFrame, int loopCount, Object target, boolean playAll) {
        // With playAll the key is ignored and every effect receives the action. target is cast to
        // Actor, so any other non-null object throws ClassCastException.
        if (playAll) {
            int size2 = effects.size();
            for (int i = 0; i < size2; i++) {
                SpriteAnimation e = (SpriteAnimation) effects.elementAt(i);
                e.play(action, startFrame, loopCount, (Actor) target);
            }
        } else {
            SpriteAnimation e = (SpriteAnimation) effectsByName.get(key);
            if (e != null)
                e.play(action, startFrame, loopCount, (Actor) target);
        }
        // The flag is set even when the key matched nothing; the next bounds query then recomputes
        // bounds from the playing effects.
        layoutDirty = true;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    // 获取绘制所需的状态数组 [方向, X, Y]
    public final int[] getDrawState(int xJitter) {
        if (layoutDirty)
            recalcBounds();
        GameUtil.stepBackward((byte) 0, direction, bounds[2]);
        GameUtil.stepBackward((byte) 1, direction, bounds[3]);
        // A new array is allocated on every call.
        return new int[]{direction, posX, posY};
    }

    public final void setDirection(int value) {
        direction = (byte) value;
    }

    public final int getFacing() {
        return facing;
    }

    public final void setFacing(int value) {
        facing = (byte) value;
    }

    public final int getAnimState() {
        return animState;
    }

    public final void setAnimState(int value) {
        animState = (byte) value;
    }

    public final void setActive(boolean value) {
        active = value;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setVisible(boolean value) {
        visible = value;
    }

    public final void setAnimated(boolean value) {
        animated = value;
    }

    public final void setAutoAttack(boolean value) {
        autoAttack = value;
    }

    /**
     * The array is stored, not copied, so later changes by the caller alter drawing. It needs at
     * least six entries, because paint reads layout[5] and drawCaptions reads layout[0] to
     * layout[4].
     */
    public final void setLayout(int[] lay) {
        layout = lay;
    }

    // 向标签列表追加一条文本+图标的标签项
    public final void addCaption(String text, int color, Sprite icon, int[] stats) {
        // The colour is boxed for storage. When icon is non-null, stats must be non-null:
        // drawCaptions loops over it, reading an overlay frame from the high 16 bits of each entry
        // and the main frame from the low 16 bits.
        captions.addElement(new Object[]{text, new Integer(color), icon, stats});
    }

    // 清空所有标签
    public final void clearCaptions() {
        captions.removeAllElements();
    }

    // 返回标签区域的总高度（未显示时为0）
    public final int getCaptionHeight() {
        // drawCaptions rewrites this value during each paint, so it reflects the last frame drawn.
        return captionHeight;
    }

    // 为指定名称的特效设置f1-f4参数
    public final void setEffectStats(String key, int f1, int f2, int f3, int f4) {
        new SpriteAnimation(key);
        // An unknown key is ignored.
        SpriteAnimation effect = (SpriteAnimation) effectsByName.get(key);
        if (effect != null)
            effect.setFrameOverride(f1, f2, f3, f4);
    }

    // 向指定名称的特效添加图层
    public final void setEffectText(String key, String frames) {
        SpriteAnimation effect = (SpriteAnimation) effectsByName.get(key);
        if (effect != null)
            effect.addLayer(frames);
    }

    // 添加一条飞出文字/图片（基本版本，参数较少）
    public final void addMissile(byte type, String text, int number, int colorIdx, int riseHeight, int lifetime, int layer, int delay) {
        RenderItem item = new RenderItem();
        // Kind 0 carries a number; every other kind carries text.
        item.kind = type;
        if (item.kind == 0)
            item.number = number;
        else
            item.text = text;
        item.colorIndex = colorIdx;
        item.riseHeight = riseHeight;
        item.lifetime = lifetime;
        item.layer = layer;
        // This per-item delay is separate from the queue delay that registerMissile adds; update
        // counts it down before the item starts ageing.
        item.delay = delay;
        registerMissile(item);
    }

    // 添加一条飞出文字/图片（动画版本，用于浮动数字效果）
    public final void addAnimatedMissile(byte type, String text, int number, int colorIdx, int driftX, int riseTicks, int riseStep, int holdTicks, int lateRiseTicks, int lateRiseStep, int layer, int delay) {
        RenderItem item = new RenderItem();
        item.kind = type;
        if (item.kind == 0)
            item.number = number;
        else
            item.text = text;
        item.driftX = driftX;
        item.colorIndex = colorIdx;
        item.riseTicks = riseTicks;
        item.riseStep = riseStep;
        item.holdTicks = holdTicks;
        item.lateRiseStep = lateRiseStep;
        item.layer = layer;
        // phased sends the item down the three-phase path in drawMissiles instead of the
        // percentage path. lateRiseTicks is not stored on the item and only lengthens its life:
        // riseTicks 5, holdTicks 10 and lateRiseTicks 5 give a lifetime of 20.
        item.phased = true;
        // The animation lasts for the rise, hold and late rise phases together, so lifetime marks
        // the end of its life.
        item.lifetime = riseTicks + lateRiseTicks + holdTicks;
        item.delay = delay;
        registerMissile(item);
    }

    // 若尚未存在，将飞出项加入待发队列
    private void registerMissile(RenderItem item) {
        // An item is dropped if RenderItem.equals matches it against any live item or any pending
        // item, so the same floating text cannot be queued twice.
        int duplicate = 0;
        int s = missiles.size();
        for (int i = 0; i < s; i++) {
            RenderItem m = (RenderItem) missiles.elementAt(i);
            if (m.equals(item)) {
                duplicate = 1;
                break;
            }
        }
        int size = pendingMissiles.size();
        for (int i = 0; i < size; i++) {
            Object[] pending = (Object[]) pendingMissiles.elementAt(i);
            RenderItem m = (RenderItem) pending[0];
            if (m.equals(item)) {
                duplicate = 1;
                break;
            }
        }
        if (duplicate == 0) {
            // Each pending entry starts its countdown at GameConfig.missileDelay. update counts
            // down only the head of the queue, so queued items appear one after another.
            pendingMissiles.addElement(new Object[]{item, new Integer(GameConfig.missileDelay)});
        }
    }

    // 向精灵设置临时标签文本（带超时计时器）
    public final void setCaption(String text, int timeout) {
        // Text is split at newlines into lines. Any earlier timer is removed so that only the
        // newest caption's timeout counts; update clears the lines once TimedCache reports no time
        // left.
        captionLines = GameUtil.split(text, '\n');
        if (timerId != -1)
            TimedCache.remove(timerId);
        timerId = TimedCache.add(timeout);
    }

    // 添加一项绘制偏移效果 [方向, 帧数, 幅度]
    public final void addTickEffect(int direction, int frames, int amplitude) {
        // entry[3] is the frame counter. paint plays only the first queued entry, advancing it one
        // frame per paint and removing it once the counter reaches entry[1], so queued shakes run
        // in turn and an entry with 0 or 1 frames lasts for a single paint.
        int[] entry = new int[4];
        entry[0] = direction;
        entry[1] = frames;
        entry[2] = amplitude;
        entry[3] = 0;
        tickEffects.addElement(entry);
    }

    // 渲染标签文字及图标
    private void drawCaptions(Graphics g, int ox, int oy, boolean queued, boolean front) {
        if (showCaptions) {
            if (layoutDirty)
                recalcBounds();
            // Captions are laid out from the body's origin, which is unshaken; in paint only the
            // effects use the shaken position.
            int count = captions.size();
            int drawX = ox;
            int drawY = oy;
            // Anchor modes other than 0, 1 and 2 leave the captions at the body's origin.
            switch (layout[0]) {
            default:
                break;
            case 0: // 居中在精灵上方
                // Centres the text over the box: with ox 100, bounds x -10, width 20 and layout[3]
                // 0, drawX = 100 + 10 - 10 = 100.
                drawX = (ox + bounds[2] / 2) + bounds[0] + layout[3];
                drawY = (oy + bounds[1]) + layout[4];
                break;
            case 1: // 相对原点
                drawX = ox + layout[3];
                drawY = oy + layout[4];
                break;
            case 2: // 原点水平，精灵上方
                drawX = ox + layout[3];
                drawY = (oy + bounds[1]) + layout[4];
                break;
            }
            for (int i = 0; i < count; i++) {
                Object[] obj = (Object[]) captions.elementAt(i);
                String text = (String) obj[0];
                int color = ((Integer) obj[1]).intValue();
                Sprite icon = (Sprite) obj[2];
                int[] statIndices = (int[]) obj[3];
                // Each line is centred horizontally on drawX.
                int textX = drawX - (RequestTask.font.stringWidth(text) >> 1);
                int lineHeight = RequestTask.fontHeight;
                if (icon != null) {
                    // Icons are placed leftwards from the text start: each frame's width is
                    // subtracted, so the icons stack right to left. lineHeight ends as the larger
                    // of the font height and the last icon's frame height.
                    for (int j = 0; j < statIndices.length; j++) {
                        int upIdx = statIndices[j] >> 16;
                        int animIdx = statIndices[j] & 0xffff;
                        textX -= icon.getFrameWidth(animIdx);
                        lineHeight = Math.max(RequestTask.fontHeight, icon.getFrameHeight(animIdx));
                        if (queued) {
                            // Because >> is arithmetic, a negative packed entry yields a negative
                            // upIdx, and then no overlay frame is drawn.
                            if (upIdx >= 0)
                                GameWorld.renderer.addImage(icon, upIdx, textX, drawY - lineHeight / 2, Graphics.VCENTER | Graphics.LEFT, front);
                            GameWorld.renderer.addImage(icon, animIdx, textX, drawY - lineHeight / 2, Graphics.VCENTER | Graphics.LEFT, front);
                        } else {
                            if (upIdx >= 0)
                                icon.drawTransformedAnchored(g, upIdx, textX, drawY - lineHeight / 2, 0, Graphics.VCENTER | Graphics.LEFT);
                            icon.drawTransformedAnchored(g, animIdx, textX, drawY - lineHeight / 2, 0, Graphics.VCENTER | Graphics.LEFT);
                        }
                    }
                    // The text start is reset, so the text stays centred whatever icons were drawn
                    // beside it.
                    textX = drawX - (RequestTask.font.stringWidth(text) >> 1);
                }
                // Outline modes other than 0 and 1 skip the text; any icons on that line are still
                // drawn.
                switch (layout[2]) {
                default:
                    break;
                case 0: // 带描边
                    if (queued)
                        GameWorld.renderer.addText(text, textX, drawY, color, 0, Graphics.BOTTOM | Graphics.LEFT, true, front);
                    else
                        GameUtil.drawOutlinedString(g, text, textX, drawY, color, 0, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 1: // 无描边
                    if (queued)
                        GameWorld.renderer.addText(text, textX, drawY, color, 0, Graphics.BOTTOM | Graphics.LEFT, false, front);
                    else {
                        g.setColor(color);
                        GameUtil.drawText(g, text, textX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    break;
                }
                // Lines stack upward: each next caption sits lineHeight plus layout[1] pixels
                // above the previous one.
                drawY -= (lineHeight + layout[1]);
            }
            // Measured from the top of the bounds to the last drawY, trailing spacing included.
            // With two lines, font height 12, layout[1] 2 and layout[4] 0 in mode 0, this gives
            // 28.
            captionHeight = oy + bounds[1] - drawY;
        } else {
            captionHeight = 0;
        }
    }

    // 渲染飞出文字/图片
    private void drawMissiles(Graphics g, int ox, int oy, boolean firstPass) {
        // A survivor list replaces missiles, so items skipped in this pass are kept for the other
        // pass or for later frames.
        int count = missiles.size();
        Vector survivors = new Vector();
        for (int i = 0; i < count; i++) {
            RenderItem anim = (RenderItem) missiles.elementAt(i);
            int drawX = ox;
            int drawY = oy;
            if (anim.delay > 0) {
                survivors.addElement(anim);
            } else if (firstPass ? anim.layer != 2 : anim.layer == 2) {
                survivors.addElement(anim);
            } else {
                // Layers 0 and 3 are never drawn directly; they are handed to the renderer at the
                // body's origin, during the second pass.
                if (anim.layer == 0) {
                    GameWorld.renderer.addIcon(anim, drawX, drawY);
                } else if (anim.layer == 3) {
                    GameWorld.renderer.addIcon(anim, drawX, drawY);
                } else if (anim.phased) {
                    // Phased items move in three phases: they rise diagonally for the first
                    // riseTicks ticks, hold for holdTicks ticks, then rise further at lateRiseStep
                    // pixels per tick.
                    if (anim.age <= anim.riseTicks)
                        anim.draw(g, drawX + anim.riseStep * anim.age * anim.driftX, drawY - anim.riseStep * anim.age, anim.number, 0, 0, 0);
                    else if (anim.age - anim.riseTicks < anim.holdTicks)
                        anim.draw(g, drawX + anim.riseStep * anim.riseTicks * anim.driftX, drawY - anim.riseStep * anim.riseTicks, anim.number, 0, 0, 0);
                    else
                        anim.draw(g, drawX + anim.riseStep * anim.riseTicks * anim.driftX, (drawY - anim.riseStep * anim.riseTicks) - anim.lateRiseStep * ((anim.age - anim.riseTicks) - anim.holdTicks), anim.number, 0, 0, 0);
                } else {
                    // A plain item's progress is passed as a percentage of its life,
                    // age*100/lifetime; lifetime must not be zero.
                    anim.draw(g, drawX, drawY, anim.number, anim.riseHeight, (anim.age * 100) / anim.lifetime, anim.age);
                }
                // Items in this branch survive only until age reaches lifetime.
                if (anim.age < anim.lifetime)
                    survivors.addElement(anim);
            }
        }
        missiles = survivors;
    }

    public final void paint(Graphics g, int ox, int oy)
    {
        if (!visible)
            return;
        // ox and oy arrive as the camera origin and are turned into the body's position relative
        // to the screen.
        ox = posX - ox;
        oy = posY - oy;
        // Only the effects are drawn at dx and dy; captions, floating items and the bar use the
        // unshaken position.
        int dx = ox;
        int dy = oy;
        int count = tickEffects.size();
        if (count > 0)
        {
            int[] offset = (int[]) tickEffects.firstElement();
            // The shake offset for the current frame is scaled by the entry's amplitude.
            dx += GameUtil.shakeOffset((byte) 0, offset[0], offset[3]) * offset[2];
            dy += GameUtil.shakeOffset((byte) 1, offset[0], offset[3]) * offset[2];
            offset[3]++;
            if (offset[3] >= offset[1])
                tickEffects.removeElementAt(0);
        }
        // layout[5] chooses the draw order: with 2, captions go under the effects; with 1, they go
        // above and are drawn directly; with 0 or other values, they are queued to the renderer,
        // and with values other than 0, 1 or 2 into its front overlay.
        if (layout[5] == 2)
            drawCaptions(g, ox, oy, false, false);
        // The first pass draws only the items with layer 2; the second pass
        // after the effects draws the rest, and items still inside their delay are skipped
        // in both passes.
        drawMissiles(g, ox, oy, true);
        // Effects are drawn in list order, so later entries are painted over earlier ones.
        int count2 = effects.size();
        for (int i = 0; i < count2; i++)
        {
            SpriteAnimation effect = (SpriteAnimation) effects.elementAt(i);
            effect.draw(g, dx, dy);
        }
        if (layout[5] == 1)
            drawCaptions(g, ox, oy, false, false);
        else
        {
            if (layout[5] == 0)
                drawCaptions(g, ox, oy, true, false);
            else
                drawCaptions(g, ox, oy, true, true);
        }
        drawMissiles(g, ox, oy, false);
        if (captionLines != null)
        {
            if (layoutDirty)
            {
                recalcBounds();
            }
            // The timed caption is placed above the box height and above one font line for each
            // stored caption.
            GameWorld.renderer.addMenu(captionLines, ox, oy - bounds[3] - captions.size() * RequestTask.fontHeight, true);
        }
        Actor actor = mover.actor;
        // Only actors of kind 6 get the HP/MP bar.
        if (actor.kind == 6)
        {
            // The global setting is read once and cached in a static field that all instances
            // share.
            if (hpBarFlag == -1)
                hpBarFlag = GameUtil.getGlobalInt("NEED_DRAW_HP_MP_2011");
            if (hpBarFlag != 1)
            {
                // The bag lookup result is cached per body. If the bag is missing, paint returns
                // without caching, so the lookup is repeated on the next paint.
                if (barState == -1)
                {
                    OrderedMap bag = (OrderedMap) GameWorld.instance.get("vmDataAttendantBag");
                    if (bag == null)
                    {
                        return;
                    }
                    // The bag is keyed by the actor's typeId, boxed as an Integer.
                    if (bag.get(new Integer(actor.typeId)) == null)
                    {
                        barState = 0;
                    }
                    else
                    {
                        barState = 1;
                    }
                }
                if (barState != 0)
                {
                    // On screens at least 480 wide, the shared static bar size is enlarged to 40
                    // by 5 for every instance.
                    if (GameConfig.screenWidth >= 480)
                    {
                        hpBarWidth = 40;
                        hpBarHeight = 5;
                    }
                    if (layoutDirty)
                    {
                        recalcBounds();
                    }
                    int drawX = ox - (hpBarWidth >> 1);
                    // The bar sits two font heights above the top of the bounds, shifted by
                    // layout[4].
                    int drawY = bounds[1] + oy + layout[4] - (RequestTask.fontHeight << 1);
                    int barWidth = hpBarWidth;
                    g.setColor(16777215);
                    g.fillRect(drawX, drawY, hpBarWidth, hpBarHeight);
                    g.setColor(2236962);
                    g.drawRect(drawX, drawY, hpBarWidth, hpBarHeight);
                    if (actor.maxHp != 0)
                    {
                        g.setColor(16726297);
                        // The fill is proportional: hp 30 of maxHp 120 on a 20-pixel bar fills 5
                        // pixels.
                        g.fillRect(drawX, drawY, actor.hp * barWidth / actor.maxHp, hpBarHeight);
                    }
                    g.setColor(2236962);
                    g.drawRect(drawX, drawY, hpBarWidth, hpBarHeight);
                    g.setColor(16777215);
                    // The MP bar sits hpBarHeight plus 2 pixels below the HP bar.
                    g.fillRect(drawX, drawY + hpBarHeight + 2, hpBarWidth, hpBarHeight);
                    g.setColor(0);
                    g.drawRect(drawX, drawY + hpBarHeight + 2, hpBarWidth, hpBarHeight);
                    if (actor.maxMp != 0)
                    {
                        g.setColor(1875199);
                        g.fillRect(drawX, drawY + hpBarHeight + 2, actor.mp * barWidth / actor.maxMp, hpBarHeight);
                    }
                    g.setColor(0);
                    g.drawRect(drawX, drawY + hpBarHeight + 2, hpBarWidth, hpBarHeight);
                }
            }
        }
    }

    public final void update()
    {
        // Movement runs only for an animated body that is active itself or has an active mover
        // leg. Animations and floating items below advance on every call.
        if (animated && (active || mover.active))
        {
            if (mover.active)
            {
                // Actors of kind 0 are moved by walk step rather than by elapsed time, so their
                // step must be accumulated first.
                if (mover.actor.kind == 0)
                {
                    accumulateWalkStep();
                }
                if (mover.actor.kind == 0)
                {
                    // A dead actor snaps to the leg's target, and then finishLeg is called.
                    if (mover.actor.dead)
                    {
                        posX = mover.targetX;
                        posY = mover.targetY;
                        mover.finishLeg(true);
                    }
                    else
                    {
                        // 按累计移动进度在起点和终点之间插值
                        int deltaX = mover.targetX - mover.startX;
                        int deltaY = mover.targetY - mover.startY;
                        // In this mode the progress is driven by this body's own per-frame walk
                        // step, not by time; moveProgress is clamped so the sprite never
                        // overshoots the target.
                        moveProgress += walkStep;
                        // moveProgress grows by the walk step each frame: with a step of 6 and
                        // totalDistance 50, progress reaches 54 after nine frames and is clamped
                        // to 50.
                        int progress = moveProgress;
                        if (progress > mover.totalDistance)
                        {
                            progress = mover.totalDistance;
                        }
                        int x;
                        int y;
                        if (mover.totalDistance == 0)
                        {
                            x = mover.targetX;
                            y = mover.targetY;
                        }
                        else
                        {
                            // Linear interpolation: from (0,0) to (30,40) with totalDistance 50
                            // and progress 25, the result is (15,20).
                            x = mover.startX + progress * deltaX / mover.totalDistance;
                            y = mover.startY + progress * deltaY / mover.totalDistance;
                        }
                        posX = x;
                        posY = y;
                        // The direction is recomputed each frame only until an animation has been
                        // applied; triggerFirstEffect then sets animationApplied, which fixes the
                        // pose for the rest of the leg.
                        if (!mover.animationApplied)
                        {
                            GameUtil.directionFromDelta(direction, animState, posX, posY,
                                    mover.targetX, mover.targetY, mover.result);
                            direction = (byte) mover.result[0];
                            facing = (byte) mover.result[0];
                            animState = (byte) mover.result[1];
                            // Kind 0 always picks the animation from the direction.
                            triggerFirstEffect(mover.layerBase + direction);
                        }
                    }
                }
                else if (RequestTask.getCurrentTime() <= mover.endTime && !mover.actor.dead)
                {
                    // Once the body stands on the target, interpolation is skipped until endTime
                    // passes.
                    if (posX != mover.targetX || posY != mover.targetY)
                    {
                        // 按已过时间和速度在起点和终点之间插值
                        int elapsed = RequestTask.getCurrentTime() - mover.startTime;
                        int deltaX = mover.targetX - mover.startX;
                        int deltaY = mover.targetY - mover.startY;
                        // Speed is in pixels per second, raised by the speed bonus percentage as
                        // in computePosition's end time, and time is in milliseconds; for
                        // example, 500 ms at 120 px/s gives a progress of 60 pixels.
                        int progress = elapsed * (mover.speed * (100 + speedBonus) / 100) / 1000;
                        int x;
                        int y;
                        if (mover.totalDistance == 0)
                        {
                            x = mover.targetX;
                            y = mover.targetY;
                        }
                        else
                        {
                            x = mover.startX + progress * deltaX / mover.totalDistance;
                            y = mover.startY + progress * deltaY / mover.totalDistance;
                        }
                        posX = x;
                        posY = y;
                        if (!mover.animationApplied)
                        {
                            GameUtil.directionFromDelta(direction, animState, posX, posY,
                                    mover.targetX, mover.targetY, mover.result);
                            direction = (byte) mover.result[0];
                            facing = (byte) mover.result[0];
                            animState = (byte) mover.result[1];
                            if (mover.target.isDirectional())
                            {
                                triggerFirstEffect(mover.layerBase + direction);
                            }
                            else
                            {
                                triggerFirstEffect(mover.layerBase + animState);
                            }
                        }
                    }
                }
                else
                {
                    posX = mover.targetX;
                    posY = mover.targetY;
                    mover.finishLeg(true);
                }
            }
            else
            {
                // Free movement: the body moves along its own direction by the accumulated walk
                // step.
                accumulateWalkStep();
                int[] box = new int[4];
                if (autoAttack)
                {
                    // The default hit box is 8 pixels wide and 4 pixels high, centred on the
                    // body's position.
                    int[] hit = getHitBox(box, false);
                    int hitX = hit[0];
                    int hitY = hit[1];
                    int hitW = hit[2];
                    int hitH = hit[3];
                    // Checks how much of the walk step is free straight ahead; a return value of 0
                    // means fully blocked, and any other value is the distance the sprite may
                    // move.
                    int allowed = GameWorld.resolveMovement(GameUtil.stepForward((byte) 0, direction, walkStep) + hitX,
                            GameUtil.stepForward((byte) 1, direction, walkStep) + hitY, hitW, hitH, direction, walkStep, hitX, hitY);
                    if (allowed == 0)
                    {
                        // 正前方受阻时尝试向两侧滑动
                        for (int step = 1; step <= GameConfig.maxSteps; step += GameConfig.stepIncrement)
                        {
                            byte sideA = direction;
                            byte sideB = direction;
                            int distance = walkStep * step;
                            switch (direction)
                            {
                            case 0:
                            case 3:
                                sideA = 2;
                                break;
                            case 1:
                            case 2:
                                sideA = 3;
                                break;
                            default:
                                break;
                            }
                            int freeA = GameWorld.resolveMovement(GameUtil.stepForward((byte) 0, sideA, distance) + hitX,
                                    GameUtil.stepForward((byte) 1, sideA, distance) + hitY, hitW, hitH, sideA, distance, hitX, hitY);
                            switch (direction)
                            {
                            case 0:
                            case 3:
                                sideB = 1;
                                break;
                            case 1:
                            case 2:
                                sideB = 0;
                                break;
                            default:
                                break;
                            }
                            int freeB = GameWorld.resolveMovement(GameUtil.stepForward((byte) 0, sideB, distance) + hitX,
                                    GameUtil.stepForward((byte) 1, sideB, distance) + hitY, hitW, hitH, sideB, distance, hitX, hitY);
                            // The side with more free room wins, and the body moves at most half a
                            // walk step that way. With a walk step of 6, freeA 10 and freeB 0, it
                            // moves 3 pixels toward sideA.
                            if (freeA != freeB)
                            {
                                if (freeA > freeB)
                                {
                                    moveBy(sideA, Math.min(freeA, walkStep >> 1));
                                    break;
                                }
                                moveBy(sideB, Math.min(freeB, walkStep >> 1));
                                break;
                            }
                            // Equal results reach this point. If both are zero the search stops
                            // with no movement; equal non-zero room is retried at the next larger
                            // distance. If the loop runs out, the body stays put.
                            if (freeA == 0)
                            {
                                break;
                            }
                        }
                    }
                    else
                    {
                        moveBy(direction, allowed);
                    }
                }
                else
                {
                    moveBy(direction, walkStep);
                }
            }
        }
        // busy is rebuilt every frame; it stays true only while some effect reports shouldRepeat.
        busy = false;
        int size = effects.size();
        for (int i = 0; i < size; i++)
        {
            SpriteAnimation effect = (SpriteAnimation) effects.elementAt(i);
            // Every effect's frame is advanced, whether or not it is playing.
            effect.advanceFrame();
            if (effect.shouldRepeat())
            {
                busy = true;
            }
        }
        int missileCount = missiles.size();
        if (missileCount > 0)
        {
            Vector survivors = new Vector();
            // The time is read once, so every item in this frame is judged against the same
            // instant.
            long now = GameUtil.nowMillis();
            for (int i = 0; i < missileCount; i++)
            {
                RenderItem item = (RenderItem) missiles.elementAt(i);
                // A positive delay counts down before the item ages; once it reaches zero, age
                // advances each frame and the item is dropped after missileLifetime milliseconds.
                if (item.delay > 0)
                {
                    item.delay--;
                    survivors.addElement(item);
                }
                else
                {
                    item.age++;
                    // The timestamp is set when the item leaves the pending queue, so lifetime is
                    // counted from its release, not from its registration.
                    if (now - item.timestamp < GameConfig.missileLifetime)
                    {
                        survivors.addElement(item);
                    }
                }
            }
            missiles = survivors;
        }
        // Only the head of the queue counts down, and at most one item is released per update.
        // With missileDelay 3, the stored count goes 2, then 1, and the item is released on the
        // third update; a delay of 1 or less releases it on the next update.
        if (pendingMissiles.size() > 0)
        {
            Object[] entry = (Object[]) pendingMissiles.firstElement();
            int delay = ((Integer) entry[1]).intValue();
            if (--delay <= 0)
            {
                pendingMissiles.removeElementAt(0);
                RenderItem item = (RenderItem) entry[0];
                item.timestamp = GameUtil.nowMillis();
                missiles.addElement(item);
            }
            else
            {
                entry[1] = new Integer(delay);
            }
        }
        // Resetting timerId marks the caption as gone, so setCaption will not remove the old timer
        // again.
        if (timerId != -1 && TimedCache.getMillisRemaining(timerId) <= 0)
        {
            timerId = -1;
            captionLines = null;
        }
    }

    public final boolean isBusy() {
        // The body counts as busy while an effect was repeating at the last update or any floating
        // item is still alive.
        if (busy || missiles.size() != 0) {
            return true;
        }
        return false;
    }

    // 计算精灵的碰撞盒（用于地图碰撞检测）
    public final int[] getHitBox(int[] result, boolean scaleWithFrame) {
        if (layoutDirty)
            recalcBounds();
        int hitW = 8; // 碰撞盒宽度（默认8像素）
        if (scaleWithFrame)
            hitW = bounds[2];
        result[0] = posX - hitW / 2;
        result[1] = posY - 2;
        result[2] = hitW;
        result[3] = 4;
        return result;
    }

    // 返回精灵的世界坐标碰撞盒
    public final int[] getWorldBounds() {
        if (layoutDirty)
            recalcBounds();
        worldBounds[0] = bounds[0] + posX;
        worldBounds[1] = bounds[1] + posY;
        worldBounds[2] = bounds[2];
        worldBounds[3] = bounds[3];
        return worldBounds;
    }

    // 按基础值和加成累计本帧移动步长
    private void accumulateWalkStep() {
        // Step accumulation is fixed-point in hundredths of a pixel, and the remainder carries
        // over to the next frame; for example, baseSpeed 100, bonus 20 and rate 50 give
        // 100*120*50/1000 = 600, so the walk step is 6 and no remainder is kept.
        walkStepFraction += (baseSpeed * (100 + speedBonus) * GameConfig.walkStepRate) / 1000;
        walkStep = walkStepFraction / 100;
        walkStepFraction -= (walkStep * 100);
        // The shared dirty flag is set on every accumulation, even when the step is 0.
        GameConfig.walkStepDirty = true;
    }

    // 重新计算精灵包围盒（联合所有播放中特效的包围盒）
    private void recalcBounds() {
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = 0;
        bounds[3] = 0;
        int size = effects.size();
        for (int i = 0; i < size; i++) {
            SpriteAnimation effect = (SpriteAnimation) effects.elementAt(i);
            if (effect.isPlaying()) {
                GameUtil.unionRect(bounds, effect.getCurrentBounds());
            }
        }
        // Clearing the flag lets getHitBox, getWorldBounds, paint and drawCaptions reuse the box
        // until applyEffect marks it dirty again.
        layoutDirty = false;
    }

    private void moveBy(int dir, int amount) {
        // stepForward turns a direction and a distance into x and y components.
        posX += GameUtil.stepForward((byte) 0, dir, amount);
        posY += GameUtil.stepForward((byte) 1, dir, amount);
    }

    public final void setMapSlot(int value) {
        mapSlot = value;
    }

    public final int getMapSlot() {
        return mapSlot;
    }

    // 让所有特效播放指定动作，并标记移动控制器已触发
    final void triggerFirstEffect(int action) {
        if (effects.size() == 0 || mover.actor.dead)
            return;
        SpriteAnimation first = (SpriteAnimation) effects.firstElement();
        // A Vector can hold null elements, so the first element is checked before its name is
        // read.
        if (first != null) {
            applyEffect(first.getName(), action, 0, -1, null, true);
            mover.animationApplied = true;
        }
    }

    // 移动到目标位置（简单版）
    public final void moveTowards(int targetX, int targetY, int layerBase, int layerBaseAlt, int speed, Actor actor) {
        // Straight move: no interception, no absolute facing and no packed target.
        startMovement(targetX, targetY, layerBase, layerBaseAlt, false, 0, 0, speed, actor, false, -1);
    }

    // 发起精灵移动动作（完整版）
    public final void startMovement(int targetX, int targetY, int layerBase, int layerBaseAlt, boolean useMidControl, int angle, int startTime, int speed, Actor actor, boolean absoluteFacing, int packedTarget) {
        // Legs for a dead actor are ignored, and the mover keeps its previous state.
        if (mover.actor.dead)
            return;
        // Interception mode needs useMidControl, a negative packedTarget and a positive
        // GameConfig.stepDistance.
        if (useMidControl && packedTarget < 0 && GameConfig.stepDistance > 0) {
            // 预判模式：按角度和已过时间推算目标当前位置
            int elapsed = RequestTask.getCurrentTime() - startTime;
            int targetNowX = targetX;
            int targetNowY = targetY;
            int lead = GameConfig.stepDistance;
            if (elapsed > 0) {
                // The target's travel so far: 500 ms at speed 200 gives 100 pixels. The trig
                // values are fixed point scaled by 10000, and long arithmetic keeps the products
                // from overflowing.
                int travelled = (elapsed * speed) / 1000;
                targetNowX = targetX + (int) (((long) travelled * GameUtil.cosDegrees(angle)) / 10000L);
                targetNowY = targetY + (int) (((long) travelled * GameUtil.sinDegrees(angle)) / 10000L);
            }
            int distance = GameUtil.distance(posX, posY, targetNowX, targetNowY);
            if (distance == 0) {
                // 已在目标位置，直接沿目标方向前进
                mover.startX = posX;
                mover.startY = posY;
                mover.targetX = targetNowX + (int) (((long) lead * GameUtil.cosDegrees(angle)) / 10000L);
                mover.targetY = targetNowY + (int) (((long) lead * GameUtil.sinDegrees(angle)) / 10000L);
                mover.speed = speed;
                mover.useMid = false;
            } else {
                // 先飞到拦截点，再沿目标方向前进
                int time = (distance * 1000) / Math.max(mover.speed, speed);
                // The interception point lies where the target will be after that time, for
                // example 100 pixels further along its angle.
                int ahead = (speed * time) / 1000;
                int meetX = targetNowX + (int) (((long) ahead * GameUtil.cosDegrees(angle)) / 10000L);
                int meetY = targetNowY + (int) (((long) ahead * GameUtil.sinDegrees(angle)) / 10000L);
                int meetDistance = GameUtil.distance(posX, posY, meetX, meetY);
                // The first leg's speed is chosen so that the body reaches the interception point
                // in the same time.
                int meetSpeed = (meetDistance * 1000) / time;
                mover.startX = posX;
                mover.startY = posY;
                mover.targetX = meetX;
                mover.targetY = meetY;
                mover.speed = meetSpeed;
                // The follow-up point lies stepDistance pixels past the target's current position,
                // along its angle.
                mover.midX = targetNowX + (int) (((long) lead * GameUtil.cosDegrees(angle)) / 10000L);
                mover.midY = targetNowY + (int) (((long) lead * GameUtil.sinDegrees(angle)) / 10000L);
                mover.midSpeed = speed;
                mover.useMid = true;
            }
        } else {
            // 直线移动模式，目标位置可由 packedTarget 的高低16位给出
            mover.startX = posX;
            mover.startY = posY;
            if (packedTarget > 0) {
                // x is read from the high 16 bits and y from the low 16 bits, both as unsigned
                // values: (100 << 16) | 50 gives (100,50). A packedTarget of 0 uses the explicit
                // target, like a negative one.
                mover.targetX = (packedTarget >> 16) & 65535;
                mover.targetY = packedTarget & 65535;
            } else {
                mover.targetX = targetX;
                mover.targetY = targetY;
            }
            mover.speed = speed;
            mover.useMid = false;
        }
        if (absoluteFacing) {
            mover.faceTarget = true;
            // Negative angles are moved into 0..359: -30 becomes 330, and -360 becomes 720, which
            // % 360 turns into 0.
            if (angle < 0)
                angle += ((-angle / 360) + 1) * 360;
            mover.facingAngle = angle % 360;
        } else {
            mover.faceTarget = false;
        }
        mover.target = actor;
        mover.layerBase = layerBase;
        // In interception mode the alternate base is the same as layerBase, so layerBaseAlt is
        // ignored.
        if (useMidControl && packedTarget < 0)
            mover.layerBaseAlt = layerBase;
        else
            mover.layerBaseAlt = layerBaseAlt;
        // animationApplied is cleared before triggerFirstEffect, which sets it back to true once
        // an effect has been applied; setting these in the opposite order would lose that flag.
        mover.animationApplied = false;
        mover.active = true;
        // computePosition returns the pose as [direction, animState]; facing is set to the same
        // value as direction.
        int[] pose = mover.computePosition();
        direction = (byte) pose[0];
        facing = (byte) pose[0];
        animState = (byte) pose[1];
        // A directional target picks the animation from direction, and any other target picks it
        // from animState; mover.target is the actor passed in, so a null actor fails here.
        if (mover.target.isDirectional())
            triggerFirstEffect(layerBase + direction);
        else
            triggerFirstEffect(layerBase + animState);
    }
}
