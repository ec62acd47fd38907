/*
 * Checks two helpers under Robolectric: the network finder must keep only mobile-type entries out
 * of the several networks the connectivity service reports, and the string utilities must get
 * their length arithmetic, concatenation, builder and parser-position text right.
 */
package com.elladex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Xml;

import app.text.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.List;

/** The public helpers NetworkInfoFinder and StringUtils. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void mobileNetworksLeaveTheOthersOut() {
        Context app = RuntimeEnvironment.getApplication();
        List<NetworkInfo> mobile = new NetworkInfoFinder(app).getMobileNetworks();
        // The filter only proves something if more than one network is reported, so this guards
        // against a pass where there was nothing to leave out.
        assertTrue(app.getSystemService(ConnectivityManager.class).getAllNetworkInfo().length > 1);
        assertEquals(1, mobile.size());
        assertEquals(ConnectivityManager.TYPE_MOBILE, mobile.get(0).getType());
    }

    @Test
    public void stringUtils() throws Exception {
        assertEquals(5, StringUtils.lengthWithOffset("abc", 2));
        assertEquals(3, StringUtils.lengthWithOffset(null, -1));
        assertEquals("ab", StringUtils.concat("a", "b"));
        assertEquals("a1", StringUtils.newStringBuilder("a").append(1).toString());
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<a/>"));
        // next() moves the parser onto the start tag, so the expected text uses the same position
        // description the helper puts between the builder's content and the suffix.
        parser.next();
        assertEquals("x" + parser.getPositionDescription() + "!",
                StringUtils.appendPosition(parser, new StringBuilder("x"), "!"));
    }
}
