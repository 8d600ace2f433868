/*
 * Checks that ReaderException's toString gives a fixed text for each of the four named reason
 * codes and a generic text for any other code, here 42, while getReason still returns the code the
 * exception was built with.
 */
package com.quabemex.api.passive.exceptions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReaderExceptionTest {
    @Test
    public void eachReasonHasItsTextAndUnknownReasonsTheGenericOne() {
        assertEquals("Reader not ready error.", new ReaderException(ReaderException.READER_NOT_READY).toString());
        assertEquals("Reader wrong status error.", new ReaderException(ReaderException.READER_WRONG_STATUS).toString());
        assertEquals("Reader unknow command error.", new ReaderException(ReaderException.READER_UNKNOW_COMMAND).toString());
        assertEquals("Reader command wrong parameter.", new ReaderException(ReaderException.READER_COMMAND_WRONG_PARAMETER).toString());
        assertEquals("Unknow error.", new ReaderException(42).toString());
        assertEquals(42, new ReaderException(42).getReason());
    }
}
