/*
 * Builds a table sized to the number of ModeType constants and sets slots 1 through 4 to their own
 * index, such as map[3] = 3. A NoSuchFieldError in any step leaves that slot at zero.
 */
package app.callbacks;

import app.enums.ModeType;

//Ordinal lookup table for switches over ModeType
public abstract class EnumSwitchMap {
	public static final int[] $SwitchMap$app$enums$ModeType;

	static {
		int[] map = new int[ModeType.values().length];
		try {
			ModeType mode = ModeType.NONE;
			map[1] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			ModeType mode = ModeType.NONE;
			map[2] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			ModeType mode = ModeType.NONE;
			map[3] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			ModeType mode = ModeType.NONE;
			map[4] = 4;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$app$enums$ModeType = map;
	}
}
