/*
 * Runs a rain or snow effect over a world of GameConfig.worldWidth by GameConfig.worldHeight,
 * keeping each particle's state in one column of a short[7][count] table (row = attribute, column
 * = particle). update moves every particle once per frame and wraps it at the world edges; draw
 * paints the current state. In rain mode, update queues splash records into splashes and draw ages
 * and drops them, so splashes only grow while draw keeps being called. Speeds come from
 * randomizeSpeeds, which also resets splash distances and, for snow, flake size and drift.
 * setParameter reapplies these steps when a value changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Particle emitter with two modes: 0 = rain (streaks that leave growing
 * splash ovals), 1 = snow (drifting squares).
 */
public final class ParticleEmitter {

    private int kind;          // mode: 0 rain, 1 snow
    private int count;          // number of particles
    private int baseSpeed;      // base fall speed
    private int dx;             // steady horizontal drift
    private int dy;             // rain: streak length in y; snow: flake size and drift interval factor
    private int color;
    private int lifeSpan;       // size at which a splash oval is dropped
    private int maxActive;      // cap on simultaneous splash ovals
    private int timeLimit;      // time after which the emitter is removed (-1 = never)
    private int speedJitter;    // percent of extra random speed
    // rain: per particle {x, y, endX, endY, speed, distance left before splash, visibleFlag}
    // snow: per particle {x, y, size, driftMode, speed, driftTimer, driftX}
    private short[][] particles;
    private Vector splashes = new Vector();
    /**
     * One static generator seeded from the clock serves every emitter.
     */
    private static final RandomGen random = new RandomGen(GameUtil.nowMillis());

    public ParticleEmitter(int kind, int dy, int count, int baseSpeed, int speedJitter,
                           int dx, int color, int lifeSpan, int maxActive, int timeLimit) {
        this.kind = kind;
        this.baseSpeed = baseSpeed;
        this.speedJitter = speedJitter;
        this.dx = dx;
        this.color = color;
        this.dy = dy;
        this.count = count;
        this.maxActive = maxActive;
        this.lifeSpan = lifeSpan;
        this.timeLimit = timeLimit;
        // Rows are attributes and columns are particles, so changing the particle count must
        // replace every one of the seven rows.
        particles = new short[7][count];
        initParticles(0, count);
    }

    /**
     * Index mapping: 0 dy, 1 count, 2 baseSpeed, 3 speedJitter, 4 dx, 5 color, 6 lifeSpan, 7
     * maxActive, 8 timeLimit; any other index is ignored. A new dy only reaches rain streak ends
     * when a particle next wraps or splashes.
     */
    public final void setParameter(int which, int value) {
        switch (which) {
            case 0:
                if (value < 0) value = 0;
                dy = value;
                break;
            case 1: {
                if (value < 0) value = 0;
                // Growing from 10 to 15 copies columns 0..9 into longer rows and places columns
                // 10..14 at random. initParticles then calls randomizeSpeeds, which re-rolls the
                // speeds of all 15 particles and clears the splashes.
                if (value > count) {
                    for (int i = 0; i < particles.length; i++) {
                        short[] tmp = new short[value];
                        System.arraycopy(particles[i], 0, tmp, 0, particles[i].length);
                        particles[i] = tmp;
                    }
                    int oldCount = count;
                    count = value;
                    initParticles(oldCount, count);
                } else {
                    // Shrinking, or an unchanged count, keeps the first value particles; splashes
                    // already queued stay.
                    for (int i = 0; i < particles.length; i++) {
                        short[] tmp = new short[value];
                        System.arraycopy(particles[i], 0, tmp, 0, value);
                        particles[i] = tmp;
                    }
                    count = value;
                }
                break;
            }
            case 2:
                if (value < 0) value = 0;
                baseSpeed = value;
                randomizeSpeeds();
                break;
            case 3:
                if (value < 0) value = 0;
                speedJitter = value;
                randomizeSpeeds();
                break;
            case 4:
                dx = value;
                break;
            case 5:
                color = value;
                break;
            case 6:
                setLifeSpan(value);
                break;
            case 7:
                maxActive = value;
                break;
            case 8:
                timeLimit = value;
                break;
        }
    }

    private void setLifeSpan(int value) {
        if (value < 0) value = 0;
        lifeSpan = value;
        resetSplashes();
    }

    public final void draw(Graphics g) {
        switch (kind) {
            case 0:
                // rain streaks
                g.setColor(color);
                // Only streaks with the visible flag set are drawn; the flag drops to 0 when a
                // streak splashes and returns to 1 when it wraps at an edge.
                for (int i = 0; i < count; i++) {
                    if (particles[6][i] == 1) {
                        g.drawLine(particles[0][i], particles[1][i], particles[2][i], particles[3][i]);
                    }
                }
                // splash ovals, growing until they reach their life span
                int n = splashes.size();
                Vector kept = new Vector();
                for (int i = 0; i < n; i++) {
                    short[] splash = (short[]) splashes.elementAt(i);
                    // A splash ages by one on each draw call and is dropped once its age reaches
                    // the life span stored in it. With lifeSpan 6 it is kept at ages 1 to 5, drawn
                    // from age 2 as an oval age wide and age/2 high, and dropped at age 6; with
                    // lifeSpan 0 it is dropped on its first draw.
                    splash[5]++;
                    if (splash[5] >= splash[4]) continue;
                    kept.addElement(splash);
                    if (splash[5] >= 2) {
                        // Adding the camera offset saved at creation and subtracting the current
                        // one keeps the oval fixed in the world while the camera moves.
                        g.drawArc(splash[0] + splash[2] - GameWorld.cameraX,
                                  splash[1] + splash[3] - GameWorld.cameraY,
                                  splash[5], splash[5] / 2, 0, 360);
                    }
                }
                splashes = kept;
                break;
            case 1:
                // snow flakes
                g.setColor(color);
                for (int i = 0; i < count; i++) {
                    g.fillRect(particles[0][i], particles[1][i], particles[2][i], particles[2][i]);
                }
                break;
        }
    }

    public final void update() {
        // the emitter removes itself once the clock runs past its time limit
        if (timeLimit != -1 && RequestTask.getCurrentTime() > timeLimit) {
            GameConfig.activeEmitter = null;
            return;
        }
        switch (kind) {
            case 0:
                // rain: move each streak and drop a splash oval when its distance runs out
                for (int i = 0; i < count; i++) {
                    boolean wrapped = false;
                    particles[0][i] += dx;
                    particles[1][i] += particles[4][i];
                    particles[2][i] += dx;
                    particles[3][i] += particles[4][i];
                    // The distance left shrinks by the particle's speed. When it is used up but
                    // maxActive splashes already exist, nothing is queued and the check repeats on
                    // the next frame.
                    particles[5][i] = (short) (particles[5][i] - particles[4][i]);
                    if (particles[5][i] <= 0 && splashes.size() < maxActive) {
                        particles[6][i] = 0;
                        short[] splash = new short[6];
                        splash[0] = particles[2][i];
                        splash[1] = particles[3][i];
                        splash[2] = (short) GameWorld.cameraX;
                        splash[3] = (short) GameWorld.cameraY;
                        splash[4] = (short) lifeSpan;
                        splash[5] = 0;
                        splashes.addElement(splash);
                        wrapped = true;
                    }
                    // At most one wrap happens per frame, checked vertically first and then
                    // horizontally in the direction of dx; a wrap makes the streak visible again.
                    if (particles[1][i] > GameConfig.worldHeight) {
                        particles[1][i] -= GameConfig.worldHeight;
                        particles[6][i] = 1;
                        wrapped = true;
                    } else if (dx >= 0 && particles[0][i] > GameConfig.worldWidth) {
                        particles[0][i] -= GameConfig.worldWidth;
                        particles[6][i] = 1;
                        wrapped = true;
                    } else if (dx < 0 && particles[0][i] < 0) {
                        particles[0][i] += GameConfig.worldWidth;
                        particles[6][i] = 1;
                        wrapped = true;
                    }
                    if (wrapped) {
                        // After a splash or a wrap, the streak end is placed at head plus (dx, dy)
                        // and a new distance is drawn from [0, worldHeight - endY). When the end
                        // is already at or below the bottom, Short.MAX_VALUE puts the next splash
                        // far away.
                        particles[2][i] = (short) (particles[0][i] + dx);
                        particles[3][i] = (short) (particles[1][i] + dy);
                        if (GameConfig.worldHeight - particles[3][i] > 0) {
                            particles[5][i] = (short) random.nextInt(GameConfig.worldHeight - particles[3][i]);
                        } else {
                            particles[5][i] = Short.MAX_VALUE;
                        }
                    }
                }
                break;
            case 1:
                // snow: drift down with wind changes, wrapping around the world edges
                for (int i = 0; i < count; i++) {
                    boolean wrapped = false;
                    // driftTimer counts frames since the last drift choice. With dy 4 and
                    // baseSpeed 2 the limit is 8, so chooseDrift runs on the ninth frame and
                    // resets the timer to 0.
                    particles[5][i]++;
                    if (particles[5][i] > dy * baseSpeed) {
                        chooseDrift(i);
                    }
                    particles[0][i] += particles[6][i];
                    particles[1][i] += particles[4][i];
                    if (particles[1][i] > GameConfig.worldHeight) {
                        particles[1][i] -= GameConfig.worldHeight;
                        wrapped = true;
                    } else if (particles[6][i] >= 0 && particles[0][i] > GameConfig.worldWidth) {
                        particles[0][i] -= GameConfig.worldWidth;
                        wrapped = true;
                    } else if (particles[6][i] < 0 && particles[0][i] < 0) {
                        particles[0][i] += GameConfig.worldWidth;
                        wrapped = true;
                    }
                    if (wrapped) {
                        // The position has already wrapped, so only the flake's size and drift are
                        // re-rolled.
                        initFlake(i);
                    }
                }
                break;
        }
    }

    /**
     * Sets positions only: rain streaks start visible, with their end at head plus (dx, dy).
     * Speeds, snow size and drift, and rain splash distances are filled in by the randomizeSpeeds
     * call below.
     */
    private void initParticles(int from, int to) {
        for (int i = from; i < to; i++) {
            switch (kind) {
                case 0:
                    particles[0][i] = (short) random.nextInt(GameConfig.worldWidth);
                    particles[1][i] = (short) random.nextInt(GameConfig.worldHeight);
                    particles[2][i] = (short) (particles[0][i] + dx);
                    particles[3][i] = (short) (particles[1][i] + dy);
                    particles[6][i] = 1;
                    break;
                case 1:
                    particles[0][i] = (short) random.nextInt(GameConfig.worldWidth);
                    particles[1][i] = (short) random.nextInt(GameConfig.worldHeight);
                    break;
            }
        }
        randomizeSpeeds();
    }

    private void initFlake(int i) {
        // Flake size is dy or dy/2 with equal chance.
        if (random.nextInt(2) == 0) {
            particles[2][i] = (short) dy;
        } else {
            particles[2][i] = (short) (dy / 2);
        }
        chooseDrift(i);
    }

    private void chooseDrift(int i) {
        // Mode 0 drifts at dx, mode 1 one step further from zero and mode 2 one step toward zero.
        // For dx 2 that gives 2, 3 or 1; for dx -2 it gives -2, -3 or -1; for dx 0 it gives 0, 1
        // or -1.
        particles[3][i] = (short) random.nextInt(3);
        particles[5][i] = 0;
        switch (particles[3][i]) {
            case 0:
                particles[6][i] = (short) dx;
                break;
            case 1:
                particles[6][i] = (short) (dx >= 0 ? dx + 1 : dx - 1);
                break;
            case 2:
                particles[6][i] = (short) (dx >= 0 ? dx - 1 : dx + 1);
                break;
        }
    }

    private void randomizeSpeeds() {
        switch (kind) {
            case 0:
                for (int i = 0; i < count; i++) {
                    // Speed is baseSpeed plus a random value in [0, baseSpeed*speedJitter/100].
                    // With base 4 and jitter 50 the bound is 3, so speeds run from 4 to 6. The +1
                    // keeps the bound positive when baseSpeed is 0, because nextInt throws on a
                    // bound of zero or less.
                    particles[4][i] = (short) (baseSpeed + random.nextInt(baseSpeed * speedJitter / 100 + 1));
                }
                break;
            case 1:
                for (int i = 0; i < count; i++) {
                    particles[4][i] = (short) (baseSpeed + random.nextInt(baseSpeed * speedJitter / 100 + 1));
                    initFlake(i);
                }
                break;
        }
        resetSplashes();
    }

    private void resetSplashes() {
        switch (kind) {
            case 0:
                for (int i = 0; i < count; i++) {
                    // Each streak gets a fresh random distance before its next splash, measured
                    // from its current end point.
                    if (GameConfig.worldHeight - particles[3][i] > 0) {
                        particles[5][i] = (short) random.nextInt(GameConfig.worldHeight - particles[3][i]);
                    } else {
                        particles[5][i] = Short.MAX_VALUE;
                    }
                }
                splashes.removeAllElements();
                break;
            case 1:
                splashes.removeAllElements();
                break;
        }
    }
}
