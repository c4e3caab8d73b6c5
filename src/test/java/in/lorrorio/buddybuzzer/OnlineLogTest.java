/*
 * Writes three complete log entries through the database helper: two for 200001, one current and
 * one 31 days back, and one for 200002. It then checks that getAllLogDataFor returns only the
 * asked friend's entries and that clearup keeps the recent one while removing the old one.
 */
package in.lorrorio.buddybuzzer;

import in.lorrorio.buddybuzzer.helper.database;
import in.lorrorio.buddybuzzer.model.log;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/**
 * The online log keeps in and out times per friend and drops month-old entries.
 */
public class OnlineLogTest extends AppTestBase {

    @Test
    public void theLogKeepsWholeEntriesPerFriendAndClearsOnlyOldOnes() {
        database db = new database(app);
        String now = db.getDateTime(0);
        // 31 days is 2,678,400,000 ms, past the int range, hence the long 1000L.
        String old = db.getDateTime(1000L * 60 * 60 * 24 * 31);
        long recent = db.addToLog(new log("200001", now, now));
        long stale = db.addToLog(new log("200001", old, old));
        db.addToLog(new log("200002", now, now));
        // A log given an in time only is refused with -1.
        assertEquals(-1, db.addToLog(new log("200001", now)));

        ArrayList<log> bob = db.getAllLogDataFor("200001");
        assertEquals(2, bob.size());
        assertEquals(now, bob.get(0).getInTime());

        db.clearup(recent);
        db.clearup(stale);
        assertEquals(1, db.getAllLogDataFor("200001").size());
        assertEquals(recent, db.getAllLogDataFor("200001").get(0).getId());
    }
}
