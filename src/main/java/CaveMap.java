/*
 * Builds and queries a grid of cave cells. generate fills map with a per-cell sum of sine octaves,
 * and smooth, run afterwards, turns that into open and solid cells: it thresholds the values,
 * fills narrow gaps, tags open cells beside solid ones with edge codes and gives some plain solid
 * cells random decoration numbers. All state is static and shared, so one grid exists at a time,
 * and reset drops it. clipSegment and isSolid map fixed-point coordinates (8192 units per cell) to
 * cells and test the solid bit, and paint draws each cell in one of four colours at its own (x,
 * y).
 */
import javax.microedition.lcdui.Graphics;

public class CaveMap
{
    public static int octaves = 8;
    /**
     * Per-octave phase tables read by generate; offsets holds each octave's phase for the row
     * being built.
     */
    public static int[] offsets = new int[octaves];
    public static int[] xOctaves = new int[octaves];
    public static int[] yOctaves = new int[octaves];
    public static int[] caveOffsets = new int[octaves];

    /**
     * One byte per cell, row-major, index y * mapW + x.
     */
    public static byte[] map = null;
    public static byte[] map2;
    public static int mapW;
    public static int mapH;
    /**
     * In smooth, raw values below this become open and the rest solid.
     */
    public static int threshold;

    /**
     * Cell byte layout after smooth: 0x80 marks solid, 0x10, 0x20 or 0x40 add an edge kind, and
     * the low bits hold a direction or decoration number. Cast to byte these are negative. Edge
     * codes include FLAG_SOLID, so isSolid and clipSegment treat edge-tagged open cells as solid.
     */
    public static int FLAG_SOLID = 0x80;
    public static int FLAG_EDGE_A = FLAG_SOLID | 0x10;
    public static int FLAG_EDGE_B = FLAG_SOLID | 0x20;
    public static int FLAG_EDGE_C = FLAG_SOLID | 0x40;

    /**
     * Clamp limits in fixed point: 0x2010 >> 13 = 1 and 0x7DFEF >> 13 = 62, so a clamped position
     * lies in cells 1 to 62 on each axis, a few units in from those cells' outer sides.
     */
    public static int maxX = 0x07DFEF;
    public static int maxY = 0x07DFEF;
    public static int minX = 0x002010;
    public static int minY = 0x002010;

    public CaveMap()
    {
    }

    /**
     * With map null, generate reallocates, smooth returns false, clipSegment returns -2, isSolid
     * returns false and paint draws nothing.
     */
    public static void reset()
    {
        map = null;
        mapW = 0;
        mapH = 0;
    }

    public static void generate(int width, int height)
    {
        int offset;
        
        // The buffer is reused when the size is unchanged; every cell is rewritten below, so no
        // clearing is needed.
        if (map == null || (width != mapW || height != mapH))
        {
            mapW = width;
            mapH = height;
            
            map = new byte[width * height];
        }

        for (int y=0; y<height; y++)
        {
            for (int t=0; t<octaves; t++)
            {
                // The row's part of each octave's phase is fixed before the column loop, which
                // then only adds x * xOctaves[t].
                offsets[t] = caveOffsets[t] + (y * yOctaves[t]);

            }

            for (int x=0; x<width; x++)
            {
                offset = (y * width) + (x);

                map[offset] = 0;

                // sum of sine octaves
                for (int t=0; t<octaves; t++)
                {
                    // Each term is the table entry chosen by the phase's bits 12 and up, masked to
                    // 0..127, then halved and divided by octaves (8), truncating before summing.
                    // The compound assignment narrows the running sum to a byte.
                    map[offset] += (HugoCC.sineTable[((offsets[t] + (x * xOctaves[t])) >> 12) & 127] >> 1) / octaves;

                }
            }
        }
    }

    public static boolean smooth(int seed)
    {
        int x,y;
        int offset;

        // Seeding first makes decoration repeatable: the same seed on the same grid yields the
        // same decorations, as one number is drawn per plain solid cell in row order.
        HugoCC.random.setSeed(seed);

        if (map != null)
        {
            for (y=0; y<mapH; y++)
            {
                for (x=0; x<mapW; x++)
                {
                    // Threshold pass: below threshold becomes 0 (open), else 1 (solid). The outer
                    // ring of cells keeps this 0 or 1, since the later passes cover only interior
                    // cells.
                    if (map[(y * mapW) + x] < threshold)
                    {
                        map[(y * mapW) + x] = 0;
                    }
                    else
                    {
                        map[(y * mapW) + x] = 1;
                    }
                }
            }

            // The gap fill writes only map2, and classification reads map2 while writing map, so
            // neighbours are always read as 0/1 before being replaced by flags.
            map2 = new byte[mapW * mapH];

            for (int t=0; t<map.length; t++)
            {
                map2[t] = map[t];
            }

            // Start indices of the rows above, at and below y, each advanced by mapW per row.
            int offset2 = 0;
            int offset3 = mapW;
            int offset4 = mapW << 1;

            for (y=1; y<mapH-1; y++)
            {
                for (x=1; x<mapW-1; x++)
                {
                    if (map2[offset3+x] == 0)
                    {
                        // Bits: 0 up, 1 left, 2 right, 3 down, 4 up-left, 5 up-right, 6 down-left,
                        // 7 down-right. 0x09 is up plus down, 0x06 left plus right, while 0x90 and
                        // 0x60 need exactly one diagonal pair and nothing else. Fills land in map2
                        // during the scan, so one fill can trigger another later in the same row
                        // or the next.
                        int nb =
                            (map2[offset2 + x] << 0) |
                            (map2[offset3 + (x-1)] << 1) |
                            (map2[offset3 + (x+1)] << 2) |
                            (map2[offset4 + x] << 3) |
                            (map2[offset2 + (x-1)] << 4) |
                            (map2[offset2 + (x+1)] << 5) |
                            (map2[offset4 + (x-1)] << 6) |
                            (map2[offset4 + (x+1)] << 7);

                        // fill cells squeezed between opposite solid neighbours
                        if (
                                ((nb & 0x09) == 0x09) ||
                                ((nb & 0x06) == 0x06) ||
                                ((nb & 0xFF) == 0x90) ||
                                ((nb & 0xFF) == 0x60)
                                )
                        {
                            map2[offset3+x] = 1;
                        }
                    }
                }

                offset2 += mapW;
                offset3 += mapW;
                offset4 += mapW;
            }

            offset2 = 0;
            offset3 = mapW;
            offset4 = mapW << 1;
            int nb;
            int nb_2;
            int c;
            int c2;
            

            for (y=1; y<mapH-1; y++)
            {
                for (x=1; x<mapW-1; x++)
                {
                    // Solid cells become plain FLAG_SOLID; open cells get an edge code from the
                    // masks and counts below.
                    if (map2[offset3 + x] != 0)
                    {
                        map[offset3 + x] = (byte)FLAG_SOLID;
                    }
                    else
                    {
                        // Examine the region

                        nb =    (map2[offset2 + x] << 0) |
                                (map2[offset3 + (x-1)] << 1) |
                                (map2[offset3 + (x+1)] << 2) |
                                (map2[offset4 + x] << 3);

                        // c counts solid orthogonal neighbours (nb bits: 0 up, 1 left, 2 right, 3
                        // down). When c is 1, 3 or 4, FLAG_EDGE_C takes the first set bit in the
                        // order up, right, down, left as low bits 0 to 3, e.g. solid right, down
                        // and left gives 1. With c == 0 and c2 not 1 no case matches and the cell
                        // keeps 0.
                        c=      map2[offset2 + x] + map2[offset3 + (x-1)] +
                                map2[offset3 + (x+1)] + map2[offset4 + x];

                        // Diagonal mask: bit 0 up-left, 1 up-right, 2 down-left, 3 down-right; c2
                        // counts them.
                        nb_2 =  (map2[offset2 + (x-1)] << 0) |
                                (map2[offset2 + (x+1)] << 1) |
                                (map2[offset4 + (x-1)] << 2) |
                                (map2[offset4 + (x+1)] << 3);

                        // With c == 2, FLAG_EDGE_B gets 0 for up plus left, 1 up plus right, 2
                        // right plus down, 3 left plus down. Up plus down or left plus right
                        // matches nothing, which happens when one of them was filled after this
                        // cell was checked, and the cell keeps 0.
                        c2 =    map2[offset2 + (x-1)] + map2[offset2 + (x+1)] +
                                map2[offset4 + (x-1)] + map2[offset4 + (x+1)];



                        // 1st degree

                        if (c == 0 && c2 == 1)
                        {
                            // A lone diagonal solid gives FLAG_EDGE_A with 0 for up-left, 1
                            // up-right, 3 down-left, 2 down-right.
                            if ((nb_2 & 0x01) != 0)
                                map[offset3+x] = (byte)FLAG_EDGE_A;
                            else if ((nb_2 & 0x02) != 0)
                                map[offset3+x] = (byte)(FLAG_EDGE_A | 1);
                            else if ((nb_2 & 0x04) != 0)
                                map[offset3+x] = (byte)(FLAG_EDGE_A | 3);
                            else if ((nb_2 & 0x08) != 0)
                                map[offset3+x] = (byte)(FLAG_EDGE_A | 2);
                        }
                        else if (c == 2)
                        {
                            // 2nd degree

                            if ((nb & 0x03) == 0x03)
                                map[offset3+x] = (byte)FLAG_EDGE_B;
                            else if ((nb & 0x05) == 0x05)
                                map[offset3+x] = (byte)(FLAG_EDGE_B | 1);
                            else if ((nb & 0x0C) == 0x0C)
                                map[offset3+x] = (byte)(FLAG_EDGE_B | 2);
                            else if ((nb & 0x0A) == 0x0A)
                                map[offset3+x] = (byte)(FLAG_EDGE_B | 3);
                        }
                        else
                        {
                            // 3rd degree

                            if ((nb & 0x01) != 0)
                                map[offset3+x] = (byte)FLAG_EDGE_C;
                            else if ((nb & 0x04) != 0)
                                map[offset3+x] = (byte)(FLAG_EDGE_C | 1);
                            else if ((nb & 0x08) != 0)
                                map[offset3+x] = (byte)(FLAG_EDGE_C | 2);
                            else if ((nb & 0x02) != 0)
                                map[offset3+x] = (byte)(FLAG_EDGE_C | 3);
                        }
                    }
                }

                offset2 += mapW;
                offset3 += mapW;
                offset4 += mapW;
            }

            // The scratch grid is released before decoration, which works on map alone.
            map2 = null;

            for (y=0; y<mapH; y++)
            {
                for (x=0; x<mapW; x++)
                {
                    offset = (y * mapW) + (x);

                    // Only cells exactly FLAG_SOLID are decorated, so edge cells, outer cells
                    // holding 1 and the lower half of a piece written from the row above are
                    // skipped.
                    if (SpriteBank.toUnsigned(map[offset]) == FLAG_SOLID)
                    {

                        int luck = HugoCC.random.nextInt() & 0xFF;

                        int graph = 0;

                        // luck is 0..255; below 96 the cell gets graph 1 + (luck & 7), i.e. 1 to
                        // 8, e.g. luck 91 gives 91 & 7 = 3 and graph 4. Otherwise graph stays 0
                        // and the cell stays plain.
                        if (luck < (32+64))
                        {
                            graph = 1 + (luck & 7);
                        }

                        // graphics 4 and 5 form a two-cell tall piece
                        if (graph == 4)
                        {
                            // Piece 4 needs a plain solid cell directly below inside the array, or
                            // the cell stays plain. A roll of 5 is never written alone, as 5 is
                            // only the lower half of 4.
                            if (offset+mapW < map.length)
                            {
                                if (SpriteBank.toUnsigned(map[offset+mapW]) == FLAG_SOLID)
                                {
                                    map[offset] = (byte)(FLAG_SOLID | graph);
                                    map[offset+mapW] = (byte)(FLAG_SOLID | (graph+1));
                                }
                            }
                        }
                        else if (graph != 4 && graph != 5)
                        {
                            map[offset] = (byte)(FLAG_SOLID | graph);
                        }
                    }
                }
            }

            System.gc();

            return true;
        }
        else
        {
            return false;
        }
    }

    
    /**
     * Tests a move from src to dest against the grid and may change dest in place. Returns -2 with
     * no map or an offset past the end, -1 if the start cell lacks the required kind (solid bit
     * set when requireSolid, clear otherwise), 0 if the end cell has it, and otherwise pulls dest
     * back to the start cell's boundary and returns 1 or the recheck's result. Only the start and
     * end cells are examined, not cells between.
     */
    public static int clipSegment(int[] src, int[] dest, boolean requireSolid)
    {
        if (map != null)
        {
            // check bounds
            if (dest[0] > CaveMap.maxX)
                dest[0] = CaveMap.maxX;

            if (dest[1] > CaveMap.maxY)
                dest[1] = CaveMap.maxY;

            if (dest[0] < CaveMap.minX)
                dest[0] = CaveMap.minX;

            if (dest[1] < CaveMap.minY)
                dest[1] = CaveMap.minY;
            
            
            int posX1, posX2;
            int posY1, posY2;

            // Only dest is clamped; src's cell is used as it stands, and offsets are checked only
            // against map.length.
            posX1 = src[0] >> 13;
            posY1 = src[1] >> 13;
            posX2 = dest[0] >> 13;
            posY2 = dest[1] >> 13;

            int off1 = (posY1 * mapW) + posX1;
            int off2 = (posY2 * mapW) + posX2;

            int p1, p2;

            if (off1 < map.length && off2 < map.length)
            {
                p1 = (map[off1] & FLAG_SOLID) >> 7;
                p2 = (map[off2] & FLAG_SOLID) >> 7;

                if (requireSolid)
                {
                    if (p1 == 0)
                        return -1;
                }
                else
                {
                    if (p1 != 0)
                        return -1;
                }

                boolean clip = false;

                // Shifting right 8, clearing the low 5 bits and shifting back clears the low 13
                // bits (bits above 23 drop too), e.g. src[0] = 0x5432 gives cell 2, spanning
                // 0x4000 to 0x5FFF.
                int cX1 = ((src[0] >> 8) & 0xFFE0) << 8;
                int cX2 = cX1 + 0x1FFF;

                int cY1 = ((src[1] >> 8) & 0xFFE0) << 8;
                int cY2 = cY1 + 0x1FFF;

                if (requireSolid)
                {
                    if (p2 == 0)
                    {
                        clip = true;
                    }
                }
                else
                {
                    if (p2 != 0)
                        clip = true;
                }



                if (clip == true)
                {
                    int dx, nx;

                    // When the end shares the start's column or row, clamping the other axis to
                    // the start cell leaves dest on that cell's far edge.
                    if (posX1 == posX2 || posY1 == posY2)
                    {
                        if (posX1 == posX2)
                        {
                            if (dest[1] < cY1)
                                dest[1] = cY1;

                            if (dest[1] > cY2)
                                dest[1] = cY2;
                        }
                        else if (posY1 == posY2)
                        {
                            if (dest[0] < cX1)
                                dest[0] = cX1;

                            if (dest[0] > cX2)
                                dest[0] = cX2;
                        }

                        return 1;

                    }

                    // Diagonal move: nx is the x where the segment crosses the start cell's bottom
                    // edge when moving down, top edge otherwise. The rows differ here, so dest[1]
                    // - src[1] is never zero.
                    dx = (dest[0] - src[0]);

                    if (posY1 < posY2)
                    {
                        nx = src[0] + dx * (cY2 - src[1]) / (dest[1] - src[1]);
                    }
                    else
                    {
                        nx = src[0] + dx * (cY1 - src[1]) / (dest[1] - src[1]);
                    }


                    // A crossing outside the cell's x range means the segment leaves through a
                    // side, so x is clamped; otherwise y is. dest then shares the start's column
                    // or row unless the bound clamp moves it, and the recursive call returns 0 if
                    // the new end cell is acceptable or 1 from the aligned branch.
                    if (nx < cX1 || nx > cX2)
                    {
                        if (dest[0] < cX1)
                            dest[0] = cX1;

                        if (dest[0] > cX2)
                            dest[0] = cX2;

                        return clipSegment(src, dest, requireSolid);

                    }
                    else
                    {
                        if (dest[1] < cY1)
                            dest[1] = cY1;

                        if (dest[1] > cY2)
                            dest[1] = cY2;
                        return clipSegment(src, dest, requireSolid);
                    }
                    
                }

                return 0;
            }
            else
            {
                return -2;
            }
            
            
        }
        return -2;
    }

    /**
     * Clamps pos in place to the same range as clipSegment, then reports the cell's solid bit:
     * edge cells count, outer cells holding 1 do not, and no map or an offset past the end gives
     * false.
     */
    public static boolean isSolid(int[] pos)
    {
        if (map != null)
        {
            // check bounds
            if (pos[0] > CaveMap.maxX)
                pos[0] = CaveMap.maxX;

            if (pos[1] > CaveMap.maxY)
                pos[1] = CaveMap.maxY;

            if (pos[0] < CaveMap.minX)
                pos[0] = CaveMap.minX;

            if (pos[1] < CaveMap.minY)
                pos[1] = CaveMap.minY;

            int posX, posY;
            posX = pos[0] >> 13;
            posY = pos[1] >> 13;

            int off = (posY * mapW) + posX;

            if (off < map.length)
            {
                if (((map[off] & FLAG_SOLID) >> 7) != 0)
                {
                    return true;
                }                
            }
        }
        return false;
    }

    public static void paint(Graphics g)
    {
        if (CaveMap.map != null)
        {
            Background.setClip(g, 0, 0, CaveMap.mapW, CaveMap.mapH);

            for (int y=0; y<mapH; y++)
            {
                for (int x=0; x<mapW; x++)
                {
                    // neighbours ORs the raw bytes of the existing left, right and four diagonal
                    // cells; the cells directly above and below are not included.
                    byte buffer = map[(y * mapW) + x];

                    boolean l, r, u, d;
                    byte neighbours;
                    neighbours = 0;

                    l = (x > 0);
                    r = (x < mapW-1);
                    u = (y > 0);
                    d = (y < mapH-1);

                    if (u)
                    {
                        if (l)
                            neighbours |= map[((y-1) * mapW) + (x-1)];
                        if (r)
                            neighbours |= map[((y-1) * mapW) + (x+1)];
                    }

                    if (d)
                    {
                        if (l)
                            neighbours |= map[((y+1) * mapW) + (x-1)];
                        if (r)
                            neighbours |= map[((y+1) * mapW) + (x+1)];
                    }

                    if (l)
                        neighbours |= map[((y) * mapW) + (x-1)];
                    if (r)
                        neighbours |= map[((y) * mapW) + (x+1)];

                    if (buffer == 0)
                    {
                        g.setColor(0xA6904F);
                    }
                    else
                    {
                        // buffer is signed, but the 0xF0 mask keeps only bits 4 to 7, so this
                        // matches 0x80 to 0x8F: plain and decorated solid. Those next to an edge
                        // bit (0x70) are shaded darker; edge cells and outer cells holding 1 take
                        // the last colour.
                        if ((buffer & 0xF0) == FLAG_SOLID)
                        {
                            if ((neighbours & 0x70) != 0)
                                g.setColor(0xAA9B4D);
                            else
                                g.setColor(0xBDAE5F);
                                
                        }
                        else
                        {
                            g.setColor(0x9C7E3A);
                        }
                    }

                    g.drawRect(x, y, 1, 1);
                }
            }
        }
    }
}
