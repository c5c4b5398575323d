package com.google.thirdparty.publicsuffix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RaltaLio2_2Test {
    @Test
    public void mapsEachOfItsFourCodesAndRejectsOthers() {
        assertEquals(RaltaLio2_2.PRIVATE, RaltaLio2_2.e(':'));
        assertEquals(RaltaLio2_2.PRIVATE, RaltaLio2_2.e(','));
        assertEquals(RaltaLio2_2.REGISTRY, RaltaLio2_2.e('!'));
        assertEquals(RaltaLio2_2.REGISTRY, RaltaLio2_2.e('?'));
        assertThrows(IllegalArgumentException.class, () -> RaltaLio2_2.e('.'));
    }
}
