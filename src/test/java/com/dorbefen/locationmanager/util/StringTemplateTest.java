/*
 * Tests StringTemplate's rendering of <%=name%> tags from a map of names to values. Tags are
 * replaced, and a ">" after a closed tag stays literal. An incomplete "<%" is kept as written, and
 * a tag naming a value that is not in the map throws IllegalArgumentException.
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringTemplateTest {
    private static String render(String template, String... pairs) throws Exception {
        HashMap<String, String> values = new HashMap<>();
        // Arguments are read as name, value, name, value, so their count must be even.
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        return new StringTemplate(template).render(values);
    }

    @Test
    public void replacesTagsAndRejectsUnknownNames() throws Exception {
        assertEquals("lat=45, lng=-73>", render("lat=<%=latitude%>, lng=<%=longitude%>>", "latitude", "45", "longitude", "-73"));
        // No tag here is closed, so the text comes back unchanged and no values are needed.
        assertEquals("<% x <a", render("<% x <a"));
        assertThrows(IllegalArgumentException.class, () -> render("<%=missing%>"));
    }

    @Test
    public void percentInsideTagKeepsItsPlace() throws Exception {
        // The whole body "a%b" is looked up, so a lone % does not end a tag; only %> does.
        assertEquals("ok", render("<%=a%b%>", "a%b", "ok"));
    }

    @Test
    public void trailingOpeningIsKept() throws Exception {
        // Input that ends in "<" or "<%" is copied to the output, not dropped.
        assertEquals("a<", render("a<"));
        assertEquals("a<%", render("a<%"));
    }
}
