/*
 * Tracks which bodies touch which cells of a coarse grid of 32768-unit cells, keeping one bitset
 * per column and one per row with a bit for each body id. markCell, clearCell and relocate set or
 * clear a body's bit in every column and row its bounds span. query ORs the bitsets over a
 * rectangle's columns and over its rows, then ANDs the two, so an id is returned only if its
 * marked columns and its marked rows both overlap the rectangle. Ids come back in rising order,
 * written into one of two reused buffers.
 */
package unnamed;

public final class BitGrid
{
	private int cellCols;
	private int cellRows;
	private int stride;
	private int maxId;
	private long[] colBits;
	private long[] rowBits;
	private int[] scratchA;
	private int[] scratchB;
	
	public BitGrid(int width, int height, int maxBodies) {
		// Cell counts round up, so a width of 40000 gives two columns.
		cellCols = width >> 15;
		cellRows = height >> 15;
		if(width % 32768 != 0) {
			cellCols++;
		}
		if(height % 32768 != 0) {
			cellRows++;
		}
		// Number of 64-bit words per cell: maxBodies 100 gives stride 2 and room for ids 0 to 127.
		stride = (maxBodies >> 6) + 1;
		maxId = stride << 6;
		colBits = new long[cellCols * stride];
		rowBits = new long[cellRows * stride];
		// One slot more than maxId, because slot 0 holds the count.
		scratchA = new int[maxId + 1];
		scratchB = new int[maxId + 1];
	}
	
	/**
	 * Get bodies inside the bounds specified and with an id greater than min (all when min is -1).
	 * The first element of the result holds the number of ids found.
	 */
	public final int[] query(int min, int count, int[] bounds, boolean secondary) {
		int[] out = scratchA;
		// Two buffers let a caller keep one result while running a second query; each call
		// overwrites the buffer it picks.
		if(secondary) {
			out = scratchB;
		}
		if(count == 0 || stride == 0) {
			out[0] = 0;
			return out;
		}
		int leftX = bounds[0] >> 15;
		int topY = bounds[1] >> 15;
		int rightX = bounds[2] >> 15;
		int bottomY = bounds[3] >> 15;
		if(leftX < 0) {
			leftX = 0;
		}
		if(topY < 0) {
			topY = 0;
		}
		if(rightX >= cellCols) {
			rightX = cellCols - 1;
		}
		if(bottomY >= cellRows) {
			bottomY = cellRows - 1;
		}
		// Cell indices become word offsets into colBits and rowBits.
		leftX *= stride;
		topY *= stride;
		rightX *= stride;
		bottomY *= stride;
		int found = 0; // Number of found items.
		int startGroup = min >> 6; // Index/64.
		
		int mShift = min == -1 ? 0 : min - (startGroup << 6);
		// mLow covers the bit positions up to and including min within its word, and they are
		// skipped only in that word: min 70 gives startGroup 1, mShift 6 and mLow 0x7F, so ids 64
		// to 70 drop out.
		long mLow = min == -1 ? 0 : (mShift == 63 ? -1L : (1L << mShift + 1) - 1L);
		int group = min == -1 ? 0 : startGroup;
		for(; group != stride; group++) {
			long rowBits = 0, colBits = 0;
			for(int x = leftX; x <= rightX; x += stride) {
				colBits |= this.colBits[x + group];
			}
			for(int y = topY; y <= bottomY; y += stride) {
				rowBits |= this.rowBits[y + group];
			}
			// A rectangle that is empty or wholly outside the grid leaves one side zero, so
			// nothing is found.
			long common = rowBits & colBits;
			long current;
			// Each pass isolates the lowest set bit with common & -common and removes it with the
			// XOR.
			for(; common != 0; common ^= current) {
				if(((current = common & -common) & mLow) != 0 && group == startGroup) {
					continue;
				}
				// Binary search over halves: for bit 40 the low 32 bits are empty (index 32), bits
				// 32 to 39 are empty (index 40), and the remaining tests pass.
				int index = 0;
				// Position of the lowest set bit.
				if((current & 4294967295L) == 0) {
					index += 32;
				}
				if((current & 65535L << index) == 0L) {
					index += 16;
				}
				if((current & 255L << index) == 0L) {
					index += 8;
				}
				if((current & 15L << index) == 0L) {
					index += 4;
				}
				if((current & 3L << index) == 0L) {
					index += 2;
				}
				if((current & 1L << index) == 0L) {
					index++;
				}
				out[++found] = index + (group << 6);
			}
		}
		out[0] = found;
		return out;
	}
	
	public final void relocate(int id, int oldX1, int oldY1, int oldX2, int oldY2, int newX1, int newY1,
		int newX2, int newY2) {
		oldX1 >>= 15;
		oldY1 >>= 15;
		oldX2 >>= 15;
		oldY2 >>= 15;
		newX1 >>= 15;
		newY1 >>= 15;
		newX2 >>= 15;
		newY2 >>= 15;
		// An unchanged cell range needs no grid update.
		if(oldX1 == newX1 && oldY1 == newY1 && oldX2 == newX2 && oldY2 == newY2) {
			if(id >= maxId) {
				System.out.println("IG ID too high.");
			}
			return;
		}
		// Clearing must come first, because clearing after setting would erase bits in cells that
		// the old and new ranges share.
		clearBits(id, oldX1, oldY1, oldX2, oldY2);
		setBits(id, newX1, newY1, newX2, newY2);
	}
	
	/**
	 * Set bits according to bounds given.
	 */
	public final void markCell(int id, int[] bounds) {
		setBits(id, bounds[0] >> 15, bounds[1] >> 15, bounds[2] >> 15, bounds[3] >> 15);
	}
	
	/**
	 * Clear bits according to bounds given.
	 */
	public final void clearCell(int id, int[] bounds) {
		clearBits(id, bounds[0] >> 15, bounds[1] >> 15, bounds[2] >> 15, bounds[3] >> 15);
	}
	
	/**
	 * Set bits.
	 */
	private void setBits(int id, int minX, int minY, int maxX, int maxY) {
		if(id >= maxId) {
			System.out.println("IG ID too high.");
		}
		// Ranges are clamped to the grid; a range wholly beyond it leaves both loops empty.
		if(minX < 0) {
			minX = 0;
		}
		if(minY < 0) {
			minY = 0;
		}
		if(maxX >= cellCols) {
			maxX = cellCols - 1;
		}
		if(maxY >= cellRows) {
			maxY = cellRows - 1;
		}
		int col = minX * stride;
		int row = minY * stride;
		int idGroup = id >> 6;
		// Bit id mod 64 of word id / 64, so id 70 sets bit 6 of word 1.
		long idMask = 1L << id - (idGroup << 6);
		for(; minX <= maxX; minX++) {
			colBits[col + idGroup] |= idMask;
			col += stride;
		}
		for(; minY <= maxY; minY++) {
			rowBits[row + idGroup] |= idMask;
			row += stride;
		}
	}
	
	private void clearBits(int id, int minX, int minY, int maxX, int maxY) {
		if(id >= maxId) {
			System.out.println("IG ID too high.");
		}
		if(minX < 0) {
			minX = 0;
		}
		if(minY < 0) {
			minY = 0;
		}
		if(maxX >= cellCols) {
			maxX = cellCols - 1;
		}
		if(maxY >= cellRows) {
			maxY = cellRows - 1;
		}
		int col = minX * stride;
		int row = minY * stride;
		int idGroup = id >> 6;
		long idMask = 1L << id - (idGroup << 6);
		// Inverted so that the AND removes only this id's bit.
		idMask = ~idMask;
		for(; minX <= maxX; minX++) {
			colBits[col + idGroup] &= idMask;
			col += stride;
		}
		for(; minY <= maxY; minY++) {
			rowBits[row + idGroup] &= idMask;
			row += stride;
		}
	}
}
