/*
 * Lookup table that turns each dbflib Type ordinal into a case number from 1 to 9, built once when
 * the class loads.
 */
package shapefile;

import np.com.softwel.swmaps.libs.dbflib.Type;

public abstract class DbfTypeOrdinalMapOne {
    public static final int[] $SwitchMap$np$com$softwel$swmaps$libs$dbflib$Type;

    static {
        // The array is sized by Type.values().length, so every ordinal has a slot; any type not
        // assigned below keeps 0.
        int[] ordinals = new int[Type.values().length];
        try {
            // Each assignment has its own try, so a Type constant missing at runtime skips only
            // its own entry, which stays 0; for example, DATE maps to 2 here.
            ordinals[Type.NUMBER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.DATE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.FLOAT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.CHARACTER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.LOGICAL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.MEMO.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.PICTURE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.BINARY.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.GENERAL.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$np$com$softwel$swmaps$libs$dbflib$Type = ordinals;
    }
}
