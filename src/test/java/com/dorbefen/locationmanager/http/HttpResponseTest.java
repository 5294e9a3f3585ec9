/*
 * Pins the range HttpResponse.isSuccess accepts: 200, 202 and 299 pass, while 199, 307 and 0 fail,
 * whether the body is null, empty or text.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HttpResponseTest {
    @Test
    public void everyTwoHundredCodeIsSuccess() {
        assertTrue(new HttpResponse(200, null).isSuccess());
        assertTrue(new HttpResponse(202, "").isSuccess());
        assertTrue(new HttpResponse(299, "").isSuccess());
        assertFalse(new HttpResponse(199, "").isSuccess());
        assertFalse(new HttpResponse(307, "").isSuccess());
        assertFalse(new HttpResponse(0, "timeout").isSuccess());
    }
}
