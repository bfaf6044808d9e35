/*
 * Checks that TableKitGuiPlugin puts a "Table Kit Viewer" item into a Plugins menu of the main
 * window, and that clicking it opens the viewer on the tables shown on the screen. Without a
 * Plugins menu, one is created between File and Help. An existing Plugins menu keeps its place and
 * gets the item appended.
 */
package com.draroren.table;

import static org.junit.Assert.assertEquals;

import com.draroren.robot.gui.MainFrame;

import java.awt.Robot;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TableKitGuiPluginTest {

    /** Returns the labels of the menus. */
    private static String labels(JMenuBar mb) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < mb.getMenuCount(); i++)
            b.append(i > 0 ? ", " : "").append(mb.getMenu(i).getText());
        return b.toString();
    }

    @Test
    public void viewerItemOpensTheViewerOnTheScreensTables() throws Exception {
        // A window showing a table beside the main window
        JWindow window = new JWindow();
        // The image is cut to 420 x 100 pixels, which holds the whole table of 381 x 81 pixels
        // drawn from 20, 20, so the screen shows exactly one table.
        window.add(new JLabel(new ImageIcon(new Desktop().table(20, 20, 3, 2, 119, 29).image.getSubimage(0, 0, 420, 100))));
        window.pack();
        window.setLocation(700, 600);
        window.setVisible(true);
        MainFrame.main(new String[] { TableKitGuiPlugin.class.getName() });
        // The main window is created on the event thread, so the test waits for it before reading
        // its menu bar.
        new Robot().waitForIdle();
        Thread.sleep(500);

        final JMenuBar mb = MainFrame.getInstance().getJMenuBar();
        assertEquals("File, Plugins, Help", labels(mb));
        assertEquals("Table Kit Viewer", mb.getMenu(1).getItem(0).getText());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The click runs on the event thread. The viewer's result is then polled from its
                // status label.
                mb.getMenu(1).getItem(0).doClick();
            }
        });
        assertEquals("1 table recognized", Desktop.viewerResult());
    }

    @Test
    public void viewerItemGoesIntoAnExistingPluginsMenu() {
        MainFrame frame = new MainFrame();
        JMenu plugins = new JMenu("Plugins");
        plugins.add("Other");
        frame.getJMenuBar().add(plugins);
        new TableKitGuiPlugin().setMainFrame(frame);
        // The existing Plugins menu stays last, and the item goes after "Other", at index 1.
        assertEquals("File, Help, Plugins", labels(frame.getJMenuBar()));
        assertEquals("Table Kit Viewer", plugins.getItem(1).getText());
        frame.dispose();
    }
}
