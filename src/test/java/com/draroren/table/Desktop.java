package com.draroren.table;

import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * A desktop image drawn with Java2D for the tests: tables of black one pixel grid lines with a
 * tinted header row, and the scripts run on it as the runner runs them.
 */
class Desktop {

    /** The header row color. */
    static final Color HEADER = new Color(220, 220, 240);

    final BufferedImage image = new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB);
    private final Graphics2D g = image.createGraphics();
    private int x, y, cw, ch;

    Desktop() {
        g.setColor(new Color(200, 210, 200));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
    }

    /**
     * Draws a table at x, y of cells cw x ch pixels, the texts filling the cells row by row.
     */
    Desktop table(int x, int y, int cols, int rows, int cw, int ch, String... texts) {
        this.x = x;
        this.y = y;
        this.cw = cw;
        this.ch = ch;
        g.setColor(Color.BLACK);
        g.fillRect(x, y, cols * (cw + 1) + 1, rows * (ch + 1) + 1);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int i = r * cols + c;
                cell(r, c, 1, 1, r == 0 ? HEADER : Color.WHITE, i < texts.length ? texts[i] : null);
            }
        }
        return this;
    }

    /**
     * Draws a cell of the last table drawn, spanning rowspan x colspan cells, with its text.
     */
    Desktop cell(int row, int col, int rowspan, int colspan, Color color, String text) {
        int cx = x + 1 + col * (cw + 1);
        int cy = y + 1 + row * (ch + 1);
        g.setColor(color);
        g.fillRect(cx, cy, colspan * (cw + 1) - 1, rowspan * (ch + 1) - 1);
        if (text != null) {
            g.setColor(Color.BLACK);
            g.drawString(text, cx + 8, cy + (rowspan * (ch + 1) + g.getFontMetrics().getAscent()) / 2 - 4);
        }
        return this;
    }

    /**
     * Runs the script calls, "&lt;class name&gt; name=value ...", in one context on this desktop.
     */
    ScriptingContext run(String... calls) throws Exception {
        ScriptManager manager = new ScriptManager(new RemoteDesktopClient(image));
        ScriptingContext ctx = manager.createDefaultContext();
        for (String call : calls)
            manager.run("com.draroren.table." + call, ctx);
        return ctx;
    }

    /**
     * Waits until an open Table Kit Viewer reports its result and returns the report.
     */
    static String viewerResult() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing() && "Table Kit Viewer".equals(frame.getTitle())) {
                    JFrame viewer = (JFrame) frame;
                    JLabel status = (JLabel) ((BorderLayout) viewer.getContentPane().getLayout())
                            .getLayoutComponent(BorderLayout.NORTH);
                    if (status.getText().endsWith("recognized"))
                        return status.getText();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No Table Kit Viewer reported its result");
    }
}
