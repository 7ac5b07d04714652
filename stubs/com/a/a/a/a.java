// Stand-in for the letter-avatar library's colour generator, under the short names its callers use:
// b is the shared instance and a() a random colour from a fixed palette.
package com.a.a.a;

import java.util.Random;

public class a {

    public static a b = new a();

    private static final int[] PALETTE = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB,
            0xFF64B5F6, 0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFA1887F
    };

    private final Random random = new Random();

    public int a() {
        return PALETTE[random.nextInt(PALETTE.length)];
    }
}
