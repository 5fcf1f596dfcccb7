/*
 * Checks the string table: built-in lines looked up by StringNames constants, with their %n
 * placeholders filled from string or int arguments, and a table parsed from text with one entry
 * per line and backslash escapes.
 */
package com.ixrilia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixrilia.zc.StringNames;

import org.junit.Test;

public class StringsTest {
    @Test
    public void tableHoldsOneLinePerStringNameWithArgumentsFilledIn() {
        Strings strings = Strings.getStrings();
        assertEquals("Controller", strings.get(StringNames.CONTROLLER_TITLE));
        assertEquals("Connected to Pad 1.",
            strings.get(StringNames.CONNECTION_WORKED_MESSAGE, new String[] { "Pad 1" }));
        assertEquals("Looking up device names... 2 of 5",
            strings.formatInts(StringNames.DEVICE_NAME_LOOKUP_PROGRESS, new int[] { 2, 5 }));
        assertEquals("Press a button on the controller.", strings.get(StringNames.HID_DEVICE_CHECK_MESSAGE));
        // The id just past the last message has no line, so get returns null rather than throwing.
        assertNull(strings.get(StringNames.HID_DEVICE_CHECK_MESSAGE + 1));
    }

    @Test
    public void placeholdersTakeEveryDigitAndBackslashEscapes() {
        Strings strings = Strings.parse("a%1b\\%0\r\n\nc%0");
        assertEquals("aYb%0", strings.get(0, new Object[] { "X", "Y" }));
        assertEquals("cX", strings.get(1, new Object[] { "X" }));
    }
}
