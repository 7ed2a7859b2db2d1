/*
 * Holds Android resource identifiers as int constants in nested holders for attributes, booleans,
 * dimensions, drawables, view ids, integers, layouts, mipmaps and strings, plus a Styleable holder
 * that pairs attribute-id arrays with per-attribute index constants. Each identifier packs a
 * package byte, a type byte and an entry number: 0x7f is this app's package and 0x01 the Android
 * framework, and every entry in one holder shares the same type byte. The int fields are
 * compile-time constants that javac copies into any class reading them, so a changed value takes
 * effect only after those readers are recompiled.
 */
package app.resources;

// Resource identifiers, grouped by resource type; each name carries the identifier in hex.
public final class AppResources {
    /**
     * The private constructor keeps the outer holder from being instantiated; it is a namespace
     * for the nested classes.
     */
    private AppResources() {
    }

    /**
     * Attribute identifiers, type byte 0x04. Worked example: attr_7f040028 is 0x7f000000
     * (2130706432) plus 0x040028 (262184), giving 2130968616. These same numbers reappear as
     * literal elements of the Styleable arrays rather than as references to these fields, so a
     * value changed here must also be changed there.
     */
    public static final class Attr {
        public static final int attr_7f040028 = 2130968616;
        public static final int attr_7f0400c4 = 2130968772;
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
        public static final int attr_7f04016e = 2130968942;
        public static final int attr_7f04018a = 2130968970;
        public static final int attr_7f04018b = 2130968971;
        public static final int attr_7f04018c = 2130968972;
        public static final int attr_7f04018f = 2130968975;
        public static final int attr_7f040190 = 2130968976;
        public static final int attr_7f040191 = 2130968977;
        public static final int attr_7f040238 = 2130969144;
        public static final int attr_7f0402af = 2130969263;

        private Attr() {
        }
    }

    /**
     * Boolean identifiers, type byte 0x06; bool_7f0600e5 is 2130706432 + 0x0600e5 (393445) =
     * 2131099877. Entries 0xe7 to 0xf0 and 0xf2 are absent, so the numbers are not one dense
     * range.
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
     * Dimension identifiers, type byte 0x07, in two runs: entries 0x60 to 0x66, then 0x160 to
     * 0x174 with gaps at 0x167, 0x169 to 0x16c and 0x16f.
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
     * Drawable identifiers, type byte 0x08, twelve consecutive entries from 0x7f0800bc
     * (2131230908) to 0x7f0800c7 (2131230919).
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
     * View id identifiers, type byte 0x09, declared in mixed order. Field order in a Java class
     * has no effect on the values, so a new id can be placed anywhere, but a second field with the
     * same name would not compile.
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
        public static final int id_7f090056 = 2131296342;
        public static final int id_7f090085 = 2131296389;
        public static final int id_7f09009e = 2131296414;
        public static final int id_7f0900a3 = 2131296419;
        public static final int id_7f0900b1 = 2131296433;
        public static final int id_7f0900ba = 2131296442;
        public static final int id_7f0900bb = 2131296443;
        public static final int id_7f0900bf = 2131296447;
        public static final int id_7f0900c5 = 2131296453;
        public static final int id_7f0900d2 = 2131296466;
        public static final int id_7f0900d3 = 2131296467;
        public static final int id_7f0900d4 = 2131296468;
        /**
         * From here the low entries starting at 0x0f alternate with high ones starting at 0xfd;
         * the last four lines close the low run at 0x28, which meets 0x29 at the top of this
         * class.
         */
        public static final int id_7f09000f = 2131296271;
        public static final int id_7f0900fd = 2131296509;
        public static final int id_7f090010 = 2131296272;
        public static final int id_7f0900fe = 2131296510;
        public static final int id_7f090011 = 2131296273;
        public static final int id_7f0900ff = 2131296511;
        public static final int id_7f090012 = 2131296274;
        public static final int id_7f090100 = 2131296512;
        public static final int id_7f090013 = 2131296275;
        public static final int id_7f090101 = 2131296513;
        public static final int id_7f090014 = 2131296276;
        public static final int id_7f09010e = 2131296526;
        public static final int id_7f090015 = 2131296277;
        public static final int id_7f09010f = 2131296527;
        public static final int id_7f090016 = 2131296278;
        public static final int id_7f090110 = 2131296528;
        public static final int id_7f090017 = 2131296279;
        public static final int id_7f09013c = 2131296572;
        public static final int id_7f090018 = 2131296280;
        public static final int id_7f090141 = 2131296577;
        public static final int id_7f090019 = 2131296281;
        public static final int id_7f090142 = 2131296578;
        public static final int id_7f09001a = 2131296282;
        public static final int id_7f090143 = 2131296579;
        public static final int id_7f09001b = 2131296283;
        public static final int id_7f090144 = 2131296580;
        public static final int id_7f09001c = 2131296284;
        public static final int id_7f090145 = 2131296581;
        public static final int id_7f09001d = 2131296285;
        public static final int id_7f090146 = 2131296582;
        public static final int id_7f09001e = 2131296286;
        public static final int id_7f090147 = 2131296583;
        public static final int id_7f09001f = 2131296287;
        public static final int id_7f090148 = 2131296584;
        public static final int id_7f090020 = 2131296288;
        public static final int id_7f09014e = 2131296590;
        public static final int id_7f090021 = 2131296289;
        public static final int id_7f090150 = 2131296592;
        public static final int id_7f090022 = 2131296290;
        public static final int id_7f09015d = 2131296605;
        public static final int id_7f090023 = 2131296291;
        public static final int id_7f09015e = 2131296606;
        public static final int id_7f090024 = 2131296292;
        public static final int id_7f090161 = 2131296609;
        public static final int id_7f090025 = 2131296293;
        public static final int id_7f090026 = 2131296294;
        public static final int id_7f090027 = 2131296295;
        public static final int id_7f090028 = 2131296296;

        private Id() {
        }
    }

    /**
     * Integer identifiers, type byte 0x0a; the one entry is 2130706432 + 0x0a0017 (655383) =
     * 2131361815. Inside AppResources the simple name Integer means this class, not
     * java.lang.Integer, so code written in this file must qualify the wrapper type.
     */
    public static final class Integer {
        public static final int integer_7f0a0017 = 2131361815;

        private Integer() {
        }
    }

    /**
     * Layout identifiers, type byte 0x0c: 0x7f0c002b, then a consecutive run 0x7f0c0061 to
     * 0x7f0c0066 (2131492961 to 2131492966).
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
     * Mipmap identifiers, type byte 0x10: 0x7f100278 is 2130706432 + 0x100278 (1049208) =
     * 2131755640.
     */
    public static final class Mipmap {
        public static final int mipmap_7f100278 = 2131755640;

        private Mipmap() {
        }
    }

    /**
     * String identifiers, type byte 0x11. Like Integer, this nested class shadows java.lang.String
     * everywhere inside AppResources, its other nested classes included, so any text-typed field
     * or method added to this file needs the fully qualified java.lang.String.
     */
    public static final class String {
        public static final int string_7f110164 = 2131820900;
        public static final int string_7f110165 = 2131820901;
        public static final int string_7f110166 = 2131820902;
        public static final int string_7f110167 = 2131820903;
        public static final int string_7f110168 = 2131820904;
        public static final int string_7f110251 = 2131821137;
        public static final int string_7f110252 = 2131821138;
        public static final int string_7f1102be = 2131821246;

        private String() {
        }
    }

    // Attribute sets, named after their last attribute, and the index of each attribute within its set.
    public static final class Styleable {
        /**
         * Each array lists attribute ids in ascending numeric order, so framework ids (0x01...)
         * come before app ids (0x7f...). A TypedArray returned by obtainStyledAttributes for an
         * array keeps that order, which is what the index constants below rely on. Here 16843173
         * is 0x010101a5 and 16843551 is 0x0101031f, matching the suffixes of indexes 0 and 1.
         * Unlike the int fields, these arrays are not constant expressions, so readers fetch them
         * from this class at run time.
         */
        public static final int[] attrs_7f040028 = {16843173, 16843551, 2130968616};
        public static final int[] attrs_7f040238 = {2130968942, 2130969144};
        /**
         * Framework attribute 0x010100b3 (16842931) comes first, then six app attributes
         * 0x7f04018a, 0x7f04018b, 0x7f04018c, 0x7f04018f, 0x7f040190 and 0x7f040191, in the same
         * order as indexes 1 to 6 below.
         */
        public static final int[] attrs_7f040191 = {16842931, 2130968970, 2130968971, 2130968972, 2130968975, 2130968976, 2130968977};
        public static final int[] attrs_7f04012a = {2130968869, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874};
        /**
         * Ten elements: five framework attributes 0x01010532, 0x01010533, 0x0101053f, 0x0101056f
         * and 0x01010570, then app attributes 0x7f040123, 0x7f04012b to 0x7f04012d and 0x7f0402af.
         */
        public static final int[] attrs_7f0402af = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968867, 2130968875, 2130968876, 2130968877, 2130969263};
        /**
         * This array and the next are the only ones built solely from framework attributes, so
         * their names carry the 0x01 package byte of their last element.
         */
        public static final int[] attrs_01010513 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] attrs_01010514 = {16843173, 16844052};
        /**
         * Each index constant is named by its array's suffix followed by the attribute's suffix,
         * and its value is that attribute's position in the array. Worked example:
         * attrs_7f040028_0101031f is 1 because 16843551 (0x0101031f) is element 1 of
         * attrs_7f040028. Inserting an element into an array shifts every later position, so the
         * index constants after it must be renumbered in step.
         */
        public static final int attrs_7f040028_010101a5 = 0;
        public static final int attrs_7f040028_0101031f = 1;
        public static final int attrs_7f040028_7f040028 = 2;
        public static final int attrs_7f040238_7f04016e = 0;
        public static final int attrs_7f040238_7f040238 = 1;
        /**
         * Indexes into attrs_7f040191; its seven elements give positions 0 to 6, with the
         * framework attribute at 0.
         */
        public static final int attrs_7f040191_010100b3 = 0;
        public static final int attrs_7f040191_7f04018a = 1;
        public static final int attrs_7f040191_7f04018b = 2;
        public static final int attrs_7f040191_7f04018c = 3;
        public static final int attrs_7f040191_7f04018f = 4;
        public static final int attrs_7f040191_7f040190 = 5;
        public static final int attrs_7f040191_7f040191 = 6;
        /**
         * Indexes into attrs_7f04012a: the six consecutive app attributes 0x7f040125 to 0x7f04012a
         * take positions 0 to 5.
         */
        public static final int attrs_7f04012a_7f040125 = 0;
        public static final int attrs_7f04012a_7f040126 = 1;
        public static final int attrs_7f04012a_7f040127 = 2;
        public static final int attrs_7f04012a_7f040128 = 3;
        public static final int attrs_7f04012a_7f040129 = 4;
        public static final int attrs_7f04012a_7f04012a = 5;
        /**
         * Indexes into attrs_7f0402af; the five framework attributes hold positions 0 to 4 because
         * they sort below every 0x7f id.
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
         * Indexes into attrs_01010513, positions 0 to 11, ending with 0x01010513 (16844051) in the
         * last slot.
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
         * 0x010101a5 (16843173) also sits in attrs_7f040028, so the same attribute has an index
         * constant for each array; the one to use is the one whose prefix names the array that was
         * passed.
         */
        public static final int attrs_01010514_010101a5 = 0;
        public static final int attrs_01010514_01010514 = 1;

        private Styleable() {
        }
    }
}
