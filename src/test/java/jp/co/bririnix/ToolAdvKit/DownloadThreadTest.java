/*
 * Exercises the app's background download loop against a local StandInServer. A request placed in
 * ToolAdvkit's pending fields is fetched and routed by kind into sprite sheets, bitmaps or integer
 * values. A prefetch pass in CanvasView picks queued media items by timestamp. Each test starts
 * and resets the server first so earlier routes and recorded requests do not carry over.
 */
package jp.co.bririnix.ToolAdvKit;

import static jp.co.bririnix.ToolAdvKit.ToolAdvkitTest.launch;
import static jp.co.bririnix.ToolAdvKit.ToolAdvkitTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.AppTestRunner;
import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class DownloadThreadTest {

    @Before
    public void server() throws Exception {
        StandInServer.start();
        StandInServer.reset();
    }

    /**
     * Builds a real PNG of the given width and height 2, so decoded widths show which image ended
     * up in which slot.
     */
    static byte[] png(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void requestFillsSheetAndBitmapSlotsOfCurrentTrack() throws Exception {
        ToolAdvkit a = launch();
        a.canvasView.currentTrack = 1;
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(sheet);
        // The sheet body is a frame count followed by a length-prefixed PNG for each frame. Widths
        // 3 and 4 let the test tell the frames apart.
        out.writeInt(2);
        for (int width = 3; width <= 4; width++) {
            out.writeInt(png(width).length);
            out.write(png(width));
        }
        StandInServer.serve("/res/s.bin", sheet.toByteArray());
        StandInServer.serve("/res/a.png", png(5));

        // Kind 0 with index 3 fills slots[currentTrack][3].sheet. Kind 1 with index 2 fills the
        // bitmap of slot 2 on the same track, as the asserts below check.
        request(a, 0, 3, "http://game.example/res/s.bin", false, null);
        assertEquals(0, a.downloadResult);
        SpriteSheet s = a.canvasView.slots[1][3].sheet;
        assertEquals(2, s.frameCount);
        assertEquals(4, s.frames[1].getWidth());
        request(a, 1, 2, "http://game.example/res/a.png", false, null);
        assertEquals(0, a.downloadResult);
        assertEquals(5, a.canvasView.slots[1][2].bitmap.getWidth());
    }

    @Test
    public void notFoundGivesMinusOneAndNonNumberStoresZero() throws Exception {
        ToolAdvkit a = launch();
        // An unserved path gives -1. A body that is not a number, like "12x", still gives 0 and
        // stores 0 at intValues[valueIndex], replacing the 5.
        request(a, 1, 0, "http://game.example/res/missing.png", false, null);
        assertEquals(-1, a.downloadResult);

        StandInServer.serve("/res/n.txt", "12x".getBytes());
        a.canvasView.valueIndex = 2;
        a.canvasView.intValues[2] = 5;
        request(a, 7, 0, "http://game.example/res/n.txt", false, null);
        assertEquals(0, a.downloadResult);
        assertEquals(0, a.canvasView.intValues[2]);
    }

    @Test
    public void prefetchPicksEarliestFromCurrentKeyThenEarliestOverallAndDropsPastRetryLimit() throws Exception {
        ToolAdvkit a = launch();
        CanvasView c = a.canvasView;
        c.baseUrl = "http://game.example/g6/";
        // Relative and absolute URLs are mixed to show both resolve under baseUrl to the same
        // server paths.
        String[] names = {"t30", "http://game.example/g6/t70", "t60", "t55"};
        long[] times = {30, 70, 60, 55};
        for (int i = 0; i < names.length; i++) {
            StandInServer.serve("/g6/" + names[i].replace("http://game.example/g6/", ""), names[i].getBytes());
            c.mediaItems[i].url = names[i];
            c.mediaItems[i].timestamp = times[i];
            c.mediaItems[i].kind = 6;
            c.mediaItems[i].queued = true;
        }
        // retryCount 2 is past retryLimit 1, so t55 is dropped: it is unqueued and never fetched.
        c.mediaItems[3].retryCount = 2;
        c.retryLimit = 1;
        c.currentKey = 50;
        c.mediaCount = 4;
        c.mode = 1;
        // Polls for up to about 6 seconds until currentKey has moved to 30, the timestamp of the
        // last item expected.
        for (int i = 0; i < 300 && c.currentKey != 30; i++) {
            Thread.sleep(20);
        }

        List<String> order = new ArrayList<>();
        for (StandInServer.Request r : StandInServer.all()) {
            if (r.uri.startsWith("http://game.example/g6/")) {
                order.add(r.uri.replace("http://game.example/g6/", ""));
            }
        }
        // With currentKey 50, items after it go first, earliest first: t60 then t70, with t55
        // excluded. Then the earliest overall, t30, is fetched.
        assertEquals(List.of("t60", "t70", "t30"), order);
        assertEquals("t30", c.mediaItems[0].text);
        assertTrue(c.mediaItems[2].fetched);
        assertFalse(c.mediaItems[3].queued);
    }
}
