/*
 * Starts with sound off, plants a best time for the fourth level, opens the best-times list (id
 * 13), then checks there are 12 rows and how a row reads with and without a time.
 */
package com;

import com.game.core.SpriteCache;
import com.game.core.ui.ItemList;
import com.game.render.GameState;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 6: best times: one row per level, with a time once one is set. */
public class BestTimesTest {
    @Test
    public void oneRowPerLevelWithItsBestTime() throws Exception {
        Phone.start(false);
        GameState.bestTimes[3] = 83456;
        Phone.choose(37);
        Phone.until("best times", () -> Phone.listId() == 13);
        ItemList list = Phone.list();
        assertEquals(12, list.itemCount());
        assertEquals("1. " + SpriteCache.getText(13) + "-", Phone.row(list, 0));
        // 83456 is shown as 01:23:45: one minute, 23 seconds and the first two digits of 456.
        assertEquals("4. " + SpriteCache.getText(16) + "01:23:45", Phone.row(list, 3));
    }
}
