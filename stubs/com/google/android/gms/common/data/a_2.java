// Stand-in for Google Play services' AbstractDataBuffer (common.data): an indexed, releasable list.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Copies the given items into its own list, and release swaps in an empty one so the count becomes
 * zero.
 */
public class a_2<T> implements Iterable<T> {
    private List<T> items;

    protected a_2(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public T get(int i) {
        return items.get(i);
    }

    public void release() {
        items = new ArrayList<>();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
