/*
 * Simulates and draws one actor in a cave level: the player ship, an enemy ship, a catapult, or a
 * plain marker. Each one keeps a fixed-point position inherited from MotionState. setup configures
 * an instance from tile coordinates and a param word whose low byte, second byte and high flag
 * bits select variants. updateTarget chooses what to chase or patrol and sets inRange, thrusting
 * and desiredHeading; update then steers, fires, integrates physics and rebuilds the bound mask
 * from those fields. Painting runs as three passes (body and icon, rail and tower, exhaust trail);
 * paint and paintTrailLayer write screenPos, which update's on-screen test reads on the next tick.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends MotionState {
  /**
   * Status icon sheet shared by every instance; its frame is chosen by the AI state. It is null
   * until loadIcons runs, and drawIcon skips it while null.
   */
  public static AnimatedSprite icons;
  public MotionState target;
  public MotionState anchor;
  public boolean hasAnchor;
  /**
   * While this points at an enabled pickup, tryFire refuses to shoot; update clears it once the
   * pickup is disabled.
   */
  public Pickup blocker;
  /**
   * Ticks between shots; tryFire copies it into reloadTimer after a successful spawn.
   */
  public int fireDelay = 32;
  public int health;
  /**
   * Ticks a chaser may stay out of range before giving up; setup raises it with difficulty.
   */
  public int patience = 64;
  public boolean patrols;
  public boolean thrusting;
  public boolean inRange;
  /**
   * Catapult rail start, before any sliding; drawRailAndTower lays the rail out from here.
   */
  public int[] originPos;
  /**
   * Catapult bound-mask centre and half extents, widened in setup to cover the tower and rail so
   * the whole assembly is culled as one.
   */
  public int[] basePos;
  public int[] baseOffset;
  public int turnRate;
  public int thrust;
  public int heading;
  public int desiredHeading;
  public int targetIndex;
  public int cellX;
  public int cellY;
  public int frame;
  public int spawnCounter;
  public int chaseTimer;
  public int reloadTimer;
  public boolean showHealthBar;
  public int trailTimer;
  /**
   * Trail storage: four ints per segment (two endpoints, x then y each), a per-segment age, and a
   * per-segment sideways drift in trailVelocities at indices i*2 and i*2+1.
   */
  public int[] trailPoints = null;
  public int[] trailScreen = null;
  public short[] trailVelocities = null;
  public short[] trailAges = null;
  public AnimatedSprite sprite;
  public AnimatedSprite towerSprite;
  public AnimatedSprite railSprite;
  public int railDx;
  public int railDy;
  public int railSpeed;
  public int railMin;
  public int railMax;
  /**
   * Screen offsets from originPos for the three tower pieces as (x,y) pairs; the third pair is the
   * sum of the first two, which places it diagonally.
   */
  public int[] towerOffsets = null;

  public static final int TYPE_DOT = 0;
  public static final int TYPE_PLAYER = 1;
  public static final int TYPE_ENEMY_SHIP = 2;
  public static final int TYPE_CATAPULT = 3;

  /**
   * Indexed by type; only the player and enemy ships count as mobile.
   */
  public static final boolean[] isMobileType = new boolean[] { false, true, true, false };

  public static final int STATE_IDLE = 0;
  public static final int STATE_WANDER = 1;
  public static final int STATE_CHASE = 2;
  public static final int DAMPING = 244;
  public static final int STILL_SPEED = 30;
  public static final int NEAR_DIST_SQ = 144;
  public static final int LEASH_DIST_SQ = 12544;
  public static final int CHASE_DIST_SQ = 6400;
  public static final int TRAIL_LIFE = 30;
  public static final int HALF_TURN = 2;
  /**
   * High flag bits of param; the low byte and bits 8 to 15 carry per-type values such as the
   * facing, the waypoint group, the totem id and the rail length.
   */
  public static final int FLAG_AIMED = 65536;
  public static final int FLAG_TOWER = 131072;
  public static final int FLAG_RAILROAD = 262144;
  public static final int FLAG_ANCHORED = 524288;
  public static final int FLAG_BIG_SHIP = 1048576;
  /**
   * Per-tick change in rail speed while a catapult is chasing, shared by all catapults.
   */
  public static int railAccel = 48;

  public Enemy() {
    // Instances start inactive, so getType reports TYPE_DOT and isMobile is false.
    super.enabled = false;
  }

  /**
   * Tile coordinates are shifted left 13, so cellX and cellY in update (position >> 13) recover
   * the tile. Health always restarts at 256, and the big ship raises it to 512. Difficulty levels
   * 0 to 2 tune the timings; any other value keeps the field defaults or the values from a
   * previous setup.
   */
  public void setup(int type, int tileX, int tileY, int param) {
    super.type = type;
    setX(tileX << 13);
    setY(tileY << 13);
    super.param = param;
    chaseTimer = 0;
    reloadTimer = 0;
    health = 256;
    super.velocity[1] = 0;
    super.velocity[0] = 0;
    switch (type) {
      case TYPE_PLAYER:
        // Both ship types get five trail segments; catapults and markers get no trail arrays.
        allocateTrail(5);
        sprite = SpriteBank.findSprite("ship01.kspr");
        sprite.setOffset(sprite.width >> 1, sprite.height >> 1);
        super.halfSize[0] = sprite.width >> 1;
        super.halfSize[1] = sprite.height >> 1;
        thrust = 18;
        turnRate = 8;
        switch (GameLevel.difficulty) {
          case 0:
            fireDelay = 26;
            break;
          case 1:
            fireDelay = 32;
            break;
          case 2:
            fireDelay = 38;
            break;
        }
        // For the player the low byte of param is the starting heading. A full turn is 256 units,
        // as the draw code shows with four 64-unit quadrants.
        heading = param & 255;
        trailTimer = 0;
        // The collision radius is three quarters of the sprite width; for example a width of 16
        // gives 16*192>>8 = 12.
        super.radius = sprite.width * 192 >> 8;
        break;
      case TYPE_ENEMY_SHIP:
        allocateTrail(5);
        if ((param & FLAG_BIG_SHIP) == 0) {
          sprite = SpriteBank.findSprite("ship02.kspr");
          turnRate = 256;
          thrust = 256;
        } else {
          sprite = SpriteBank.findSprite("ship03.kspr");
          turnRate = 96;
          health = 512;
          thrust = 224;
        }
        sprite.setOffset(sprite.width >> 1, sprite.height >> 1);
        super.halfSize[0] = sprite.width >> 1;
        super.halfSize[1] = sprite.height >> 1;
        switch (GameLevel.difficulty) {
          case 0:
            fireDelay = 48;
            patience = 48;
            // Base thrust and turn rate are scaled by n/256. A small ship at difficulty 0 gets
            // thrust 12*256>>8 = 12 and turn rate 8. A big ship at difficulty 2 gets thrust
            // 14*224>>8 = 12 and turn rate 6*96>>8 = 2.
            thrust = 12 * thrust >> 8;
            turnRate = 8 * turnRate >> 8;
            break;
          case 1:
            fireDelay = 43;
            patience = 64;
            thrust = 13 * thrust >> 8;
            turnRate = 7 * turnRate >> 8;
            break;
          case 2:
            fireDelay = 38;
            patience = 128;
            thrust = 14 * thrust >> 8;
            turnRate = 6 * turnRate >> 8;
            break;
        }
        super.radius = sprite.width * 192 >> 8;
        // FLAG_AIMED makes a ship patrol waypoints. Without it the ship sits idle until it is
        // alerted or hit.
        if ((param & FLAG_AIMED) != 0) {
          patrols = true;
          targetIndex = -1;
          state = STATE_WANDER;
        } else {
          patrols = false;
          state = STATE_IDLE;
        }
        // The anchor totem is resolved later in updateTarget, once the level's props exist.
        if ((param & FLAG_ANCHORED) != 0) {
          hasAnchor = true;
          anchor = null;
        } else {
          hasAnchor = false;
        }
        break;
      case TYPE_CATAPULT:
        originPos = new int[2];
        basePos = new int[2];
        baseOffset = new int[2];
        basePos[0] = originPos[0] = super.position[0];
        basePos[1] = originPos[1] = super.position[1];
        if ((param & FLAG_AIMED) == 0) {
          sprite = SpriteBank.findSprite("Catapult01.kspr");
        } else {
          sprite = SpriteBank.findSprite("Catapult02.kspr");
        }
        sprite.setOffset(sprite.width >> 1, sprite.height >> 1);
        baseOffset[0] = super.halfSize[0] = sprite.width >> 1;
        baseOffset[1] = super.halfSize[1] = sprite.height >> 1;
        switch (GameLevel.difficulty) {
          case 0:
            fireDelay = 64;
            patience = 48;
            break;
          case 1:
            fireDelay = 48;
            patience = 64;
            break;
          case 2:
            fireDelay = 20;
            patience = 128;
            break;
        }
        // The low two bits pick one of four quarter-turn facings: 0, 64, 128 or 192.
        heading = (param & 3) << 6;
        super.radius = sprite.width * 192 >> 8;
        int tilt = param & 3;
        // Each facing places two tower pieces one sprite size away on perpendicular sides. It also
        // shifts the mask centre by half the catapult size toward them and doubles the mask extent
        // to include them.
        if ((param & FLAG_TOWER) != 0) {
          towerSprite = SpriteBank.findSprite("Tower01.kspr");
          towerSprite.setOffset(towerSprite.width >> 1, towerSprite.height >> 1);
          towerOffsets = new int[6];
          switch (tilt) {
            case 0:
              towerOffsets[0] = -towerSprite.width;
              towerOffsets[3] = towerSprite.height;
              basePos[0] -= super.halfSize[0] << 8;
              basePos[1] += super.halfSize[1] << 8;
              break;
            case 1:
              towerOffsets[1] = -towerSprite.height;
              towerOffsets[2] = -towerSprite.width;
              basePos[0] -= super.halfSize[0] << 8;
              basePos[1] -= super.halfSize[1] << 8;
              break;
            case 2:
              towerOffsets[0] = towerSprite.width;
              towerOffsets[3] = -towerSprite.height;
              basePos[0] += super.halfSize[0] << 8;
              basePos[1] -= super.halfSize[1] << 8;
              break;
            case 3:
              towerOffsets[1] = towerSprite.height;
              towerOffsets[2] = towerSprite.width;
              basePos[0] += super.halfSize[0] << 8;
              basePos[1] += super.halfSize[1] << 8;
              break;
          }
          baseOffset[0] <<= 1;
          baseOffset[1] <<= 1;
          towerOffsets[4] = towerOffsets[0] + towerOffsets[2];
          towerOffsets[5] = towerOffsets[1] + towerOffsets[3];
        } else {
          towerSprite = null;
        }
        if ((param & FLAG_RAILROAD) != 0) {
          railSprite = SpriteBank.findSprite("RailRoad.kspr");
          railSprite.setOffset(railSprite.width >> 1, railSprite.height >> 1);
          // Bits 8 to 15 of param give the rail length in segments, with a minimum of 1. The slide
          // limits span track*railSprite.width<<9 from the start position, along the axis that
          // matches the facing.
          int track = (param & 65280) >> 8;
          if (track < 1) {
            track = 1;
          }
          switch (tilt) {
            case 0:
              railDx = 0;
              railDy = -railSprite.height;
              // Facings 0 and 3 extend the rail in the negative direction, so the start position
              // becomes railMax. Facings 1 and 2 extend it positively, so the start becomes
              // railMin.
              railMin = super.position[1] - (track * railSprite.width << 9);
              railMax = super.position[1];
              basePos[1] -= track * railSprite.height << 7;
              baseOffset[1] += track * railSprite.height >> 1;
              break;
            case 1:
              railDx = railSprite.width;
              railDy = 0;
              railMin = super.position[0];
              railMax = super.position[0] + (track * railSprite.width << 9);
              basePos[0] += track * railSprite.height << 7;
              baseOffset[0] += track * railSprite.height >> 1;
              break;
            case 2:
              railDx = 0;
              railDy = railSprite.height;
              railMin = super.position[1];
              railMax = super.position[1] + (track * railSprite.width << 9);
              basePos[1] += track * railSprite.height << 7;
              baseOffset[1] += track * railSprite.height >> 1;
              break;
            case 3:
              railDx = -railSprite.width;
              railDy = 0;
              railMin = super.position[0] - (track * railSprite.width << 9);
              railMax = super.position[0];
              basePos[0] -= track * railSprite.height << 7;
              baseOffset[0] += track * railSprite.height >> 1;
              break;
          }
        } else {
          railSprite = null;
        }
        break;
    }
    super.snapshot();
  }

  /**
   * Disables the instance and drops its sprites, trail and catapult arrays. The static icons stay
   * loaded.
   */
  public void dispose() {
    super.enabled = false;
    sprite = null;
    towerSprite = null;
    railSprite = null;
    blocker = null;
    clearTrail();
    originPos = null;
    basePos = null;
    baseOffset = null;
    towerOffsets = null;
  }

  public void getPosition(int[] out) {
    out[0] = super.position[0];
    out[1] = super.position[1];
  }

  /**
   * Writes lastPosition as well, so the next clipSegment call in applyPhysics sweeps from the new
   * spot and not from the old one.
   */
  public void setX(int x) {
    super.position[0] = x;
    super.lastPosition[0] = x;
  }

  public void setY(int y) {
    super.position[1] = y;
    super.lastPosition[1] = y;
  }

  /**
   * A disabled instance reports TYPE_DOT, so callers that filter by type skip it.
   */
  public int getType() {
    if (!super.enabled) {
      return 0;
    }
    return type;
  }

  public void setType(int type) {
    super.type = type;
  }

  public int getHealth() {
    return health;
  }

  public boolean isMobile() {
    if (!isMobileType[type] || !super.enabled) {
      return false;
    }
    return true;
  }

  /**
   * An enemy ship switches to chasing only if it carries FLAG_TOWER. A catapult always does. Both
   * keep an existing target and otherwise take the player. The health bar follows the alert flag
   * in every case, including false.
   */
  public void setAlerted(boolean alert) {
    if (alert) {
      switch (type) {
        case TYPE_ENEMY_SHIP:
          if ((super.param & FLAG_TOWER) != 0) {
            state = STATE_CHASE;
            chaseTimer = 0;
            if (target == null) {
              target = GameLevel.player;
            }
          }
          break;
        case TYPE_CATAPULT:
          state = STATE_CHASE;
          chaseTimer = 0;
          if (target == null) {
            target = GameLevel.player;
          }
          break;
      }
    }
    showHealthBar = alert;
  }

  /**
   * Damage equals projectile.getRange(), and values of zero or less are ignored completely. A
   * moving projectile adds a quarter of its velocity as knockback. A resting one pushes the actor
   * away by a quarter of the offset between them.
   */
  public void takeHit(Pickup projectile) {
    int strength = projectile.getRange();
    if (strength > 0) {
      if (projectile.isMoving()) {
        velocity[0] += projectile.velocity[0] >> 2;
        velocity[1] += projectile.velocity[1] >> 2;
      } else {
        velocity[0] -= projectile.position[0] - super.position[0] >> 2;
        velocity[1] -= projectile.position[1] - super.position[1] >> 2;
      }
      health -= strength;
      if (type == TYPE_PLAYER) {
        GameLevel.dirtyFlags |= GameLevel.DIRTY_ENERGY;
        SoundEffects.playTone();
        // Inventory bit 2 gives the player a 64-in-256 chance per hit to lose that bit. The bit
        // drops as a KIND_SPEED pickup two radii behind the ship, against the direction of its
        // velocity, with four staggered effects.
        if ((GameLevel.playerInventory & 2) != 0) {
          if ((HugoCC.random.nextInt() & 255) < 64) {
            int[] dir = new int[] { 0, 0 };
            Background.normalize(velocity, dir);
            int[] pos =
                new int[] {
                  super.position[0] - dir[0] * super.radius * 2,
                  super.position[1] - dir[1] * super.radius * 2
                };
            GameLevel.playerInventory &= 0xfffd;
            Background.spawnWithOffset(pos, dir, Pickup.KIND_SPEED, 32768, null);
            for (int p = 0; p < 4; p++) {
              // Each random offset is (r & 8191) - 4096, a range of -4096 to 4095 around the
              // actor.
              GameLevel.spawnEffectAfter(
                  super.position[0] + (HugoCC.random.nextInt() & 8191) - 4096,
                  super.position[1] + (HugoCC.random.nextInt() & 8191) - 4096,
                  2,
                  p + 1);
            }
          }
        }
      }
      // Death clamps health to 0, disables the actor and spawns four staggered effects. An enemy
      // ship then scores 200 and drops one pickup. A catapult scores 500.
      if (health <= 0) {
        health = 0;
        super.enabled = false;
        for (int e = 0; e < 4; e++) {
          GameLevel.spawnEffectAfter(
              super.position[0] + (HugoCC.random.nextInt() & 8191) - 4096,
              super.position[1] + (HugoCC.random.nextInt() & 8191) - 4096,
              1,
              e + 1);
        }
        if (type != TYPE_PLAYER) {
          if (type == TYPE_ENEMY_SHIP) {
            GameScreen.score += 200;
            int roll = HugoCC.random.nextInt();
            int[] dir = new int[] { 0, 0 };
            // Mines drop only when the score has reached 10000 + 5000*difficulty (15000 at
            // difficulty 1) and bit 0 of the roll is set. Otherwise bit 1 chooses cannonballs over
            // health.
            if (GameScreen.score >= 10000 + GameLevel.difficulty * 5000
                && (roll & 1) != 0) {
              Background.spawnWithOffset(super.position, dir, Pickup.KIND_MINE, 255, this);
            } else if ((roll & 2) != 0) {
              Background.spawn(super.position, dir, Pickup.KIND_CANNONBALLS, this);
            } else {
              Background.spawn(super.position, dir, Pickup.KIND_HEALTH, this);
            }
          } else if (type == TYPE_CATAPULT) {
            GameScreen.score += 500;
          }
        }
      }
      // A non-player that is hit turns on whoever fired, even after it has died in this same call.
      if (projectile.owner != null && type != TYPE_PLAYER) {
        state = STATE_CHASE;
        target = projectile.owner;
        chaseTimer = 0;
      }
    }
  }

  /**
   * Runs the per-type control, then recomputes the tile cell and bound mask from the new position.
   * A disabled actor does nothing, not even reload countdown.
   */
  public void update() {
    if (super.enabled) {
      if (reloadTimer > 0) {
        reloadTimer--;
        if (type == TYPE_PLAYER) {
          // The player's reload bar is marked for redraw on every tick of the countdown.
          GameLevel.dirtyFlags |= GameLevel.DIRTY_TOTEM_BAR;
        }
      }
      if (blocker != null && !blocker.enabled) {
        blocker = null;
      }
      switch (type) {
        case TYPE_PLAYER:
          updatePlayerControl();
          super.onScreen = true;
          updateTrail();
          break;
        case TYPE_ENEMY_SHIP:
          updateAi();
          // screenPos here still holds the value from the last paint, so the on-screen test lags
          // one frame behind movement.
          if (Background.testMaskCollision(super.boundMask, GameLevel.viewMask)) {
            super.onScreen = sprite.containsPoint(super.screenPos[0], super.screenPos[1]);
          } else {
            super.onScreen = false;
          }
          updateTrail();
          break;
        case TYPE_CATAPULT:
          updateAi();
          if (Background.testMaskCollision(super.boundMask, GameLevel.viewMask)) {
            super.onScreen = sprite.containsPoint(super.screenPos[0], super.screenPos[1]);
          } else {
            super.onScreen = false;
          }
          break;
      }
      cellX = super.position[0] >> 8 >> 5;
      cellY = super.position[1] >> 8 >> 5;
      if (type != TYPE_CATAPULT) {
        // Catapults use the widened basePos and baseOffset box so the mask covers the tower and
        // rail.
        Background.getBoundMask(super.position, super.halfSize, super.boundMask);
      } else {
        Background.getBoundMask(basePos, baseOffset, super.boundMask);
      }
    }
  }

  /**
   * Keys 1 and 0 turn, key 4 thrusts and a fresh press of key 2 fires. Heading is never wrapped;
   * the & 127 table masks and the draw masks absorb any overflow.
   */
  private void updatePlayerControl() {
    boolean thrustApplied = false;
    int rate = turnRate;
    int power = thrust;
    // Inventory bit 2 adds 4 to thrust and 2 to turn rate while it is held.
    if ((GameLevel.playerInventory & 2) != 0) {
      power += 4;
      rate += 2;
    }
    if (HugoCC.isKeyHeld(1)) {
      heading += rate;
    }
    if (HugoCC.isKeyHeld(0)) {
      heading -= rate;
    }
    // The 256-unit heading is halved onto the 128-entry table. Offsets 32 and 64 from that index
    // give the x and y components of the thrust direction.
    int index = -heading >> 1;
    if (HugoCC.isKeyHeld(4)) {
      velocity[0] += (power * HugoCC.sineTable[index + 32 & 127]) >> 7;
      velocity[1] += (power * HugoCC.sineTable[index + 64 & 127]) >> 7;
      thrustApplied = true;
    }
    if (HugoCC.isKeyPressed(2)) {
      if (tryFire()) {
        thrustApplied = true;
      }
    }
    // For the player, inRange simply means the weapon has reloaded.
    if (reloadTimer <= 0) {
      inRange = true;
    } else {
      inRange = false;
    }
    applyPhysics(thrustApplied);
  }

  /**
   * An enemy ship turns toward desiredHeading by at most turnRate per tick and thrusts if
   * updateTarget asked it to. It fires only while chasing with its heading exactly on target, so
   * it may wait several ticks while turning.
   */
  public void updateAi() {
    boolean thrustUsed = false;
    switch (type) {
      case TYPE_ENEMY_SHIP:
        if (heading != desiredHeading) {
          heading = Background.approachAngle(heading, desiredHeading, turnRate);
        }
        if (thrusting) {
          int index = -heading >> 1;
          velocity[0] += (thrust * HugoCC.sineTable[index + 32 & 127]) >> 7;
          velocity[1] += (thrust * HugoCC.sineTable[index + 64 & 127]) >> 7;
          thrustUsed = true;
        }
        if (state == STATE_CHASE && desiredHeading == heading) {
          if (inRange && tryFire()) {
            thrustUsed = true;
          }
        }
        applyPhysics(thrustUsed);
        break;
      case TYPE_CATAPULT:
        if (state == STATE_CHASE && inRange) {
          // The firing sound starts on the first animation tick. For example, a 4-frame sprite
          // fires once frame reaches 8, then is held at 7 (drawn frame 3) and retries every tick
          // until reloaded.
          if (frame == 0) {
            SoundEffects.playDeath();
          }
          frame++;
          // Each sprite frame is shown for two ticks; fire on the last one
          if (frame >= sprite.frameCount << 1) {
            frame = (sprite.frameCount << 1) - 1;
            tryFire();
          }
        }
        break;
    }
  }

  /**
   * Outside STATE_IDLE (and always for the player) the level's facingOffset is added as a drift.
   * The move is clipped against the cave; on a collision, velocity becomes the actual
   * displacement.
   */
  private void applyPhysics(boolean thrusting) {
    if (state != STATE_IDLE || type == TYPE_PLAYER) {
      velocity[0] += GameLevel.facingOffset[0];
      velocity[1] += GameLevel.facingOffset[1];
    }
    super.position[0] += velocity[0];
    super.position[1] += velocity[1];
    int result = CaveMap.clipSegment(super.lastPosition, super.position, false);
    if (result != 0) {
      velocity[0] = super.position[0] - super.lastPosition[0];
      velocity[1] = super.position[1] - super.lastPosition[1];
    }
    // Damping keeps 244/256 of the speed each tick; for example 1000 becomes 953.
    velocity[0] = velocity[0] * DAMPING >> 8;
    velocity[1] = velocity[1] * DAMPING >> 8;
    // An idle non-player that is not thrusting and is slower than 30 on both axes is stopped dead,
    // so it does not creep forever.
    if (state == STATE_IDLE && type != TYPE_PLAYER) {
      if (Math.abs(velocity[0]) < STILL_SPEED
          && Math.abs(velocity[1]) < STILL_SPEED
          && thrusting == false) {
        velocity[0] = velocity[1] = 0;
      }
    }
    super.lastPosition[0] = super.position[0];
    super.lastPosition[1] = super.position[1];
  }

  /**
   * Decides targets and sets inRange, thrusting and desiredHeading for the later updateAi. Enemy
   * ships do nothing while there is no player.
   */
  public void updateTarget() {
    if (super.enabled) {
      switch (type) {
        case TYPE_ENEMY_SHIP:
          boolean retarget = false;
          if (GameLevel.player == null) {
            break;
          }
          int[] nav = null;
          if (hasAnchor) {
            if (anchor == null) {
              thrusting = false;
              // Binds to the first KIND_TOTEM prop whose low param byte equals bits 8 to 15 of
              // this ship's param. Until one matches, the ship does not thrust.
              for (int i = 0; i < GameLevel.props.length; i++) {
                if (GameLevel.props[i].type == Pickup.KIND_TOTEM) {
                  if ((GameLevel.props[i].param & 255) == ((super.param & 65280) >> 8)) {
                    anchor = GameLevel.props[i];
                    break;
                  }
                }
              }
            } else if (((Pickup) anchor).timer != 0) {
              if (target != anchor) {
                target = anchor;
                state = STATE_CHASE;
                chaseTimer = 0;
                if ((super.param & FLAG_TOWER) == 0) {
                  super.param |= FLAG_TOWER;
                }
              }
            } else if (target == anchor) {
              if (state == STATE_CHASE) {
                target = null;
                retarget = true;
              }
            }
          }
          if (state == STATE_CHASE) {
            if (target != null) {
              if (!target.enabled) {
                target = null;
                retarget = true;
              } else {
                nav = target.position;
                thrusting = true;
                // Beyond 80 squared (6400) the ship is out of range and its chase timer grows.
                // Rail ships and ships heading for their anchor never time out this way.
                if (Background.pointDistanceSquaredShifted(super.position, nav) > CHASE_DIST_SQ) {
                  inRange = false;
                  if ((super.param & FLAG_RAILROAD) == 0) {
                    if (target != anchor) {
                      chaseTimer++;
                      if (chaseTimer > patience) {
                        retarget = true;
                      }
                    }
                  }
                } else {
                  inRange = true;
                  chaseTimer = 0;
                }
              }
            }
            // When a chase ends, patrollers resume their waypoints, rail ships go back to the
            // player, and every other ship goes idle.
            if (retarget) {
              if (patrols) {
                state = STATE_WANDER;
              } else if ((super.param & FLAG_RAILROAD) != 0) {
                state = STATE_CHASE;
                target = GameLevel.player;
              } else {
                state = STATE_IDLE;
              }
            }
          }
          if (state == STATE_IDLE) {
            thrusting = false;
          }
          if (state == STATE_WANDER) {
            // A wandering ship that does not patrol turns straight to the player; the heading is
            // recomputed on the next call.
            if (!patrols) {
              target = GameLevel.player;
              state = STATE_CHASE;
            } else {
              if (targetIndex == -1) {
                // Waypoints are looked up within the group in the low byte of param. Once the ship
                // is within 12 squared (144) of one, it advances to the next at once.
                targetIndex = Background.findNextWaypoint(targetIndex, super.param & 255);
              }
              if (targetIndex != -1) {
                thrusting = true;
                nav = GameLevel.props[targetIndex].position;
                if (Background.pointDistanceSquaredShifted(super.position, nav) < NEAR_DIST_SQ) {
                  targetIndex = Background.findNextWaypoint(targetIndex, super.param & 255);
                  nav = GameLevel.props[targetIndex].position;
                }
              }
            }
          }
          if (nav != null) {
            int angle = Background.findAngleIndex(super.position, nav);
            // The angle index is doubled and rotated by a quarter turn into heading units, then
            // wrapped into 0 to 255; for example index 16 gives 32-64 = -32, then 224. A
            // desiredHeading of -1 freezes steering and cuts thrust.
            if (desiredHeading != -1) {
              desiredHeading = (angle << 1) - 64;
              if (desiredHeading < 0) {
                desiredHeading += 256;
              }
            } else {
              thrusting = false;
            }
          } else {
            thrusting = false;
          }
          break;
        case TYPE_CATAPULT:
          // A catapult whose target has been disabled falls back to the player.
          if (state == STATE_CHASE && target != null) {
            if (!target.enabled) {
              target = GameLevel.player;
            }
            int[] aim = target.position;
            int dx = target.position[0] - super.position[0];
            int dy = target.position[1] - super.position[1];
            if ((super.param & FLAG_RAILROAD) != 0) {
              // Slide along the rail towards the target, clamped to the track ends
              switch (super.param & 3 & 1) {
                case 0:
                  if (Math.abs(dy) > 2048) {
                    if (dy < 0) {
                      railSpeed -= railAccel;
                    } else {
                      railSpeed += railAccel;
                    }
                  }
                  railSpeed = (railSpeed * 224) >> 8;
                  super.position[1] += railSpeed;
                  if (super.position[1] < railMin) {
                    super.position[1] = railMin;
                    railSpeed = 0;
                  }
                  if (super.position[1] > railMax) {
                    super.position[1] = railMax;
                    railSpeed = 0;
                  }
                  break;
                case 1:
                  if (Math.abs(dx) > 2048) {
                    if (dx < 0) {
                      railSpeed -= railAccel;
                    } else {
                      railSpeed += railAccel;
                    }
                  }
                  railSpeed = (railSpeed * 224) >> 8;
                  super.position[0] += railSpeed;
                  if (super.position[0] < railMin) {
                    super.position[0] = railMin;
                    railSpeed = 0;
                  }
                  if (super.position[0] > railMax) {
                    super.position[0] = railMax;
                    railSpeed = 0;
                  }
                  break;
              }
            }
            // The catapult gives up after patience ticks beyond 112 squared (12544). Within that
            // distance it rewinds its firing animation one tick before reload ends, and arms once
            // reloadTimer reaches 0.
            if (Background.pointDistanceSquaredShifted(super.position, aim) > LEASH_DIST_SQ) {
              inRange = false;
              chaseTimer++;
              if (chaseTimer > patience) {
                state = STATE_IDLE;
              }
            } else {
              if (reloadTimer == 1) {
                frame = 0;
              }
              if (reloadTimer <= 0) {
                inRange = true;
                chaseTimer = 0;
              }
            }
          }
          break;
      }
    }
  }

  /**
   * Needs no blocker and a finished reload, and the player also needs ammo, which one shot
   * consumes. The muzzle effect appears even if the projectile fails to spawn. Only a successful
   * spawn starts the reload and applies recoil.
   */
  private boolean tryFire() {
    if (blocker == null && reloadTimer <= 0) {
      if (type == TYPE_PLAYER) {
        if (GameLevel.ammo > 0) {
          GameLevel.ammo--;
          SoundEffects.playBeep();
        } else {
          return false;
        }
      } else if (type == TYPE_ENEMY_SHIP) {
        SoundEffects.playAlarm();
      }
      int base = 1792;
      int variance = 1344;
      int index = -heading >> 1;
      // The launch impulse is a 1344-scaled direction along the heading, with 1792 as a third
      // component.
      int[] impulse =
          new int[] {
            variance * HugoCC.sineTable[index + 32 & 127] >> 7,
            variance * HugoCC.sineTable[index + 64 & 127] >> 7,
            base
          };
      int mode;
      // Magic shots come from a player holding inventory bit 16, or from a big enemy ship.
      if ((type == TYPE_PLAYER && (GameLevel.playerInventory & 16) != 0)
          || (type == TYPE_ENEMY_SHIP && (super.param & FLAG_BIG_SHIP) != 0)) {
        mode = Pickup.KIND_MAGIC;
      } else {
        mode = Pickup.KIND_CANNONBALL;
      }
      GameLevel.spawnEffect(
          super.position[0]
              + ((super.radius * 240 * HugoCC.sineTable[index + 32 & 127]) >> 8),
          super.position[1]
              + ((super.radius * 240 * HugoCC.sineTable[index + 64 & 127]) >> 8),
          1);
      if (Background.spawn(super.position, impulse, mode, this)) {
        reloadTimer = fireDelay;
        int haloRatio = 64;
        if (type == TYPE_PLAYER) {
          // Recoil removes ratio/256 of the impulse: 64 for enemies, and 48 + 8*difficulty for the
          // player. At difficulty 0, an x component of 1000 pushes the ship back by 1000*48>>8 =
          // 187.
          haloRatio = 48 + 8 * GameLevel.difficulty;
        }
        velocity[0] -= (haloRatio * impulse[0]) >> 8;
        velocity[1] -= (haloRatio * impulse[1]) >> 8;
        return true;
      }
    }
    return false;
  }

  public void paint(Graphics g, GameLevel level) {
    // Culled by the bound mask. Screen coordinates are the position shifted right 9, minus the
    // view origin.
    if (super.enabled && Background.testMaskCollision(super.boundMask, GameLevel.viewMask)) {
      super.screenPos[0] = (super.position[0] >> 9) - GameLevel.viewX;
      super.screenPos[1] = (super.position[1] >> 9) - GameLevel.viewY;
      switch (type) {
        case TYPE_DOT:
          drawMarker(g, 0xff0000);
          break;
        case TYPE_PLAYER:
          drawShip(g);
          break;
        case TYPE_ENEMY_SHIP:
          drawEnemyShip(g);
          drawIcon(g);
          break;
        case TYPE_CATAPULT:
          drawCatapult(g);
          drawIcon(g);
          break;
      }
    }
  }

  /**
   * Separate pass so the rail and towers can be drawn apart from the catapult body. It does not
   * check enabled.
   */
  public void paintCatapultParts(Graphics g, GameLevel level) {
    if (Background.testMaskCollision(super.boundMask, GameLevel.viewMask) && type == TYPE_CATAPULT) {
      drawRailAndTower(g);
    }
  }

  /**
   * Trails are drawn in their own pass. Drawing a trail marks the player as on screen, since the
   * player's sprite test is never run.
   */
  public void paintTrailLayer(Graphics g, GameLevel level) {
    if ((type == TYPE_ENEMY_SHIP || type == TYPE_PLAYER) && super.enabled) {
      if (Background.testMaskCollision(super.boundMask, GameLevel.viewMask)) {
        super.screenPos[0] = (super.position[0] >> 9) - GameLevel.viewX;
        super.screenPos[1] = (super.position[1] >> 9) - GameLevel.viewY;
        if (type == TYPE_PLAYER) {
          super.onScreen = true;
        }
        drawTrail(g);
      }
    }
  }

  private void drawMarker(Graphics g, int color) {
    g.setColor(color);
    g.drawRect(super.screenPos[0] - 1, super.screenPos[1] - 1, 3, 3);
    g.drawArc(
        super.screenPos[0] - super.radius,
        super.screenPos[1] - super.radius,
        super.radius << 1,
        super.radius << 1,
        0,
        360);
  }

  /**
   * Adding 4 rounds the heading to the nearest 8-unit step. Bits 3 to 5 pick one of eight frames
   * inside a quadrant, and bits 6 to 7 pick a rotation. For example heading 70 gives facing 74,
   * frame 1 and transform 3-1 = 2.
   */
  private void drawShip(Graphics g) {
    if (sprite != null) {
      int facing = heading + 4;
      sprite.setPosition2(super.screenPos[0], super.screenPos[1]);
      sprite.setFrame((facing >> 3) & 7);
      sprite.paintWithTransform(g, 3 - ((facing >> 6) & 3));
    }
  }

  private void drawEnemyShip(Graphics g) {
    if (sprite != null && super.onScreen) {
      int facing = heading + 4;
      sprite.setPosition2(super.screenPos[0], super.screenPos[1]);
      sprite.setFrame((facing >> 3) & 7);
      sprite.paintWithTransform(g, 3 - ((facing >> 6) & 3));
    }
  }

  private void drawCatapult(Graphics g) {
    if (super.enabled && sprite != null && super.onScreen) {
      int facing = ((heading + 4) >> 6) & 3;
      sprite.setPosition2(super.screenPos[0], super.screenPos[1]);
      // The animation counter advances once per tick, so halving it shows each frame for two
      // ticks.
      sprite.setFrame(frame >> 1);
      sprite.paintWithTransform(g, 3 - facing);
    }
  }

  /**
   * Lays count+1 rail pieces from originPos: end caps (frame 2) at both ends, the first one turned
   * a half turn, and straight pieces (frame 1) between them. The moving carriage (frame 0) is
   * drawn last at the current position.
   */
  private void drawRailAndTower(Graphics g) {
    int tilt = (((heading + 4) >> 6) & 3);
    int baseX = (originPos[0] >> 9) - GameLevel.viewX;
    int baseY = (originPos[1] >> 9) - GameLevel.viewY;
    int posX = (super.position[0] >> 9) - GameLevel.viewX;
    int posY = (super.position[1] >> 9) - GameLevel.viewY;
    if ((super.param & FLAG_RAILROAD) != 0 && railSprite != null) {
      int rotation = 3 - tilt;
      int endRotation = 3 - ((tilt + HALF_TURN) & 3);
      int segX = baseX;
      int segY = baseY;
      int count = (super.param & 65280) >> 8;
      if (count < 1) {
        count = 1;
      }
      for (int segment = 0; segment <= count; segment++) {
        railSprite.setPosition2(segX, segY);
        if (segment == 0) {
          railSprite.setFrame(2);
          railSprite.paintWithTransform(g, endRotation);
        } else if (segment == count) {
          railSprite.setFrame(2);
          railSprite.paintWithTransform(g, rotation);
        } else {
          railSprite.setFrame(1);
          railSprite.paintWithTransform(g, rotation);
        }
        segX += railDx;
        segY += railDy;
      }
      railSprite.setFrame(0);
      railSprite.setPosition2(posX, posY);
      railSprite.paintWithTransform(g, rotation);
    }
    // The three tower pieces sit at the offset pairs built in setup. The outer two are rotated a
    // quarter turn from the facing.
    if ((super.param & FLAG_TOWER) != 0 && towerSprite != null) {
      towerSprite.setFrame(0);
      towerSprite.setPosition2(baseX + towerOffsets[0], baseY + towerOffsets[1]);
      towerSprite.paintWithTransform(g, 3 - ((tilt - 1) & 3));
      towerSprite.setPosition2(baseX + towerOffsets[2], baseY + towerOffsets[3]);
      towerSprite.paintWithTransform(g, 3 - tilt);
      towerSprite.setFrame(1);
      towerSprite.setPosition2(baseX + towerOffsets[4], baseY + towerOffsets[5]);
      towerSprite.paintWithTransform(g, 3 - ((tilt - 1) & 3));
    }
  }

  private void drawIcon(Graphics g) {
    if (icons != null && super.onScreen) {
      icons.setPosition2(
          super.screenPos[0] - super.halfSize[0], super.screenPos[1] - super.halfSize[1]);
      // The icon frame equals the AI state, so idle, wander and chase each show their own frame.
      icons.setFrame(state);
      icons.paint2(g);
      if (showHealthBar) {
        // A big ship starts with 512 health, so halving it keeps the bar on the same 256 scale as
        // everyone else.
        if (type == TYPE_ENEMY_SHIP && (super.param & FLAG_BIG_SHIP) != 0) {
          GameScreen.drawBar(
              g,
              super.screenPos[0],
              super.screenPos[1] + super.halfSize[1] + 1,
              10,
              1,
              health >> 1,
              0xf41717,
              false);
        } else {
          GameScreen.drawBar(
              g,
              super.screenPos[0],
              super.screenPos[1] + super.halfSize[1] + 1,
              10,
              1,
              health,
              0xf41717,
              false);
        }
      }
    }
  }

  /**
   * Sized per segment: one age, four endpoint coordinates and four screen coordinates.
   */
  public void allocateTrail(int maxSegments) {
    trailAges = new short[maxSegments];
    trailVelocities = new short[maxSegments << 2];
    trailPoints = new int[maxSegments << 2];
    trailScreen = new int[maxSegments << 2];
  }

  public void clearTrail() {
    trailAges = null;
    trailVelocities = null;
    trailPoints = null;
    trailScreen = null;
  }

  /**
   * Adds nothing while off screen, which keeps updateTrail retrying every tick. Slot 0 receives a
   * fresh segment with both endpoints at the ship and a life of 30 ticks. Its drift (vy, -vx) is
   * perpendicular to the motion.
   */
  public boolean pushTrailPoint() {
    if (!super.onScreen) {
      return false;
    }
    // Shift every segment back by one slot to make room at the front
    for (int i = trailAges.length - 2; i >= 0; i--) {
      trailAges[i + 1] = trailAges[i];
      trailPoints[(i + 1) << 2] = trailPoints[i << 2];
      trailPoints[((i + 1) << 2) + 1] = trailPoints[(i << 2) + 1];
      trailPoints[((i + 1) << 2) + 2] = trailPoints[(i << 2) + 2];
      trailPoints[((i + 1) << 2) + 3] = trailPoints[(i << 2) + 3];
      trailVelocities[(i + 1) << 1] = trailVelocities[i << 1];
      trailVelocities[((i + 1) << 1) + 1] = trailVelocities[(i << 1) + 1];
    }
    trailAges[0] = TRAIL_LIFE;
    trailPoints[0] = trailPoints[2] = super.position[0];
    trailPoints[1] = trailPoints[3] = super.position[1];
    trailVelocities[0] = (short) velocity[1];
    trailVelocities[1] = (short) -velocity[0];
    return true;
  }

  /**
   * After a successful push the timer restarts at 2, so a new segment appears every third tick.
   * Each live segment loses a tick of age, its two endpoints drift apart in opposite directions,
   * and the drift keeps 232/256 per tick.
   */
  public void updateTrail() {
    trailTimer--;
    if (trailTimer < 0) {
      if (pushTrailPoint()) {
        trailTimer = 2;
      }
    }
    if (trailAges == null) {
      return;
    }
    for (int i = 0; i < trailAges.length; i++) {
      if (trailAges[i] > 0) {
        trailAges[i]--;
        trailPoints[i << 2] += trailVelocities[i << 1];
        trailPoints[(i << 2) + 1] += trailVelocities[(i << 1) + 1];
        trailPoints[(i << 2) + 2] -= trailVelocities[i << 1];
        trailPoints[(i << 2) + 3] -= trailVelocities[(i << 1) + 1];
        trailVelocities[i << 1] = (short) ((trailVelocities[i << 1] * 232) >> 8);
        trailVelocities[(i << 1) + 1] = (short) ((trailVelocities[(i << 1) + 1] * 232) >> 8);
      }
    }
  }

  /**
   * Segment 0 joins the ship to its two endpoints. Every later segment joins its endpoints to the
   * previous segment's, and only while both are alive. Colour brightens with age, from
   * (153,158,168) at age 30 to (37,100,110) at age 1.
   */
  private void drawTrail(Graphics g) {
    int j;
    if (trailPoints == null || !super.onScreen) {
      return;
    }
    for (int i = 0; i < trailAges.length; i++) {
      j = i << 2;
      trailScreen[j] = (trailPoints[j] >> 9) - GameLevel.viewX;
      trailScreen[j + 1] = (trailPoints[j + 1] >> 9) - GameLevel.viewY;
      trailScreen[j + 2] = (trailPoints[j + 2] >> 9) - GameLevel.viewX;
      trailScreen[j + 3] = (trailPoints[j + 3] >> 9) - GameLevel.viewY;
      if (i == 0) {
        if (trailAges[i] > 0) {
          g.setColor(33 + (trailAges[i] << 2), 98 + (trailAges[i] << 1), 108 + (trailAges[i] << 1));
          g.drawLine(super.screenPos[0], super.screenPos[1], trailScreen[j + 0], trailScreen[j + 1]);
          g.drawLine(super.screenPos[0], super.screenPos[1], trailScreen[j + 2], trailScreen[j + 3]);
        }
      } else if (trailAges[i] > 0 && trailAges[i - 1] > 0) {
        g.setColor(33 + (trailAges[i] << 2), 98 + (trailAges[i] << 1), 108 + (trailAges[i] << 1));
        g.drawLine(
            trailScreen[j - 4], trailScreen[j - 3], trailScreen[j + 0], trailScreen[j + 1]);
        g.drawLine(
            trailScreen[j - 2], trailScreen[j - 1], trailScreen[j + 2], trailScreen[j + 3]);
      }
    }
  }

  /**
   * Loads the shared icon sheet used by drawIcon for every instance.
   */
  public static void loadIcons() {
    icons = SpriteBank.findSprite("Enemy_Icons.kspr");
  }

  public static void unloadIcons() {
    icons = null;
  }
}
