/*
 * Builds and runs the agent's main window: a docking root window with graph, message and
 * user-script views, plus a menu bar and toolbar whose entries share one set of Action objects.
 * Log handlers attached to two named loggers are bound to this frame. The constructor loads the
 * icon, then jbInit builds every component, creates the Agent and starts it as its last step, so
 * the agent runs only once the window exists. Named docking layouts live in a sorted map that is
 * mirrored to an XML index file and a binary file in the resources directory, reloaded when the
 * Window menu is built and rewritten after each save or delete. Traces are drawn by a background
 * worker, and tray events and registration callbacks are passed to the agent, with tray input held
 * back while registration is in progress.
 */
package dimes.gui;

import NetGraph.GraphPanel;
import NetGraph.utils.OverFlowException;

import com.l2fprod.gui.plaf.skin.SkinLookAndFeel;

import dimes.Agent;
import dimes.comm2server.Communicator;
import dimes.gui.properties.PropertiesFrame;
import dimes.gui.registration.RegistrationFrame;
import dimes.gui.registration.UpdateDetailsParentFrame;
import dimes.gui.registration.UpdateMonitorDialog;
import dimes.gui.util.GuiUtils;
import dimes.gui.util.LogViewer;
import dimes.gui.util.SwingWorker;
import dimes.measurements.Protocol;
import dimes.scheduler.usertask.CommandLineUserTask;
import dimes.scheduler.usertask.UserTaskPerserException;
import dimes.state.user.RegistrationStatus;
import dimes.state.user.UpdateDetailsStatus;
import dimes.util.LibraryLoader;
import dimes.util.ResourceManager;
import dimes.util.logging.FrameHandler;
import dimes.util.logging.GraphHandler;
import dimes.util.logging.Loggers;
import dimes.util.properties.PropertiesBean;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import net.infonode.docking.DockingWindow;
import net.infonode.docking.DockingWindowAdapter;
import net.infonode.docking.OperationAbortedException;
import net.infonode.docking.RootWindow;
import net.infonode.docking.SplitWindow;
import net.infonode.docking.TabWindow;
import net.infonode.docking.View;
import net.infonode.docking.properties.RootWindowProperties;
import net.infonode.docking.theme.ShapedGradientDockingTheme;
import net.infonode.docking.util.DockingUtil;
import net.infonode.docking.util.ViewMap;
import net.infonode.util.Direction;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import snoozesoft.systray4j.SysTrayMenuEvent;

/**
 * A static initializer further down reads the directory properties and installs the skin look and
 * feel when the class loads, before any frame is built.
 */
public class AgentFrame extends JFrame {

	// load environment libraries
	static {
		// This is the first static block, so it runs when the class is initialized, before the
		// look-and-feel block below and before any instance is created.
		LibraryLoader.load();
	}
	
	/**
	 * Appears in the window title, the tooltip and the About dialog, and is passed to the Agent
	 * when jbInit creates it.
	 */
	private static final String VERSION_STR = "0.4.2";
	
	// UI labels
	private static final String EXIT_LABEL = "Exit";
	private static final String OPEN_AGENT_LABEL = "Open DIMES Agent";
	private static final String ABOUT_LABEL = "About...";
	private static final String SHOW_SPLASH_LABEL = "Show splash screen when starting agent";
	private static final String DEBUG_LABEL = "Run in debug mode";
	private static final String USE_PROXY_LABEL = "Use proxy to connect";
	private static final String PROXY_NAME_LABEL = "Proxy name";
	private static final String PROXY_PORT_LABEL = "Proxy port";
	private static final String USERNAME_LABEL = "Username";
	private static final String EMAIL_LABEL = "email";
	private static final String COUNTRY_LABEL = "country";
	private static final String GROUP_LABEL = "Group";
	private static final String EXISTING_GROUP_LABEL = "Join group";
	private static final String CREATE_GROUP_LABEL = "Create new group";
	private static final String OWNER_LABEL = "Group Owner";

	private static final String CHANGE_PROPERTIES_LABEL = "Press the 'edit' button in order to change properties.";

	BorderLayout borderLayout1 = new BorderLayout();
	BorderLayout borderLayout2 = new BorderLayout();
	BorderLayout borderLayout3 = new BorderLayout();

	Border border1;
	FlowLayout flowLayout1 = new FlowLayout();
	/**
	 * Hosts messageArea in its viewport; it becomes the content of the "messages" docking view and
	 * is returned by getJScrollPane.
	 */
	JScrollPane messageScrollPanel = new JScrollPane();
	UserScriptsPanel userScriptPanel;

	/**
	 * The frame's message text, emptied by clearMessages and exposed through getMessageArea.
	 */
	LogViewer messageArea = new LogViewer();

	private View userScriptView;

	Border border2;
	/**
	 * Created inside jbInit, because the user-scripts panel needs it, and started only as jbInit's
	 * last step; it stays null if jbInit fails before reaching it.
	 */
	Agent agent = null;
	private FrameHandler frameHandler = null;
	private GraphHandler graphHandler = null;
	protected Logger logger = Loggers.getLogger(getClass());
	private String aboutPath = null;

	/**
	 * Text of the about resource, rebuilt on each jbInit; when the resource cannot be read it
	 * stays empty, and the About dialog then shows only the version line and the link.
	 */
	private static String about = "";
	/**
	 * jbInit appends the configured info link property to this prefix, and the About dialog shows
	 * the result at the bottom.
	 */
	private static String urlStr = "For more info, go to:\n\t";

	protected static final String tooltip = "DIMES Agent " + VERSION_STR;

	private String iconPath = null;

	JTabbedPane jTabbedPane1 = new JTabbedPane();

	JPanel graphPanel = new JPanel();

	/**
	 * Built with this frame as owner; started near the end of jbInit, then fed traces by
	 * TraceWorker, emptied by clearGraph and saved through SaveGraphAction.
	 */
	public GraphPanel graph = new GraphPanel(this, true);

	JCheckBox splashCheckBox = new JCheckBox();
	Border border3;

	/**
	 * Created near the end of jbInit with the frame's icon; PropertiesAction shows it,
	 * applyRegistrationSuccess reinitializes it and StopButton_actionPerformed disposes it.
	 */
	protected PropertiesFrame propFrame;
	GridLayout gridLayout;
	Border border4;
	Border border5;
	Border border6;
	Border border7;
	BorderLayout borderLayout5 = new BorderLayout();

	JEditorPane generalEditorPane = new JEditorPane();
	JEditorPane personalEditorPane = new JEditorPane();
	JScrollPane jScrollPane1 = new JScrollPane();
	JScrollPane jScrollPane2 = new JScrollPane();
	JSplitPane statsSplitPane;

	private RegistrationFrame regFrame;

	/**
	 * True from register until applyRegistrationSuccess; while set, tray clicks are ignored and a
	 * tray exit ends the process at once.
	 */
	protected boolean isRegistering = false;

	/*********************** Start - SysTray objects ******************************************/

	boolean useDocking = true;

	/**
	 * Holds the three views; its current arrangement is serialized to bytes to save a layout and
	 * read back from those bytes to load one.
	 */
	RootWindow rootWindow;

	// saved layouts by name
	private TreeMap layouts = new TreeMap();
	/**
	 * Both layout files live in resourcesDir. The index lists one layout element per saved layout
	 * in the same order as their bytes sit in the binary file, and loading reads the bytes back in
	 * that order.
	 */
	private final String layoutsMetaDataFile = "layouts.meta";
	private final String layoutsBinDataFile = "layouts.bin";

	// The three views (graph, messages, user scripts) with ids 0, 1, 2 in the ViewMap
	private View[] views = new View[3];
	/**
	 * Maps ids 0 to 2 to the entries of views; createRootWindow fills it before building the root
	 * window from it.
	 */
	private ViewMap viewMap = new ViewMap();
	/**
	 * Layer placed between the root window's own properties and the shaped gradient theme, so any
	 * value set here would take precedence over the theme's value.
	 */
	private RootWindowProperties properties = new RootWindowProperties();
	SplitWindow splitWindow;
	TabWindow tabWindow;
	View graphView;
	View messageView;
	View statsView;

	// SysTray and Menu bar.

	JMenuBar menuBar;

	JMenu agentMenu;
	JMenuItem agentPropertiesItem;
	JMenuItem agentPauseItem;
	JMenuItem agentResumeItem;
	JMenu agentClearMenu;
	JMenuItem agentClearMessagesItem;
	JMenuItem agentClearGraphItem;
	JMenuItem agentClearAllItem;
	JMenuItem agentSaveGraphItem;
	JMenuItem agentStopItem;

	JMenu windowMenu;
	JMenu windowShowViewMenu;
	JMenu windowLoadLayoutMenu;
	JMenuItem windowSaveLayoutItem;
	JMenu windowDeleteLayout;
	JMenuItem windowPreferencesItem;

	/**
	 * One Show View item per view, at the same index as its view in views.
	 */
	private JMenuItem viewItems[] = new JMenuItem[views.length];

	JMenu helpMenu;
	JMenuItem helpContentsItem;
	JMenuItem helpFaqItem;
	JMenuItem helpAboutItem;

	JToolBar toolBar;
	JButton pauseToolButton;
	JButton resumeToolButton;
	JButton clearAllToolButton;
	JButton saveToolButton;
	JButton stopToolButton;
	JComboBox userTraceComboBox;
	JComponent userTraceComboEditor;
	
	/**
	 * Editor text color used only while the invalid-destination dialog is open;
	 * userTrace_actionPerformed restores the default color once that dialog closes.
	 */
	final Color userTraceComboInvalidForeground = Color.RED;
	final Color userTraceComboDefaultForeground = Color.BLUE;
	
	JMenuBar protocolMenuBar;
	JMenu protocolMenu;
	JMenuItem protocolUdpItem;
	JMenuItem protocolIcmpItem;

	ImageIcon propertiesIcon;
	ImageIcon pauseIcon = null;
	ImageIcon resumeIcon = null;
	ImageIcon clearAllIcon = null;
	ImageIcon stopIcon = null;
	ImageIcon helpIcon = null;
	ImageIcon aboutIcon = null;
	ImageIcon saveIcon = null;

	final JLabel userTraceLabel = new JLabel("Traceroute destination:");

	/**
	 * createActions builds each action once, and menu items and toolbar buttons bind to the same
	 * instance, so enabling or disabling an action changes every control bound to it.
	 */
	private PropertiesAction propertiesAction;
	protected StopAction stopAction;
	private PauseAction pauseAction;
	private ResumeAction resumeAction;
	private ClearAllAction clearAllAction;
	private ClearGraphAction clearGraphAction;
	private ClearMessagesAction clearMessagesAction;
	private LoadLayoutAction loadLayoutAction;
	private SaveLayoutAction saveLayoutAction;
	private DeleteLayoutAction deleteLayoutAction;
	protected AboutAction aboutAction;
	private SaveGraphAction saveAction;
	private ChooseProtocolAction chooseProtocolAction;
	private UserTraceAction userTraceAction;

	/*********************** End - SysTray objects ******************************************/

	// Constructor
	public AgentFrame(String[] args) {
		// The window title is the fixed product string followed by the version.
		super("DIMES Agent " + VERSION_STR);

		// args must hold at least one element; an empty array throws
		// ArrayIndexOutOfBoundsException before any component is built.
		propFilePath = args[0];

		// The icon is looked up as a classpath resource through ResourceManager's class loader,
		// not as a file path.
		URL iconURL = ResourceManager.class.getClassLoader().getResource(
				ResourceManager.DIMESICON_JPG_RSRC);

		// The same Image is later given to the properties frame and used for the About dialog's
		// icon.
		iconImage = Toolkit.getDefaultToolkit().getImage(iconURL);
		setIconImage(iconImage);

		// wait for icon image...
		MediaTracker mt = new MediaTracker(this);
		// waitForAll blocks until the icon has loaded or failed, so the image is complete before
		// jbInit uses it.
		mt.addImage(iconImage, 0);
		try {
			mt.waitForAll();
		}
		catch (InterruptedException ie) {
			ie.printStackTrace();
		}

		// Lets window events reach this frame's processWindowEvent even when no window listener is
		// registered.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		try {
			// Any exception from building the UI is logged and not rethrown, so construction still
			// completes; the agent is started only if jbInit reaches its end.
			jbInit();
		}
		catch (Exception ex) {
			logger.warning(ex.toString());
			ex.printStackTrace();
		}

		// Runs after the try block, so the frame is registered with GuiUtils even when jbInit
		// failed partway.
		GuiUtils.setMainFrame(this);
	}

	//Component initialization
	void jbInit() throws Exception {
		// border1 frames the tabbed pane when docking is off; the other borders are built here
		// alongside it.
		border1 = BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(
				BevelBorder.RAISED, Color.white, Color.white, new Color(115, 114, 105),
				new Color(165, 163, 151)), BorderFactory.createEmptyBorder(20, 10, 10, 10));
		border2 = BorderFactory.createEmptyBorder(15, 0, 0, 0);
		border3 = BorderFactory.createEmptyBorder(10, 10, 10, 10);
		border4 = BorderFactory.createEmptyBorder(0, 0, 20, 0);
		border5 = BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(
				BevelBorder.RAISED, Color.white, new Color(247, 255, 200), new Color(84, 107, 68),
				new Color(121, 154, 98)), BorderFactory.createEmptyBorder(3, 7, 3, 7));
		border6 = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(
				new Color(247, 255, 200), new Color(121, 154, 98)), BorderFactory.createEmptyBorder(
				3, 10, 3, 10));
		border7 = BorderFactory.createEmptyBorder(10, 10, 50, 10);
		// Starting size only; limitFrameSize and centerFrame adjust the frame near the end of
		// jbInit.
		this.setSize(new Dimension(770, 620));
		getContentPane().setBackground(new Color(111, 159, 145));
		getContentPane().setLayout(borderLayout1);

		messageArea.setBackground(new Color(240, 239, 220));
		messageArea.setFont(new java.awt.Font("Comic Sans MS", java.awt.Font.PLAIN, 13));
		messageArea.setForeground(new Color(0, 104, 76));
		messageArea.setSelectionColor(new Color(173, 255, 76));
		messageArea.setText("");

		messageScrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		messageScrollPanel.getViewport().setBackground(new Color(173, 221, 140));
		messageScrollPanel.setFont(new java.awt.Font("Comic Sans MS", java.awt.Font.PLAIN, 13));
		messageScrollPanel.setForeground(new Color(0, 104, 76));

		graph.setBackground(new Color(173, 221, 140));

		// Only the non-docking setup uses the tabbed pane as the center component; with useDocking
		// at its default true, the docking root window takes that place instead.
		if (!useDocking) {
			jTabbedPane1.setTabPlacement(JTabbedPane.TOP);
			jTabbedPane1.setBackground(new Color(111, 159, 145));
			jTabbedPane1.setForeground(new Color(0, 104, 76));
			jTabbedPane1.setBorder(border1);
		}

		graphPanel.setBackground(new Color(173, 221, 140));
		jScrollPane1.setOpaque(true);
		jScrollPane1.setVerifyInputWhenFocusTarget(true);
		generalEditorPane.setToolTipText("General agent statistics");
		personalEditorPane.setToolTipText("Your agent statistics");

		if (!useDocking)
			getContentPane().add(jTabbedPane1, java.awt.BorderLayout.CENTER);

		this.setResizable(true);

		// The agent gets this frame as owner and is created before UserScriptsPanel, which takes
		// it as an argument; it is not started until the end of jbInit.
		agent = new Agent(this, VERSION_STR);
		userScriptPanel = new UserScriptsPanel(agent);
		userScriptPanel.jbInit();

		// Create a handler for the MessagePanel
		frameHandler = new FrameHandler(this);
		// Only INFO and more severe records from the logger named by the init.names.logger
		// property reach the frame handler.
		frameHandler.setLevel(Level.INFO);
		String loggerName = PropertiesBean.getProperty("init.names.logger");
		Logger agentLogger = Logger.getLogger(loggerName);
		agentLogger.addHandler(frameHandler);

		// create a logger for the result writer
		graphHandler = new GraphHandler(this);
		// The result writer's handler accepts records down to FINER, a finer threshold than the
		// message handler's INFO.
		graphHandler.setLevel(Level.FINER);
		String resultWriterName = PropertiesBean.getProperty("init.names.resultWriter");
		Logger resultWriter = Logger.getLogger(resultWriterName);
		resultWriter.addHandler(graphHandler);

		graphPanel.setLayout(borderLayout3);
		graphPanel.add(graph, java.awt.BorderLayout.CENTER);

		// Reset first because the field is static, so the text is not appended to an earlier
		// frame's copy.
		about = "";
		try {
			// getResourceAsStream yields null when the resource is missing; the InputStreamReader
			// constructor then throws NullPointerException, which only the generic catch below
			// handles.
			InputStreamReader fileReader = new InputStreamReader(getClass().getClassLoader()
					.getResourceAsStream(ResourceManager.ABOUT_RSRC));
			BufferedReader reader = new BufferedReader(fileReader);
			String line = reader.readLine();
			while (line != null) {
				// Every line gets a trailing newline; e.g. lines "a" and "b" build "a\nb\n", and
				// the trim afterwards turns it into "a\nb", also removing any leading whitespace.
				about += line + "\n";
				line = reader.readLine();
			}
			reader.close();

			// Remove the last character('\n')
			about = about.trim();
		}
		catch (FileNotFoundException e1) {
			logger.fine("about.txt was not found");
		}
		catch (IOException e1) {
			logger.fine("couldn't read about.txt");
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.fine("Could not write abaout information:" + e.getMessage());
		}

		// Adds the configured info link to the prefix shown at the bottom of the About dialog.
		urlStr += PropertiesBean.getProperty("init.urls.DimesLink");

		if (!useDocking) {
			jTabbedPane1.addTab("graph", null, graphPanel, null);
			jTabbedPane1.addTab("messages", null, messageScrollPanel, null);
		}

		// Placing the message area inside the viewport makes long logs scroll under the
		// always-visible vertical scroll bar.
		messageScrollPanel.getViewport().add(messageArea, null);

		//==============================================================================//
		//adding components for statistics
		generalEditorPane.setBackground(new Color(173, 221, 140));
		generalEditorPane.setEditable(false);
		generalEditorPane.setText("General Statistics");
		personalEditorPane.setBackground(new Color(173, 221, 140));
		personalEditorPane.setEditable(false);
		personalEditorPane.setText("Personal Statistics");
		jScrollPane1.getViewport().add(generalEditorPane, null);
		jScrollPane2.getViewport().add(personalEditorPane, null);
		// Side-by-side split of general and personal statistics; a resize weight of 0.5 gives each
		// side half of any extra width.
		statsSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jScrollPane1, jScrollPane2);
		statsSplitPane.setBackground(new Color(173, 221, 140));
		statsSplitPane.setOneTouchExpandable(true);
		statsSplitPane.setResizeWeight(0.5);
		// add the client statistics to the tabbed panel
		jTabbedPane1.add(statsSplitPane, "stats");
		//==============================================================================//

		//==============================================================================//
		// Start - systray and menu bar

		if (useDocking) {
			// The root window and its default tab layout must exist before the menus, because
			// createLayoutMenu serializes this layout as "Default" when no saved layouts are
			// found.
			createRootWindow();
			setDefaultLayout();
			getContentPane().add(rootWindow);
		}

		//==============================================================================//
		// Start - init. menues, toolbar and actions
		createIcons();
		// Icons are created before the actions that take them, and the actions before the menu bar
		// and toolbar that bind to them.
		createActions();
		createMenuBar();
		setJMenuBar(menuBar);
		createToolBar();
		getContentPane().add(toolBar, BorderLayout.NORTH);
		//==============================================================================//
		// End - systray and menu bar

		propFrame = new PropertiesFrame(this, iconImage);

		//==============================================================================//
		// Adjust the frame size and place at center of screen.

		setExtendedState(JFrame.NORMAL);
		// The size is limited before centering, so the frame is centered at its final size.
		GuiUtils.limitFrameSize(this, false);
		GuiUtils.centerFrame(this);

		//==============================================================================//

		graph.start();
		// getLocalHost can throw UnknownHostException, which leaves jbInit before agent.start
		// runs; the constructor catches it.
		graph.findNode(InetAddress.getLocalHost());

		//==============================================================================//
		// Starts the agent after the Agent Frame was built.
		agent.start();
	}

	/**
	 * Wraps the graph, message and user-script panels in docking views, registers them in viewMap,
	 * builds the root window from that map, and layers the shaped gradient theme under its
	 * properties.
	 */
	private void createRootWindow() {
		graphView = new View("graph", null, graphPanel);
		messageView = new View("messages", null, messageScrollPanel);
		userScriptView = new View("user scripts", null, userScriptPanel);

		views[0] = graphView;
		views[1] = messageView;
		views[2] = userScriptView;

		// Ids equal array positions, so views[i], viewItems[i] and view id i always refer to the
		// same view.
		for (int i = 0; i < views.length; i++) {
			viewMap.addView(i, views[i]);
			views[i].setFocusable(true);
		}

		rootWindow = DockingUtil.createRootWindow(viewMap, true);
		properties.addSuperObject(new ShapedGradientDockingTheme()
				.getRootWindowProperties());
		rootWindow.getRootWindowProperties().addSuperObject(properties);

		// Window bar configuration. Place at the bottom
		rootWindow.getWindowBar(Direction.DOWN).setEnabled(true);

		// Add a listener that listens to window changes
		rootWindow.addListener(new DockingWindowAdapter() {
			// The added, hidden, removed, shown and focus callbacks are empty; only closing and
			// closed react.
			public void windowAdded(DockingWindow addedToWindow, DockingWindow addedWindow) {
			}

			public void windowClosed(DockingWindow window) {
				// Runs only after windowClosing let the close go ahead.
				JOptionPane.showMessageDialog(rootWindow,
						new StringBuffer("Window '").append(window).append("' was closed.")
								.toString());
			}

			public void windowClosing(DockingWindow window)
					throws net.infonode.docking.OperationAbortedException {
				// Yes, whose value equals OK_OPTION, lets the close proceed; No, Cancel or
				// dismissing the dialog throw OperationAbortedException, and the window stays
				// open.
				if (JOptionPane
						.showConfirmDialog(rootWindow, "Really close window '" + window + "'?") != JOptionPane.OK_OPTION)
					throw new OperationAbortedException("Window close was aborted!");
			}

			public void windowHidden(DockingWindow window) {
			}

			public void windowRemoved(DockingWindow removedFromWindow, DockingWindow removedWindow) {
			}

			public void windowShown(DockingWindow window) {
			}

			public void viewFocusChanged(View previouslyFocusedView, View focusedView) {
			}
		});
	}

	/**
	 * Replaces the root window's content with a single tab window holding all three views, with
	 * the graph tab selected.
	 */
	private void setDefaultLayout() {

		tabWindow = new TabWindow(views);

		// The tab is chosen by the graph view's child index, which is 0 given the order of views.
		tabWindow.setSelectedTab(tabWindow.getChildWindowIndex(graphView));
		rootWindow.setWindow(tabWindow);
	}

	/**
	 * Adds one Show View item per view; choosing it focuses the view if it still belongs to a root
	 * window, or docks it back into rootWindow if it was closed.
	 */
	private void createViewMenu() {

		for (int i = 0; i < views.length; i++) {
			// A final copy for each iteration lets every anonymous listener capture its own view
			// instead of the loop index.
			final View view = views[i];
			viewItems[i] = new JMenuItem(view.getTitle());
			windowShowViewMenu.add(viewItems[i])
					.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// A closed view has no root window, so it must be added again rather
							// than focused.
							if (view.getRootWindow() != null)
								view.restoreFocus();
							else
								DockingUtil.addWindow(view, rootWindow);
						}
					});
		}
	}

	/**
	 * Needs windowLoadLayoutMenu and windowDeleteLayout to exist already, because each layout
	 * loaded or added here gets items in both menus.
	 */
	private void createLayoutMenu() {

		windowSaveLayoutItem.setAction(saveLayoutAction);

		// If nothing is loaded, because the files are missing or reading failed before any layout
		// was added, the root window is reset to the default tabs and that arrangement is stored
		// as "Default".
		loadSerializedLayouts();
		if (layouts.size() == 0) {
			setDefaultLayout();
			try {
				LayoutContainer defaultLayout = new LayoutContainer("Default", getSerializedLayout());
				addLayout(defaultLayout);
			}
			catch (IOException e) {
				logger.warning(e.toString());
			}
		}

		// Both files are rewritten even when nothing changed, so after startup they exist and
		// match the map.
		saveSerializedLayouts();
	}

	/**
	 * Menus appear in Agent, Window, Help order; each create method must run before its menu is
	 * added.
	 */
	private void createMenuBar() {
		menuBar = new JMenuBar();
		createAgentMenu();
		createWindowMenu();
		createHelpMenu();
		menuBar.add(agentMenu);
		menuBar.add(windowMenu);
		menuBar.add(helpMenu);
	}

	/**
	 * Items take their text, icon and enabled state from the shared actions, so Pause and Resume
	 * here switch together with the toolbar buttons.
	 */
	private void createAgentMenu() {
		agentMenu = new JMenu("Agent");
		agentPropertiesItem = new JMenuItem();
		agentPauseItem = new JMenuItem();
		agentResumeItem = new JMenuItem();

		agentClearMenu = new JMenu("Clear");
		agentClearMessagesItem = new JMenuItem();
		agentClearGraphItem = new JMenuItem();
		agentClearAllItem = new JMenuItem();

		agentSaveGraphItem = new JMenuItem();
		agentStopItem = new JMenuItem();

		agentPropertiesItem.setAction(propertiesAction);
		agentStopItem.setAction(stopAction);
		agentPauseItem.setAction(pauseAction);
		agentResumeItem.setAction(resumeAction);

		agentClearGraphItem.setAction(clearGraphAction);
		agentClearMessagesItem.setAction(clearMessagesAction);
		agentClearAllItem.setAction(clearAllAction);

		agentSaveGraphItem.setAction(saveAction);

		agentMenu.add(agentPropertiesItem);
		agentMenu.add(agentPauseItem);
		agentMenu.add(agentResumeItem);

		agentClearMenu.add(agentClearMessagesItem);
		agentClearMenu.add(agentClearGraphItem);
		agentClearMenu.addSeparator();
		agentClearMenu.add(agentClearAllItem);
		agentMenu.add(agentClearMenu);

		agentMenu.add(agentSaveGraphItem);

		agentMenu.addSeparator();
		agentMenu.add(agentStopItem);

	}

	private void createWindowMenu() {
		windowMenu = new JMenu("Window");

		windowShowViewMenu = new JMenu("Show View");
		createViewMenu();

		windowLoadLayoutMenu = new JMenu("Load Layout");
		windowSaveLayoutItem = new JMenuItem();

		windowDeleteLayout = new JMenu("Delete Layout");
		// Runs after both layout submenus exist, since it fills them from the saved layouts.
		createLayoutMenu();

		windowPreferencesItem = new JMenuItem("Preferences");

		windowMenu.add(windowShowViewMenu);
		windowMenu.add(windowLoadLayoutMenu);
		windowMenu.add(windowSaveLayoutItem);
		windowMenu.add(windowDeleteLayout);
		
		windowMenu.addSeparator();
		windowMenu.add(windowPreferencesItem);
		// Preferences is listed but stays disabled.
		windowPreferencesItem.setEnabled(false);
	}

	/**
	 * Only About is active; Contents and FAQ are added and then disabled.
	 */
	private void createHelpMenu() {
		helpMenu = new JMenu("Help");
		helpContentsItem = new JMenuItem("Contents", helpIcon);
		helpFaqItem = new JMenuItem("FAQ");
		helpAboutItem = new JMenuItem();

		helpAboutItem.setAction(aboutAction);

		helpMenu.add(helpContentsItem);
		helpMenu.add(helpFaqItem);

		helpMenu.addSeparator();
		helpMenu.add(helpAboutItem);

		helpContentsItem.setEnabled(false);
		helpFaqItem.setEnabled(false);
	}

	/**
	 * Lays out pause, resume, stop, clear-all and save buttons on the left; glue then pushes the
	 * trace label, destination combo box and protocol menu to the right edge.
	 */
	private void createToolBar() {
		toolBar = new JToolBar();
		pauseToolButton = new JButton();
		resumeToolButton = new JButton();
		clearAllToolButton = new JButton();
		saveToolButton = new JButton();
		stopToolButton = new JButton();

		//====================================================================//
		userTraceComboBox = new JComboBox();
		// The editor component is kept so its text color can turn red while an invalid destination
		// is reported.
		userTraceComboEditor = (JComponent) userTraceComboBox.getEditor().getEditorComponent();
		// Editable so a destination can be typed: a typed entry fires the command comboBoxEdited,
		// while picking from the list fires the combo's own command.
		userTraceComboBox.setEditable(true);
		// Equal preferred, minimum and maximum sizes pin the box at 180 by 25 pixels, so the
		// toolbar glue cannot stretch it.
		userTraceComboBox.setPreferredSize(new Dimension(180, 25));
		userTraceComboBox.setMinimumSize(new Dimension(180, 25));
		userTraceComboBox.setMaximumSize(new Dimension(180, 25));
		userTraceComboEditor.setForeground(userTraceComboDefaultForeground);

		//====================================================================//
		protocolMenuBar = new JMenuBar();
		// The menu title holds the chosen protocol name, which userTrace_actionPerformed reads; it
		// starts at the default protocol.
		protocolMenu = new JMenu(Protocol.getName(Protocol.getDefault()));
		protocolUdpItem = new JMenuItem();
		protocolIcmpItem = new JMenuItem();

		// enapsulate menues
		protocolMenu.add(protocolUdpItem);
		protocolMenu.add(protocolIcmpItem);
		protocolMenuBar.add(protocolMenu);

		// set properties
		protocolMenuBar.setAlignmentY(JComponent.CENTER_ALIGNMENT);
		// Both items share one action that copies the clicked item's text into the menu title; the
		// setText calls after setAction give the items their names, since that action has none.
		protocolUdpItem.setAction(chooseProtocolAction);
		protocolIcmpItem.setAction(chooseProtocolAction);
		protocolUdpItem.setText(Protocol.getName(Protocol.UDP));
		protocolIcmpItem.setText(Protocol.getName(Protocol.ICMP));
		protocolMenuBar.setBorder(new EtchedBorder());

		//====================================================================//

		stopToolButton.setAction(stopAction);
		pauseToolButton.setAction(pauseAction);
		resumeToolButton.setAction(resumeAction);
		clearAllToolButton.setAction(clearAllAction);
		saveToolButton.setAction(saveAction);
		userTraceComboBox.setAction(userTraceAction);
		// setAction took the action's (unset) command; UserTraceAction tells a selection by this one
		userTraceComboBox.setActionCommand("comboBoxChanged");

		// Clearing the text after setAction leaves the toolbar buttons showing only the actions'
		// icons.
		stopToolButton.setText("");
		pauseToolButton.setText("");
		resumeToolButton.setText("");
		clearAllToolButton.setText("");
		saveToolButton.setText("");

		toolBar.add(pauseToolButton);
		toolBar.add(resumeToolButton);

		//====================================================================//

		toolBar.add(stopToolButton);

		toolBar.addSeparator();
		toolBar.add(clearAllToolButton);

		toolBar.addSeparator();
		toolBar.add(saveToolButton);

		toolBar.addSeparator();

		// Creates a hidden item on the left so the
		// items behind it will be right-aligned
		toolBar.add(Box.createGlue());
		toolBar.add(userTraceLabel);
		toolBar.add(userTraceComboBox);

		// The small menu bar lets the protocol choice appear as a drop-down menu at the right end
		// of the toolbar.
		toolBar.add(protocolMenuBar);

	}

	/**
	 * Loads each icon from the classpath and waits on the image tracker, so the icons are ready
	 * before createActions uses them.
	 */
	private void createIcons() {
		propertiesIcon = new ImageIcon(getClass().getClassLoader().getResource(
				ResourceManager.propertiesIconName_RSRC));
		pauseIcon = new ImageIcon(getClass().getClassLoader().getResource(
				ResourceManager.pauseIconName_RSRC));
		resumeIcon = new ImageIcon(getClass().getClassLoader().getResource(
				ResourceManager.resumeIconName_RSRC));
		clearAllIcon = new ImageIcon(getClass().getClassLoader().getResource(
				ResourceManager.clearAllIconName_RSRC));
		stopIcon = new ImageIcon(getClass().getClassLoader().getResource(
				ResourceManager.stopIconName_RSRC));
		aboutIcon = new ImageIcon(getClass().getClassLoader().getResource(
				ResourceManager.aboutIconName_RSRC));
		helpIcon = new ImageIcon(getClass().getClassLoader().getResource(
				ResourceManager.helpIconName_RSRC));
		saveIcon = new ImageIcon(getClass().getClassLoader().getResource(
				ResourceManager.saveIconName_RSRC));

		// wait for icons
		MediaTracker mt = new MediaTracker(this);
		// Each tracked icon gets its own id; waitForAll blocks until every tracked image has
		// finished loading or failed.
		mt.addImage(propertiesIcon.getImage(), 0);
		mt.addImage(resumeIcon.getImage(), 1);
		mt.addImage(clearAllIcon.getImage(), 2);
		mt.addImage(stopIcon.getImage(), 3);
		mt.addImage(helpIcon.getImage(), 4);
		mt.addImage(aboutIcon.getImage(), 5);
		mt.addImage(saveIcon.getImage(), 6);
		try {
			mt.waitForAll();
		}
		catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Resume starts disabled and Pause enabled, matching an agent that begins running; from then
	 * on Pause and Resume enable each other.
	 */
	private void createActions() {
		//===========================================================================//
		// Properties

		propertiesAction = new PropertiesAction(this, "Properties", propertiesIcon);

		//===========================================================================//
		// Stop and pause actions

		stopAction = new StopAction(this, EXIT_LABEL, stopIcon);
		pauseAction = new PauseAction(this, "Pause", pauseIcon);
		resumeAction = new ResumeAction(this, "Resume", resumeIcon);

		//===========================================================================//
		// Clear actions

		clearGraphAction = new ClearGraphAction(this, "Graph");
		clearMessagesAction = new ClearMessagesAction(this, "Messages");
		clearAllAction = new ClearAllAction(this, "All", clearAllIcon);

		//===========================================================================//
		// Layout actions

		loadLayoutAction = new LoadLayoutAction(this);
		saveLayoutAction = new SaveLayoutAction(this);
		deleteLayoutAction = new DeleteLayoutAction(this);

		//===========================================================================//
		// About, save, protocols and user trace

		aboutAction = new AboutAction(this, "About", aboutIcon);

		saveAction = new SaveGraphAction(this, "Save Graph", saveIcon);
		chooseProtocolAction = new ChooseProtocolAction(this);
		// Empty name and no icon, because this action only handles combo box events.
		userTraceAction = new UserTraceAction(this, "", null);

		resumeAction.setEnabled(false);
	}

	// parameters of the pending trace, read by TraceWorker
	private Vector trace_hops;
	private String trace_scriptName;
	private String trace_expName;
	private String trace_protocol;
	private String trace_priority;

	/**
	 * Stores the trace in the frame's fields and makes a worker whose constructor copies them on
	 * the calling thread before it starts, so a later addTrace call cannot change what this worker
	 * draws.
	 */
	public void addTrace(Vector hops, String scriptName, String expName, String protocol,
			String priority) {
		this.trace_hops = hops;
		this.trace_scriptName = scriptName;
		this.trace_expName = expName;
		this.trace_protocol = protocol;
		this.trace_priority = priority;
		TraceWorker traceWorker = new TraceWorker(this);
		traceWorker.start();
	}

	/**
	 * Draws the trace held in the frame's trace_ fields as they are when the worker is made. An
	 * OverFlowException from the graph is only logged.
	 */
	static class TraceWorker extends SwingWorker {

		final AgentFrame agentFrame;
		final Vector hops;
		final String scriptName;
		final String expName;
		final String protocol;
		final String priority;

		/**
		 * Takes a snapshot of the pending trace fields at creation.
		 */
		TraceWorker(AgentFrame frame) {
			agentFrame = frame;
			hops = frame.trace_hops;
			scriptName = frame.trace_scriptName;
			expName = frame.trace_expName;
			protocol = frame.trace_protocol;
			priority = frame.trace_priority;
		}

		public Object construct() {
			try {
				// A graph overflow is caught and only logged; construct always returns null.
				agentFrame.graph.addTrace(hops, scriptName, expName, protocol, priority);
			}
			catch (OverFlowException e) {
				agentFrame.logger.info("The screen has gotten too cluttered - had to clear it.");
			}
			return null;
		}
	}

	/**
	 * Starts the agent; missing-property and I/O failures are logged as severe instead of being
	 * thrown to the caller.
	 */
	void StartButton_actionPerformed(ActionEvent e) throws NumberFormatException {
		try {
			agent.start();
		}
		catch (PropertiesBean.NoSuchPropertyException ex) {
			Loggers.getLogger().severe(ex.toString());
		}
		catch (IOException ex) {
			Loggers.getLogger(getClass()).severe(ex.toString());
		}
	}

	/**
	 * Shuts down in order: logging handlers are reset first so no more records reach this frame's
	 * handlers, then the dialog frame, the properties frame and this frame are disposed and the
	 * graph stopped, and only then is the agent told to exit.
	 */
	public void StopButton_actionPerformed(ActionEvent e) {
		logger.entering(getClass().getName(), "StopButton_actionPerformed");

		try {
			// LogManager.reset removes every handler from every logger, including the frame and
			// graph handlers added in jbInit.
			LogManager.getLogManager().reset();

			GuiUtils.getDialogFrame(false).dispose();

			propFrame.dispose();
			dispose();
			graph.stop();
			setVisible(false);
			setEnabled(false);

			agent.exit(this);

		}
		catch (Exception e1) {
			// If any step throws, the process ends with status -1.
			logger.warning(e1.toString());
			System.exit(-1);
		}

		logger.exiting(getClass().getName(), "StopButton_actionPerformed");
	}

	public LogViewer getMessageArea() {
		return messageArea;
	}

	public JEditorPane getGeneralEditorPane() {
		return generalEditorPane;
	}

	public JEditorPane getPersonalEditorPane() {
		return personalEditorPane;
	}

	/**
	 * The dialog body is the version line, the about text, a blank line, and the info link prefix
	 * with its URL.
	 */
	void aboutButton_actionPerformed(ActionEvent e) {
		JOptionPane.showMessageDialog(this, "DIMES Agent " + VERSION_STR + "\n" + about + "\n\n"
				+ urlStr, "About DIMES", JOptionPane.INFORMATION_MESSAGE, new ImageIcon(
				getIconImage()));
	}

	void pauseButton_actionPerformed(ActionEvent e) {
		agent.pause();
	}

	void resumeButton_actionPerformed(ActionEvent e) {
		agent.resume();
	}

	public void debugMode(boolean debug) {
		agent.debugMode(debug);
	}

	//==========================================================================================================//
	// SysTray & menu bar actions

	static class StopAction extends AbstractAction {

		final AgentFrame agentFrame;

		public StopAction(AgentFrame frame, String text, ImageIcon icon) {
			super(text, icon);
			agentFrame = frame;
		}

		public void actionPerformed(ActionEvent e) {
			agentFrame.StopButton_actionPerformed(e);
		}
	}

	static class PauseAction extends AbstractAction {

		final AgentFrame agentFrame;

		public PauseAction(AgentFrame frame, String text, ImageIcon icon) {
			super(text, icon);
			agentFrame = frame;
		}

		/**
		 * Disables itself and enables Resume before pausing, so every bound menu item and button
		 * offers only the opposite command.
		 */
		public void actionPerformed(ActionEvent e) {
			setEnabled(false);
			agentFrame.resumeAction.setEnabled(true);
			agentFrame.pauseButton_actionPerformed(e);
		}
	}

	static class ResumeAction extends AbstractAction {

		final AgentFrame agentFrame;

		public ResumeAction(AgentFrame frame, String text, ImageIcon icon) {
			super(text, icon);
			agentFrame = frame;
		}

		/**
		 * Mirror of PauseAction: disables itself and enables Pause before the agent resumes.
		 */
		public void actionPerformed(ActionEvent e) {
			setEnabled(false);
			agentFrame.pauseAction.setEnabled(true);
			agentFrame.resumeButton_actionPerformed(e);
		}
	}

	static class ClearAllAction extends AbstractAction {

		final AgentFrame agentFrame;

		public ClearAllAction(AgentFrame frame, String text, ImageIcon icon) {
			super(text, icon);
			agentFrame = frame;
		}

		/**
		 * Empties the graph first, then the message text.
		 */
		public void actionPerformed(ActionEvent e) {
			agentFrame.clearGraph();
			agentFrame.clearMessages();
		}
	}

	static class ClearGraphAction extends AbstractAction {

		final AgentFrame agentFrame;

		public ClearGraphAction(AgentFrame frame, String text, ImageIcon icon) {
			super(text, icon);
			agentFrame = frame;
		}
		
		/**
		 * Text-only form, used for the Clear submenu's Graph entry.
		 */
		public ClearGraphAction(AgentFrame frame, String text) {
			super(text);
			agentFrame = frame;
		}

		public void actionPerformed(ActionEvent e) {
			agentFrame.clearGraph();
		}
	}

	static class ClearMessagesAction extends AbstractAction {

		final AgentFrame agentFrame;

		public ClearMessagesAction(AgentFrame frame, String text, ImageIcon icon) {
			super(text, icon);
			agentFrame = frame;
		}

		/**
		 * Text-only form, used for the Clear submenu's Messages entry.
		 */
		public ClearMessagesAction(AgentFrame frame, String text) {
			super(text);
			agentFrame = frame;
		}

		public void actionPerformed(ActionEvent e) {
			agentFrame.clearMessages();
		}
	}

	static class AboutAction extends AbstractAction {

		final AgentFrame agentFrame;

		public AboutAction(AgentFrame frame, String text, ImageIcon icon) {
			super(text, icon);
			agentFrame = frame;
		}

		public void actionPerformed(ActionEvent e) {
			agentFrame.aboutButton_actionPerformed(e);
		}
	}

	static class SaveGraphAction extends AbstractAction {

		final AgentFrame agentFrame;

		public SaveGraphAction(AgentFrame frame, String text, ImageIcon icon) {
			super(text, icon);
			agentFrame = frame;
		}

		public void actionPerformed(ActionEvent e) {
			// Hands the event to the graph's own save handler.
			agentFrame.graph.saveButton_actionPerformed(e);
		}
	}

	static class ChooseProtocolAction extends AbstractAction {

		final AgentFrame agentFrame;

		public ChooseProtocolAction(AgentFrame frame) {
			super();
			agentFrame = frame;
		}

		/**
		 * The event source must be a JMenuItem; the chosen protocol is kept only as the protocol
		 * menu's title text.
		 */
		public void actionPerformed(ActionEvent e) {
			JMenuItem src = (JMenuItem) e.getSource();
			agentFrame.protocolMenu.setText(src.getText());
		}
	}

	static class UserTraceAction extends AbstractAction {

		final AgentFrame agentFrame;

		public UserTraceAction(AgentFrame frame, String text, ImageIcon icon) {
			super(text, icon);
			agentFrame = frame;
		}

		public void actionPerformed(ActionEvent e) {
			// Uses the action command to tell a list selection from a typed entry; createToolBar
			// sets the combo's command to comboBoxChanged so that both cases can be told apart.
			String command = e.getActionCommand();

			// user pressed edited by choising from list and pressing 'enter'
			if (command.equals("comboBoxChanged"))
				agentFrame.userTrace_actionPerformed();

			// user pressed edited by writing destination and pressing 'enter'
			else if (command.equals("comboBoxEdited")) {
				// Typed text that is not yet in the list gives index -1 and is only added to the
				// list here; typed text that already has an entry starts the trace at once.
				String dest = (String) agentFrame.userTraceComboBox.getSelectedItem();

				if (agentFrame.userTraceComboBox.getSelectedIndex() == -1)
					agentFrame.userTraceComboBox.addItem(dest);
				else
					agentFrame.userTrace_actionPerformed();
			}
		}
	}

	/**
	 * Builds a command-line user task from the selected destination and the protocol name in the
	 * protocol menu title; only a task that parses is handed to the agent.
	 */
	private void userTrace_actionPerformed() {
		String dest = (String) userTraceComboBox.getSelectedItem();
		CommandLineUserTask commandLineTask = new CommandLineUserTask(dest, protocolMenu.getText());

		try {
			commandLineTask.parse();
		}
		catch (UserTaskPerserException e) {
			// On a parse error the editor turns red while the modal dialog is open, then the field
			// is emptied and its color restored before returning without a task.
			userTraceComboEditor.setForeground(userTraceComboInvalidForeground);
			JOptionPane.showMessageDialog(this,
					"Invalid destination.\nPlease fix and try again.", "Traceroute Error",
					JOptionPane.ERROR_MESSAGE);
			userTraceComboBox.setSelectedItem("");
			userTraceComboEditor.setForeground(userTraceComboDefaultForeground);
			return;
		}

		agent.startUserTask(commandLineTask);
	}

	static class PropertiesAction extends AbstractAction {

		final AgentFrame agentFrame;

		public PropertiesAction(AgentFrame frame, String text, ImageIcon icon) {
			super(text, icon);
			agentFrame = frame;
		}

		/**
		 * The properties frame is size-limited and centered each time, before it is shown.
		 */
		public void actionPerformed(ActionEvent e) {
			GuiUtils.limitFrameSize(agentFrame.propFrame, true);
			GuiUtils.centerFrame(agentFrame.propFrame);
			GuiUtils.showFrame(agentFrame.propFrame);
		}
	}

	static class DeleteLayoutAction extends AbstractAction {

		final AgentFrame agentFrame;

		DeleteLayoutAction(AgentFrame frame) {
			super();
			agentFrame = frame;
		}

		/**
		 * Deletes the layout named by the clicked Delete Layout item, after a Yes answer: it
		 * removes that item, the matching Load Layout item and the map entry, then rewrites the
		 * saved files.
		 */
		public void actionPerformed(ActionEvent arg0) {
			JMenuItem item = (JMenuItem) arg0.getSource();
			String aName = item.getText();

			if (JOptionPane.showConfirmDialog(agentFrame.rootWindow, new StringBuffer(
					"Really delete layout ").append(aName).append(" ?").toString()) != JOptionPane.YES_OPTION)
				return;

			agentFrame.windowDeleteLayout.remove(item);

			// Matches by text because the load and delete items are separate objects that share
			// the layout name; stopping at the first match is enough, since addLayout adds menu
			// items only once per name.
			int num = agentFrame.windowLoadLayoutMenu.getItemCount();
			for (int i = 0; i < num; i++)
				if (agentFrame.windowLoadLayoutMenu.getItem(i).getText().equals(item.getText())) {
					agentFrame.windowLoadLayoutMenu.remove(i);
					break;
				}

			agentFrame.layouts.remove(item.getText());
			agentFrame.saveSerializedLayouts();
		}
	}

	static class SaveLayoutAction extends AbstractAction {

		final AgentFrame agentFrame;

		public SaveLayoutAction(AgentFrame frame) {
			super("Save Layout");
			agentFrame = frame;
		}

		/**
		 * A null name means the input dialog was cancelled. Saving under a name that already
		 * exists replaces the stored bytes without adding new menu items, as addLayout only adds
		 * items for new names.
		 */
		public void actionPerformed(ActionEvent arg0) {
			try {
				String aName = JOptionPane.showInputDialog("Please enter a name for this layout.");
				if (aName == null)
					return;
				byte[] aConfig = agentFrame.getSerializedLayout();
				LayoutContainer aLayout = new LayoutContainer(aName, aConfig);
				agentFrame.addLayout(aLayout);
				agentFrame.saveSerializedLayouts();
			}
			catch (IOException e1) {
				agentFrame.logger.warning(e1.toString());
			}
		}
	}

	static class LoadLayoutAction extends AbstractAction {

		String name;
		LayoutContainer layout;
		final AgentFrame agentFrame;

		LoadLayoutAction(AgentFrame frame) {
			super();
			agentFrame = frame;
			name = "";
		}

		/**
		 * Finds the layout by the clicked item's text and reads its bytes back into the root
		 * window later, on the event dispatch thread; an unknown name is only logged.
		 */
		public void actionPerformed(ActionEvent arg0) {
			name = ((JMenuItem) arg0.getSource()).getText();
			layout = (LayoutContainer) agentFrame.layouts.get(name);

			if (layout != null)

				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						try {
							ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
									layout.config));
							// The boolean flag here matches the one getSerializedLayout passes to
							// write, so the bytes are read back the same way they were written.
							agentFrame.rootWindow.read(in, true);
							in.close();
						}
						catch (IOException e1) {
							agentFrame.logger.warning(e1.toString());
						}
					}
				});
			else
				agentFrame.logger.warning(new StringBuffer("No Layout with name ").append(name)
						.toString());
		}
	}

	/**
	 * Handles the tray commands exit, open and about; during registration only exit does anything,
	 * and it ends the process at once without the normal stop sequence.
	 */
	public void menuItemSelected(SysTrayMenuEvent e) {
		if (isRegistering) {
			if (e.getActionCommand().equals("exit"))
				System.exit(0);
			return;
		}

		if (e.getActionCommand().equals("exit"))
			stopAction.actionPerformed(null);
		else if (e.getActionCommand().equals("open"))
			this.iconLeftClicked(new SysTrayMenuEvent(this, e.getActionCommand()));
		else if (e.getActionCommand().equals("about"))
			aboutAction.actionPerformed(null);
	}

	/**
	 * Restores frameState, shows the frame, makes the graph visible and centers it on the local
	 * host, then brings the window to the front; it does nothing while registering.
	 */
	public void iconLeftClicked(SysTrayMenuEvent arg0) {
		if (isRegistering)
			return;

		setState(frameState);

		show();
		graph.setHidden(false);
		graph.centerLocalhost();
		graph.repaint();
		toFront();
	}

	public void iconLeftDoubleClicked(SysTrayMenuEvent arg0) {
		this.iconLeftClicked(arg0);
	}

	public JScrollPane getJScrollPane() {
		return messageScrollPanel;
	}

	void clearGraph() {
		graph.Clear();
	}

	void clearMessages() {
		messageArea.setText("");
	}

	public synchronized void allowExit(boolean allow) {
	}

	/**
	 * Passes straight to the agent, together with the caller's frame and monitor dialog.
	 */
	public void applyUserPropertiesChange(UpdateDetailsParentFrame frame,
			UpdateMonitorDialog monitorComponent, String userName, String agentName, String country,
			String email) {
		agent.applyUserPropertiesChange(frame, monitorComponent, userName, agentName, country,
				email);
	}

	public void applyGroupDetailsUpdate(UpdateDetailsParentFrame frame,
			UpdateMonitorDialog monitorComponent, String group, String groupAction) {
		agent.applyGroupDetailsUpdate(frame, monitorComponent, group, groupAction);
	}

	public void applyDetails(UpdateDetailsParentFrame frame, UpdateMonitorDialog monitorComponent,
			UpdateDetailsStatus updateDetails, Vector successMessages, Vector errorMessages) {
		agent.applyDetails(frame, monitorComponent, updateDetails, successMessages, errorMessages);
	}

	public void applyPasswordChange(UpdateDetailsParentFrame frame,
			UpdateMonitorDialog monitorComponent, String currentPassword, String newPassword) {
		agent.applyPasswordChange(frame, monitorComponent, currentPassword, newPassword);
	}

	/** Ends registration mode and passes the signal to the agent */
	public void applyRegistrationSuccess() {

		// Cleared before the properties frame reloads, so tray input is live again by the time the
		// agent is notified.
		isRegistering = false;
		propFrame.initProperties();

		agent.applyRegistrationSuccess();
	}

	public boolean writeUpdatedDetails(UpdateDetailsStatus updateStat) {
		return agent.writeUpdatedDetails(updateStat);
	}

	/**
	 * Enters registration mode and shows a centered 500 by 350 registration window; closing that
	 * window exits the whole application because of EXIT_ON_CLOSE.
	 */
	public void register(Communicator registrationComm, boolean agentIDAlreadyExist) {

		isRegistering = true;

		regFrame = new RegistrationFrame(this, registrationComm, agentIDAlreadyExist);
		regFrame.setSize(500, 350);

		GuiUtils.centerFrame(regFrame);
		regFrame.setDefaultCloseOperation(EXIT_ON_CLOSE);
		regFrame.show();
	}

	public void writeRegistrationDetails(RegistrationStatus regStat) throws IOException {
		agent.writeRegistrationDetails(regStat);
	}

	public boolean writeUpdateDetails(UpdateDetailsStatus updateStat) {
		return agent.writeUpdatedDetails(updateStat);
	}

	//==========================================================================================================//
	// Init system

	static {

		// Default directory. If init.dirs.base is missing, the exception skips both property
		// reads, resourcesDir stays "resources", and the layout files go to a relative resources
		// folder.
		resourcesDir = "resources";
		try {
			baseDir = PropertiesBean.getProperty("init.dirs.base");
			resourcesDir = PropertiesBean.getProperty("init.dirs.resources");
			
			
			try {
				URL themePackResource = AgentFrame.class.getClassLoader().getResource(
						ResourceManager.TOXIC_THEME_PACK_RSRC);
				// The skin is installed from the theme pack before SkinLookAndFeel is created and
				// set, so the new look and feel uses it; any failure is printed and the default
				// look stays.
				SkinLookAndFeel.setSkin(SkinLookAndFeel.loadThemePack(themePackResource));

				Class lafClass = AgentFrame.class.getClassLoader().loadClass(
						"com.l2fprod.gui.plaf.skin.SkinLookAndFeel");
				LookAndFeel laf = (LookAndFeel) lafClass.newInstance();
				UIManager.setLookAndFeel(laf);

				// Let the look and feel load its classes through this class loader
				UIDefaults lookAndFeelDefaults = UIManager.getLookAndFeelDefaults();
				lookAndFeelDefaults.put("ClassLoader", AgentFrame.class.getClassLoader());
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		} catch (PropertiesBean.NoSuchPropertyException e)
			{
			e.printStackTrace();
			}			
		// Asks Swing to draw frame and dialog decorations with the look and feel for every frame
		// and dialog created afterwards, including this class's windows.
		JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);

	}

		private boolean fullScreen = true;

	/**
	 * Bounds given through setMaximizedBounds; while it stays null, setExtendedState computes
	 * bounds from the screen each time the frame is maximized.
	 */
	private Rectangle maxBounds;

	/**
	 * Returns the Maximized bounds set for the frame, or null if none were set.
	 */
	public Rectangle getMaximizedBounds() {
		return maxBounds;
	}

	/**
	 * Sets the Maximized bounds for the frame. If this operation is not set, one will
	 * default to the configuration rectangle.
	 */
	public synchronized void setMaximizedBounds(Rectangle maxBounds) {
		this.maxBounds = maxBounds;
		super.setMaximizedBounds(maxBounds);
	}

	/**
	 * Set the frame to full screen extended state. If the maximizedBounds property is not
	 * set, we take a consevative approch and set it to the screen bounds excluding the
	 * screen insets.
	 */
	public synchronized void setExtendedState(int state) {

		// Example: a 1920x1080 screen at 0,0 with a 40-pixel bar at the bottom yields bounds
		// 0,0,1920,1040. The result goes only to the superclass, so maxBounds stays null and the
		// bounds are worked out again on each maximize.
		if ((this.maxBounds == null) && (state & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
			Insets screenInsets = getToolkit().getScreenInsets(getGraphicsConfiguration());
			Rectangle screenSize = getGraphicsConfiguration().getBounds();
			Rectangle maxBounds = new Rectangle(screenInsets.left + screenSize.x, screenInsets.top
					+ screenSize.y, screenSize.width - screenInsets.right
					- screenInsets.left, screenSize.height - screenInsets.bottom
					- screenInsets.top);

			super.setMaximizedBounds(maxBounds);
		}

		super.setExtendedState(state);
	}
	
	/** Calls a method in the Agent that changes the measurement rate. */
	public void changeMeasurementRate()
	{
		agent.changeMeasurementRate();
	}
	
	public String getCurrectGraphStateRecord()
	{
		return graph.getCurrectGraphStateRecord();
	}
	
	
	/** Asks the agent to check for blocked protocols. */
	public void checkBlockedProtocols()
	{
		agent.checkBlockedProtocols();
	}
	
	public boolean blockedProtocolsWereChecked()
	{
		return agent.blockedProtocolsWereChecked();
	}

	/**
	 * Writes the root window's current arrangement through an object stream into memory; closing
	 * the stream flushes it, so toByteArray returns the complete bytes.
	 */
	private byte[] getSerializedLayout() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		rootWindow.write(out, true);
		out.close();
		return bos.toByteArray();
	}

	/**
	 * Puts the layout in the map, replacing any layout with the same name. Menu items are added
	 * only for new names, so saving "Work" twice leaves one Load item and one Delete item, both
	 * now pointing to the second save.
	 */
	private void addLayout(LayoutContainer aLayout) {
		boolean valueExisted = layouts.put(aLayout.name, aLayout) != null;

		JMenuItem aSaveLayoutItem = new JMenuItem();
		aSaveLayoutItem.setAction(loadLayoutAction);
		aSaveLayoutItem.setText(aLayout.name);

		JMenuItem aDeleteLayoutItem = new JMenuItem();
		aDeleteLayoutItem.setAction(deleteLayoutAction);
		aDeleteLayoutItem.setText(aLayout.name);

		if (!valueExisted) {
			windowLoadLayoutMenu.add(aSaveLayoutItem);
			windowDeleteLayout.add(aDeleteLayoutItem);
		}
	}

	/**
	 * Rewrites both files from the whole map: the meta file gets an XML index framed by a Layouts
	 * element, and the bin file gets the layouts' bytes back to back, both in the map's sorted
	 * name order.
	 */
	private void saveSerializedLayouts() {
		try {

			File metaFile = new File(resourcesDir + File.separator + layoutsMetaDataFile);
			File binFile = new File(resourcesDir + File.separator + layoutsBinDataFile);
			// Creates the resources directory if needed before the files are opened for writing.
			new File(resourcesDir).mkdirs();
			if (metaFile.exists()) {
				metaFile.delete();
				metaFile.createNewFile();
			}

			if (binFile.exists()) {
				binFile.delete();
				binFile.createNewFile();
			}

			FileOutputStream metaFileStream = new FileOutputStream(metaFile);
			PrintWriter metaWriter = new PrintWriter(metaFileStream);

			// init meta file
			metaWriter.println("<Layouts>");

			FileOutputStream binFileStream = new FileOutputStream(binFile);

			Iterator nameIter = layouts.keySet().iterator();
			while (nameIter.hasNext()) {
				Object aName = nameIter.next();
				LayoutContainer aLayout = (LayoutContainer) layouts.get(aName);

				// A layout's index entry is written only after writeBinData reports success; a
				// layout that fails is logged and left out of the index.
				if (aLayout.writeBinData(binFileStream)) {
					aLayout.writeMetaData(metaWriter);
					metaWriter.flush();
					binFileStream.flush();
				}
				else
					logger.warning(new StringBuffer("could not save layout ").append(aLayout.name)
							.toString());
			}

			// finish meta file
			metaWriter.println("</Layouts>");
			metaWriter.flush();

			metaWriter.close();
			metaFileStream.close();

			binFileStream.flush();
			binFileStream.close();
		}
		catch (Exception e) {
			logger.warning(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Leaves the map unchanged unless both files exist. Otherwise it clears the map and rebuilds
	 * it from the index, reading each layout's bytes in turn from one shared stream over the
	 * binary file.
	 */
	private void loadSerializedLayouts() {
		logger.finest("loading layouts...");

		try {
			File metaFile = new File(resourcesDir + File.separator + layoutsMetaDataFile);
			File binFile = new File(resourcesDir + File.separator + layoutsBinDataFile);

			if (!(metaFile.exists() && binFile.exists()))
				return;

			FileInputStream metaFileStream = new FileInputStream(metaFile);
			FileInputStream binFileStream = new FileInputStream(binFile);

			layouts.clear();
			layouts.keySet().clear();

			SAXReader saxReader = new SAXReader();

			// the meta file is not validated
			saxReader.setValidation(false);

			// the meta file never needs a DOCTYPE; refuse one so no external entities are resolved
			try {
				// A parser without this feature throws SAXException, which is only logged, and
				// reading goes on.
				saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (SAXException e) {
				logger.fine(e.toString());
			}

			Document doc = saxReader.read(metaFileStream);
			// Only child elements named layout are read, in document order, which is the order in
			// which their bytes were written.
			List layoutList = doc.getRootElement().elements("layout");

			Iterator layoutIter = layoutList.iterator();
			while (layoutIter.hasNext()) {
				Element layoutElem = (Element) layoutIter.next();
				LayoutContainer aLayout = LayoutContainer.readLayout(layoutElem, binFileStream);

				// A null result ends the loop, so any layouts after the first unreadable one are
				// not loaded.
				if (aLayout == null)
					break;
				else
					addLayout(aLayout);
			}

			metaFileStream.close();
			binFileStream.close();
		}
		catch (Exception e) {
			// On an exception, the layouts added before it stay in the map and the menus.
			logger.warning(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The state iconLeftClicked restores when the frame is reopened from the tray.
	 */
	private int frameState = JFrame.NORMAL;

	/**
	 * The first program argument, stored as given by the constructor.
	 */
	final String propFilePath;

	/**
	 * Window icon loaded in the constructor; it is also passed to the properties frame and shown
	 * in the About dialog.
	 */
	private Image iconImage;
	/**
	 * Set by the static initializer; the directory where the layout index and binary files are
	 * read and written.
	 */
	private static String resourcesDir;
	private static String baseDir;

}
