/*
 * Holds a subset of the resource identifiers in app.resources.AppResources, with the same holder
 * names, field names and numbers for the entries both declare. Left out here are the attribute
 * arrays attrs_7f040238 and attrs_7f040191 with their index constants, nine attribute ids, seven
 * view ids and one string id. Each int is a compile-time constant that javac copies into its
 * readers, so editing a value means recompiling them.
 */
package app.resources.lite;

// Resource identifiers, grouped by resource type; each name carries the identifier in hex.
public final class AppResourcesLite {
    /**
     * The private constructor keeps the outer holder from being instantiated; the nested classes
     * carry all the content.
     */
    private AppResourcesLite() {
    }

    /**
     * App attribute identifiers, type byte 0x04; these twelve are exactly the 0x7f elements of the
     * Styleable arrays below, which repeat the numbers as literals. Worked example: attr_7f0402af
     * is 2130706432 + 0x0402af (262831) = 2130969263.
     */
    public static final class Attr {
        public static final int attr_7f040028 = 2130968616;
        public static final int attr_7f040123 = 2130968867;
        public static final int attr_7f040125 = 2130968869;
        public static final int attr_7f040126 = 2130968870;
        public static final int attr_7f040127 = 2130968871;
        public static final int attr_7f040128 = 2130968872;
        public static final int attr_7f040129 = 2130968873;
        public static final int attr_7f04012a = 2130968874;
        public static final int attr_7f04012b = 2130968875;
        public static final int attr_7f04012c = 2130968876;
        public static final int attr_7f04012d = 2130968877;
        public static final int attr_7f0402af = 2130969263;

        private Attr() {
        }
    }

    /**
     * Boolean identifiers, type byte 0x06: the same four entries as AppResources.Bool.
     */
    public static final class Bool {
        public static final int bool_7f0600e5 = 2131099877;
        public static final int bool_7f0600e6 = 2131099878;
        public static final int bool_7f0600f1 = 2131099889;
        public static final int bool_7f0600f3 = 2131099891;

        private Bool() {
        }
    }

    /**
     * Dimension identifiers, type byte 0x07; for example dimen_7f070174 is 2130706432 + 0x070174
     * (459124) = 2131165556.
     */
    public static final class Dimen {
        public static final int dimen_7f070060 = 2131165280;
        public static final int dimen_7f070061 = 2131165281;
        public static final int dimen_7f070062 = 2131165282;
        public static final int dimen_7f070063 = 2131165283;
        public static final int dimen_7f070064 = 2131165284;
        public static final int dimen_7f070065 = 2131165285;
        public static final int dimen_7f070066 = 2131165286;
        public static final int dimen_7f070160 = 2131165536;
        public static final int dimen_7f070161 = 2131165537;
        public static final int dimen_7f070162 = 2131165538;
        public static final int dimen_7f070163 = 2131165539;
        public static final int dimen_7f070164 = 2131165540;
        public static final int dimen_7f070165 = 2131165541;
        public static final int dimen_7f070166 = 2131165542;
        public static final int dimen_7f070168 = 2131165544;
        public static final int dimen_7f07016d = 2131165549;
        public static final int dimen_7f07016e = 2131165550;
        public static final int dimen_7f070170 = 2131165552;
        public static final int dimen_7f070171 = 2131165553;
        public static final int dimen_7f070172 = 2131165554;
        public static final int dimen_7f070173 = 2131165555;
        public static final int dimen_7f070174 = 2131165556;

        private Dimen() {
        }
    }

    /**
     * Drawable identifiers, type byte 0x08, twelve consecutive entries from 0x7f0800bc to
     * 0x7f0800c7.
     */
    public static final class Drawable2 {
        public static final int drawable_7f0800bc = 2131230908;
        public static final int drawable_7f0800bd = 2131230909;
        public static final int drawable_7f0800be = 2131230910;
        public static final int drawable_7f0800bf = 2131230911;
        public static final int drawable_7f0800c0 = 2131230912;
        public static final int drawable_7f0800c1 = 2131230913;
        public static final int drawable_7f0800c2 = 2131230914;
        public static final int drawable_7f0800c3 = 2131230915;
        public static final int drawable_7f0800c4 = 2131230916;
        public static final int drawable_7f0800c5 = 2131230917;
        public static final int drawable_7f0800c6 = 2131230918;
        public static final int drawable_7f0800c7 = 2131230919;

        private Drawable2() {
        }
    }

    /**
     * View id identifiers, type byte 0x09, in mixed order. Compared with AppResources.Id this
     * holder has no 0x7f090056, 0x7f0900a3, 0x7f0900d2, 0x7f0900fd, 0x7f09010e, 0x7f09013c or
     * 0x7f090161, so a reference to any of those compiles only against AppResources.
     */
    public static final class Id {
        public static final int id_7f090029 = 2131296297;
        public static final int id_7f09002a = 2131296298;
        public static final int id_7f09002b = 2131296299;
        public static final int id_7f09002c = 2131296300;
        public static final int id_7f09002d = 2131296301;
        public static final int id_7f09002e = 2131296302;
        public static final int id_7f09002f = 2131296303;
        public static final int id_7f09003a = 2131296314;
        public static final int id_7f09003c = 2131296316;
        public static final int id_7f09003d = 2131296317;
        public static final int id_7f090046 = 2131296326;
        public static final int id_7f090048 = 2131296328;
        public static final int id_7f090052 = 2131296338;
        public static final int id_7f090055 = 2131296341;
        public static final int id_7f090085 = 2131296389;
        public static final int id_7f09009e = 2131296414;
        public static final int id_7f0900b1 = 2131296433;
        public static final int id_7f0900ba = 2131296442;
        public static final int id_7f0900bb = 2131296443;
        public static final int id_7f0900bf = 2131296447;
        public static final int id_7f0900c5 = 2131296453;
        public static final int id_7f0900d3 = 2131296467;
        public static final int id_7f0900d4 = 2131296468;
        public static final int id_7f0900fe = 2131296510;
        public static final int id_7f0900ff = 2131296511;
        public static final int id_7f090100 = 2131296512;
        /**
         * Low entries from 0x0f start alternating with high entries from 0x101 here; after
         * 0x7f09015e the rest of the low run, 0x1e to 0x28, follows on its own.
         */
        public static final int id_7f09000f = 2131296271;
        public static final int id_7f090101 = 2131296513;
        public static final int id_7f090010 = 2131296272;
        public static final int id_7f09010f = 2131296527;
        public static final int id_7f090011 = 2131296273;
        public static final int id_7f090110 = 2131296528;
        public static final int id_7f090012 = 2131296274;
        public static final int id_7f090141 = 2131296577;
        public static final int id_7f090013 = 2131296275;
        public static final int id_7f090142 = 2131296578;
        public static final int id_7f090014 = 2131296276;
        public static final int id_7f090143 = 2131296579;
        public static final int id_7f090015 = 2131296277;
        public static final int id_7f090144 = 2131296580;
        public static final int id_7f090016 = 2131296278;
        public static final int id_7f090145 = 2131296581;
        public static final int id_7f090017 = 2131296279;
        public static final int id_7f090146 = 2131296582;
        public static final int id_7f090018 = 2131296280;
        public static final int id_7f090147 = 2131296583;
        public static final int id_7f090019 = 2131296281;
        public static final int id_7f090148 = 2131296584;
        public static final int id_7f09001a = 2131296282;
        public static final int id_7f09014e = 2131296590;
        public static final int id_7f09001b = 2131296283;
        public static final int id_7f090150 = 2131296592;
        public static final int id_7f09001c = 2131296284;
        public static final int id_7f09015d = 2131296605;
        public static final int id_7f09001d = 2131296285;
        public static final int id_7f09015e = 2131296606;
        public static final int id_7f09001e = 2131296286;
        public static final int id_7f09001f = 2131296287;
        public static final int id_7f090020 = 2131296288;
        public static final int id_7f090021 = 2131296289;
        public static final int id_7f090022 = 2131296290;
        public static final int id_7f090023 = 2131296291;
        public static final int id_7f090024 = 2131296292;
        public static final int id_7f090025 = 2131296293;
        public static final int id_7f090026 = 2131296294;
        public static final int id_7f090027 = 2131296295;
        public static final int id_7f090028 = 2131296296;

        private Id() {
        }
    }

    /**
     * Integer identifiers, type byte 0x0a. Inside AppResourcesLite the simple name Integer means
     * this class rather than java.lang.Integer.
     */
    public static final class Integer {
        public static final int integer_7f0a0017 = 2131361815;

        private Integer() {
        }
    }

    /**
     * Layout identifiers, type byte 0x0c; 0x7f0c0061 to 0x7f0c0066 are 2131492961 to 2131492966,
     * one apart.
     */
    public static final class Layout2 {
        public static final int layout_7f0c002b = 2131492907;
        public static final int layout_7f0c0061 = 2131492961;
        public static final int layout_7f0c0062 = 2131492962;
        public static final int layout_7f0c0063 = 2131492963;
        public static final int layout_7f0c0064 = 2131492964;
        public static final int layout_7f0c0065 = 2131492965;
        public static final int layout_7f0c0066 = 2131492966;

        private Layout2() {
        }
    }

    /**
     * Mipmap identifiers, type byte 0x10, one entry equal to 2130706432 + 0x100278.
     */
    public static final class Mipmap {
        public static final int mipmap_7f100278 = 2131755640;

        private Mipmap() {
        }
    }

    /**
     * String identifiers, type byte 0x11; the AppResources entry 0x7f1102be has no counterpart
     * here. This nested class shadows java.lang.String for all code inside AppResourcesLite, so
     * text types there must be written as java.lang.String.
     */
    public static final class String {
        public static final int string_7f110164 = 2131820900;
        public static final int string_7f110165 = 2131820901;
        public static final int string_7f110166 = 2131820902;
        public static final int string_7f110167 = 2131820903;
        public static final int string_7f110168 = 2131820904;
        public static final int string_7f110251 = 2131821137;
        public static final int string_7f110252 = 2131821138;

        private String() {
        }
    }

    // Attribute sets, named after their last attribute, and the index of each attribute within its set.
    public static final class Styleable {
        /**
         * The index constants come before the arrays here; declaration order changes nothing
         * because each index is a literal. Each value is a position in the array named by its
         * prefix: attrs_7f040028_7f040028 is 2 because 2130968616 is the third element of
         * attrs_7f040028.
         */
        public static final int attrs_7f040028_010101a5 = 0;
        public static final int attrs_7f040028_0101031f = 1;
        public static final int attrs_7f040028_7f040028 = 2;
        /**
         * Six consecutive app attributes 0x7f040125 to 0x7f04012a fill positions 0 to 5 of
         * attrs_7f04012a.
         */
        public static final int attrs_7f04012a_7f040125 = 0;
        public static final int attrs_7f04012a_7f040126 = 1;
        public static final int attrs_7f04012a_7f040127 = 2;
        public static final int attrs_7f04012a_7f040128 = 3;
        public static final int attrs_7f04012a_7f040129 = 4;
        public static final int attrs_7f04012a_7f04012a = 5;
        /**
         * Positions 0 to 4 of attrs_7f0402af belong to framework attributes, which sort below
         * every 0x7f id; positions 5 to 9 are app attributes.
         */
        public static final int attrs_7f0402af_01010532 = 0;
        public static final int attrs_7f0402af_01010533 = 1;
        public static final int attrs_7f0402af_0101053f = 2;
        public static final int attrs_7f0402af_0101056f = 3;
        public static final int attrs_7f0402af_01010570 = 4;
        public static final int attrs_7f0402af_7f040123 = 5;
        public static final int attrs_7f0402af_7f04012b = 6;
        public static final int attrs_7f0402af_7f04012c = 7;
        public static final int attrs_7f0402af_7f04012d = 8;
        public static final int attrs_7f0402af_7f0402af = 9;
        /**
         * Positions 0 to 11 of attrs_01010513, an array made only of framework attributes.
         */
        public static final int attrs_01010513_0101019d = 0;
        public static final int attrs_01010513_0101019e = 1;
        public static final int attrs_01010513_010101a1 = 2;
        public static final int attrs_01010513_010101a2 = 3;
        public static final int attrs_01010513_010101a3 = 4;
        public static final int attrs_01010513_010101a4 = 5;
        public static final int attrs_01010513_01010201 = 6;
        public static final int attrs_01010513_0101020b = 7;
        public static final int attrs_01010513_01010510 = 8;
        public static final int attrs_01010513_01010511 = 9;
        public static final int attrs_01010513_01010512 = 10;
        public static final int attrs_01010513_01010513 = 11;
        /**
         * 0x010101a5 also sits at index 0 of attrs_7f040028, so the index to use depends on which
         * array was passed to obtainStyledAttributes.
         */
        public static final int attrs_01010514_010101a5 = 0;
        public static final int attrs_01010514_01010514 = 1;
        /**
         * Attribute ids in ascending order, the order a TypedArray from obtainStyledAttributes
         * keeps and the index constants above assume; 16843173 is 0x010101a5 and 16843551 is
         * 0x0101031f. These arrays are not constant expressions, so readers fetch them from this
         * class at run time.
         */
        public static final int[] attrs_7f040028 = {16843173, 16843551, 2130968616};
        public static final int[] attrs_7f04012a = {2130968869, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874};
        public static final int[] attrs_7f0402af = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968867, 2130968875, 2130968876, 2130968877, 2130969263};
        /**
         * Twelve framework ids from 16843165 (0x0101019d) to 16844051 (0x01010513); an element
         * added here would shift the positions that the index constants above record.
         */
        public static final int[] attrs_01010513 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] attrs_01010514 = {16843173, 16844052};

        private Styleable() {
        }
    }
}
