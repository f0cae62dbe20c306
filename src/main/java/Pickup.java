/*
 * Game items share this one class: projectiles such as cannon balls, magic shots and mines, timed
 * power-ups, map pieces, totems and a bridge. Each is picked by a kind index into parallel tables
 * of behaviour flags, damping and sprite choice. loadSprites must fill the shared static sprite
 * table first. spawnAt or setKind then fixes the kind and derives radius, half size and tile mask
 * from the sprite, and activate or launch places and enables the item. Each tick update moves the
 * item, hit-tests it against the player, units, other pick-ups and props, and advances its
 * per-kind timer and frame, while onTouch applies a contact and render draws it; progress lands in
 * shared GameLevel and GameScreen fields such as inventory bits, tutorial bits, ammo, score and
 * player health.
 */
import javax.microedition.lcdui.Graphics;

public class Pickup extends MotionState
{
    /**
     * Shared by all items and indexed by sprite index, not by kind; it is null until loadSprites
     * runs and again after unloadSprites. setKind, render and drawKind test each entry for null
     * before use.
     */
    public static AnimatedSprite[] sprites = null;
    
    /**
     * Sprite names in the same order as spriteScales and hasBoxShape; loadSprites appends the file
     * extension to each. Several kinds share one entry through kindSpriteIndex, for example the
     * cannon ball, waypoint and magic shot kinds all use entry 0.
     */
    public static final String[] spriteNames = new String[] {
        "CannonBall","Item_Pickup_Cluster","Mine01","Item_Totem01","Item_Pickup_Map",
        "Item_Pickup_MapShip","Bridge", "Item_Pickup_Magic",
        "Item_Pickup_CannonBalls","Item_Pickup_Health",
        "Item_Pickup_Speed"};

    // scale in 1/128ths of the sprite width
    
    public static final int[] spriteScales = new int[] {224,224,128,96,128,128,9,128,128,128,128};
    
    // sprites that get a box extent
    
    public static final boolean[] hasBoxShape = new boolean[] {false,false,false,false,false,false,true,false,false,false,false};
    
    /**
     * Behaviour bits combined per kind in kindFlags. In update, FLAG_ANIMATED selects the player
     * and unit hit test, FLAG_CHECKS_PLAYER selects the test against other pick-ups and props, and
     * FLAG_PICKABLE marks the items that second test accepts as partners.
     */
    public static final int FLAG_NONE = 0x0000;
    public static final int FLAG_MOVES = 0x0100;
    public static final int FLAG_ANIMATED = 0x0200;
    public static final int FLAG_PICKABLE = 0x0400;
    public static final int FLAG_DRAWN = 0x0800;
    public static final int FLAG_FALLS = 0x1000;
    public static final int FLAG_CHECKS_PLAYER = 0x2000;
    public static final int FLAG_REMOVE_ON_HIT = 0x4000;
    public static final int FLAG_TIMED = 0x8000;
    public static final int FLAG_BOUNCES = 0x10000;
    
    /**
     * Kind indices address kindFlags, kindDamping and kindSpriteIndex, so a new kind needs an
     * entry at the same position in each of the three tables.
     */
    public static final int KIND_CANNONBALL = 0;
    public static final int KIND_CLUSTER = 1;
    public static final int KIND_WAYPOINT = 2;
    public static final int KIND_MINE = 3;
    public static final int KIND_TOTEM = 4;
    public static final int KIND_MAP = 5;
    public static final int KIND_MAP_SHIP = 6;
    public static final int KIND_MAGIC = 7;
    public static final int KIND_BRIDGE = 8;
    public static final int KIND_POTION = 9;
    public static final int KIND_CANNONBALLS = 10;
    public static final int KIND_HEALTH = 11;
    public static final int KIND_SPEED = 12;
    
    /**
     * One entry per kind constant, in the same order. KIND_WAYPOINT has no bits, so update neither
     * moves nor hit-tests it, render does not draw it, and setKind skips its size and mask setup.
     */
    public static final int[] kindFlags = new int[] {
        // cannon ball (projectile)
        FLAG_REMOVE_ON_HIT|FLAG_FALLS|FLAG_DRAWN|FLAG_PICKABLE|FLAG_ANIMATED|FLAG_MOVES,
        // cluster pick-up
        FLAG_TIMED|FLAG_DRAWN|FLAG_ANIMATED,
        // no flags
        0,
        // mine (bouncing projectile with countdown)
        FLAG_BOUNCES|FLAG_CHECKS_PLAYER|FLAG_DRAWN|FLAG_PICKABLE|FLAG_ANIMATED|FLAG_MOVES,
        // totem
        FLAG_CHECKS_PLAYER|FLAG_DRAWN|FLAG_ANIMATED,
        // map pick-up
        FLAG_DRAWN|FLAG_ANIMATED,
        // map ship pick-up
        FLAG_TIMED|FLAG_DRAWN|FLAG_ANIMATED,
        // magic (projectile)
        FLAG_REMOVE_ON_HIT|FLAG_FALLS|FLAG_DRAWN|FLAG_PICKABLE|FLAG_ANIMATED|FLAG_MOVES,
        // bridge
        FLAG_DRAWN|FLAG_ANIMATED,
        // magic pick-up
        FLAG_TIMED|FLAG_DRAWN|FLAG_ANIMATED,
        // cannon balls pick-up
        FLAG_TIMED|FLAG_DRAWN|FLAG_ANIMATED,
        // health pick-up
        FLAG_TIMED|FLAG_DRAWN|FLAG_ANIMATED,
        // speed pick-up
        FLAG_TIMED|FLAG_DRAWN|FLAG_ANIMATED,
    }; 
    
    // damping value for the first two velocity values (0..256)

    public static final int[] kindDamping = new int[] {232,0,0,240,0,0,0,224,0,0,0,0,0};
    
    // sprite used by each kind (may be shared among various kinds)
    
    public static final int[] kindSpriteIndex = new int[] {0,1,0,2,3,4,5,0,6,7,8,9,10};
   
    /**
     * Ticks since the last activate, raised once per enabled update; the mine and default
     * animations divide it into frame steps.
     */
    public int age;
    
    // phase of the orbit movement (also used as a delay counter)
    
    public int step;
    
    /**
     * Copied from hasBoxShape for the kind's sprite in setKind; only the bridge sprite has it set.
     */
    public boolean boxShaped;
    
    /**
     * Width and height of a box-shaped item, computed in setKind from the sprite size plus its
     * spriteScales entry and shifted left by 8; left unchanged for round items.
     */
    public int boxExtent[] = new int[2];
    
    // countdown or state value, meaning depends on the kind
    
    public int timer;
    
    /**
     * Set by update while a totem is charging or draining, and cleared by render after it draws
     * the progress bar. The bar therefore appears only on ticks where update set this flag again.
     */
    public boolean showHint;
    
    /**
     * The unit or player that launched this item. Collision checks skip it, so a shot cannot hit
     * its own launcher, and spawnSparks passes it on to the sparks. Cleared by deactivate.
     */
    public Enemy owner;
    
    /**
     * Frame to draw; update recomputes it each tick for most kinds and render hands it to the
     * shared sprite.
     */
    public int frameIndex;
    
    /**
     * Frame count of the kind's sprite, read in setKind; the mine and default animations use it as
     * a modulus and the cannon ball as an upper clamp.
     */
    public int frameCount;
    
    /**
     * Index into sprites, taken from kindSpriteIndex for the current kind.
     */
    public int spriteIndex;
    
    /**
     * Leaves the item without a kind or position. spawnAt or setKind must run before update,
     * render or the kind queries, since they all index the per-kind tables with type.
     */
    public Pickup()
    {
    }
    
    // use kind 
    
    public void setKind(int targetKind,int extra)
    {
        // Kinds at or beyond the table length are ignored, leaving type, param and sprite
        // unchanged. The sprites array itself is dereferenced without a null test, so loadSprites
        // must have run first. The full extra value is kept in param; its low byte and bit 16 are
        // read below for mines and totems, and in render for bridges.
        if(targetKind < kindFlags.length)
        {
            type = targetKind;
            
            // extra value
            
            param = extra;
            
            // sprite
            
            spriteIndex = kindSpriteIndex[targetKind];
            
            // With no sprite loaded for this kind, frameCount, radius and the sizes keep their
            // previous values.
            if(sprites[spriteIndex] != null)
            {
                frameCount = sprites[spriteIndex].frameCount;
                frameIndex = 0;

                sprites[spriteIndex].setFrame(frameIndex);

                if((kindFlags[targetKind] & FLAG_ANIMATED) != 0)
                {
                    // Collision radius is the sprite width times the scale in 1/128ths. A 16 pixel
                    // sprite scaled 224 gives 16 * 224 >> 7 = 28, while a scale of 128 gives
                    // exactly the width.
                    radius = (sprites[spriteIndex].width * spriteScales[spriteIndex]) >> 7;
                    boxShaped = hasBoxShape[spriteIndex];
                    
                    // Half sizes are in sprite pixels; render uses them to centre the sprite, and
                    // the bound mask calls use them for the item's extent.
                    halfSize[0] = sprites[spriteIndex].width >> 1;
                    halfSize[1] = sprites[spriteIndex].height >> 1;

                    // items that don't move get their tile mask once
                    
                    if((kindFlags[targetKind] & FLAG_MOVES) == 0)
                    {
                        // position must already hold the final location, which is why spawnAt
                        // writes it before calling here. Moving kinds instead refresh the mask
                        // every tick in update.
                        Background.getBoundMask(position,halfSize,boundMask);
                    }
                    
                    if(boxShaped)
                    {
                        // For the bridge the scale entry is 9 and acts as a pixel margin rather
                        // than a fraction. A 32 by 16 pixel sprite gives (32 + 9) << 8 = 10496 and
                        // (16 + 9) << 8 = 6400.
                        boxExtent[0] = ((halfSize[0] << 1) + spriteScales[spriteIndex]) << 8;
                        boxExtent[1] = ((halfSize[1] << 1) + spriteScales[spriteIndex]) << 8;
                    }
                }
            }

            // specific initialization
            
            switch(targetKind & 0xff)
            {
                // Mine timer coding: bit 0x8000 means waiting and orbiting the anchor, bit 0x4000
                // means counting down without on-screen digits, and the low bits hold the
                // remaining ticks. An extra low byte of 40 gives 0x8000 | 40; once a touch clears
                // the high bits, update counts 40 ticks down to the explosion.
                case KIND_MINE:
                // set starting animation offset to random
                    
                if(sprites[spriteIndex] != null)
                {
                    // An age of 0 to 7 shifts when the first frame change, at age 8, occurs.
                    age = HugoCC.random.nextInt() & 7;
                }
                // low byte of the extra value sets the counter
                int countdown = extra & 0xff;
                
                // The low byte 255 is set apart: it starts a silent countdown instead of the
                // waiting state.
                if(countdown != 255)
                {
                    timer = 0x8000 | countdown;
                }
                else
                {
                    // 0x4040 counts down 64 ticks from the start with no digits shown, because bit
                    // 0x4000 stays set until (timer & 0x3fff) reaches zero. A touch keeps only the
                    // low byte, so the remaining count then becomes visible.
                    timer = 0x4040;
                }
                
                // random start phase of the orbit
                step = HugoCC.random.nextInt();
                break;
                
                // Bit 16 of extra places the totem already full, with timer 256 and state 1, which
                // getCollected reports. Otherwise it starts empty and must be charged by the
                // player in update.
                case KIND_TOTEM:
                if((extra & (1 << 16)) != 0)
                {
                    state = 1;
                    timer = 1 << 8;
                }
                else
                {
                    state = 0;
                    timer = 0;
                }
                break;
                
                // Timed pick-ups last 288 ticks; update decrements the timer and disables the item
                // when it drops below zero.
                case KIND_CANNONBALLS:
                case KIND_HEALTH:
                timer = 288;
                break;
                
                case KIND_SPEED:
                // An extra of zero puts the speed pick-up in a waiting state that update leaves
                // untouched, so it never expires. Any other value makes it expire like the other
                // timed pick-ups.
                if(extra == 0)
                {
                    timer = 0x8000;
                }
                else
                {
                    timer = 288;
                }
                break;
            }
            
            frameIndex = 0;
        }
        
        // Runs even when the kind was rejected above.
        super.snapshot();
    }
    
    /**
     * Grid coordinates are shifted left by 13, and render shifts positions right by 9, so one grid
     * unit is 16 screen pixels: x = 3 becomes 24576 and draws at pixel 48 before the view offset.
     * enabled is not changed here; activate or launch sets it.
     */
    public void spawnAt(int kind,int x,int y,int extra)
    {
        // Only the horizontal velocity is cleared; the vertical component keeps its previous
        // value.
        velocity[0] = 0;
        velocity[1] = 0;
        
        lastPosition[0] = x << 13;
        position[0] = x << 13;
        
        lastPosition[1] = y << 13;
        position[1] = y << 13;
        
        // Called after the positions are written, so setKind computes the tile mask of a
        // non-moving kind at the new place.
        setKind(kind,extra);
    }
    
    /**
     * Disabling stops the movement, hit tests and timers in update and the drawing in render; a
     * disabled map ship pick-up can still be re-enabled by update. Dropping owner means a later
     * reuse through activate has no launcher to skip.
     */
    public void deactivate()
    {
        enabled = false;
        
        owner = null;
    }
    
    // enable at position (x, y and optional height)
    
    public void activate(int[] initialPosition)
    {
        // The position uses the same fixed-point units that spawnAt produces. lastPosition starts
        // equal to it, so the first bounce test in update covers only the first tick's movement.
        lastPosition[0] = initialPosition[0];
        position[0] = initialPosition[0];
        
        lastPosition[1] = initialPosition[1];
        position[1] = initialPosition[1];
        
        // A two-element array places the item at height 0.
        if(initialPosition.length > 2)
        {
            position[2] = initialPosition[2];
        }
        else
        {
            position[2] = 0;
        }

        // Non-moving kinds get their tile mask here once, from the passed position; moving kinds
        // refresh theirs in update.
        if((kindFlags[type] & FLAG_MOVES) == 0)
        {
            Background.getBoundMask(initialPosition,halfSize,boundMask);
        }
        
        age = 0;
        
        enabled = true;
        
        // origin is the anchor that mines and timed pick-ups orbit around in update; moving kinds
        // shift it by their horizontal velocity each tick.
        origin[0] = initialPosition[0];
        origin[1] = initialPosition[1];
        
        if(initialPosition.length > 2)
        {
            origin[2] = initialPosition[2];
        }
        else
        {
            origin[2] = 0;
        }
    }
    
    /**
     * The launcher is stored before activating, so collision checks ignore it from the first tick.
     * The kind must already be set, since activate reads kindFlags[type].
     */
    public void launch(int[] initialPosition,int[] initialVelocity,Enemy source) 
    {
        owner = source;

        if(initialVelocity != null)
        {
            velocity[0] = initialVelocity[0];
            velocity[1] = initialVelocity[1];
            
            // With a two-element velocity, the vertical component keeps its previous value.
            if(initialVelocity.length > 2)
            {
                velocity[2] = initialVelocity[2];
            }
        }
        else
        {
            velocity[0] = velocity[1] = velocity[2] = 0;
        }
        
        activate(initialPosition);
    }
    
    /**
     * checkOtherCollisions reads this on the other item to find FLAG_PICKABLE partners.
     */
    public int getKindFlags()
    {
        return kindFlags[type];
    }
    
    /**
     * Returns state, which a totem sets to 1 once fully charged or preset, and to 0 while it is
     * draining or empty.
     */
    public int getCollected()
    {
        return state;
    }
    
    /**
     * True for cannon balls, mines and magic shots, the kinds with FLAG_MOVES.
     */
    public boolean isMoving()
    {
        if((kindFlags[type] & FLAG_MOVES) != 0)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Only kinds with FLAG_PICKABLE have a range. The player's cannon ball returns 4 << 4 = 64,
     * four times the 16 returned for an enemy's cannon ball or a magic shot.
     */
    public int getRange()
    {
        if((kindFlags[type] & FLAG_PICKABLE) != 0)
        {
            switch(type)
            {
                case KIND_MAGIC:
                return (1 << 4);
                
                case KIND_CANNONBALL:
                
                // player's cannon-ball range
                
                if(owner == GameLevel.player)
                {
                    return (4 << 4);
                }
                else
                {
                    return (1 << 4);
                }
            }
        }
        
        // A mine also reaches this line: it has FLAG_PICKABLE but no case above, so its range is
        // 0.
        return (0 << 4);
    }
    
    /**
     * Applies a contact. environment is true when checkOtherCollisions reports an item-to-item
     * hit, and player is true when the player touched the item. checkPlayerCollision passes false,
     * true for the player and false, false for units. Kinds with FLAG_REMOVE_ON_HIT are disabled
     * at the end whatever the arguments.
     */
    public void onTouch(boolean environment,boolean player)
    {
        switch(type)
        {
            // A cannon ball reacts to any contact; its removal and effect follow below through
            // FLAG_REMOVE_ON_HIT.
            case KIND_CANNONBALL:
            
            SoundEffects.playWin();
            break;
            
            // Collectables react only to the player. Each sets its own inventory bit (potion 1,
            // speed 2, map 4, map ship 8, cluster 0x10) and shows its tutorial speech only while
            // the matching tutorialFlags bit is clear. It then sets that bit so the speech appears
            // once, and disables itself.
            case KIND_CLUSTER:
            
            // if touched by the player
            
            if(player)
            {
                SoundEffects.playPickup();
                
                // update flags
                
                GameLevel.playerInventory |= 0x10;

                if((GameLevel.tutorialFlags & 0x10) == 0)
                {
                    GameScreen.showSpeech(true,LanguageStrings.translate("TutorialCluster"));
                }
                
                // store progress
                
                GameLevel.tutorialFlags |= 0x10;
                
                // Once disabled, update stops running for the item, and the unit loop in
                // checkPlayerCollision skips it for the rest of this tick.
                enabled = false;
                
                // spawn small effects around the item
                
                for(int index = 0;index < 4;index ++)
                {
                    // Four effects at random offsets of -2048 to 2047 around the item, with 1 to 4
                    // passed as the last argument of spawnEffectAfter.
                    GameLevel.spawnEffectAfter(position[0] + (HugoCC.random.nextInt() & 0xfff) - 2048,
                        position[1] + (HugoCC.random.nextInt() & 0xfff) - 2048,2,index + 1);
                }
            }
            break;
            
            case KIND_POTION:
            
            // if touched by the player
            
            if(player)
            {
                SoundEffects.playPickup();
                
                // The potion is the only pick-up here that adds score.
                GameScreen.score += 100;
                
                // update flags
                
                GameLevel.playerInventory |= 1;
                
                if((GameLevel.tutorialFlags & 1) == 0)
                {
                    GameScreen.showSpeech(true,LanguageStrings.translate("TutorialPotion"));
                }

                GameLevel.tutorialFlags |= 1;
                
                enabled = false;
                
                // spawn small effects around the item
                
                for(int index = 0;index < 4;index ++)
                {
                    GameLevel.spawnEffectAfter(position[0] + (HugoCC.random.nextInt() & 0xfff) - 2048,
                        position[1] + (HugoCC.random.nextInt() & 0xfff) - 2048,2,index + 1);
                }
            }
            break;
            
            // Ammo sets no inventory bit; it uses tutorial bit 0x200.
            case KIND_CANNONBALLS:
            
            // if touched by the player
            
            if(player)
            {
                SoundEffects.playPickup();
                
                GameLevel.ammo += 20;
                
                // Capped at 999, so 990 plus 20 gives 999 rather than 1010.
                if(GameLevel.ammo > 999)
                {
                    GameLevel.ammo = 999;
                }
                
                if((GameLevel.tutorialFlags & 0x200) == 0)
                {
                    GameScreen.showSpeech(true,LanguageStrings.translate("TutorialAmmo"));
                }
                
                GameLevel.tutorialFlags |= 0x200;
                
                enabled = false;
                
                // spawn small effects around the item
                
                for(int index = 0;index < 4;index ++)
                {
                    GameLevel.spawnEffectAfter(position[0] + (HugoCC.random.nextInt() & 0xfff) - 2048,
                        position[1] + (HugoCC.random.nextInt() & 0xfff) - 2048,2,index + 1);
                }
            }
            break;
            
            // Health sets no inventory bit; it uses tutorial bit 0x400.
            case KIND_HEALTH:
            
            // if touched by the player
            
            if(player)
            {
                SoundEffects.playPickup();
                
                if((GameLevel.tutorialFlags & 0x400) == 0)
                {
                    GameScreen.showSpeech(true,LanguageStrings.translate("TutorialHealth"));
                }
                
                GameLevel.tutorialFlags |= 0x400;
                
                // + 32 health points (1/8th)
                
                GameLevel.player.health += 32;
                
                // Health is capped at 256, so 240 + 32 = 272 becomes 256; the change is then
                // signalled through DIRTY_ENERGY.
                if(GameLevel.player.health > 256)
                {
                    GameLevel.player.health = 256;
                }
                
                GameLevel.dirtyFlags |= GameLevel.DIRTY_ENERGY;
                
                enabled = false;
                
                // spawn small effects around the item
                
                for(int index = 0;index < 4;index ++)
                {
                    GameLevel.spawnEffectAfter(position[0] + (HugoCC.random.nextInt() & 0xfff) - 2048,
                        position[1] + (HugoCC.random.nextInt() & 0xfff) - 2048,2,index + 1);
                }
            }
            break;
            
            // Only the bridge that GameLevel.targetEntity points at ends the level; touching any
            // other bridge does nothing.
            case KIND_BRIDGE:
            
            // the player reached the tracked item
            
            if(player && GameLevel.targetEntity == this)
            {
                GameLevel.levelComplete = true;
                GameLevel.loadCompleted = true;
            }
            break;
            
            case KIND_SPEED:
            
            // if touched by the player
            
            if(player)
            {
                SoundEffects.playPickup();
                
                // update flags
                
                GameLevel.playerInventory |= 2;
                
                if((GameLevel.tutorialFlags & 2) == 0)
                {
                    GameScreen.showSpeech(true,LanguageStrings.translate("TutorialSails"));
                }
                
                GameLevel.tutorialFlags |= 2;

                enabled = false;

                // spawn small effects around the item

                for(int index = 0;index < 4;index ++)
                {
                    GameLevel.spawnEffectAfter(position[0] + (HugoCC.random.nextInt() & 0xfff) - 2048,
                        position[1] + (HugoCC.random.nextInt() & 0xfff) - 2048,2,index + 1);
                }
            }
            break;
            
            // Any contact, from the player, a unit or another item, clears bits 0x8000 and 0x4000
            // and keeps the low byte as the remaining ticks. This stops the orbit and shows the
            // countdown digits; touching a mine that is already counting keeps its current count.
            case KIND_MINE:
            
            // clear the waiting state, starts the countdown
            
            timer &= 0xff;
            break;
            
            // Taking the map ship sets bit 8, which also stops update from enabling it again.
            case KIND_MAP_SHIP:
            
            // if touched by the player
            
            if(player)
            {
                SoundEffects.playPickup();
                
                // update flags
                
                GameLevel.playerInventory |= 8;

                if((GameLevel.tutorialFlags & 8) == 0)
                {
                    GameScreen.showSpeech(true,LanguageStrings.translate("TutorialMapShips"));
                }
                
                GameLevel.tutorialFlags |= 8;
                
                enabled = false;
                
                // spawn small effects around the item
                
                for(int index = 0;index < 4;index ++)
                {
                    GameLevel.spawnEffectAfter(position[0] + (HugoCC.random.nextInt() & 0xfff) - 2048,
                        position[1] + (HugoCC.random.nextInt() & 0xfff) - 2048,2,index + 1);
                }
            }
            break;
            
            // Setting bit 4 is what lets a disabled map ship pick-up appear in update.
            case KIND_MAP:
            
            // if touched by the player
            
            if(player)
            {
                SoundEffects.playPickup();
                
                // update flags
                
                GameLevel.playerInventory |= 4;

                if((GameLevel.tutorialFlags & 4) == 0)
                {
                    GameScreen.showSpeech(true,LanguageStrings.translate("TutorialMap"));
                }
                
                GameLevel.tutorialFlags |= 4;
                
                enabled = false;
                
                // spawn small effects around the item
                
                for(int index = 0;index < 4;index ++)
                {
                    GameLevel.spawnEffectAfter(position[0] + (HugoCC.random.nextInt() & 0xfff) - 2048,
                        position[1] + (HugoCC.random.nextInt() & 0xfff) - 2048,2,index + 1);
                }
            }
            break;
            
            // Only item-to-item contacts drain a totem, by 16 per hit, clamped at zero. A full
            // totem at 256 drops to 240; with the player away, update then drains 4 per tick and
            // empties it in 60 more ticks.
            case KIND_TOTEM:
            if(environment)
            {
                timer -= 16;
                
                if(timer <= 0)
                {
                    timer = 0;
                    state = 0;
                }
            }
            break;
                
            // Sparks at power 256; a magic shot is also removed below through FLAG_REMOVE_ON_HIT.
            case KIND_MAGIC:
            
            // always triggers sparks
            
            spawnSparks(1 << 8);
            break;
        }

        // if item removed when hit
        
        if((kindFlags[type] & FLAG_REMOVE_ON_HIT) != 0)
        {
            // Effect type 1 marks the hit point; this covers cannon balls and magic shots.
            enabled = false;

            GameLevel.spawnEffect(position[0],position[1],1); 
        }
    }
    
    /**
     * Runs once per tick. Enabled items move if they have FLAG_MOVES, are hit-tested, and then
     * advance their kind's animation and timer. Disabled items do nothing, except a map ship
     * pick-up, which checks whether to appear.
     */
    public void update()
    {
        if(enabled)
        {
            age ++;
            
            // compute movement offset
            
            if((kindFlags[type] & FLAG_MOVES) != 0)
            {
                // All three axes advance. The anchor follows only horizontally, so orbiting kinds
                // travel along with their velocity.
                position[0] += velocity[0];
                position[1] += velocity[1];
                position[2] += velocity[2];

                // move the anchor along
                
                origin[0] += velocity[0];
                origin[1] += velocity[1];

                // bounce: the clipped movement becomes the new velocity

                if((kindFlags[type] & FLAG_BOUNCES) != 0 && CaveMap.clipSegment(lastPosition,position,false) != 0)
                {
                    // CaveMap.clipSegment receives lastPosition and position and returns nonzero
                    // on contact; the displacement between the two afterwards becomes the velocity
                    // before damping.
                    velocity[0] = (position[0] - lastPosition[0]);
                    velocity[1] = (position[1] - lastPosition[1]);
                }

                // remember the position as start of the next segment
                
                lastPosition[0] = position[0];
                lastPosition[1] = position[1];

                // Damping is in 1/256ths per tick and is applied after the move: a cannon ball at
                // 1000 slows to 1000 * 232 >> 8 = 906, a mine keeps 240/256 and a magic shot
                // 224/256. Gravity then lowers the vertical velocity by 256 each tick for every
                // moving kind, including mines, which lack FLAG_FALLS.
                velocity[0] = (velocity[0] * kindDamping[type]) >> 8;
                velocity[1] = (velocity[1] * kindDamping[type]) >> 8;
                
                // nominal gravity
                
                velocity[2] -= 0x100;

                // item hits the ground

                if((kindFlags[type] & FLAG_FALLS) != 0)
                {
                    // Falling kinds are removed as soon as their height drops below zero. Cannon
                    // balls and magic shots then show effect 0 with a boom over open ground, or
                    // effect 1 with an alarm where CaveMap.isSolid reports the point solid; magic
                    // adds sparks.
                    if(position[2] < 0)
                    {
                        enabled = false;
                        
                        // visible effect
                        
                        if(type == KIND_CANNONBALL || type == KIND_MAGIC)
                        {
                            if(!CaveMap.isSolid(position))
                            {
                                GameLevel.spawnEffect(position[0],position[1],0);
                                
                                SoundEffects.playBoom();                    
                            }
                            else
                            {
                                GameLevel.spawnEffect(position[0],position[1],1);

                                SoundEffects.playAlarm();                    
                            }

                            if(type == KIND_MAGIC)
                            {
                                spawnSparks(1 << 8);
                            }
                        }
                    }
                }

                // Moving items refresh their tile mask every tick after the move, so the collision
                // tests below use the new place.
                Background.getBoundMask(position,halfSize,boundMask);
            }

            // hit-test the player and the units

            if((kindFlags[type] & FLAG_ANIMATED) != 0)
            {
                // FLAG_ANIMATED is set for every kind except the waypoint, so nearly all items are
                // tested against the player and units.
                checkPlayerCollision();
            }

            // hit-test other pick-ups and props

            if((kindFlags[type] & FLAG_CHECKS_PLAYER) != 0)
            {
                // Only mines and totems carry FLAG_CHECKS_PLAYER, so only they look for other
                // pickable items.
                checkOtherCollisions();
            }

            // update visual

            switch(type)
            {
                case KIND_CANNONBALL:
                // The frame follows height: 0x3000 >> 11 = 6, so higher shots show later frames,
                // clamped to the last one.
                frameIndex = position[2] >> 11;

                if(frameIndex > frameCount - 1)
                {
                    frameIndex = frameCount - 1;
                }
                break;
                
                case KIND_MINE:
                
                // The frame advances every 8 ticks and wraps around.
                frameIndex = (age >> 3) % frameCount;
                
                // While waiting, the mine traces a path around its anchor. The x and y table
                // indices advance about 4.26 and 5.45 entries per step (1091/256 and 1395/256) and
                // are masked by the table length, so the two axes drift out of phase; each offset
                // is the table value shifted right by 7.
                if((timer & 0x8000) != 0)
                {
                    // orbit around the anchor

                    position[0] = origin[0] + (HugoCC.sineTable[(step * 1091 >> 8) & (HugoCC.sineTable.length - 1)] >> 7);
                    position[1] = origin[1] + (HugoCC.sineTable[(step * 1395 >> 8) & (HugoCC.sineTable.length - 1)] >> 7);

                    step ++;
                }
                else
                {
                    // The mine explodes when its low 14 bits reach zero, with sparks at power 640
                    // (2.5 times a magic shot's), effect 1 and a sound. Otherwise one tick is
                    // removed.
                    if((timer & 0x3fff) == 0)
                    {
                        // expired, explode
                        spawnSparks(5 << 7);
                        
                        enabled = false;
                        
                        GameLevel.spawnEffect(position[0],position[1],1);
                        
                        SoundEffects.playDouble();
                    }
                    else
                    {
                        // continue counting down
                        timer --;
                    }
                }
                break;
                
                case KIND_TOTEM:
                {
                    // player nearby (needs the potion, inventory flag 1)
                    
                    boolean near = false;
                    
                    // Near means the player overlaps the tile mask, is within a squared distance
                    // of 3136 (56 squared) and holds the potion's inventory bit 1.
                    if(Background.testMaskCollision(boundMask,GameLevel.player.boundMask) &&
                      Background.pointDistanceSquaredShifted(position,GameLevel.player.position) < 3136L &&
                      (GameLevel.playerInventory & 1) != 0)
                    {
                        near = true;
                    }
                    
                    if(near)
                    {
                        // A full totem at 256 stays full while the player is near.
                        if(timer != 256)
                        {
                            // step counts down as a delay, so the line of effects appears every
                            // other tick.
                            step --;
                            
                            if(step < 0)
                            {
                                step = 1;
                                
                                // effect somewhere between item and player
                                
                                int weight = HugoCC.random.nextInt() & 0xff;
                                // weight 0..255 picks a point along the line to the player. With
                                // the player 8192 units to the right and weight 64, targetX is
                                // 2048 to the right of the totem, then jittered by -2048 to 2047.
                                int targetX = position[0] + (((GameLevel.player.position[0] - position[0]) * weight) >> 8);
                                int targetY = position[1] + (((GameLevel.player.position[1] - position[1]) * weight) >> 8);
                                
                                GameLevel.spawnEffect(targetX + (HugoCC.random.nextInt() & 0xfff) - 2048,
                                    targetY + (HugoCC.random.nextInt() & 0xfff) - 2048,2);
                            }
                            
                            // Charging adds 4 per tick, so an empty totem fills in 64 ticks. On
                            // reaching 256 it is marked charged and bursts into four effects.
                            timer += 4;
                            
                            if(timer >= 256)
                            {
                                state = 1;
                                timer = 256;
                                
                                for(int index = 0;index < 4;index ++)
                                {
                                    GameLevel.spawnEffectAfter(position[0] + (HugoCC.random.nextInt() & 0xfff) - 2048,
                                        position[1] + (HugoCC.random.nextInt() & 0xfff) - 2048,2,index + 1);
                                }
                            }
                            else
                            {
                                showHint = true;
                            }
                        }
                    }
                    else if(timer < 256)
                    {
                        // Away from the player, a partial charge drains 4 per tick down to zero,
                        // and state stays 0 throughout.
                        state = 0;
                        timer -= 4;
                        
                        if(timer <= 0)
                        {
                            timer = 0;
                            state = 0;
                        }
                        else
                        {
                            showHint = true;
                        }
                    }
                    
                    // The frame scales with the charge: with 8 frames, timer 128 gives 8 * 128 >>
                    // 8 = 4, and 256 gives 8, which is clamped to 7.
                    frameIndex = (sprites[spriteIndex].frameCount * timer) >> 8;
                    
                    if(frameIndex >= sprites[spriteIndex].frameCount)
                    {
                        frameIndex = sprites[spriteIndex].frameCount - 1;
                    }
                }
                break;
                
                case KIND_SPEED:
                
                // waiting state, not timed
                
                if((timer & 0x8000) != 0)
                {
                    // A waiting speed pick-up returns here, with no countdown, sparks or orbit,
                    // and frameIndex keeps its value.
                    return;
                }
                
                // fall through
                
                case KIND_CANNONBALLS:
                case KIND_HEALTH:
                // Timed pick-ups reach this line, and so does a counting speed pick-up by falling
                // through. Starting from 288, the item is disabled on the 289th tick, when the
                // timer becomes -1.
                timer --;

                // remove when expired

                if(timer < 0)
                {
                    enabled = false;
                }
                else
                {
                    // sparks effect for pick-up icon

                    if((timer & 7) == 0)
                    {
                        // The item sparkles every 8 ticks, when the low three bits of the timer
                        // are zero.
                        for(int index = 0;index < 4;index ++)
                        {
                            GameLevel.spawnEffectAfter(position[0] + (HugoCC.random.nextInt() & 0xfff) - 2048,
                                position[1] + (HugoCC.random.nextInt() & 0xfff) - 2048,2,index + 1);
                        }
                    }

                    // orbiting around the anchor while collectable

                    position[0] = origin[0] + (HugoCC.sineTable[(step * 1091 >> 8) & (HugoCC.sineTable.length - 1)] >> 7);
                    // This is the same path as the waiting mine, so the item drifts around its
                    // anchor while it can be collected.
                    position[1] = origin[1] + (HugoCC.sineTable[(step * 1395 >> 8) & (HugoCC.sineTable.length - 1)] >> 7);

                    step ++;
                }
                break;
                
                default:
                // Other kinds step one frame every 4 ticks and wrap around.
                frameIndex = (age >> 2) % frameCount;
                break;
            }
        }
        else
        {
            // the map ships pick-up appears once the map is collected, until it is taken
            
            if(type == KIND_MAP_SHIP)
            {
                // The pick-up appears only when the map bit 4 is held and the map ship bit 8 is
                // not, so it stays away after being taken while bit 8 remains set.
                if((GameLevel.playerInventory & 4) != 0 &&
                  (GameLevel.playerInventory & 8) == 0)
                {
                    enabled = true;
                    
                    for(int effectIndex = 0;effectIndex < 4;effectIndex ++)
                    {
                        GameLevel.spawnEffectAfter(position[0] + (HugoCC.random.nextInt() & 0xfff) - 2048,
                            position[1] + (HugoCC.random.nextInt() & 0xfff) - 2048,2,effectIndex + 1);
                    }

                    return;
                }
            }
        }
    }

    private void checkPlayerCollision()
    {
        // Both booleans are passed to Background.checkCollision. The first is true for kinds that
        // are neither removed on hit nor timed (mines, totems, maps and the bridge); the second is
        // true for kinds that move.
        boolean moving = ((kindFlags[type] & FLAG_REMOVE_ON_HIT) == 0 &&
                          (kindFlags[type] & FLAG_TIMED) == 0);

        boolean ignoreSolids = (kindFlags[type] & FLAG_MOVES) != 0;

        // avoid hitting the player with own items

        if(owner != GameLevel.player && 
          Background.testMaskCollision(GameLevel.player.boundMask,boundMask))
        {
            // The player's takeHit sees the item before onTouch changes or disables it.
            if(Background.checkCollision(GameLevel.player,this,moving,ignoreSolids))
            {
                GameLevel.player.takeHit(this);

                onTouch(false,true);
            }
        }
        
        // enabled is re-read for each unit, so an item disabled by an earlier hit in this call,
        // including a pick-up the player just took, touches no further unit.
        for(int unitIndex = 0;unitIndex < GameLevel.units.length;unitIndex ++)
        {
            // avoid hitting a unit with its own items
            
            if(enabled && owner != GameLevel.units[unitIndex] &&
                GameLevel.units[unitIndex].enabled &&
               Background.testMaskCollision(GameLevel.units[unitIndex].boundMask,boundMask))
            {
                if(Background.checkCollision(GameLevel.units[unitIndex],this,moving,ignoreSolids))
                {
                    GameLevel.units[unitIndex].takeHit(this);

                    onTouch(false,false);
                    
                }
            }
        }
    }
    
    /**
     * Tests this mine or totem against every enabled, pickable pick-up and prop other than itself,
     * and calls onTouch with environment true on both items when they hit. For example, a cannon
     * ball reaching a mine starts the mine's countdown and removes the ball.
     */
    private void checkOtherCollisions()
    {
        for(int pickIndex = 0;pickIndex < GameLevel.pickups.length;pickIndex ++)
        {
            // skip own object, inactive pick-ups and pick-ups that cannot be collected

            if(GameLevel.pickups[pickIndex] != this &&
               GameLevel.pickups[pickIndex].enabled && (GameLevel.pickups[pickIndex].getKindFlags() & FLAG_PICKABLE) != 0)
            {
                // An empty totem (timer 0) is excluded on either side, so only a charged totem can
                // be drained.
                boolean valid = true;
                
                // an empty totem neither hits nor is hit
                
                if((GameLevel.pickups[pickIndex].type == KIND_TOTEM && GameLevel.pickups[pickIndex].timer == 0) ||
                    (type == KIND_TOTEM && timer == 0))
                {
                    valid = false;
                }
                
                // The cheap mask overlap runs first, and the full checkCollision runs only when it
                // passes.
                if(valid && Background.testMaskCollision(GameLevel.pickups[pickIndex].boundMask,boundMask) &&
                  Background.checkCollision(GameLevel.pickups[pickIndex],this))
                {
                    onTouch(true,false);
                    
                    GameLevel.pickups[pickIndex].onTouch(true,false);
                }
            }
        }
        
        // Props are tested by the same rules as pick-ups.
        for(int propIndex = 0;propIndex < GameLevel.props.length;propIndex ++)
        {
            // skip own object, inactive props and props that cannot be collected

            if(GameLevel.props[propIndex] != this &&
               GameLevel.props[propIndex].enabled
               && (GameLevel.props[propIndex].getKindFlags() & FLAG_PICKABLE) != 0)
            {
                boolean valid = true;
                
                if((GameLevel.props[propIndex].type == KIND_TOTEM && GameLevel.props[propIndex].timer == 0) ||
                    (type == KIND_TOTEM && timer == 0))
                {
                    valid = false;
                }
                
                if(valid && Background.testMaskCollision(GameLevel.props[propIndex].boundMask,boundMask) &&
                  Background.checkCollision(GameLevel.props[propIndex],this))
                {
                    onTouch(true,false);

                    GameLevel.props[propIndex].onTouch(true,false);
                }
            }
        }
    }
    
    /**
     * Fires four sparks from the item's position in random directions through Background.spawn and
     * passes the owner along. power scales the base speed range in 1/256ths.
     */
    private void spawnSparks(int power)
    {
        for(int index = 0;index < 4;index ++)
        {
            // random direction angle (7 bits)
            int angle = HugoCC.random.nextInt() & 0x7f;

            // Speed is 320 to 383 scaled by power/256: power 256 keeps 320..383, and the mine's
            // 640 gives 800..957.
            int frc = (320 + (HugoCC.random.nextInt() & 0x3f)) * power >> 8;

            // The sine index is wrapped at 128 and offset by 32, a quarter of that, to read the
            // cosine for y. The vertical component is 384 to 511.
            int aimPos[] = new int[]
            {
              (frc * HugoCC.sineTable[angle]) >> 7,
              (frc * HugoCC.sineTable[(angle + 32) & 0x7f]) >> 7,
              ((384 + (HugoCC.random.nextInt() & 0x7f)))
            };

            // Sparks start at a height of 256 to 319 above the item.
            Background.spawn(new int[] {position[0],position[1],
              (256 + (HugoCC.random.nextInt() & 0x3f))},aimPos,0,owner);
        }
    }
    
    /**
     * Draws the item if it is enabled, flagged FLAG_DRAWN and inside the view mask, and records in
     * onScreen what the sprite paint call returned. onScreen is reset first, so items that are not
     * drawn report false.
     */
    public void render(Graphics graphics)
    {
        onScreen = false;
        
        if(enabled)
        {
            if((kindFlags[type] & FLAG_DRAWN) != 0)
            {
                // The bound mask is compared with the view mask first, so items outside the view
                // skip all sprite work.
                if(Background.testMaskCollision(boundMask,GameLevel.viewMask))
                {
                    if(sprites != null)
                    {
                        // Positions are shifted right by 9 to screen pixels and offset by the
                        // view. The sprite is then placed by its corner, half its size up and left
                        // of that point.
                        screenPos[0] = (position[0] >> 9) - GameLevel.viewX;
                        screenPos[1] = (position[1] >> 9) - GameLevel.viewY;

                        if(sprites[spriteIndex] != null && spriteIndex < sprites.length && frameIndex >= 0)
                        {
                            // Frame and position are set just before painting because every item
                            // of a kind shares one sprite object.
                            sprites[spriteIndex].setFrame(frameIndex);

                            sprites[spriteIndex].setPosition2(screenPos[0] - halfSize[0],
                                screenPos[1] - halfSize[1]);

                            if(type == KIND_BRIDGE)
                            {
                                // Bit 16 of param, the extra passed to setKind, mirrors the
                                // bridge.
                                boolean flip = (param & 0x10000) != 0;
                                
                                onScreen = sprites[spriteIndex].paintFlipped(graphics, flip);
                            }
                            else
                            {
                                onScreen = sprites[spriteIndex].paintIfInClip(graphics);
                            }
                        }

                        // draw additional graphics
                        
                        if(type == KIND_TOTEM && showHint)
                        {
                            // draw progress bar above the sprite
                            
                            GameScreen.drawBar(graphics,screenPos[0],screenPos[1] + halfSize[1] - 3,8,1,
                              timer,0x31f703,false);
                            
                            // The bar takes the totem's timer and sits at the centre plus half the
                            // height minus 3, near the sprite's bottom edge in screen coordinates.
                            // Clearing showHint means update must request the bar again for the
                            // next frame.
                            showHint = false;
                        }
                        
                        // Digits appear only while a mine counts down after a touch, when neither
                        // 0x8000 nor 0x4000 is set.
                        if(type == KIND_MINE && (timer & 0xc000) == 0)
                        {
                            // remaining time shown as two digits
                            int temp = timer >> 2;
                            
                            // timer is at most 255 here, so temp = timer >> 2 is at most 63 and
                            // two digits suffice: timer 150 gives temp 37, tens 3 and units 7.
                            int countDown[] = new int[]
                            {
                              ((temp % 100) / 10),
                              (temp % 10)
                            };

                            // The units digit goes one full sprite size up and left of the centre,
                            // which is half a sprite beyond the sprite's own top-left corner.
                            int topRightX = screenPos[0] - sprites[spriteIndex].width;
                            int topRightY = screenPos[1] - sprites[spriteIndex].height;
                            
                            // draw first digit
                            
                            GameLevel.counterSprite.setPosition2(topRightX,topRightY);
                            GameLevel.counterSprite.setFrame(countDown[1]);
                            GameLevel.counterSprite.paintIfInClip(graphics);
                            
                            // draw second if not zero (to the left)
                            
                            if(countDown[0] != 0)
                            {
                                int fontWidth = GameLevel.counterSprite.width;
                                
                                // The tens digit is placed fontWidth - 2 to the left, so it
                                // overlaps the units digit by 2 pixels.
                                topRightX -= (fontWidth - 2);
                                
                                GameLevel.counterSprite.setPosition2(topRightX,topRightY);
                                GameLevel.counterSprite.setFrame(countDown[0]);
                                GameLevel.counterSprite.paintIfInClip(graphics);
                            }
                        }
                    }
                    else
                    {
                        // Without a sprite table, the item is marked by a small yellow rectangle.
                        graphics.setColor(0xffff00);
                        graphics.drawRect(screenPos[0] - 1,screenPos[1] - 1,3,3);
                    }
                }
        	}
		}
	}
    
    // draw the sprite of a kind at a screen position
    
    public static void drawKind(Graphics graphics,int kind,int posX,int posY,int frame)
    {
        // Draws one frame of a kind's sprite at a given point without needing an item. An
        // out-of-range kind or an unloaded table draws nothing.
        if(kind < kindSpriteIndex.length && sprites != null)
        {
            int spriteIdx = kindSpriteIndex[kind];
            
            if(sprites[spriteIdx] != null)
            {
                // Frames past the end are clamped to the last frame.
                if(frame >= sprites[spriteIdx].frameCount)
                {
                    frame = sprites[spriteIdx].frameCount - 1;
                }

                // The sprite is shared with live items, so this frame and position replace theirs
                // until render sets them again.
                sprites[spriteIdx].setFrame(frame);
                sprites[spriteIdx].setPosition2(posX,posY);
                sprites[spriteIdx].paint2(graphics);
            }
        }
    }
    
    /**
     * Builds a fresh sprite table with one entry per name, each looked up in SpriteBank with the
     * .kspr extension; this must run before setKind.
     */
    public static void loadSprites()
    {
        sprites = new AnimatedSprite[spriteNames.length];
        
        for(int index = 0;index < spriteNames.length;index ++)
        {
            sprites[index] = SpriteBank.findSprite(spriteNames[index] + ".kspr");
        }
    }
    
    /**
     * Empties and drops the shared table. Afterwards render falls back to the marker, drawKind
     * draws nothing, and setKind needs loadSprites again.
     */
    public static void unloadSprites()
    {
        if(sprites != null)
        {
            for(int index = 0;index < sprites.length;index ++)
            {
                sprites[index] = null;
            }

            sprites = null;
        }
    }
}
