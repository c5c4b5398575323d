/*
 * Checks that PublicSuffixType.fromCode maps ':' and ',' to PRIVATE and '!' and '?' to REGISTRY,
 * and that another character, '.', raises IllegalArgumentException.
 */
package com.google.thirdparty.publicsuffix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PublicSuffixTypeTest {
    @Test
    public void mapsEachOfItsFourCodesAndRejectsOthers() {
        assertEquals(PublicSuffixType.PRIVATE, PublicSuffixType.fromCode(':'));
        assertEquals(PublicSuffixType.PRIVATE, PublicSuffixType.fromCode(','));
        assertEquals(PublicSuffixType.REGISTRY, PublicSuffixType.fromCode('!'));
        assertEquals(PublicSuffixType.REGISTRY, PublicSuffixType.fromCode('?'));
        // assertThrows runs the lambda and fails unless an exception of that type or a subclass of
        // it is thrown.
        assertThrows(IllegalArgumentException.class, () -> PublicSuffixType.fromCode('.'));
    }
}
