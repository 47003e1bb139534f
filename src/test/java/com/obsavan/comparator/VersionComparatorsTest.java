/*
 * Sorts three fake versions with VersionSeqComparator and with VersionDateComparator and checks
 * each order. The fakes are dynamic proxies, so no JIRA version objects are needed.
 */
package com.obsavan.comparator;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.project.version.Version;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class VersionComparatorsTest {

    /**
     * Only getSequence, getReleaseDate and equals are answered, and equals is by identity; every
     * other method returns null. A method with a primitive result, such as hashCode, would
     * therefore throw when called.
     */
    private static Version version(final long sequence, final long released) {
        return (Version) Proxy.newProxyInstance(Version.class.getClassLoader(), new Class<?>[] {Version.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        return name.equals("getSequence") ? (Object) sequence
                                : name.equals("getReleaseDate") ? new Date(released)
                                : name.equals("equals") ? (Object) (proxy == args[0]) : null;
                    }
                });
    }

    @Test
    public void versionsAreOrderedBySequenceAndByReleaseDate() {
        // The sequences 1, 2, 3 give first, second, third. The release times of 1000, 2000 and
        // 3000 ms give second, third, first.
        Version first = version(1, 3000);
        Version second = version(2, 1000);
        Version third = version(3, 2000);
        // Arrays.asList is fixed-size but allows in-place sorting. The list comparison relies on
        // the proxies' identity equals.
        List<Version> versions = Arrays.asList(third, first, second);
        Collections.sort(versions, new VersionSeqComparator());
        assertEquals(Arrays.asList(first, second, third), versions);
        Collections.sort(versions, new VersionDateComparator());
        assertEquals(Arrays.asList(second, third, first), versions);
    }
}
