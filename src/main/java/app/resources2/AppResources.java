/*
 * Holds int resource identifiers as compile-time constants, grouped by kind in nested holder
 * classes, plus attribute arrays with index constants for reading positions in them. Within each
 * holder the values share their upper sixteen bits, such as 0x7f04 for AttrRes and 0x7f09 for
 * IdRes. Every AttrRes value reappears as an element of exactly one StyleableRes array, so
 * changing an attribute value means changing the matching array element too. The int constants are
 * inlined into code that reads them, so callers must be recompiled after any value here changes.
 */
package app.resources2;

public final class AppResources {
    /**
     * The private constructor keeps the outer class, like each nested holder, from being
     * instantiated; it serves only as a namespace.
     */
    private AppResources(){}

    public static final class AttrRes
    {
        private AttrRes(){}

        /**
         * ATTR_1 is also the last element of STYLE_ARRAY_1, read through STYLE_ARRAY_1_INDEX_2.
         */
        public static final int ATTR_1 = 0x7f040028;
        public static final int ATTR_2 = 0x7f040123;
        /**
         * ATTR_3 through ATTR_8 run from 0x7f040125 to 0x7f04012a in steps of one and make up all
         * of STYLE_ARRAY_2 in the same order.
         */
        public static final int ATTR_3 = 0x7f040125;
        public static final int ATTR_4 = 0x7f040126;
        public static final int ATTR_5 = 0x7f040127;
        public static final int ATTR_6 = 0x7f040128;
        public static final int ATTR_7 = 0x7f040129;
        public static final int ATTR_8 = 0x7f04012a;
        /**
         * ATTR_2, ATTR_9, ATTR_10, ATTR_11 and ATTR_12 fill positions 5 to 9 of STYLE_ARRAY_3 in
         * that order, after its five smaller entries.
         */
        public static final int ATTR_9 = 0x7f04012b;
        public static final int ATTR_10 = 0x7f04012c;
        public static final int ATTR_11 = 0x7f04012d;
        public static final int ATTR_12 = 0x7f0402af;

    }

    public static final class ColorRes
    {
        private ColorRes(){}

        public static final int COLOR_1 = 0x7f0600e5;
        public static final int COLOR_2 = 0x7f0600e6;
        public static final int COLOR_3 = 0x7f0600f1;
        public static final int COLOR_4 = 0x7f0600f3;
    }

    public static final class DimenRes
    {
        private DimenRes(){}

        public static final int DIMEN_1 = 0x7f070060;
        public static final int DIMEN_2 = 0x7f070061;
        public static final int DIMEN_3 = 0x7f070062;
        public static final int DIMEN_4 = 0x7f070063;
        public static final int DIMEN_5 = 0x7f070064;
        public static final int DIMEN_6 = 0x7f070065;
        public static final int DIMEN_7 = 0x7f070066;
        /**
         * Values jump here from 0x7f070066 to 0x7f070160 and later skip 0x7f070167 and 0x7f07016f,
         * so none can be computed as a base plus the number in its name.
         */
        public static final int DIMEN_8 = 0x7f070160;
        public static final int DIMEN_9 = 0x7f070161;
        public static final int DIMEN_10 = 0x7f070162;
        public static final int DIMEN_11 = 0x7f070163;
        public static final int DIMEN_12 = 0x7f070164;
        public static final int DIMEN_13 = 0x7f070165;
        public static final int DIMEN_14 = 0x7f070166;
        public static final int DIMEN_15 = 0x7f070168;
        public static final int DIMEN_16 = 0x7f07016d;
        public static final int DIMEN_17 = 0x7f07016e;
        public static final int DIMEN_18 = 0x7f070170;
        public static final int DIMEN_19 = 0x7f070171;
        public static final int DIMEN_20 = 0x7f070172;
        public static final int DIMEN_21 = 0x7f070173;
        public static final int DIMEN_22 = 0x7f070174;
    }

    public static final class DrawableRes
    {
        private DrawableRes(){}

        /**
         * The twelve drawable values are consecutive from 0x7f0800bc to 0x7f0800c7, so DRAWABLE_n
         * equals 0x7f0800bb plus n.
         */
        public static final int DRAWABLE_1=0x7f0800bc;
        public static final int DRAWABLE_2=0x7f0800bd;
        public static final int DRAWABLE_3=0x7f0800be;
        public static final int DRAWABLE_4=0x7f0800bf;
        public static final int DRAWABLE_5=0x7f0800c0;
        public static final int DRAWABLE_6=0x7f0800c1;
        public static final int DRAWABLE_7=0x7f0800c2;
        public static final int DRAWABLE_8=0x7f0800c3;
        public static final int DRAWABLE_9=0x7f0800c4;
        public static final int DRAWABLE_10=0x7f0800c5;
        public static final int DRAWABLE_11=0x7f0800c6;
        public static final int DRAWABLE_12=0x7f0800c7;
    }

    public static final class LayoutRes
    {
        private LayoutRes(){}

        /**
         * LAYOUT_1 to LAYOUT_6 are likewise consecutive: each equals 0x7f0c0060 plus its number.
         */
        public static final int LAYOUT_1=0x7f0c0061;
        public static final int LAYOUT_2=0x7f0c0062;
        public static final int LAYOUT_3=0x7f0c0063;
        public static final int LAYOUT_4=0x7f0c0064;
        public static final int LAYOUT_5=0x7f0c0065;
        public static final int LAYOUT_6=0x7f0c0066;
    }

    public static final class IntegerRes
    {
        private IntegerRes(){}
        public static final int INTEGER_1=0x7f0a0017;
    }

    public static final class StyleRes
    {
        private StyleRes(){}
        /**
         * STYLE_1 to STYLE_5 are consecutive from 0x7f110164, while STYLE_6 and STYLE_7 restart at
         * 0x7f110251.
         */
        public static final int STYLE_1= 0x7f110164;
        public static final int STYLE_2= 0x7f110165;
        public static final int STYLE_3= 0x7f110166;
        public static final int STYLE_4= 0x7f110167;
        public static final int STYLE_5= 0x7f110168;
        public static final int STYLE_6= 0x7f110251;
        public static final int STYLE_7= 0x7f110252;
    }

    public static final class StringRes
    {
        private StringRes(){}
        public static final int STRING_1=0x7f100278;
    }

    public static final class IdRes
    {
        private IdRes(){}

        /**
         * Ids share the prefix 0x7f09 and rise with the number in the name but with gaps, for
         * example from 0x7f09003d at ID_3 to 0x7f090046 at ID_4.
         */
        public static final int ID_1= 0x7f09003a;
        public static final int ID_2= 0x7f09003c;
        public static final int ID_3= 0x7f09003d;
        public static final int ID_4= 0x7f090046;
        public static final int ID_5= 0x7f090048;
        public static final int ID_6=0x7f090052;
        public static final int ID_7= 0x7f090055;
        public static final int ID_8= 0x7f090085;
        public static final int ID_9= 0x7f0900b1;
        public static final int ID_10= 0x7f0900ba;
        public static final int ID_11= 0x7f0900bb;
        public static final int ID_12= 0x7f0900bf;
        public static final int ID_13= 0x7f0900c5;
        public static final int ID_14= 0x7f0900d3;
        public static final int ID_15= 0x7f0900d4;
        public static final int ID_16= 0x7f0900fe;
        public static final int ID_17= 0x7f0900ff;
        public static final int ID_18= 0x7f090100;
        public static final int ID_19= 0x7f090101;
        public static final int ID_20=0x7f09010f;
        public static final int ID_21=0x7f090110;
        public static final int ID_22=0x7f090146;
        public static final int ID_23=0x7f090147;
        public static final int ID_24=0x7f090148;
        public static final int ID_25=0x7f09014e;
        public static final int ID_26=0x7f090150;
        public static final int ID_27=0x7f09015d;
        public static final int ID_28= 0x7f09015e;
    }

    /**
     * Each STYLE_ARRAY_n_INDEX_k constant equals k and names a position in STYLE_ARRAY_n; for
     * example STYLE_ARRAY_2[STYLE_ARRAY_2_INDEX_0] yields 0x7f040125, the value of ATTR_3.
     */
    public static final class StyleableRes
    {
        private StyleableRes(){}
        /**
         * Indices 3 to 11 of STYLE_ARRAY_4 come first and its indices 0 to 2 are declared at the
         * end of the list; together they cover all twelve elements.
         */
        public static final int STYLE_ARRAY_4_INDEX_3= 3;
        public static final int STYLE_ARRAY_4_INDEX_4= 4;
        public static final int STYLE_ARRAY_4_INDEX_5 = 5;
        public static final int STYLE_ARRAY_4_INDEX_6 = 6;
        public static final int STYLE_ARRAY_4_INDEX_7 = 7;
        public static final int STYLE_ARRAY_4_INDEX_8 = 8;
        public static final int STYLE_ARRAY_4_INDEX_9 = 9;
        public static final int STYLE_ARRAY_4_INDEX_10 = 10;
        public static final int STYLE_ARRAY_4_INDEX_11 = 11;
        public static final int STYLE_ARRAY_5_INDEX_0 = 0;
        public static final int STYLE_ARRAY_5_INDEX_1 = 1;
        public static final int STYLE_ARRAY_1_INDEX_0 = 0;
        public static final int STYLE_ARRAY_1_INDEX_1 = 1;
        public static final int STYLE_ARRAY_1_INDEX_2 = 2;
        public static final int STYLE_ARRAY_2_INDEX_0 = 0;
        public static final int STYLE_ARRAY_2_INDEX_1 = 1;
        public static final int STYLE_ARRAY_2_INDEX_2 = 2;
        public static final int STYLE_ARRAY_2_INDEX_3 = 3;
        public static final int STYLE_ARRAY_2_INDEX_4 = 4;
        public static final int STYLE_ARRAY_2_INDEX_5 = 5;
        public static final int STYLE_ARRAY_3_INDEX_0 = 0;
        public static final int STYLE_ARRAY_3_INDEX_1 = 1;
        public static final int STYLE_ARRAY_3_INDEX_2 = 2;
        public static final int STYLE_ARRAY_3_INDEX_3 = 3;
        public static final int STYLE_ARRAY_3_INDEX_4 = 4;
        public static final int STYLE_ARRAY_3_INDEX_5 = 5;
        public static final int STYLE_ARRAY_3_INDEX_6 = 6;
        public static final int STYLE_ARRAY_3_INDEX_7 = 7;
        public static final int STYLE_ARRAY_3_INDEX_8 = 8;
        public static final int STYLE_ARRAY_3_INDEX_9 = 9;
        public static final int STYLE_ARRAY_4_INDEX_0 = 0;
        public static final int STYLE_ARRAY_4_INDEX_1 = 1;
        public static final int STYLE_ARRAY_4_INDEX_2 = 2;
        /**
         * Every array is in ascending numeric order and its length matches its index constants: 3,
         * 6, 10, 12 and 2 elements for arrays 1 to 5. Inserting, removing or reordering an element
         * shifts later positions and leaves the index constants pointing at other values. The
         * final modifier fixes only each array reference, so elements stay writable and a change
         * is seen by every reader.
         */
        public static final int[] STYLE_ARRAY_1=new int[]{16843173,16843551,0x7f040028};
        public static final int[] STYLE_ARRAY_2=new int[]{ 0x7f040125, 0x7f040126, 0x7f040127, 0x7f040128, 0x7f040129, 0x7f04012a };
        /**
         * The five decimal entries are smaller than any 0x7f040000 value, which is why they
         * precede the five AttrRes values.
         */
        public static final int[] STYLE_ARRAY_3=new int[]{16844082,16844083,16844095,16844143,16844144,0x7f040123,0x7f04012b,0x7f04012c,0x7f04012d,0x7f0402af};
        public static final int[] STYLE_ARRAY_4= new int[]{16843165,16843166,16843169,16843170,16843171,16843172,16843265,16843275,16844048,16844049,16844050,16844051};
        /**
         * Its first element equals the first element of STYLE_ARRAY_1.
         */
        public static final int[] STYLE_ARRAY_5=new int[]{16843173,16844052};
    }
}
