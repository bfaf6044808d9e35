package com.draroren.table;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.util.Utils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Shows a message warning that the current version does not meet the minimum 
 * required version.
 * 
 */
class VersionCheckMessage implements WindowListener, Runnable {
    
    // Static, remembers whether the version has already been checked
    private static boolean alreadyChecked = false;
    private Window owner;
    private boolean stageTwo = false;
    
    private VersionCheckMessage(Window owner) {
        this.owner = owner;
    }
    
    /**
     * Checks whether a warning is to be displayed for the given owner frame 
     * and displays the warning.
     * 
     * @param owner the window to be notified that the Robot version is not the minimum
     * required one for the enhanced OCR.
     */
    static void checkVersion(Window owner) {        
        // Ensure that the warning message is shown only once
        if (!alreadyChecked) {
            // The flag is set before the version test, so the test runs at most once per JVM even
            // when no warning is needed.
            alreadyChecked = true;
            if (!GetTables.isRequiredRobotVersion()) {
                // The dialog is not shown here; it is queued from windowOpened once the owner
                // window appears.
                owner.addWindowListener(new VersionCheckMessage(owner));
            }
        }
    }
    
    public void run() {
        // This runs in two passes. The first shows the dialog; the second, queued after the owner
        // is disposed, fires the "update" action.
        if (!stageTwo) {
            String[] options = null;
            if (MainFrame.getInstance() != null) {
                options = new String[]{"OK","Go to Update & Upgrade"};
            } else {
                options = new String[]{"OK"};
            }
            Icon[] icons = null;
            // If the update icon cannot be loaded, icons stays null and no button gets an icon.
            if (options.length > 1) {
                Icon updateIcon = null;
                try {
                    updateIcon = ApplicationSupport.getImageIcon("update16.png");
                } catch (Throwable t) { }
                if (updateIcon != null) {
                    icons = new Icon[]{ApplicationSupport.getImageIcon("ok15.gif"),updateIcon};
                }
            } else {
                icons = new Icon[]{ApplicationSupport.getImageIcon("ok15.gif")};
            }
            DateFormat df = new SimpleDateFormat("dd MMMM yyyy");
            String message = "<html><body>" +
                "<p>The Table Kit OCR was optimized for Robot versions 3.5.2 or 4 or higher " +
                "released after 16 June 2014. Your current version from "+df.format(Utils.getReleaseDate())+" does not contain " + 
                "these enhancements.</p>" +
                "<p>To improve the OCR accuracy please upgrade.</p>" +
                "</body></html>";
            // The last option is the default, which is the update button when it is offered.
            // Option 1 exists only when MainFrame had an instance.
            int option = Utils.showMessageDialog((owner == null) ? MainFrame.getInstance() : owner, "Upgrade Recommended", message, null, options, icons, options[options.length-1]);
            if (option == 1) {
                stageTwo = true;
                owner.dispose();
                SwingUtilities.invokeLater(this);
            }
        } else {
            MainFrame.getInstance().actionPerformed(new ActionEvent(MainFrame.getInstance(), ActionEvent.ACTION_PERFORMED, "update"));
        }
    }

    public void windowOpened(WindowEvent e) {
        // The listener is removed first so the owner opening again does not queue the dialog a
        // second time.
        e.getWindow().removeWindowListener(this);
        // Give the AWT system enough time to show the window
        SwingUtilities.invokeLater(this);
    }
    
    
    public void windowClosing(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }
    
}
