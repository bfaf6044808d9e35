/*
 * Adds a "Table Kit Viewer" item to the host frame's Plugins menu and opens the viewer when it is
 * clicked. The host hands over its main frame through setMainFrame, and the plugin registers
 * itself as the item's action listener. The remaining methods return fixed plugin metadata.
 */
package com.draroren.table;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.ActionManager;
import com.draroren.robot.gui.GuiComponent;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.plugin.DependencyMissingException;
import com.draroren.robot.plugin.Plugin;
import com.draroren.robot.plugin.PluginManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The GUI plugin installing a menu item that opens the ScreenAnalysisViewer, which visualizes tables 
 * recognized on the screen through the Table Kit plugin.
 * 
 */
public class TableKitGuiPlugin implements Plugin, GuiComponent, ActionListener
{
    @Override
    public void setMainFrame(MainFrame frame) {
        JMenu pluginMenu = null;
        JMenu helpMenu = null;
        final JMenuBar mb = frame.getJMenuBar();
        String name = "Plugins";
        if (name.contains(ActionManager.HOT_KEY_SEPARATOR)) {
            name = name.substring(0, name.indexOf(ActionManager.HOT_KEY_SEPARATOR));
        }
        // The Help label comes from the application's resources and may end in a hot key suffix
        // after the separator. That suffix is cut off so the label can match the menu's visible
        // text.
        String helpName = ApplicationSupport.getString("menu.HelpText");
        if (helpName.contains(ActionManager.HOT_KEY_SEPARATOR)) {
            helpName = helpName.substring(0, helpName.indexOf(ActionManager.HOT_KEY_SEPARATOR));
        }

        // The loop stops at the first menu titled like the Plugins menu. A Help menu is only
        // recorded if it comes before that point, which is enough because it is only used when no
        // Plugins menu is found.
        for (int i = 0; i < mb.getMenuCount(); i++) {
            JMenu m = mb.getMenu(i);
            if (m.getText().equals(name)) {
                pluginMenu = m;
                break;
            }
            else if (m.getText().equals(helpName)) {
                helpMenu = m;
            }
        }
        // A new Plugins menu is placed just before Help by removing Help and adding it back at the
        // end. Without a Help menu, the new menu is simply appended last.
        if (pluginMenu == null) {
            pluginMenu = new JMenu("Plugins");
            if (helpMenu != null) {
                mb.remove(helpMenu);
                mb.add(pluginMenu);
                mb.add(helpMenu);
            }
            else {
                mb.add(pluginMenu);
            }
        } 
        // Every call adds one more item, and this object handles its clicks.
        final JMenuItem mi = new JMenuItem("Table Kit Viewer");
        mi.setEnabled(true);
        mi.addActionListener(this);
        pluginMenu.add(mi);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The viewer is started through its static main method, with no arguments.
        ScreenAnalysisViewer.main(null);
    }

    @Override
    public String getCode() {
        return "tablekit_viewer";
    }

    @Override
    public String getDisplayName() {
        return "Table Kit Viewer";
    }

    @Override
    public String getDescription() {
        return "Viewer or tables recognized on the screen through the Table Kit plugin.";
    }

    @Override
    public String getVendorName() {
        return ApplicationSupport.VENDOR_NAME;
    }

    @Override
    public String getVendorHomePage() {
        return ApplicationSupport.VENDOR_HOME_PAGE;
    }

    @Override
    public String getSupportContact() {
        return ApplicationSupport.APPLICATION_SUPPORT_CONTACT;
    }

    @Override
    public int[] getVersion() {
        // The version is given as major and minor numbers, here 0.6.
        return new int[]{0, 6};
    }

    @Override
    public String getUniqueId() {
        return "tablekit_viewer_by_TPlan";
    }

    @Override
    public Date getDate() {
        GregorianCalendar cal = new GregorianCalendar();
        // The time of day comes from the current clock.
        cal.set(2016, Calendar.NOVEMBER, 15);
        return cal.getTime();
    }

    @Override
    public Class getImplementedInterface() {
        return GuiComponent.class;
    }

    @Override
    public boolean requiresRestart() {
        return false;
    }

    @Override
    public int[] getLowestSupportedVersion() {
        return new int[] {4,1,1};
    }

    @Override
    public String getMessageBeforeInstall() {
        return null;
    }

    @Override
    public String getMessageAfterInstall() {
        return null;
    }
    
    /**
     * No dependencies are checked, so this method never throws.
     */
    @Override
    public void checkDependencies(PluginManager manager) throws DependencyMissingException {
    }
}
