/*
 * Simulates a pool of sprite particles in fixed-point coordinates and draws them with a
 * SpriteSheet animation. create builds a system, initParticles gives every slot a random velocity
 * and a staggered age, update advances all slots by an elapsed time, and render draws them. The
 * per-slot arrays share one index, and age encodes each slot's state: at or below zero it waits to
 * spawn, strictly between zero and lifeLimit it moves and is drawn, and at lifeLimit or above it
 * is finished and skipped. update places a slot at a random point of the spawn rectangle when its
 * age first rises above zero.
 */
import javax.microedition.lcdui.Graphics;

final class ParticleSystem
{

    private int particleCount = 0;
    /**
     * Slots with age below lifeLimit, waiting ones included; update counts it again from zero.
     */
    int aliveCount = 0;
    /**
     * Waiting slots, age at or below zero, seen by the last update.
     */
    private int removedCount = 0;
    /**
     * Spread of the starting negative ages; 0 starts every slot at age 0.
     */
    private int emitSpread = 0;
    /**
     * Age at or above which a slot is finished.
     */
    private int lifeLimit = 0;
    private int velMinX = 0;
    private int velMaxX = 0;
    private int velMinY = 0;
    private int velMaxY = 0;
    /**
     * Velocity caps per axis; 0 or less turns clamping off for that axis.
     */
    private int maxSpeedX = 0;
    private int maxSpeedY = 0;
    private int capacity = 0;
    // positions are fixed point with 8 fractional bits
    private int[] posX;
    private int[] posY;
    private int[] velX;
    private int[] velY;
    private int[] age;
    /**
     * Spawn rectangle as x, y, width, height in pixels.
     */
    private int[] spawnBounds = new int[4];
    /**
     * Rectangle as x, y, width, height; while attraction is on, slots are pulled to its centre and
     * finished once they enter it.
     */
    private int[] emitterBounds = new int[4];
    /**
     * Centre of emitterBounds in fixed point.
     */
    private int centerX = 0;
    private int centerY = 0;
    private int attractStrength = 0;
    private int accelerationX = 0;
    private int accelerationY = 0;
    /**
     * Rectangle that the bounce step in update uses while bounceDamping is positive.
     */
    private int[] killBounds = new int[4];
    /**
     * Divisor applied to both velocities after an edge hit; 0 turns bouncing off.
     */
    private int bounceDamping = 0;
    /**
     * Speed at or below which a slot that hits an edge stops instead of reflecting.
     */
    private int bounceThreshold = 0;
    /**
     * Drag divisor, at least 1; 1 means no drag.
     */
    private int bounceFactor = 1;



    /**
     * Allocates the per-slot arrays and marks all capacity slots as in use.
     */
    private ParticleSystem(int maxParticles)
    {
        capacity = maxParticles;
        posX = new int[maxParticles];
        posY = new int[maxParticles];
        velX = new int[maxParticles];
        velY = new int[maxParticles];
        age = new int[maxParticles];
        particleCount = maxParticles;
    }

    private ParticleSystem(int maxParticles, int emitSpread, int lifeLimit, int spawnX, int spawnY, int spawnWidth, int spawnHeight, int velMinX, int velMaxX, int velMinY, int velMaxY, int accelerationX, int accelerationY, int maxSpeedX, int maxSpeedY, int bounceFactor, int emitterX, int emitterY, int emitterWidth, int emitterHeight, int attractStrength, int killX, int killY, int killWidth, int killHeight, int bounceDamping, int bounceThreshold)
    {
        this(maxParticles);
        this.emitSpread = emitSpread;
        this.lifeLimit = lifeLimit;
        spawnBounds[0] = spawnX;
        spawnBounds[1] = spawnY;
        spawnBounds[2] = spawnWidth;
        spawnBounds[3] = spawnHeight;
        this.velMinX = velMinX;
        this.velMaxX = velMaxX;
        this.velMinY = velMinY;
        this.velMaxY = velMaxY;
        this.accelerationX = accelerationX;
        this.accelerationY = accelerationY;
        this.maxSpeedX = maxSpeedX;
        this.maxSpeedY = maxSpeedY;
        // Clamped to at least 1 so the drag step never divides by zero.
        this.bounceFactor = bounceFactor >= 1 ? bounceFactor : 1;
        emitterBounds[0] = emitterX;
        emitterBounds[1] = emitterY;
        emitterBounds[2] = emitterWidth;
        emitterBounds[3] = emitterHeight;
        // Addition binds before the shift, so this is ((2x + w) << 8) / 2, the centre in fixed
        // point: x 10 and width 20 give 5120, which is pixel 20.
        centerX = (emitterX * 2 + emitterWidth << 8) / 2;
        centerY = (emitterY * 2 + emitterHeight << 8) / 2;
        this.attractStrength = attractStrength;
        killBounds[0] = 0;
        killBounds[1] = 0;
        killBounds[2] = 0;
        killBounds[3] = 0;
        this.bounceDamping = 0;
        this.bounceThreshold = 0;
    }



    /**
     * Resets every slot with a random velocity between min and max (max + 1 is passed as the upper
     * bound) and a starting age, and recomputes the emitter centre; positions are left for update
     * to set at spawn.
     */
    public final void initParticles()
    {
        int count = particleCount;
        new StringBuffer().append(" param error: _iNumberOfPartcles (").append(count).append(") should be less or equal than m_emitter_maxParticles (").append(capacity).append(")");

        particleCount = count;
        aliveCount = count;
        centerX = (emitterBounds[0] * 2 + emitterBounds[2] << 8) / 2;
        centerY = (emitterBounds[1] * 2 + emitterBounds[3] << 8) / 2;

        for(int index = 0; index < particleCount; ++index) {
            velX[index] = Viewport.randomInt(velMinX, velMaxX + 1);
            velY[index] = Viewport.randomInt(velMinY, velMaxY + 1);
            // negative age delays the particle's first spawn
            if(emitSpread > 0) {
                // Example: 4 slots with spread 100 get ages 0, -25, -50, -75, so they spawn one
                // after another as update adds time.
                age[index] = -(index * emitSpread) / particleCount;
            } else {
                age[index] = 0;
            }
        }
    }

    /**
     * Advances every unfinished slot; velocities and accelerations are scaled by elapsed / 1000
     * and added in 1/256-pixel units. aliveCount and removedCount are recounted from zero on each
     * call.
     */
    public final void update(int elapsed)
    {
        int attractLeft = 0;
        int attractTop = 0;
        int attractRight = 0;
        int attractBottom = 0;
        // Attraction rectangle in pixels with inclusive edges.
        if(attractStrength != 0)
        {
            attractLeft = emitterBounds[0];
            attractTop = emitterBounds[1];
            attractRight = attractLeft + emitterBounds[2] - 1;
            attractBottom = attractTop + emitterBounds[3] - 1;
        }

        int killLeft = 0;
        int killTop = 0;
        int killRight = 0;
        int killBottom = 0;
        if(bounceDamping > 0)
        {
            killLeft = killBounds[0];
            killTop = killBounds[1];
            killRight = killLeft + killBounds[2] - 1;
            killBottom = killTop + killBounds[3] - 1;
        }

        aliveCount = 0;
        removedCount = 0;

        for(int index = 0; index < particleCount; ++index)
        {
            new StringBuffer().append(" param error _iParticleIdx (").append(index).append(") should be less than number of particles (").append(particleCount).append(")");

            // Finished slots are skipped entirely: no motion, no ageing, not counted.
            if(!(age[index] >= lifeLimit))
            {
                ++aliveCount;
                boolean alive = isAlive(index);
                // dead is read before ageing, so the respawn check below can see the change from
                // waiting to active.
                boolean dead = isDead(index);
                if(!alive)
                {
                    ++removedCount;
                } else
                {
                    // Pixel position before moving, rounded by adding 128 and shifting right by 8:
                    // 640 (2.5 px) becomes 3. The bounce step compares against it.
                    int oldX = posX[index] + 128 >> 8;
                    int oldY = posY[index] + 128 >> 8;
                    posX[index] += (int)(velX[index] * elapsed / 1000L);
                    posY[index] += (int)(velY[index] * elapsed / 1000L);
                    int x = posX[index];
                    int y = posY[index];
                    // dist is the pixel distance shifted back into fixed point; doubling the
                    // quotient, adding 1 and halving rounds strength times offset over distance to
                    // the nearest integer.
                    int dist = attractStrength == 0 ? 0 : Viewport.distance(centerX - x + 128 >> 8, centerY - y + 128 >> 8, 30) << 8;
                    int pullX = attractStrength == 0 ? 0 : (int)(((long)(attractStrength * (centerX - x)) << 8 << 1) / dist + 1L) >> 1;
                    int pullY = attractStrength == 0 ? 0 : (int)(((long)(attractStrength * (centerY - y)) << 8 << 1) / dist + 1L) >> 1;
                    // Total force is the constant acceleration plus the attraction pull.
                    int forceX = accelerationX + pullX;
                    int forceY = accelerationY + pullY;
                    velX[index] += (int)(forceX * elapsed / 1000L);
                    velY[index] += (int)(forceY * elapsed / 1000L);
                    if(maxSpeedX > 0)
                    {
                        velX[index] = velX[index] < -maxSpeedX ? -maxSpeedX : velX[index] > maxSpeedX ? maxSpeedX : velX[index];
                    }

                    if(maxSpeedY > 0)
                    {
                        velY[index] = velY[index] < -maxSpeedY ? -maxSpeedY : velY[index] > maxSpeedY ? maxSpeedY : velY[index];
                    }

                    // drag: scale velocity by (factor - 1) / factor
                    if(bounceFactor > 1)
                    {
                        // Example: factor 4 keeps 3/4, so velocity 100 becomes 75 on each update.
                        int keep = bounceFactor - 1;
                        velX[index] = velX[index] * keep / bounceFactor;
                        velY[index] = velY[index] * keep / bounceFactor;
                    }

                    // Region tests use the moved position x, y.
                    int pixelX = x + 128 >> 8;
                    int pixelY = y + 128 >> 8;
                    if(attractStrength != 0)
                    {
                        // Entering the emitter rectangle finishes the slot.
                        if(pixelX >= attractLeft && pixelX <= attractRight && pixelY >= attractTop && pixelY <= attractBottom)
                        {
                            age[index] = lifeLimit;
                        }
                    }

                    if(bounceDamping > 0)
                    {
                        // An edge hit reverses that axis's velocity when its speed is above
                        // bounceThreshold and the slot was not on that edge before the move;
                        // otherwise that axis stops. In both cases the slot is placed on the edge.
                        boolean bounced = false;
                        if(pixelX < killLeft)
                        {
                            bounced = true;
                            if(Math.abs(velX[index]) > bounceThreshold && oldX != killLeft)
                            {
                                velX[index] = -velX[index];
                                pixelX = killLeft;
                            } else
                            {
                                pixelX = killLeft;
                                velX[index] = 0;
                            }
                        } else if(pixelX > killRight)
                        {
                            bounced = true;
                            if(Math.abs(velX[index]) > bounceThreshold && oldX != killRight)
                            {
                                velX[index] = -velX[index];
                                pixelX = killRight;
                            } else
                            {
                                pixelX = killRight;
                                velX[index] = 0;
                            }
                        }

                        if(pixelY < killTop)
                        {
                            bounced = true;
                            if(Math.abs(velY[index]) > bounceThreshold && oldY != killTop)
                            {
                                velY[index] = -velY[index];
                                pixelY = killTop;
                            } else
                            {
                                pixelY = killTop;
                                velY[index] = 0;
                            }
                        } else if(pixelY > killBottom)
                        {
                            bounced = true;
                            if(Math.abs(velY[index]) > bounceThreshold && oldY != killBottom)
                            {
                                velY[index] = -velY[index];
                                pixelY = killBottom;
                            } else
                            {
                                pixelY = killBottom;
                                velY[index] = 0;
                            }
                        }

                        // After any hit both axes are divided by the damping and the position is
                        // rebuilt from whole pixels. Example: damping 2 and velX -300 past the
                        // left edge give 300, then 150.
                        if(bounced)
                        {
                            velX[index] /= bounceDamping;
                            velY[index] /= bounceDamping;
                            posX[index] = pixelX << 8;
                            posY[index] = pixelY << 8;
                        }
                    }
                }

                // Waiting slots age too, which is how their delay runs out.
                age[index] += elapsed;
                // respawn inside the spawn area once the delay has passed
                if(dead && !isDead(index))
                {
                    // Addition binds before the shift, so (x + random offset) << 8 gives a
                    // whole-pixel fixed-point position.
                    posX[index] = spawnBounds[0] + Viewport.randomInt(0, spawnBounds[2]) << 8;
                    posY[index] = spawnBounds[1] + Viewport.randomInt(0, spawnBounds[3]) << 8;
                }
            }
        }
    }

    public final void render(Graphics graphics, SpriteSheet sprites, int animation, int offsetX, int offsetY, boolean playOnce)
    {
        // Delegates with the given offset and playOnce, and frame time
        // DefaultValues.defaultDivisor.
        this.renderScaled(graphics, sprites, animation, offsetX, offsetY, playOnce, DefaultValues.defaultDivisor);
    }

    /**
     * Draws each active slot at its rounded pixel position plus the offset, with the frame chosen
     * from its age; frameTime is the number of age units per animation tick. When no frame is
     * left, as after one pass with playOnce, the slot is finished instead of drawn.
     */
    public final void renderScaled(Graphics graphics, SpriteSheet sprites, int animation, int offsetX, int offsetY, boolean playOnce, int frameTime)
    {
        int index = 0;

        while(true)
        {
            if(index >= particleCount)
            {
                return;
            }

            if(isAlive(index))
            {
                new StringBuffer().append(" param error _iParticleIdx (").append(index).append(") should be less than number of particles (").append(particleCount).append(")");
                int x = (posX[index] + 128 >> 8) + offsetX;
                new StringBuffer().append(" param error _iParticleIdx (").append(index).append(") should be less than number of particles (").append(particleCount).append(")");
                int y = (posY[index] + 128 >> 8) + offsetY;
                new StringBuffer().append(" param error _iParticleIdx (").append(index).append(") should be less than number of particles (").append(particleCount).append(")");

                // playOnce allows one cycle; -1 loops without end.
                int frame = pickFrame(sprites, animation, age[index], frameTime, playOnce ? 1 : -1);
                if(frame >= 0)
                {
                    sprites.drawAnimation(graphics, animation, frame, x, y, 0, 0, 0);
                } else
                {
                    age[index] = lifeLimit;
                }
            }

            index += 1;
        }
    }

    /**
     * Value from the last update or initParticles; includes waiting slots.
     */
    public final int getAliveCount()
    {
        return aliveCount;
    }

    /**
     * True only when 0 < age < lifeLimit.
     */
    private boolean isAlive(int index)
    {
        new StringBuffer().append(" param error _iParticleIdx (").append(index).append(") should be less than number of particles (").append(particleCount).append(")");

        int particleAge = age[index];
        boolean alive = true;
        if(particleAge <= 0 || particleAge >= lifeLimit)
        {
            alive = false;
        }

        return alive;
    }

    /**
     * True when age is at or below zero, that is, waiting to spawn; a finished slot is neither
     * alive nor dead.
     */
    private boolean isDead(int index)
    {
        new StringBuffer().append(" param error _iParticleIdx (").append(index).append(") should be less than number of particles (").append(particleCount).append(")");

        boolean dead = true;
        if(age[index] > 0)
        {
            dead = false;
        }

        return dead;
    }

    /**
     * Turns time into ticks, sums the animation's frame durations, and returns the frame that
     * covers ticks modulo that sum, or -1 once maxCycles full cycles have passed; maxCycles of 0
     * or less never runs out. Example: durations 2 and 3 with frameTime 25: time 90 gives 3 ticks,
     * then 3 - 2 = 1 and 1 - 3 < 0, so frame 1; time 130 gives 5 ticks, one full cycle, so -1 when
     * maxCycles is 1.
     */
    private static int pickFrame(SpriteSheet sprites, int animation, int time, int frameTime, int maxCycles)
    {
        int ticks = time / frameTime;
        int totalDuration = 0;

        for(int frame = 0; frame < sprites.getFrameCount(animation); ++frame)
        {
            totalDuration += sprites.getFrameDuration(animation, frame);
        }

        if(maxCycles <= 0 || ticks / totalDuration < maxCycles)
        {
            int remaining = ticks % totalDuration;
            int frame = -1;

            // Starts at -1 so the first pass tests frame 0; it stops at the first frame whose
            // running total goes past remaining.
            do
            {
                frame += 1;
                remaining -= sprites.getFrameDuration(animation, frame);
            } while(remaining >= 0);

            return frame;
        }

        return -1;
    }

    /**
     * Builds a system with an empty emitter rectangle and no attraction; the Y speed cap is passed
     * as -1, which turns vertical clamping off in update.
     */
    public static ParticleSystem create(int maxParticles, int emitSpread, int lifeLimit, int spawnX, int spawnY, int spawnWidth, int spawnHeight, int velMinX, int velMaxX, int velMinY, int velMaxY, int accelerationX, int accelerationY, int maxSpeedX, int maxSpeedY, int bounceFactor)
    {
        int emitterX = 0;
        int emitterY = 0;
        int emitterWidth = 0;
        int emitterHeight = 0;
        int attractStrength = 0;
        ParticleSystem system = new ParticleSystem(maxParticles, emitSpread, lifeLimit, spawnX, spawnY, spawnWidth, spawnHeight, velMinX, velMaxX, velMinY, velMaxY, accelerationX, 0, maxSpeedX, -1, bounceFactor, emitterX, emitterY, emitterWidth, emitterHeight, attractStrength, 0, 0, 0, 0, 0, 0);
        return system;
    }

}
