package com.draroren.table;

import com.draroren.robot.preferences.ComponentManager;
import com.draroren.robot.preferences.Preference;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The Table Kit Viewer visualizes tables recognized on the screen. It captures the screen, runs the
 * table recognition with the {@link GetTables} defaults and shows the screenshot with the bounds of
 * each table and each of its cells outlined.
 * <p>
 * As a {@link ComponentManager} it provides the button that opens the viewer from the
 * GetTables options.
 */
public class ScreenAnalysisViewer implements ComponentManager {

    /**
     * Creates a viewer component manager. No window is opened.
     */
    public ScreenAnalysisViewer() {
    }

    /**
     * Captures the screen and opens the viewer window, which shows the recognized tables once the
     * recognition ends.
     * @param args ignored.
     */
    public static void main(String[] args) {
        // The screen is captured before the window opens, so that it doesn't cover the tables
        final BufferedImage screen;
        try {
            screen = new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
        } catch (AWTException ex) {
            ex.printStackTrace();
            return;
        }
        final JFrame frame = new JFrame("Table Kit Viewer");
        // Closing the viewer leaves the host running
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        final JLabel status = new JLabel("Recognizing tables on the screen...");
        frame.getContentPane().add(status, BorderLayout.NORTH);
        frame.setSize(Math.min(1024, screen.getWidth()), Math.min(768, screen.getHeight()));
        VersionCheckMessage.checkVersion(frame);
        frame.setVisible(true);

        final TableAnalysis analysis = new TableAnalysis(screen, new Point(),
                new Dimension(GetTables.DEFAULT_MIN_CELL_WIDTH, GetTables.DEFAULT_MIN_CELL_HEIGHT),
                new Dimension(GetTables.DEFAULT_MIN_COLS, GetTables.DEFAULT_MIN_ROWS), GetTables.DEFAULT_SPACING, 0);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                analysis.run();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        showTables(frame, status, screen, analysis.getTables());
                    }
                });
            }
        }, "Table Kit Viewer");
        thread.start();
    }

    /**
     * Shows the screenshot with the tables outlined in the viewer window.
     */
    private static void showTables(JFrame frame, JLabel status, BufferedImage screen, List<TableModel> tables) {
        List<Rectangle> bounds = new ArrayList<Rectangle>();
        List<ColoredRectangle> cells = new ArrayList<ColoredRectangle>();
        int cnt = tables == null ? 0 : tables.size();
        for (int i=0; i<cnt; i++) {
            // The table outline lies just outside its outer cells
            Rectangle r = new Rectangle(tables.get(i).getBounds());
            r.grow(2, 2);
            bounds.add(r);
            cells.addAll(tables.get(i).getCellRectangles());
        }
        BufferedImage image = TableAnalysis.drawToImage(screen, cells, Color.BLUE, null);
        image = TableAnalysis.drawToImage(image, bounds, Color.RED, null);
        frame.getContentPane().add(new JScrollPane(new JLabel(new ImageIcon(image))), BorderLayout.CENTER);
        status.setText(cnt == 0 ? "No table recognized" : cnt + (cnt == 1 ? " table" : " tables") + " recognized");
        frame.validate();
    }

    /**
     * Returns the button that opens the viewer.
     */
    @Override
    public Component getComponent(Preference preference) {
        JButton button = new JButton("Show the actual analysis");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                main(null);
            }
        });
        return button;
    }
}
