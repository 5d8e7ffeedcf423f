/*
 * Second Type ordinal table with its own order: NUMBER 1, FLOAT 2, CHARACTER 3, LOGICAL 4, DATE 5,
 * then MEMO, GENERAL, PICTURE and BINARY as 6 to 9.
 */
package shapefile;

import np.com.softwel.swmaps.libs.dbflib.Type;

public abstract class DbfTypeOrdinalMapTwo {
    public static final int[] $SwitchMap$np$com$softwel$swmaps$libs$dbflib$Type;

    static {
        // Every ordinal gets a slot; one left unassigned reads 0, which matches none of the
        // numbers 1 to 9.
        int[] ordinals = new int[Type.values().length];
        try {
            // A NoSuchFieldError from a Type constant absent at runtime is caught for that entry
            // alone, so the rest of the table still fills in; DATE is 5 here, while the other
            // table gives it 2.
            ordinals[Type.NUMBER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.FLOAT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.CHARACTER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.LOGICAL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.DATE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.MEMO.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.GENERAL.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.PICTURE.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Type.BINARY.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$np$com$softwel$swmaps$libs$dbflib$Type = ordinals;
    }
}
