// Stand-in for Google Play services' ArrayUtils (common.util): array membership.
package com.google.android.gms.common.util;

import java.util.Objects;

public final class b_2 {
    private b_2() {
    }

    public static <T> boolean c(T[] array, T value) {
        if (array == null) {
            return false;
        }
        for (T item : array) {
            if (Objects.equals(item, value)) {
                return true;
            }
        }
        return false;
    }
}
