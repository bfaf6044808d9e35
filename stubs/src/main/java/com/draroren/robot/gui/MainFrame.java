/*
 * Stand-in for the Robot host, which can't be had: the host's main window, with just a File and a
 * Help menu, that installs the GUI plugins named on its command line.
 */
package com.draroren.robot.gui;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.plugin.Plugin;
import com.draroren.robot.plugin.PluginManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

/**
 * The main window of the application.
 */
public class MainFrame extends JFrame implements ActionListener {

    /** The last main window created. */
    private static MainFrame instance;

    /**
     * Creates the main window with its File and Help menus. The window is not shown yet.
     */
    public MainFrame() {
        super("Robot");
        JMenuBar mb = new JMenuBar();
        mb.add(new JMenu(ApplicationSupport.getString("menu.FileText")));
        mb.add(new JMenu(ApplicationSupport.getString("menu.HelpText")));
        setJMenuBar(mb);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(640, 480);
        instance = this;
    }

    /**
     * Returns the open main window.
     * @return the main window or null if none is open.
     */
    public static MainFrame getInstance() {
        return instance != null && instance.isDisplayable() ? instance : null;
    }

    /**
     * Performs an action of the main window. The stand-in has no windows to open for the actions
     * (such as "update" for the Update &amp; Upgrade window) and prints the action command.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        System.out.println("Action: " + e.getActionCommand());
    }

    /**
     * Opens the main window and installs each plugin whose class is named in the arguments.
     * @param args the fully qualified class names of the plugins to install.
     */
    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                MainFrame frame = new MainFrame();
                for (String name : args) {
                    try {
                        Plugin plugin = (Plugin) Class.forName(name).getDeclaredConstructor().newInstance();
                        plugin.checkDependencies(new PluginManager());
                        // GUI plugins get the main window to extend
                        if (GuiComponent.class.equals(plugin.getImplementedInterface())) {
                            ((GuiComponent) plugin).setMainFrame(frame);
                        }
                    } catch (Exception ex) {
                        System.err.println("Failed to install the plugin " + name + ": " + ex);
                    }
                }
                frame.setVisible(true);
            }
        });
    }
}
