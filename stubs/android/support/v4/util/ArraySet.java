// A small stand-in for the support-library class ArraySet, written for this project.
// It hands each call on to the Android framework's android.util.ArraySet.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A memory-saving Set kept in arrays.
 */
public class ArraySet<E> extends AbstractSet<E> {
	private final android.util.ArraySet<E> set = new android.util.ArraySet<E>();

	@Override
	public Iterator<E> iterator() {
		return set.iterator();
	}

	@Override
	public int size() {
		return set.size();
	}

	@Override
	public boolean add(E e) {
		return set.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return set.remove(o);
	}

	@Override
	public boolean contains(Object o) {
		return set.contains(o);
	}

	@Override
	public boolean isEmpty() {
		return set.isEmpty();
	}
}
