/*
 * Checks RegexValueMatchBuilder through processResultText on one fixed page, and checks that
 * Request gives its ValuesHandler null when the page can't be read. The chain sets a base pattern
 * and per-match values taken from its groups or from a second pattern. It also sets values taken
 * once from the whole text, and prefilled constants.
 */
package io.github.fendalor.anarch;

import in.lorrorio.buddybuzzer.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The match builder's rules, and a Request whose page can't be read.
 */
public class LibraryTest extends AppTestBase {
    private static final String PAGE = "<a href=\"/ann?x\">Ann</a> <a href=\"/bo.b?y\">Bo.b</a> <i>Ann</i><i>Bo.b</i> next=7";

    @Test
    public void eachMatchGivesAResultWithGroupsPreFillsAndWholeTextValues() {
        // Each of the two <i> matches gives one map: whole is group 0, name group 1 and status the
        // prefilled value. next is the 7 in the page, and prev is the default 0, since the page
        // has no prev.
        ArrayList<HashMap<String, String>> results = new RegexValueMatchBuilder()
                .pre_fill("status", "offline")
                .base_exp("<i>([^<]+)</i>")
                .fill("whole", 0).fill("name", 1)
                .fill("uid", "href=\"/([^?]+)\\?[^>]*>$1<", null)
                .fill_once("next", "next=([0-9]+)", "0")
                .fill_once("prev", "prev=([0-9]+)", "0")
                .processResultText(PAGE);

        assertEquals(2, results.size());
        assertEquals("<i>Ann</i>", results.get(0).get("whole"));
        assertEquals("ann", results.get(0).get("uid"));
        // For the second match $1 is Bo.b, so the uid pattern finds the link whose text is Bo.b
        // and takes bo.b from its href.
        assertEquals("bo.b", results.get(1).get("uid"));
        assertEquals("offline", results.get(1).get("status"));
        assertEquals("7", results.get(1).get("next"));
        assertEquals("0", results.get(1).get("prev"));
    }

    @Test
    public void dollarGroupsAreLiteralMissingValuesTakeTheDefaultAndOnceKeepsTheFirst() {
        // The base pattern matches Bo.b and then Bob, and once() keeps only the first. The uid
        // pattern built from Bo.b matches nowhere in the text, so uid takes its default none.
        ArrayList<HashMap<String, String>> results = new RegexValueMatchBuilder()
                .base_exp("<i>(B[^<]+)</i>")
                .fill("uid", ">$1(x)<", "none")
                .once()
                .processResultText(PAGE + " <i>Bob</i> >Boxb x<");

        assertEquals(1, results.size());
        assertEquals("none", results.get(0).get("uid"));
        // A base pattern with no match gives an empty list.
        assertTrue(new RegexValueMatchBuilder().base_exp("<b>").processResultText(PAGE).isEmpty());
    }

    @Test
    public void anUnreadablePageGivesTheHandlerNull() {
        final ArrayList<Object> told = new ArrayList<Object>();
        // idle() runs before the checks; the handler is called once and gets null, not an empty
        // list.
        new Request(new RegexValueMatchBuilder().base_exp("."), new ValuesHandler() {
            @Override
            public void onValuesLoaded(ArrayList<HashMap<String, String>> userProperties) {
                told.add(userProperties);
            }
        }).makeRequest("https://nowhere.example/");
        idle();

        assertEquals(1, told.size());
        assertNull(told.get(0));
    }
}
