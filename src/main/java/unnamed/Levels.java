package unnamed;

/** The order of the level slots: the story runs from the intro (slot 0) to slot 35, the second campaign to slot 67. */
public final class Levels
{
	/** The slot after the given one, or -1 after the last of its campaign. */
	public static int next(int slot) {
		return slot == 35 || slot == 67 ? -1 : slot + 1;
	}
}
