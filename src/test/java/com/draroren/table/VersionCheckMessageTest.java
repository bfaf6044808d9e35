/*
 * Checks that the "Upgrade Recommended" dialog comes up, owned by the Table Kit Viewer window,
 * when the viewer opens with an early robot.releaseDate. It also checks that a second viewer
 * opened in the same run gets no such warning.
 */
package com.draroren.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class VersionCheckMessageTest {

    /** Returns the upgrade warning if it is showing. */
    private static Dialog warning() {
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing() && "Upgrade Recommended".equals(((Dialog) w).getTitle()))
                return (Dialog) w;
        }
        return null;
    }

    @Test
    public void warnsOnceWhenAViewerOpensOnAnOldRobot() throws Exception {
        System.setProperty("robot.releaseDate", "2014-01-01");
        ScreenAnalysisViewer.main(null);
        Dialog warning = null;
        // The dialog is polled for up to 300 times 100 ms.
        for (int i = 0; i < 300 && (warning = warning()) == null; i++)
            Thread.sleep(100);
        final Dialog dialog = warning;
        assertEquals("Table Kit Viewer", ((Frame) dialog.getOwner()).getTitle());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Both windows are closed, so that any warning showing later can only come from
                // the second viewer.
                dialog.dispose();
                dialog.getOwner().dispose();
            }
        });

        ScreenAnalysisViewer.main(null);
        Desktop.viewerResult();
        // Lets the warning that the window opening would queue come up
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertNull(warning());
    }
}
