/*
 * Checks that the filter averages every reading until four have arrived, then only the latest
 * four: 4, 6, 8 and 10 give 7.
 */
package alrevia.NDKGLLiveWallpaper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigitalFilterTest {
    @Test
    public void averagesWhatHasArrivedThenTheLastFour() {
        DigitalFilter filter = new DigitalFilter();
        assertEquals(2, filter.Filter(2), 0);
        assertEquals(3, filter.Filter(4), 0);
        filter.Filter(6);
        assertEquals(5, filter.Filter(8), 0);
        assertEquals(7, filter.Filter(10), 0);
    }
}
