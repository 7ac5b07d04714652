/*
 * Holds seven integer constants in a nested class, grouped under an outer class that has no other
 * members.
 */
package com.google.android.gms.ads.d;

public final class a {

    public static final class a_2 {

        public static final int s1 = 0x7f0d007c;
        public static final int s2 = 0x7f0d007d;
        public static final int s3 = 0x7f0d007e;
        public static final int s4 = 0x7f0d007f;
        public static final int s5 = 0x7f0d0080;
        public static final int s6 = 0x7f0d0081;
        public static final int s7 = 0x7f0d0082;
    }
}
