/*
 * Sorts objects by what a public no-argument getter returns, found once by reflection, and puts
 * null results before every other value.
 */
package ca.garbenia.musicbossforwear;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Orders beans of one class by the value that the named getter returns, nulls first.
 */
public class BeanComparator implements Comparator<Object> {

    private final Method getter;

    public BeanComparator(Class<?> beanClass, String getterName) {
        try {
            // getMethod finds only public methods, inherited ones included, and is given no
            // parameter types, so the getter must take no arguments.
            getter = beanClass.getMethod(getterName);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No getter " + getterName + " in " + beanClass.getName(), e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public int compare(Object first, Object second) {
        try {
            Comparable a = (Comparable) getter.invoke(first);
            Comparable b = (Comparable) getter.invoke(second);
            if (a == null || b == null) {
                // For example, null against "A" gives -1, "A" against null gives 1, and two nulls
                // give 0.
                return a == b ? 0 : (a == null ? -1 : 1);
            }
            return a.compareTo(b);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
