package unnamed;

/**
 * The order of the level slots: the story runs from the intro (slot 0) to slot 35,
 * the bonus levels are 36 to 40 and the second campaign ends at slot 67.
 */
public final class Levels
{
	/** The slot after the given one, or -1 after the last of its campaign. */
	public static int next(int slot) {
		if(slot == 35 || slot == 40 || slot == 67) {
			return -1;
		}
		return slot + 1;
	}
}
