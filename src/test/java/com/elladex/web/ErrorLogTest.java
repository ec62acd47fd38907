/*
 * Checks what err.log holds after failed exchanges, and that a verified start uploads the log and
 * deletes the file. entries() splits the log at its separator of 39 "=" and a blank line, then
 * Base64-decodes each block, so the asserts read plain entries.
 */
package com.elladex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** err.log: what a failed exchange writes, and its upload at the next verified start. */
@RunWith(RobolectricTestRunner.class)
public class ErrorLogTest extends FlowSupport {

    /** The entries of err.log, each decoded. */
    private String[] entries() throws Exception {
        String[] blocks = new ErrorLogger(app).readErrorLog().split("={39}\n\n");
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new String(Base64.decode(blocks[i], Base64.DEFAULT), "UTF-8");
        }
        return blocks;
    }

    @Test
    public void failedExchangeIsLoggedThenSentByTheNextVerifiedStart() throws Exception {
        ServerConfig.load(app);
        DataSender sender = new DataSender(app);
        // Port 1 has no listener, so the sender answers ERR -1 and logs the exception; the stub
        // server answers the unknown path with 404, and that entry shows its null body as "null".
        assertEquals(-1, sender.sendJson(new JSONObject().put("a", 1), "http://localhost:1/x").getInt("ERR"));
        assertEquals(404, sender.sendJson(null, ServerConfig.baseUrl + "none").getInt("ERR"));
        String[] entries = entries();
        assertEquals(2, entries.length);
        assertTrue(entries[0], entries[0].contains("\nhttp://localhost:1/x\n*** 送信データ ***\n{\"a\":1}\n"
                + "*** 受信データ ***\njava.net.ConnectException"));
        assertTrue(entries[1].contains(ServerConfig.baseUrl + "none\n*** 送信データ ***\nnull\n"));

        String log = new ErrorLogger(app).readErrorLog();
        // The log is read before the start so the upload can be compared with it; startsWith
        // leaves room for entries written afterwards.
        verifiedStart();
        waitFor("log sent and removed", () -> !server.logs.isEmpty() && !app.getFileStreamPath("err.log").exists());
        assertTrue(server.logs.get(0).startsWith(log));
    }

    @Test
    public void entriesHaveTheirFormatAndSkipMaintenanceAndSync() throws Exception {
        ServerConfig.load(app);
        ErrorLogger logger = new ErrorLogger(app);
        // Writes for the maintenance page and the sync URL leave the log empty.
        logger.writeErrorLog(ServerConfig.baseUrl + "maintenance.html", "p", "r", 0);
        logger.writeErrorLog(ServerConfig.urlSync, "p", "r", 0);
        assertEquals("", logger.readErrorLog());

        logger.writeErrorLog("http://h/a", "p", "r", 0);
        prefs().edit().putString("uniqueId", "U1").commit();
        logger.writeErrorLog("http://h/b", "q", "s", 3600000L);
        String[] entries = entries();
        // Time 0 prints as 09:00, so the stamp is in a zone nine hours ahead of UTC, and 3600000
        // ms prints one hour later; the third line is the stored uniqueId, or "no uniqueId" before
        // one is stored.
        assertEquals("1970/01/01 09:00:00\nAndroid\nno uniqueId\nhttp://h/a\n*** 送信データ ***\np\n"
                + "*** 受信データ ***\nr\n", entries[0]);
        assertEquals("1970/01/01 10:00:00\nAndroid\nU1\nhttp://h/b\n*** 送信データ ***\nq\n"
                + "*** 受信データ ***\ns\n", entries[1]);
    }
}
