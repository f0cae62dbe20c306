/*
 * Geometry, collision and lookup helpers for a game whose positions are fixed-point ints scaled by
 * 256, while radii are in whole units. Most tests therefore shift offsets by 8 or shift radii up
 * by 8. The bit-by-bit isqrt serves the length, normalisation and overlap-resolution routines.
 * Collision pairs first run a cheap squared test in whole units, and only on a hit take an exact
 * root to split the overlap into x and y pushes. Other helpers search the game's shared arrays for
 * waypoints, free pickup slots and entities, and findAngleIndex keeps its scratch vector in a
 * shared static field.
 */
import javax.microedition.lcdui.Graphics;

public class Background
{
	/*
	 * geometric/math
	 */

	// integer square root, computed bit by bit
	private static long isqrt(long n)
	{
		// The trial bit h starts at 2^30 and drops two bits per step, so the result is the exact
		// floor for inputs up to 2^32-1; for example, n=16 ends with r=4 and n=15 with r=3.
		long r = 0;
		for (long h = 0x40000000; h != 0; h >>= 2)
		{
			long t = r + h;
			r >>= 1;
			if (t <= n)
			{
				n -= t;
				r += h;
			}
		}
		return r;
	}	
	
	// fixed point
	private static long getLength(int[] vector)
	{
		return isqrt(
				vector[0]*vector[0] +
				vector[1]*vector[1]);
	}
	
	// fixed point
	public static void normalize(int[] vector, int[] result)
	{
		// Scales the unit vector by 256, so (3,4) with length 5 gives (768/5, 1024/5) = (153,
		// 204). A zero-length vector leaves result untouched. vector and result may be the same
		// array, as in findAngleIndex, because the length is taken first and each output slot
		// reads only its own input slot.
		int v = (int)getLength(vector);
		if (v > 0)
		{
			result[0] = (vector[0] << 8) / v;
			result[1] = (vector[1] << 8) / v;
		}
	}
	
	public static long pointDistanceSquared(int[] p1, int[] p2)
	{
		long subX = p2[0] - p1[0];
		long subY = p2[1] - p1[1];
		return subX*subX + subY*subY;
	}
	
	// same as pointDistanceSquared(), except overflows much slower
	public static long pointDistanceSquaredShifted(int[] p1, int[] p2)
	{
		// Dropping the 8 fractional bits before squaring gives whole units squared, so an x gap of
		// 0x100 yields 1 rather than 65536.
		long subX = (p2[0]-p1[0]) >> 8;
		long subY = (p2[1]-p1[1]) >> 8;
		return subX*subX + subY*subY;
	}
	
	/**
	 * Halving the difference with an arithmetic shift rounds toward negative infinity, so p1=0 and
	 * p2=-3 give -2.
	 */
	public static void getMidpoint(int[] p1, int[] p2, int[] result)
	{ result[0] = p1[0]+((p2[0]-p1[0])>>1); result[1] = p1[1]+((p2[1]-p1[1])>>1); }
	
	/**
	 * Scratch vector for findAngleIndex, overwritten on every call.
	 */
	public static int[] angleFinder = new int[2];
	
	// returns the sine table index of the direction from fromPos to toPos, or -1 if none matches
	public static int findAngleIndex(int[] fromPos, int[] toPos)
	{
		// unit direction vector, matched against the sine table within its quadrant
		int axisOfLeastRotation;
		int angleToFind;
		// whether the table values fall while the index rises in this quadrant
		boolean descending;
		// The offset is cut to whole units, then normalized in place to a 256-scaled unit vector
		// so its x part can be compared with sine table magnitudes.
		angleFinder[0] = (toPos[0]-fromPos[0]) >> 8;
		angleFinder[1] = (toPos[1]-fromPos[1]) >> 8;
		normalize(angleFinder, angleFinder);	
		// With table length L: x>=0,y>=0 starts at L/4 with falling magnitudes; x<0,y>=0 starts at
		// L/2 with rising ones; x<0,y<0 starts at 3L/4 with falling ones; anything else starts at
		// 0 with rising ones. Each search spans L/4 entries.
		if (angleFinder[0]>=0 && angleFinder[1]>=0)
		{
			axisOfLeastRotation = HugoCC.sineTable.length>>2; // quadrant 1
			angleToFind = HugoCC.sineTable.length>>2;
			descending = true;
		}
		else if (angleFinder[0]<0 && angleFinder[1]>=0)
		{
			axisOfLeastRotation = HugoCC.sineTable.length>>1; // quadrant 2
			angleToFind = HugoCC.sineTable.length>>2;
			descending = false;
		}
		else if (angleFinder[0]<0 && angleFinder[1]<0)
		{
			axisOfLeastRotation = (HugoCC.sineTable.length>>1)+(HugoCC.sineTable.length>>2); // quadrant 3
			angleToFind = HugoCC.sineTable.length>>2;
			descending = true;
		}
		else
		{
			axisOfLeastRotation = 0; // quadrant 4 
			angleToFind = HugoCC.sineTable.length>>2;
			descending = false;
		}
		// Only |x| is matched, so the sign tests above supply the quadrant. The &0x7F masks keep
		// lookups in 0..127 while the returned index stays unmasked, and -1 comes back when |x|
		// fits between no neighbouring pair.
		int px = Math.abs(angleFinder[0]);
		if (!descending)
		{
			for (int i=0; i<angleToFind; i++)
			{
				if (px>=Math.abs(HugoCC.sineTable[(axisOfLeastRotation+i)&0x7F]) && px<=Math.abs(HugoCC.sineTable[(axisOfLeastRotation+i+1)&0x7F]))
				{
					return axisOfLeastRotation+i;
				}
			}
		}
		else
		{
			for (int i=0; i<angleToFind; i++)
			{
				if (px>=Math.abs(HugoCC.sineTable[(axisOfLeastRotation+i+1)&0x7F]) && px<=Math.abs(HugoCC.sineTable[(axisOfLeastRotation+i)&0x7F]))
				{
					return axisOfLeastRotation+i;
				}
			}
		}
		return -1;
	}
	
	/*
	 * collision
	 */

	// fixed point
	public static boolean boundsCollide(int[] p1, int[] radii1, int[] p2, int[] radii2)
	{
		// Radii are half-extents per axis, and touching edges count as a hit.
		if (Math.abs(p1[0]-p2[0])<=radii1[0]+radii2[0] && Math.abs(p1[1]-p2[1])<=radii1[1]+radii2[1])
		{
			return true;
		}
		return false;
	}

	// fixed point
	public static boolean radiiCollide(int[] p1, int radius1, int[] p2, int radius2)
	{
		int subX = (p2[0]-p1[0]);
		int subY = (p2[1]-p1[1]);
		int radius = (radius1+radius2);
		// A distance exactly equal to the summed radii counts as a hit.
		if ((subX*subX + subY*subY)<=radius*radius)
		{
			return true;
		}
		return false;
	}

	// pushes both apart by the overlap
	public static boolean resolveCollision(Enemy p1, Enemy p2)
	{
		int subX = (p2.position[0] - p1.position[0]);
		int subY = (p2.position[1] - p1.position[1]);
		
		int totalRadius = (p2.radius + p1.radius);
		// Positions are compared in whole units against the summed radii. For example, centres at
		// x=0 and x=1024 (4 units) with radii of 3 each give 16 < 36; combinedRadius is then 1536,
		// distance 1024 and overlap 512.
		if (((subX>>8)*(subX>>8) +
				(subY>>8)*(subY>>8)) <
				(totalRadius*totalRadius))
		{
			int combinedRadius = totalRadius<<8;
			long distance = isqrt(subX*subX + subY*subY);
			int overlapAmount = combinedRadius - (int)distance;
			
			// Coincident centres give distance 0 and skip the divisions, so nothing moves and the
			// call returns false.
			if (distance>0 && overlapAmount>0)
			{
				// get overlap x and y components
				int radius1 = subX*overlapAmount/(int)distance;
				int radius2 = subY*overlapAmount/(int)distance;
				
				// move positions apart
				p1.position[0] -= radius1;
				p1.position[1] -= radius2;
				p2.position[0] += radius1;
				p2.position[1] += radius2;
				
				// move velocity
				p1.velocity[0] -= radius1;
				p1.velocity[1] -= radius2;
				p2.velocity[0] += radius1;
				p2.velocity[1] += radius2;
				return true;
			}
		}
		return false;
	}

	public static boolean checkCollision(Enemy entity, Pickup pickup,
										   boolean allowEntityMovement, boolean allowPickupMovement)
	{
		// Round pickups use the same coarse-then-exact scheme as resolveCollision. The entity
		// takes the whole push, and the pickup moves, with both velocities changing, only when
		// allowPickupMovement is set.
		if (!pickup.boxShaped)
		{
			// round pickup: push along the line between the centres
			int dx = (pickup.position[0] - entity.position[0]);
			int dy = (pickup.position[1] - entity.position[1]);
			
			int subX = (dx>>8);
			int subY = (dy>>8);
			
			int totalRadius = (pickup.radius + entity.radius);
			if ((subX*subX + subY*subY)<(totalRadius*totalRadius))
			{
				// without movement only the overlap is reported
				if (!allowEntityMovement)
				{
					return true;
				}
				int combinedRadius = totalRadius<<8;
				long distance = isqrt(dx*dx + dy*dy);
				int overlapAmount = combinedRadius - (int)distance;
				
				// As in resolveCollision, coincident centres return false without moving anything.
				if (distance>0 && overlapAmount>0)
				{
					// get overlap x and y components
					int radius1 = dx*overlapAmount/(int)distance;
					int radius2 = dy*overlapAmount/(int)distance;
					
					// move positions apart
					entity.position[0] -= radius1;
					entity.position[1] -= radius2;
					if (allowPickupMovement)
					{
						pickup.velocity[0] += radius1;
						pickup.velocity[1] += radius2;
						pickup.position[0] += radius1;
						pickup.position[1] += radius2;
						entity.velocity[0] -= radius1;
						entity.velocity[1] -= radius2;
					}
					return true;
				}
			}
		}
		else
		{
			// box-shaped pickup: offset of the entity from the pickup
			int dx = (entity.position[0] - pickup.position[0]);
			int dy = (entity.position[1] - pickup.position[1]);
			// the push applied on each axis
			int max_x = 0, max_y = 0;
			int flag_invert = 0;
			// "translate to the first quadrant" by inverting as needed, remember to undo when done
			if (dx < 0)
			{
				flag_invert |= 1;
				dx = Math.abs(dx);
			}
			if (dy < 0)
			{
				flag_invert |= 2;
				dy = Math.abs(dy);
			}
			// check whether we're within the box defined by the impact points
			boolean hit_within_box = ((dx < pickup.boxExtent[0]) & (dy < pickup.boxExtent[1]));
			// Strict < means an entity exactly on an edge is not a hit. Example: extent
			// (1000,1000) with dx=-900 and dy=200 folds to (900,200); the x gap of 100 beats the y
			// gap of 800, so dx becomes 1000 and max_x 100, and unfolding puts the entity at
			// pickup x - 1000 with a velocity push of -100.
			if (hit_within_box)
			{
				// move the coordinates out to the nearest box edge
				// and also calculate how big that movement is for velocity
				if (Math.abs(dx - pickup.boxExtent[0]) < Math.abs(dy - pickup.boxExtent[1]))
				{
					max_x = pickup.boxExtent[0] - dx;
					dx = pickup.boxExtent[0];
				}
				else
				{
					max_y = pickup.boxExtent[1] - dy;
					dy = pickup.boxExtent[1];
				}
				// undo flipping the axis before applying the transform
				if ((flag_invert & 1) != 0) { dx = -dx; max_x = -max_x; }
				if ((flag_invert & 2) != 0) { dy = -dy; max_y = -max_y; }
				// do the translation
				entity.position[0] = dx + pickup.position[0];
				entity.position[1] = dy + pickup.position[1];
				entity.velocity[0] += max_x;
				entity.velocity[1] += (max_y);
				return true;
			}
		}
		return false;
	}
	
	public static boolean checkCollision(Pickup p1,
										   Pickup p2)
	{
		// sub points from p2 to p1, so adding it pushes p1 away and subtracting it pushes p2 away.
		int subX = (p1.position[0] - p2.position[0]);
		int subY = (p1.position[1] - p2.position[1]);
		
		int totalRadius = (p1.radius + p2.radius);
		if (((subX>>8)*(subX>>8) +
				(subY>>8)*(subY>>8)) <
				(totalRadius*totalRadius))
		{
			// only mines get pushed apart
			if (p1.type == Pickup.KIND_MINE
					|| p2.type == Pickup.KIND_MINE)
			{
				int combinedRadius = totalRadius<<8;
				long distance = isqrt(subX*subX + subY*subY);
				int overlapAmount = combinedRadius - (int)distance;
				 
				if (distance>0 && overlapAmount>0)
				{
					// get overlap x and y components
					int radius1 = subX*overlapAmount/(int)distance;
					int radius2 = subY*overlapAmount/(int)distance;
					
					// move positions apart
					p1.position[0] += radius1;
					p1.position[1] += radius2;
					// move velocity
					p1.velocity[0] += radius1>>1;
					p1.velocity[1] += radius2>>1;
					
					// move positions apart
					p2.position[0] -= radius1;
					p2.position[1] -= radius2;
					// move velocity
					p2.velocity[0] -= radius1>>1;
					p2.velocity[1] -= radius2>>1;
				}
			}
			return true;
		}
		return false;
	}
	
	public static void getBoundMask(int[] point, int[] radii, int[] extentOutput)
	{
		// Cells are 128 units of point>>9, and radii are in point>>9 units. Example: x=0x20000
		// gives 256; radius 10 spans 246..266, which is cells 1 and 2, mask 0b110. Java uses only
		// the low 5 bits of a shift count, so cell 32 lands on bit 0 and negative cells also wrap.
		int x1 = (point[0]>>9)-radii[0];
		int x2 = (point[0]>>9)+radii[0];
		x1 >>= 7;
		x2 >>= 7;
		
		int y1 = (point[1]>>9)-radii[1];
		int y2 = (point[1]>>9)+radii[1];
		y1 >>= 7;
		y2 >>= 7;
		// Only the two end cells are marked, so a box spanning three or more cells leaves its
		// middle cells clear; getBoundMaskRange fills them in.
		extentOutput[0] = 1<<x1 | 1<<x2;
		extentOutput[1] = 1<<y1 | 1<<y2;
	}
	
	public static void getBoundMaskRange(int[] point, int[] radii, int[] extentOutput)
	{
		int x1 = (point[0]>>9)-radii[0];
		int x2 = (point[0]>>9)+radii[0];
		x1 >>= 7;
		x2 >>= 7;
		
		int y1 = (point[1]>>9)-radii[1];
		int y2 = (point[1]>>9)+radii[1];
		y1 >>= 7;
		y2 >>= 7;
		
		extentOutput[1] = 0;
		extentOutput[0] = 0;
		// Sets every bit from the first to the last cell, covering the whole span on each axis.
		for (int i=x1; i<=x2; i++)
		{
			extentOutput[0] |= 1<<i;
		}
		for (int i=y1; i<=y2; i++)
		{
			extentOutput[1] |= 1<<i;
		}
	}
	
	public static boolean testMaskCollision(int[] mask1, int[] mask2)
	{
		// A hit needs a shared bit on both axes. This is a grid-level test, so true means the
		// boxes share cells, not that they overlap.
		return ((mask1[0]&mask2[0])!=0 && (mask1[1]&mask2[1])!=0);
	}
	
	/*
	 * steps the angle roty towards roty0 by rot_speed on a 256 step circle
	 */
	
	public static int approachAngle(int roty, int roty0, int rot_speed)
	{
		// Angles run 0..255. roty0 is lifted by 256 when below roty so that y-roty is the forward
		// gap; gaps up to 128 step forward, larger ones step back. Examples: roty=250, roty0=10,
		// speed 4 gives y=266, gap 16, result 254; roty=10, roty0=200 gives gap 190, so
		// y=10-min(4,66)=6.
		int y = roty0;
		if (y<roty)
			y += 0x100;
		if (((y-roty)<=0x80))
			y=roty+Math.min(rot_speed, y-roty);
		else
			y=roty-Math.min(rot_speed, roty+0x100-y);
		if (y < 0)
			y += 0x100;
		if (y >= 0x100)
			y -= 0x100;
		// Snaps to the target once within rot_speed of it, measured without wrapping.
		if (Math.abs(y-roty0) < rot_speed)
			y = roty0;
		return y;
	}
	
	public static int findNextWaypoint(int pos, int type)
	{
		// The search starts just after pos (or at 0 for -1) and wraps, checking each prop at most
		// once, so pos itself is checked last. A match needs KIND_WAYPOINT and the low 16 bits of
		// param equal to type. Returns -1 when nothing matches or props is empty.
		if (pos==-1)
			pos = 0;
		else
			pos++;
		for (int i=0; i<GameLevel.props.length; i++)
		{
			if (pos>=GameLevel.props.length)
				pos = 0;
			if (GameLevel.props[pos].type == Pickup.KIND_WAYPOINT && (GameLevel.props[pos].param&0xFFFF) == type)
				return pos;
			pos++;
		}
		return -1;
	}
	
	public static boolean spawn(int[] location, int[] direction, int slot_id, Enemy master)
	{
		return spawnWithOffset(location, direction, slot_id, 0, master);
	}
	
	public static boolean spawnWithOffset(int[] location, int[] direction, int slot_id, int offset, Enemy master)
	{
		// The first disabled pickup is taken as the free slot, and setKind runs before launch.
		// Returns false and spawns nothing when every pickup is enabled.
		Pickup pickup = null;
		for (int i=0; i<GameLevel.pickups.length; i++)
		{
			if (!GameLevel.pickups[i].enabled)
			{
				pickup = GameLevel.pickups[i];
				break;
			}
		}
		if (pickup != null)
		{
			pickup.setKind(slot_id, offset);
			pickup.launch(location, direction, master);
			return true;
		}
		return false;
	}
	
	/*
	 * return pos 0-7 of the pie, or -1 for invalid input
	 */
	public static int directionIndex(MotionState first, MotionState target)
	{
		if (first == null || target == null)
			return -1;
		
		// Offsets are cut to whole units, and if both end up 0 the result is -1.
		int offX = (target.position[0]-first.position[0])>>8;
		int offY = (target.position[1]-first.position[1])>>8;
		
		int flag = 0;
		if (offX<0)
		{
			offX = Math.abs(offX);
			flag |= 0x1;
		}
		if (offY<0)
		{
			offY = Math.abs(offY);
			flag |= 0x2;
		}
		
		// Within the folded quadrant, pos is 0 near the x axis and 2 near the y axis. It is 1 when
		// the smaller offset is at least half the larger, or strictly more than half when offY is
		// the larger or equal one.
		int pos = 0;
		if (offX>offY)
		{
			if (offX != 0)
			{
				if ((offY<<8)/offX >= 0x080)
					pos = 1;
			}
			else
			{
				return -1;
			}
		}
		else
		{
			if (offY != 0)
			{
				if ((offX<<8)/offY > 0x080)
					pos = 1;
				else
					pos = 2;
			}
			else
			{
				return -1;
			}
		}
		// Sign flags mirror pos into eight sectors, and the final +2 rotates them: +x gives 2, +y
		// gives 4, -x gives 6, and -y gives 0 (pos 2 with flag 2 becomes 6, then 8&7=0).
		switch (flag)
		{
		case 0:
			break;
		case 1:
			pos = 4-pos;
			break;
		case 2:
			pos = 8-pos;
			break;
		case 3:
			pos += 4;
			break;
		}
		pos = (pos+2) & 7;
		
		return pos;
	}
	
	public static MotionState findEntity(MotionState[] arr, int type, int mask, int mask_val, boolean use_mask)
	{
		// Returns the first element of the given type, skipping it when use_mask is set and param
		// masked by mask differs from mask_val. The enabled flag is not checked, and every element
		// must be non-null.
		for (int i=0; i<arr.length; i++)
		{
			if (arr[i].type == type)
			{
				if (!use_mask || (arr[i].param&mask)==mask_val)
					return arr[i];
			}
		}
		return null;
	}
	
	public static MotionState findEntityByType(MotionState[] arr, int[] type)
	{
		// Array order wins over the order of type, and only enabled entities match.
		for (int i=0; i<arr.length; i++)
		{
			for (int j=0; j<type.length; j++)
				if (arr[i].type == type[j] && arr[i].enabled)
					return arr[i];
		}
		return null;
	}
	
	/*
	 * select the drawable region
	 */
	
	public static void setClip(Graphics context, int x, int y, int w, int h)
	{
		context.setClip(x, y, w, h);
	}
}
