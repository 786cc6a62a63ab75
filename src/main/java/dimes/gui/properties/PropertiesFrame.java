/*
 * Runs a fixed-size properties window with four cards (General, Groups, Network, Settings),
 * switched by toggle buttons in a vertical toolbar on the left, and a bottom row with Password, OK
 * and Cancel buttons. Construction creates the update and password dialogs, builds the GUI, then
 * loads every pane from stored values through initProperties. OK validates all panes, applies
 * Settings and Network edits directly, and collects General and Groups edits into an
 * UpdateDetailsStatus handed to the controller together with this frame and the update dialog.
 * returnUpdateState and allowExitUpdateFrame take the outcome back, and the shared canHide flag
 * decides whether the frame may close.
 */
package dimes.gui.properties;

import dimes.gui.AgentFrame;
import dimes.gui.WindowsAgentFrame;
import dimes.gui.registration.UpdateDetailsParentFrame;
import dimes.gui.registration.UpdateMonitorDialog;
import dimes.gui.util.GuiUtils;
import dimes.gui.util.PasswordDialog;
import dimes.linux.ChangeHolder;
import dimes.state.user.UpdateDetailsStatus;
import dimes.util.ResourceManager;
import dimes.util.logging.Loggers;
import dimes.util.properties.PropertiesBean;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import snoozesoft.systray4j.CheckableMenuItem;

/**
 * Implements UpdateDetailsParentFrame so that it can pass itself to the controller's applyDetails
 * and applyPasswordChange calls.
 */
public class PropertiesFrame extends JFrame implements UpdateDetailsParentFrame {


    /**
     * Every change that leaves this window goes through this object; createSettingsPane casts it
     * to WindowsAgentFrame on Windows.
     */
    private AgentFrame controller;
    private Logger logger;
    private static final String title = "DIMES Agent Properties";
    private JPanel mainPane;
    private JPanel cardsPane;
    private GeneralPane generalPane;
    private GroupsPane groupsPane;
    private NetworkPane networkPane;
    private SettingsPane settingsPane;
    private JToolBar controlToolBar;
    private JToggleButton generalButton;
    private JToggleButton groupsButton;
    private JToggleButton networkButton;
    private JToggleButton settingsButton;
    private ImageIcon generalIcon;
    private ImageIcon groupsIcon;
    private ImageIcon networkIcon;
    private ImageIcon settingsIcon;
    private ChangeCardAction changeCardAction;
    private Box applyBox;
    private JButton passwordButton;
    private JButton okButton;
    private JButton cancelButton;
    private PasswordAction pswAction;
    private OkAction okAction;
    private CancelAction cancelAction;
    private BorderLayout thisLayout;
    private BorderLayout mainLayout;
    private CardLayout cardsPaneLayout;
    private BoxLayout networkLayout;

    private Border cardsPaneBorder;
    private Border controlBorder;
    private Border applyBorder;

    /**
     * One dialog serves both the OK flow and the password flow; it is centered and shown before
     * each controller call that reports into it.
     */
    private UpdateMonitorDialog updateDialog = null;
    /**
     * Set to false by returnUpdateState when any error message came back, which keeps the frame
     * open in allowExitUpdateFrame; Cancel sets it back to true.
     */
    private boolean canHide = true;
    private PasswordDialog pswdDialog = null;

    public final static Color FRAME_BACKGROUND = new Color(122, 150, 223);
    public final static Color TEXT_BACKGROUND = new Color(255, 255, 225);
    public final static Color TEXT_FOREGROUND = new Color(20, 40, 140);
    public final static Color BORDER_TITLE_FOREGROUND = Color.LIGHT_GRAY;
    public final static Color TITLE_BACKGROUND = new Color(230, 240, 250);
    public final static Color TITLE_FOREGROUND = new Color(20, 40, 140);

    public final static Font TITLE_FONT = new Font("Sans-serif MS", Font.BOLD, 14);
    public final static Dimension TEXT_FIELD_DIMENSION = new Dimension(180, 25);
    public final static Dimension HORIZONTAL_SEPARATOR_DIMENSION = new Dimension(10, 0);
    public final static Dimension VERTICAL_SEPARATOR_DIMENSION = new Dimension(0, 10);

    public static String RESOURCES_DIR;

    /**
     * Creates a new <code>PropertiesFrame</code> instance.
     */
    public PropertiesFrame(AgentFrame aController, Image iconImage) {

        super(title);
        controller = aController;
        logger = Loggers.getLogger(this.getClass());
        setIconImage(iconImage);
        // Closing the window only hides it, so the same frame and panes are reused; initProperties
        // reloads them.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        this.setResizable(false);

        super.enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        // The dialogs must exist before initGUI, because initGUI ends in initProperties, which
        // calls hasPassword and so uses pswdDialog.
        try {
            updateDialog = new UpdateMonitorDialog(this);
            GuiUtils.centerFrame(updateDialog);

            pswdDialog = new PasswordDialog(this);

            initGUI();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception while building the window prints its stack trace and ends the whole
            // process with status -1.
            System.exit(-1);
        }
    }

    // Overridden so the child dialogs are disposed together with the frame
    public void dispose() {

        // The null checks cover a constructor that failed before assigning these dialogs.
        if (updateDialog != null)
            updateDialog.dispose();

        if (pswdDialog != null)
            pswdDialog.dispose();

        super.dispose();
    }

    private void initGUI() {

        thisLayout = new BorderLayout();
        getContentPane().setLayout(thisLayout);

        // Icons are loaded first because createControlToolBar puts them on the buttons.
        initIcons();
        // The cards must exist before the toolbar: the ChangeCardAction constructor calls reset,
        // which shows a card through cardsPaneLayout and cardsPane.
        createMainPane();
        createControlToolBar();

        getContentPane().add(mainPane, BorderLayout.CENTER);
        getContentPane().add(controlToolBar, BorderLayout.WEST);

        // Colours and borders come after both parts are built, since they touch fields of the main
        // pane and the toolbar.
        setColors();
        setBorders();

        // Runs last because it needs the panes, passwordButton from createApplyBox, pswdDialog and
        // changeCardAction.
        initProperties();
    }

    private void createMainPane() {

        mainPane = new JPanel();
        mainLayout = new BorderLayout();
        mainPane.setLayout(mainLayout);

        cardsPane = new JPanel();
        cardsPaneLayout = new CardLayout();
        cardsPane.setLayout(cardsPaneLayout);


        createGeneralPane();
        createGroupsPane();
        createNetworkPane();
        createSettingsPane();

        // Card names must equal the toolbar button texts, because ChangeCardAction shows the card
        // named by the clicked button's text; clicking the button labelled Network shows the card
        // added as "Network".
        cardsPane.add(generalPane, "General");
        cardsPane.add(groupsPane, "Groups");
        cardsPane.add(networkPane, "Network");
        cardsPane.add(settingsPane, "Settings");
        cardsPaneLayout.show(cardsPane, "General");

        createApplyBox();


        mainPane.add(cardsPane, BorderLayout.CENTER);
        mainPane.add(applyBox, BorderLayout.SOUTH);
    }

    /**
     * Reloads each pane's fields from stored values, dropping unsaved edits.
     */
    private void initMainPane() {
        generalPane.init();
        groupsPane.init();
        networkPane.init();
        settingsPane.init();
    }

    private void createGeneralPane() {
        generalPane = new GeneralPane();
        generalPane.create();
    }

    private void createGroupsPane() {
        groupsPane = new GroupsPane();
        groupsPane.create();
    }

    private void createNetworkPane() {
        networkPane = new NetworkPane(this);
        networkPane.create();
    }

    private void createSettingsPane() {
        settingsPane = new SettingsPane(this);
        // on Windows the controller owns the system tray items
        if (ChangeHolder.getCurSysType() == ChangeHolder.WINDOWS) {
            settingsPane.create(((WindowsAgentFrame) controller).getDebugSysTrayItem(),
                    ((WindowsAgentFrame) controller).getSplashSysTrayItem());
        } else {
            settingsPane.create(new CheckableMenuItem("", ""), new CheckableMenuItem("", ""));
        }
    }


    private void createControlToolBar() {

        controlToolBar = new JToolBar(SwingConstants.VERTICAL);
        controlToolBar.setFloatable(false);

        generalButton = new JToggleButton();
        groupsButton = new JToggleButton();
        networkButton = new JToggleButton();
        settingsButton = new JToggleButton();

        generalButton.setSelected(true);
        // One action serves all four buttons and tells them apart by the event source;
        // generalButton is its default, so reset selects it and shows the General card.
        changeCardAction = new ChangeCardAction(this, generalButton);

        generalButton.setAction(changeCardAction);
        groupsButton.setAction(changeCardAction);
        networkButton.setAction(changeCardAction);
        settingsButton.setAction(changeCardAction);

        // setAction takes the text from the action's name, which ChangeCardAction leaves unset, so
        // the texts are set afterwards; they also serve as card names.
        generalButton.setText("General");
        groupsButton.setText("Groups");
        networkButton.setText("Network");
        settingsButton.setText("Settings");

        generalButton.setIcon(generalIcon);
        groupsButton.setIcon(groupsIcon);
        networkButton.setIcon(networkIcon);
        settingsButton.setIcon(settingsIcon);


        // Text sits below the icon and centered under it.
        generalButton.setVerticalTextPosition(SwingUtilities.BOTTOM);
        groupsButton.setVerticalTextPosition(SwingUtilities.BOTTOM);
        networkButton.setVerticalTextPosition(SwingUtilities.BOTTOM);
        settingsButton.setVerticalTextPosition(SwingUtilities.BOTTOM);
        generalButton.setHorizontalTextPosition(SwingUtilities.CENTER);
        groupsButton.setHorizontalTextPosition(SwingUtilities.CENTER);
        networkButton.setHorizontalTextPosition(SwingUtilities.CENTER);
        settingsButton.setHorizontalTextPosition(SwingUtilities.CENTER);

        controlToolBar.add(generalButton);
        controlToolBar.addSeparator();
        controlToolBar.add(groupsButton);
        controlToolBar.addSeparator();
        controlToolBar.add(networkButton);
        controlToolBar.addSeparator();
        controlToolBar.add(settingsButton);
    }


    private void initIcons() {

        // A missing resource gives a null URL, which ImageIcon(URL) does not accept; the exception
        // reaches the constructor's catch and ends the process.
        networkIcon = new ImageIcon(getClass().getClassLoader().
                getResource(ResourceManager.NETWORK_GIF_RSRC));
        generalIcon = new ImageIcon(getClass().getClassLoader().
                getResource(ResourceManager.FOLDER_DOCUMENTS_GIF_RSRC));
        groupsIcon = new ImageIcon(getClass().getClassLoader().
                getResource(ResourceManager.FAV_GIF_RSRC));
        settingsIcon = new ImageIcon(getClass().getClassLoader().
                getResource(ResourceManager.EXEC_GIF_RSRC));
    }

    private void createApplyBox() {

        applyBox = Box.createHorizontalBox();

        passwordButton = new JButton();
        okButton = new JButton();
        cancelButton = new JButton();
        // Pressing Enter in the frame triggers OK.
        this.getRootPane().setDefaultButton(okButton);

        pswAction = new PasswordAction(this);
        // The frame is passed as both owner and frame; frame is the object OkAction hands to the
        // controller's applyDetails.
        okAction = new OkAction(this, this, "OK");
        cancelAction = new CancelAction(this, "Cancel");

        passwordButton.setAction(pswAction);
        okButton.setAction(okAction);
        cancelButton.setAction(cancelAction);

        // Password sits at the left, glue pushes OK and Cancel to the right, and a 10-pixel rigid
        // gap separates OK from Cancel.
        applyBox.add(passwordButton);
        applyBox.add(Box.createGlue());
        applyBox.add(okButton);
        applyBox.add(Box.createRigidArea(PropertiesFrame.HORIZONTAL_SEPARATOR_DIMENSION));
        applyBox.add(cancelButton);
    }

    private void setColors() {

        getContentPane().setBackground(FRAME_BACKGROUND);

        // The main and cards panels are transparent so the content pane's FRAME_BACKGROUND shows
        // through them.
        mainPane.setOpaque(false);

        cardsPane.setOpaque(false);

        // The toolbar is opaque with TEXT_BACKGROUND, while its buttons use FRAME_BACKGROUND, so
        // the buttons stand out against the bar.
        controlToolBar.setOpaque(true);
        controlToolBar.setBackground(TEXT_BACKGROUND);
        generalButton.setOpaque(true);
        groupsButton.setOpaque(true);
        networkButton.setOpaque(true);
        settingsButton.setOpaque(true);
        generalButton.setBackground(FRAME_BACKGROUND);
        groupsButton.setBackground(FRAME_BACKGROUND);
        networkButton.setBackground(FRAME_BACKGROUND);
        settingsButton.setBackground(FRAME_BACKGROUND);


        applyBox.setOpaque(true);
        applyBox.setBackground(FRAME_BACKGROUND);
        passwordButton.setBackground(TEXT_BACKGROUND);
        okButton.setBackground(TEXT_BACKGROUND);
        cancelButton.setBackground(TEXT_BACKGROUND);
    }

    private void setBorders() {

        // Each part gets an empty 5-pixel margin on all four sides.
        cardsPaneBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        cardsPane.setBorder(cardsPaneBorder);

        controlBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        controlToolBar.setBorder(controlBorder);

        applyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        applyBox.setBorder(applyBorder);
    }

    /**
     * Order matters: panes reload first, then the password button label, then the view returns to
     * the General card with its button selected.
     */
    public void initProperties() {
        initMainPane();
        initPassword();
        changeCardAction.reset();
    }

    /**
     * A missing "state.hasPswd" property is logged at fine and counts as no password, as does a
     * value that isValidValue rejects; Boolean.valueOf gives true only for "true" in any case, so
     * "yes" gives false.
     */
    private void initPassword() {
        boolean hasPsw = false;

        try {
            String hasPwdStr = PropertiesBean.getProperty("state.hasPswd");
            if (PropertiesBean.isValidValue(hasPwdStr))
                hasPsw = Boolean.valueOf(hasPwdStr).booleanValue();
        } catch (PropertiesBean.NoSuchPropertyException e1) {
            logger.fine(e1.toString());
        }

        hasPassword(hasPsw);

    }

    /**
     * Package-level pass-throughs to the controller, reachable from panes in this package that
     * hold this frame.
     */
    void changeMeasurementRate() {
        controller.changeMeasurementRate();
    }

    public boolean blockedProtocolsWereChecked() {
        return this.controller.blockedProtocolsWereChecked();
    }

    void checkBlockedProtocols() {
        controller.checkBlockedProtocols();
    }

    /**
     * Each pane returns an empty string when its fields are valid; the result is "" only if all
     * four are empty, otherwise all four joined by newlines, empty ones included, so a single
     * network message "bad port" gives "\n\nbad port\n".
     */
    private String checkFieldValidity() {

        String generalResponse = generalPane.checkFieldValidity();
        String groupsResponse = groupsPane.checkFieldValidity();
        String networkResponse = networkPane.checkFieldValidity();
        String settingsResponse = settingsPane.checkFieldValidity();

        if ((generalResponse + groupsResponse + networkResponse + settingsResponse).equals(""))
            return "";

        return generalResponse + "\n" + groupsResponse + "\n" + networkResponse + "\n" + settingsResponse;
    }

    private boolean userPropertiesChanged() {
        return generalPane.propertiesChanged();
    }

    private boolean groupPropertiesChanged() {
        return groupsPane.propertiesChanged();
    }

    /**
     * Sets the button label and tells pswdDialog whether to show the current-password field,
     * needed only when a password already exists.
     */
    public void hasPassword(boolean has) {

        if (!has) {
            passwordButton.setText("Create Password");
        } else {
            passwordButton.setText("Change Password");
        }

        pswdDialog.showCurrPswdField(has);
    }

    void debugMode(boolean debug) {
        controller.debugMode(debug);
    }

    /**
     * Unless the update was cancelled, writes the details through the controller, shows all
     * messages, reloads the panes and allows the frame to hide only when no error message exists;
     * a cancelled update goes straight to allowExitUpdateFrame.
     */
    public void returnUpdateState(UpdateDetailsStatus updateStat) {

        if (!updateStat.updateCanceled) {

            boolean updateDetailsToFile = controller.writeUpdatedDetails(updateStat);

            if (!updateDetailsToFile)
                updateStat.errorMessages.add("Couldn't update properties File.\n" +
                        "Please check properties.xml");


            // Messages are shown after the write so that a failed write appears among the errors.
            updateDialog.showMessages(updateStat.errorMessages, updateStat.successMessages);

            initProperties();
            // Overrides the label set by initProperties with the state carried by the update
            // result: a non-null hasPassword means a password now exists.
            hasPassword(updateStat.hasPassword != null);

            if (updateStat.errorMessages.size() == 0)
                canHide = true;
            else
                canHide = false;
        } else {
            allowExitUpdateFrame();
        }
    }

    public boolean writeUpdatedDetails(UpdateDetailsStatus updateStat) {
        return controller.writeUpdatedDetails(updateStat);
    }

    /**
     * Hides and clears the update dialog; the frame hides as well only if canHide is true, so
     * after an update with one error it stays open for correction.
     */
    public void allowExitUpdateFrame() {

        updateDialog.hide();
        updateDialog.resetMessage();

        if (canHide)
            this.hide();
    }

    /**
     * The dialog is shown before the controller call so it can receive the result; both passwords
     * are read from pswdDialog.
     */
    public void applyPasswordChange() {
        GuiUtils.centerFrame(updateDialog);
        updateDialog.show();

        controller.applyPasswordChange(this, updateDialog,
                pswdDialog.getCurrentPassword(), pswdDialog.getNewPassword());
    }


    //inner class to change tabs
    private static class ChangeCardAction extends AbstractAction {

        /**
         * The button whose card is shown, and the button reset returns to.
         */
        private JToggleButton defaultSelected;
        private JToggleButton currSelected;
        final PropertiesFrame owner;

        public ChangeCardAction(PropertiesFrame owner, JToggleButton aDefaultSelected) {

            super();
            this.owner = owner;
            this.defaultSelected = aDefaultSelected;
            reset();
        }

        /**
         * The buttons share no ButtonGroup, so the previously selected button is cleared by hand
         * here.
         */
        public void actionPerformed(ActionEvent e) {

            JToggleButton src = (JToggleButton) e.getSource();

            if (currSelected != src)
                currSelected.setSelected(false);

            currSelected = src;

            owner.cardsPaneLayout.show(owner.cardsPane, src.getText());

        }

        /**
         * On the first call, from the constructor, currSelected is still null, so nothing is
         * cleared before the default is selected.
         */
        public void reset() {

            // Clears the previous button unless it is the default, and selects the default.
            if (currSelected != defaultSelected)
                if (currSelected != null)
                    currSelected.setSelected(false);

            currSelected = defaultSelected;
            currSelected.setSelected(true);
            owner.cardsPaneLayout.show(owner.cardsPane, defaultSelected.getText());
        }
    }

    //inner class to apply changes
    private static class OkAction extends AbstractAction {

        /**
         * In createApplyBox both fields receive the same frame.
         */
        PropertiesFrame frame;
        final PropertiesFrame owner;

        public OkAction(PropertiesFrame owner, PropertiesFrame aFrame, String text) {
            super(text);
            this.owner = owner;
            this.frame = aFrame;
        }

        public void actionPerformed(ActionEvent e) {

            owner.logger.finer("ok button was pushed.");

            try {

                // we check the fields. If there is some error we can avoid updating Vital Information
                String validityMsg = owner.checkFieldValidity();
                // On any validation message the error is shown and all panes are reloaded,
                // dropping valid edits too, and nothing is applied.
                if (validityMsg != "") {
                    JOptionPane.showMessageDialog(GuiUtils.getMainFrame(), validityMsg, "DIMES Error",
                            JOptionPane.ERROR_MESSAGE);
                    owner.initProperties();
                    return;
                }


                // we update the settings and network tabs, collecting their messages
                Vector succMsgs = new Vector();
                Vector failMsgs = new Vector();
                boolean generalChanged = false;
                boolean groupsChanged = false;
                // The change flags are read before apply runs, so they reflect the user's edits.
                boolean settingsChanged = owner.settingsPane.propertiesChanged();
                boolean networkChanged = owner.networkPane.propertiesChanged();

                // update settings and network pane
                if (settingsChanged) owner.settingsPane.apply(succMsgs, failMsgs);
                if (networkChanged) owner.networkPane.apply(succMsgs, failMsgs);


                // identifying whose properties have changed and collecting them in the update status.
                UpdateDetailsStatus updateDetails = new UpdateDetailsStatus();

                // Each call adds its pane's changed values to updateDetails and returns whether
                // any changed.
                generalChanged = owner.generalPane.getChangedProperties(updateDetails);
                groupsChanged = owner.groupsPane.getChangedProperties(updateDetails);


                // updating other related properties
                if (generalChanged || groupsChanged) {

                    GuiUtils.centerFrame(owner.updateDialog);
                    owner.updateDialog.show();
                    owner.controller.applyDetails(frame, owner.updateDialog, updateDetails, succMsgs, failMsgs);
                } else {
                    if (settingsChanged || networkChanged) {
                        GuiUtils.centerFrame(owner.updateDialog);
                        owner.updateDialog.show();
                        owner.controller.applyDetails(frame, owner.updateDialog, null, succMsgs, failMsgs);

                    } else owner.cancelButton.doClick();
                }

            } catch (Exception e2) {
                String msg = "Property changes could not be applied: " + e2.toString();
                JOptionPane.showMessageDialog(GuiUtils.getMainFrame(), msg, "DIMES Warning",
                        JOptionPane.WARNING_MESSAGE);

            }
        }
    }

    //inner class to go back to old values
    private static class CancelAction extends AbstractAction {

        final PropertiesFrame owner;

        public CancelAction(PropertiesFrame owner, String text) {
            super(text);
            this.owner = owner;
        }

        /**
         * Reloading drops unsaved edits, and canHide is reset so a later update result starts from
         * a closable frame.
         */
        public void actionPerformed(ActionEvent e) {
            owner.initProperties();
            owner.canHide = true;
            owner.hide();
        }
    }

    //inner class to open the password dialog
    private static class PasswordAction extends AbstractAction {
        final PropertiesFrame owner;

        public PasswordAction(PropertiesFrame owner) {
            super("Password");
            this.owner = owner;
        }

        /**
         * Opens the password dialog centered.
         */
        public void actionPerformed(ActionEvent event) {
            GuiUtils.centerFrame(owner.pswdDialog);
            owner.pswdDialog.show();
        }
    }

}
