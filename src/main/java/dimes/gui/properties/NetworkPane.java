/*
 * Builds the settings page for the proxy, the measurement delay, the file transfer rate and the
 * default protocol, and shows whether UDP and ICMP are marked as blocked. The owning
 * PropertiesFrame must call create() to build the widgets and then init() to load their values
 * from PropertiesBean. After that it can call checkFieldValidity, propertiesChanged and apply,
 * which compare the widget values with the stored properties and write the ones that differ. The
 * blocked-status check runs from a toggle button whose action starts a worker. The worker calls
 * the controller and then reloads the protocol widgets. The nested action and worker classes reach
 * the pane's private widgets through a stored pane reference.
 */
package dimes.gui.properties;

import dimes.gui.util.SpringUtilities;
import dimes.gui.util.SwingWorker;
import dimes.measurements.Protocol;
import dimes.util.ResourceManager;
import dimes.util.logging.Loggers;
import dimes.util.properties.PropertiesBean;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

 /**
 * A panel for configuring the network related properties of DIMES 
 * such as proxy and protocol.
 */
public class NetworkPane extends JPanel{
	/**
	 * The logger is created in create(), not in the constructor, so logging works only after
	 * create() has run.
	 */
	private Logger logger;
	final static String NAME = "Network";
	/**
	 * The owning window. It reports whether blocking was already checked, runs the blocking check,
	 * and is told when the measurement rate changes.
	 */
	private PropertiesFrame controller;
	private BorderLayout layout;

	private final JLabel titleLabel = new JLabel(NAME);
	private JPanel containingPane;
	private JPanel proxyPane;
	private Box useProxyBox;
	private JCheckBox useProxyCheckBox;
	private UseProxyAction useProxyAction;
	private final String useProxyText = "Use proxy to connect to DIMES server";
	private JPanel proxyDetailsPane;
	private final JLabel proxyNameLabel  = new JLabel("Proxy Name");
	private JTextField proxyNameField;
	private final JLabel proxyPortLabel = new JLabel("Proxy Port");
	private JTextField proxyPortField;
	private  JPanel ratesPane;
	private final JLabel measurementRateLabel = new JLabel("Delay Between Measurements (sec)");
	private JSlider measurementRateSlider;
	private final JLabel fileTransferRateLabel = new JLabel("File Transfer Rate (K/sec)");
	private JSlider fileTransferRateSlider;

	private Box protocolBox;
	private final JLabel defaultProtocolLabel = new JLabel("Default Protocol Used for Measurements");
	private Box defaultProtocolBox;
	private Box protocolButtonsBox;
	private ButtonGroup protoButtonGroup;
	private JRadioButton udpRadioButton;
	private JRadioButton icmpRadioButton;
	private final JLabel defaultExplainLabel = new JLabel("Here you can select the default protocol.");

	private Box blockedProtocolsBox;
	private JLabel blockedProtocolsLabel = new JLabel("Blocked Status: ");
	private Box blockedIconsBox;
	private JLabel udpBlockedLabel;
	private JLabel udpNonblockedLabel;
	private JLabel icmpBlockedLabel;
	private JLabel icmpNonblockedLabel;
	private ImageIcon blockedIcon;
	private ImageIcon nonblockedIcon;

	private JToggleButton checkBlockedButton;
	private CheckBlockedProtocolsAction checkBlockedAction;

	private BoxLayout containingPaneLayout;
	private BoxLayout proxyPaneLayout;
	private SpringLayout proxyDetailsPaneLayout;
	private SpringLayout ratesPaneLayout;
	private BoxLayout protocolPaneLayout;

	private SoftBevelBorder titleBorder;
	private TitledBorder proxyBorder;
	private TitledBorder ratesBorder;
	private TitledBorder protocolBorder;



	/**
	 * BoxLayout places children by their alignmentX, so the children of each vertical stack get
	 * the same value; mixing values would shift the boxes against each other. The blocked-status
	 * column is centred so its label, icons and button share one middle axis. This must run after
	 * createPanels(), since every field here is null before then.
	 */
	private void setAlignment(){
		proxyPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		useProxyBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		proxyDetailsPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		ratesPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		protocolBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		defaultProtocolLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		defaultProtocolBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		protocolButtonsBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		blockedProtocolsBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		blockedProtocolsLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		blockedIconsBox.setAlignmentX(Component.CENTER_ALIGNMENT);
		checkBlockedButton.setAlignmentX(Component.CENTER_ALIGNMENT);
	}

	/**
	 * These are the transfer rate slider bounds, 1 to 51. With major ticks every 10, the labels
	 * fall on 1, 11, 21, 31, 41 and 51. INIT_TRANSFER_RATE is not final because init() replaces it
	 * with the stored rate.
	 */
	private final int MIN_TRANSFER_RATE = 1;
	private final int MAX_TRANSFER_RATE = 51;
	private int INIT_TRANSFER_RATE = 4;

	/**
	 * The measurement delay is in seconds, from 15 to 315. With major ticks every 60, the labels
	 * read 15, 75, 135, 195, 255 and 315. The same bounds decide which stored values init()
	 * accepts and which slider values apply() writes.
	 */
	private final int MIN_MEASUREMENT_DELAY = 15;
	private final int MAX_MEASUREMENT_DELAY = 315;
	private int INIT_MEASUREMENT_DELAY = 30;

	/**
	 * Creates a new instance with <code>controller</code> as the 
	 * enclosing window. The <code>aController<code> may check whether
	 * the properties on this pane has changed and may ask this pane to 
	 * persist changed properties.
	 * 
	 * @param aController The enclosing <code>PropertiesFrame</code> window.
	 */
	public NetworkPane(PropertiesFrame aController){
		// Only stores the window; no widget exists until create() runs.
		this.controller = aController;
	}

	/**
	 * Builds the whole widget tree once. createPanels() must come before setColors(), setBorders()
	 * and setAlignment(), because all three use the panels it creates. No values are loaded here;
	 * init() does that and must come after this.
	 */
	void create(){
		logger = Loggers.getLogger(getClass());
		layout = new BorderLayout();
		setLayout(layout);
		createTitle();
		createPanels();
		add(titleLabel, BorderLayout.NORTH);
		add(containingPane, BorderLayout.CENTER);
		setColors();
		setBorders();
		setAlignment();
	}

	private void createTitle(){
		titleLabel.setFont(PropertiesFrame.TITLE_FONT);
	}

	/**
	 * initIcons() runs before createProtocolPane() because the blocked and non-blocked labels are
	 * built with those icons. The three sections are stacked top to bottom in the order they are
	 * added.
	 */
	private void createPanels(){
		containingPane = new JPanel();
		containingPaneLayout = new BoxLayout(containingPane, BoxLayout.Y_AXIS);
		containingPane.setLayout(containingPaneLayout);
		initIcons();
		createProxyPane();
		createRatesPane();
		createProtocolPane();
		containingPane.add(proxyPane);
		containingPane.add(ratesPane);
		containingPane.add(protocolBox);
	}

	private void createProxyPane(){
		proxyPane = new JPanel();
		proxyPaneLayout = new BoxLayout(proxyPane, BoxLayout.Y_AXIS);
		proxyPane.setLayout(proxyPaneLayout);
		useProxyBox = Box.createHorizontalBox();
		useProxyCheckBox = new JCheckBox();
		useProxyBox.add(useProxyCheckBox);
		proxyDetailsPane = new JPanel();
		proxyDetailsPaneLayout =  new SpringLayout();
		proxyDetailsPane.setLayout(proxyDetailsPaneLayout);
		proxyNameField = new JTextField();
		proxyPortField = new JTextField();

		// The action is created only after both text fields exist, because its constructor
		// disables them and their labels at once.
		useProxyAction = new UseProxyAction(this, useProxyText);
		useProxyCheckBox.setAction(useProxyAction);
		proxyNameField.setPreferredSize(PropertiesFrame.TEXT_FIELD_DIMENSION);
		proxyNameField.setMaximumSize(PropertiesFrame.TEXT_FIELD_DIMENSION);

		proxyPortField.setPreferredSize(PropertiesFrame.TEXT_FIELD_DIMENSION);
		proxyPortField.setMaximumSize(PropertiesFrame.TEXT_FIELD_DIMENSION);

		proxyDetailsPane.add(proxyNameLabel);
		proxyDetailsPane.add(proxyNameField);
		proxyDetailsPane.add(proxyPortLabel);
		proxyDetailsPane.add(proxyPortField);

		// The four components were added as label, field, label, field, so in the two-by-two grid
		// each label sits in the first column of its row.
		SpringUtilities.makeCompactGrid(proxyDetailsPane, 2, 2, 25, 25, 20, 20);

		proxyPane.add(useProxyBox);
		proxyPane.add(proxyDetailsPane);
		proxyPane.add(Box.createGlue());
	}

	private void createRatesPane(){
		ratesPane = new JPanel();
		ratesPaneLayout = new SpringLayout();
		ratesPane.setLayout(ratesPaneLayout);

		// Each slider starts at its INIT value, which holds the default (30 seconds, or 4) until
		// init() moves the slider.
		measurementRateSlider = new JSlider(JSlider.HORIZONTAL, 
				MIN_MEASUREMENT_DELAY, MAX_MEASUREMENT_DELAY, INIT_MEASUREMENT_DELAY);
		measurementRateLabel.setLabelFor(measurementRateSlider);

		fileTransferRateSlider = new JSlider(JSlider.HORIZONTAL, 
				MIN_TRANSFER_RATE, MAX_TRANSFER_RATE, INIT_TRANSFER_RATE);
		fileTransferRateLabel.setLabelFor(fileTransferRateSlider);


		// Minor ticks fall every 10 seconds for the delay and every 1 for the rate; numbers are
		// painted only at the major ticks.
		measurementRateSlider.setMajorTickSpacing(60);
		measurementRateSlider.setMinorTickSpacing(10);
		measurementRateSlider.setPaintTicks(true);
		measurementRateSlider.setPaintLabels(true);

		fileTransferRateSlider.setMajorTickSpacing(10);
		fileTransferRateSlider.setMinorTickSpacing(1);
		fileTransferRateSlider.setPaintTicks(true);
		fileTransferRateSlider.setPaintLabels(true);

		ratesPane.add(measurementRateLabel);
		ratesPane.add(measurementRateSlider);
		ratesPane.add(fileTransferRateLabel);
		ratesPane.add(fileTransferRateSlider);

		SpringUtilities.makeCompactGrid(ratesPane, 2, 2, 25, 25,  20, 20);
	}

	/**
	 * The left side holds the default-protocol radio buttons and the right side the blocked-status
	 * column, pushed apart by horizontal glue. Both radio buttons share one ButtonGroup, so
	 * selecting one deselects the other.
	 */
	private void createProtocolPane(){
		protocolBox = Box.createHorizontalBox();
		defaultProtocolBox = Box.createVerticalBox();
		protocolButtonsBox = Box.createHorizontalBox();

		protoButtonGroup= new ButtonGroup();
		udpRadioButton = new JRadioButton(Protocol.getName(Protocol.UDP));
		icmpRadioButton = new JRadioButton(Protocol.getName(Protocol.ICMP));

		protoButtonGroup.add(udpRadioButton);
		protoButtonGroup.add(icmpRadioButton);

		protocolButtonsBox.add(udpRadioButton);
		protocolButtonsBox.add(icmpRadioButton);

		defaultProtocolBox.add(defaultProtocolLabel);
		defaultProtocolBox.add(Box.createRigidArea(PropertiesFrame.VERTICAL_SEPARATOR_DIMENSION));
		defaultProtocolBox.add(protocolButtonsBox);
		defaultProtocolBox.add(defaultExplainLabel);

		blockedProtocolsBox = Box.createVerticalBox();
		checkBlockedButton = new JToggleButton();
		checkBlockedAction = new CheckBlockedProtocolsAction(this);

		checkBlockedButton.setAction(checkBlockedAction);
		// This box is left empty here; initBlockedProtocols() fills it with one label per protocol
		// according to the stored status.
		blockedIconsBox = Box.createHorizontalBox();

		// Two labels per protocol are built up front, one with each icon, so a change of status
		// only swaps which label sits in the box.
		udpBlockedLabel = new JLabel(Protocol.getName(Protocol.UDP), blockedIcon, SwingConstants.LEFT);
		udpNonblockedLabel = new JLabel(Protocol.getName(Protocol.UDP), nonblockedIcon, SwingConstants.LEFT);
		icmpBlockedLabel = new JLabel(Protocol.getName(Protocol.ICMP), blockedIcon, SwingConstants.LEFT);
		icmpNonblockedLabel = new JLabel(Protocol.getName(Protocol.ICMP), nonblockedIcon, SwingConstants.LEFT);

		//-- these icons will be shown according to the protocol state --//

		blockedProtocolsBox.add(blockedProtocolsLabel);
		blockedProtocolsBox.add(Box.createRigidArea(PropertiesFrame.VERTICAL_SEPARATOR_DIMENSION));
		blockedProtocolsBox.add(blockedIconsBox);
		blockedProtocolsBox.add(checkBlockedButton);

		// Rigid areas at both ends keep the two columns away from the titled border.
		protocolBox.add(Box.createRigidArea(PropertiesFrame.HORIZONTAL_SEPARATOR_DIMENSION));
		protocolBox.add(defaultProtocolBox);
		protocolBox.add(Box.createHorizontalGlue());
		protocolBox.add(blockedProtocolsBox);
		protocolBox.add(Box.createRigidArea(PropertiesFrame.HORIZONTAL_SEPARATOR_DIMENSION));
	}

	private void setColors(){
		// The pane and its containers are transparent so the window background shows through; only
		// the title label paints its own background colour.
		setOpaque(false);
		titleLabel.setOpaque(true);
		containingPane.setOpaque(false);
		proxyPane.setOpaque(false);
		proxyDetailsPane.setOpaque(false);
		useProxyBox.setOpaque(false);
		proxyDetailsPane.setOpaque(false);
		ratesPane.setOpaque(false);
		protocolBox.setOpaque(false);
		defaultProtocolBox.setOpaque(false);
		blockedProtocolsBox.setOpaque(false);

		titleLabel.setBackground(PropertiesFrame.TITLE_BACKGROUND);
		titleLabel.setForeground(PropertiesFrame.TITLE_FOREGROUND);

		proxyNameField.setBackground(PropertiesFrame.TEXT_BACKGROUND);
		proxyPortField.setBackground(PropertiesFrame.TEXT_BACKGROUND);
		proxyNameField.setForeground(PropertiesFrame.TEXT_FOREGROUND);
		proxyPortField.setForeground(PropertiesFrame.TEXT_FOREGROUND);

		fileTransferRateSlider.setBackground(PropertiesFrame.TEXT_BACKGROUND);
		measurementRateSlider.setBackground(PropertiesFrame.TEXT_BACKGROUND);
	}

	private void setBorders(){
		titleBorder = new SoftBevelBorder(SoftBevelBorder.LOWERED);
		titleLabel.setBorder(titleBorder);

		proxyBorder = new TitledBorder("Connection");
		proxyBorder.setTitleColor(PropertiesFrame.BORDER_TITLE_FOREGROUND);
		proxyPane.setBorder(proxyBorder);

		ratesBorder = new TitledBorder("Rates");
		ratesBorder.setTitleColor(PropertiesFrame.BORDER_TITLE_FOREGROUND);
		ratesPane.setBorder(ratesBorder);

		protocolBorder = new TitledBorder("Protocol");
		protocolBorder.setTitleColor(PropertiesFrame.BORDER_TITLE_FOREGROUND);
		protocolBox.setBorder(protocolBorder);

		blockedProtocolsBox.setBorder(BorderFactory.createEtchedBorder());
	}

	/**
	 * Loads the widgets from PropertiesBean and must follow create(). Each group has its own try
	 * block, so a missing property leaves only that group at its default.
	 */
	void init(){
		//init proxy fields from properties//
		boolean useProxy = false;
		String proxyName = "";
		String proxyPort = "";
		// The three reads share one try, so if useProxy is missing, the host and port are never
		// read and stay empty. Boolean.valueOf yields true only for "true", ignoring case.
		try{
			useProxy = Boolean.valueOf(PropertiesBean.getProperty("init.policies.comm.useProxy"));
			proxyName = PropertiesBean.getProperty("init.policies.comm.proxyHost");
			if (!PropertiesBean.isValidValue(proxyName)){
				proxyName = "";
			}

			proxyPort = PropertiesBean.getProperty("init.policies.comm.proxyPort");
			if (!PropertiesBean.isValidValue(proxyPort)){
				proxyPort = "";
			}
		}catch(PropertiesBean.NoSuchPropertyException e){
			logger.fine(e.toString());
		}
		// setSelected fires no ActionEvent, so UseProxyAction does not run here; the enabled state
		// of the proxy fields and labels is set by hand to match.
		useProxyCheckBox.setSelected(useProxy);
		proxyNameLabel.setEnabled(useProxy);
		proxyNameField.setEnabled(useProxy);
		proxyNameField.setText(proxyName);
		proxyPortLabel.setEnabled(useProxy);
		proxyPortField.setEnabled(useProxy);
		proxyPortField.setText(proxyPort);

		//init measurement rates//
		int measurementDelaySecs = 30;
		try{
			//in the properties file this parameter is in millis//
			String delayStr = PropertiesBean.getProperty("init.policies.scheduler.period");
			// The period is stored in milliseconds and cut to whole seconds by integer division.
			// "60000" gives 60 and "45500" gives 45. "10000" gives 10, which is below 15, so the
			// slider keeps 30.
			int delaySecs = Integer.parseInt(delayStr)/1000;
			if (delaySecs>=MIN_MEASUREMENT_DELAY && delaySecs<=MAX_MEASUREMENT_DELAY)
				measurementDelaySecs = delaySecs;
		}catch(PropertiesBean.NoSuchPropertyException e){
			logger.fine(e.toString());
		}
		// The INIT value is overwritten with the value the slider actually shows.
		INIT_MEASUREMENT_DELAY = measurementDelaySecs;
		measurementRateSlider.setValue(INIT_MEASUREMENT_DELAY);

		//init file transfer rate//
		int fileTransferRate = 4;
		try{
			String rateStr = PropertiesBean.getProperty("init.policies.fileTransfer.rate");
			// The rate is stored in the same unit the slider uses. A stored "100" is above 51, so
			// the default 4 is kept.
			int rate = Integer.parseInt(rateStr);
			if (rate>=MIN_TRANSFER_RATE && rate<=MAX_TRANSFER_RATE)
				fileTransferRate = rate;
		}catch(PropertiesBean.NoSuchPropertyException e){
			logger.fine(e.toString());
		}
		INIT_TRANSFER_RATE = fileTransferRate;
		fileTransferRateSlider.setValue(INIT_TRANSFER_RATE);

		//init blocked protocols and default protocols//
		initBlockedProtocols();
		initDefaultProtocols();

		// check blocked protocols if not already checked//
		if (!controller.blockedProtocolsWereChecked()){
			// Clicking the toggle selects it, and CheckBlockedProtocolsAction then starts a
			// BlockingChecker. Opening the pane therefore runs the check once, unless the
			// controller reports it already done.
			checkBlockedButton.doClick();
		}
	}

	/**
	 * ICMP selects icmpRadioButton and UDP selects udpRadioButton, matching the names the
	 * buttons were created with. Any other default leaves the selection as it was. doClick also
	 * deselects the other button through the ButtonGroup.
	 */
	private void initDefaultProtocols(){
		int proto = Protocol.getDefault();
		switch(proto){
		case Protocol.ICMP:
			icmpRadioButton.doClick();
			break;
		case Protocol.UDP:
			udpRadioButton.doClick();
			break;
		}
	}

	/**
	 * Initializes blocked protocols from the properties on disk.
	 */
	private void initBlockedProtocols(){
		// A status that is missing or fails isValidValue counts as not blocked. Missing ones are
		// logged as warnings here, whereas init() logs them at fine level.
		boolean udpBlocked = false;
		try{
			String udpBlockedStr = PropertiesBean.getProperty("init.policies.measurements.protocol.UDP.blocked");
			if (PropertiesBean.isValidValue(udpBlockedStr))
				udpBlocked = Boolean.valueOf(udpBlockedStr);
		}catch(PropertiesBean.NoSuchPropertyException e){
			logger.warning(e.toString());
		}
		boolean icmpBlocked = false;
		try{
			String icmpBlockedStr = PropertiesBean.getProperty("init.policies.measurements.protocol.ICMP.blocked");
			if (PropertiesBean.isValidValue(icmpBlockedStr))
				icmpBlocked = Boolean.valueOf(icmpBlockedStr);
		}catch(PropertiesBean.NoSuchPropertyException e){
			logger.warning(e.toString());
		}

		// add the component to the bloked protocols box according to the current state //
		blockedIconsBox.removeAll();
		// The box is cleared first because this method also runs after every blocking check;
		// without that, the labels would pile up. A JLabel has only one parent, so re-adding a
		// prebuilt label moves it back in. The order is separator, UDP, separator, ICMP,
		// separator.
		blockedIconsBox.add(Box.createRigidArea(PropertiesFrame.HORIZONTAL_SEPARATOR_DIMENSION));
		if (udpBlocked) {
			blockedIconsBox.add(udpBlockedLabel);
		}
		else {
			blockedIconsBox.add(udpNonblockedLabel);		
		}
		blockedIconsBox.add(Box.createRigidArea(PropertiesFrame.HORIZONTAL_SEPARATOR_DIMENSION));
		if (icmpBlocked) {
			blockedIconsBox.add(icmpBlockedLabel);
		}
		else {
			blockedIconsBox.add(icmpNonblockedLabel);
		}
		blockedIconsBox.add(Box.createRigidArea(PropertiesFrame.HORIZONTAL_SEPARATOR_DIMENSION));
		// revalidate() is needed because the box's children changed and its layout must be
		// recomputed; repaint() alone would not resize it.
		blockedIconsBox.repaint();
		blockedIconsBox.revalidate();
	}

	private void initIcons(){
		// Both icons load as class-path resources through the class loader, using paths held by
		// ResourceManager.
		blockedIcon = new ImageIcon(getClass().getClassLoader().getResource(ResourceManager.BLOCKED_ICON_RSRC));
		nonblockedIcon = new ImageIcon(getClass().getClassLoader().getResource(ResourceManager.NON_BLOCKED_ICON_RSRC));
	}

	/**
	 * Checks whether the values entered in this pane are valid.
	 * If it finds a problem, returns an error message describing it.
	 * If all properties are valid, returns an empty string.
	 * 
	 * @return An error message describing invalid values or an 
	 * empty string if all properties are valid. 
	 */
	String checkFieldValidity(){
		// Only the proxy fields are checked, and only while the proxy box is ticked. Only
		// emptiness after trimming is tested, so a name or port made only of spaces counts as
		// empty.
		boolean useProxy = useProxyCheckBox.isSelected();
		if (useProxy){
			String proxyName = proxyNameField.getText();
			String proxyPort = proxyPortField.getText();
			if (proxyName.trim().length()==0 ||
					proxyPort.trim().length()==0){
				return "If you choose to use proxy, both proxy fields are necessary.";
			}
		}
		return "";
	}

	/**
	 * Set all the properties set on this pane but it doesn't persist the properties.
	 * 
	 * @param successMsgs Messages describing successfully changed properties are
	 * added to this collection.
	 * 
	 * @param failureMsgs Message describing properties changes that failed are
	 * added to this collection.
	 */
	void apply(Vector successMsgs, Vector failureMsgs){
		// With the proxy unticked, the host and port are taken as empty strings. Any stored host
		// or port that is not empty is then overwritten with "".
		String proxyName = "";
		String proxyPort = "";
		boolean useProxy = useProxyCheckBox.isSelected();
		if (useProxy){
			proxyName = proxyNameField.getText();
			proxyPort = proxyPortField.getText();
		}
		int measurementRate = measurementRateSlider.getValue();
		int fileTransferRate = fileTransferRateSlider.getValue();

		// Each property is compared and written in its own try block. One failure adds a failure
		// message, and the remaining properties are still tried. A property is written, and a
		// success message added, only when its value differs from the stored one.
		try{
			if (!String.valueOf(useProxy).equals(
					PropertiesBean.getProperty("init.policies.comm.useProxy"))){
				PropertiesBean.setProperty("init.policies.comm.useProxy", 
						Boolean.toString(useProxy)); 
				successMsgs.add(Messages.getChangeSuccessMsg(useProxyText, String.valueOf(useProxy)));
			}
		}catch(Exception e){
			logger.warning(e.toString());
			failureMsgs.add(Messages.getChangeFailureMsg(useProxyText, String.valueOf(useProxy), e.toString()));
		}
		try{
			if (!proxyName.equals(
					PropertiesBean.getProperty("init.policies.comm.proxyHost"))){
				PropertiesBean.setProperty("init.policies.comm.proxyHost", proxyName);
				successMsgs.add(Messages.getChangeSuccessMsg(proxyNameLabel.getText(), proxyName));
			}
		}catch(Exception e){
			logger.warning(e.toString());
			failureMsgs.add(Messages.getChangeFailureMsg(proxyNameLabel.getText(), proxyName, e.toString()));
		}
		try{
			if (!proxyPort.equals(
					PropertiesBean.getProperty("init.policies.comm.proxyPort"))){
				PropertiesBean.setProperty("init.policies.comm.proxyPort", proxyPort);
				successMsgs.add(Messages.getChangeSuccessMsg(proxyPortLabel.getText(), proxyPort));
			}
		}catch(Exception e){
			logger.warning(e.toString());
			failureMsgs.add(Messages.getChangeFailureMsg(proxyPortLabel.getText(), proxyPort, e.toString()));
		}

		try{
			//in the properties file this parameter is in millis//
			String delayStr = PropertiesBean.getProperty("init.policies.scheduler.period");
			// The values are compared in seconds, after integer division of the stored
			// milliseconds. A stored "90000" with the slider at 90 matches, so nothing is written.
			// With the slider at 120, "120000" is written and the controller is told to change the
			// measurement rate.
			int delaySecs = Integer.parseInt(delayStr)/1000;
			if (measurementRate!=delaySecs){ //Changed? //
				if (measurementRate>=MIN_MEASUREMENT_DELAY && measurementRate<=MAX_MEASUREMENT_DELAY){
					PropertiesBean.setProperty("init.policies.scheduler.period", String.valueOf(measurementRate*1000));
					controller.changeMeasurementRate();
					successMsgs.add(Messages.getChangeSuccessMsg(measurementRateLabel.getText(), String.valueOf(measurementRate)));
				}
				else{
					// The exception is thrown into the catch below, so an out-of-range value is
					// reported through failureMsgs like any other failure.
					throw new Exception("value is not allowed");
				}
			}
		}catch(Exception e){
			logger.warning(e.toString());
			failureMsgs.add(Messages.getChangeFailureMsg(measurementRateLabel.getText(), 
					String.valueOf(measurementRate), e.toString()));
		}

		try{
			String rateStr = PropertiesBean.getProperty("init.policies.fileTransfer.rate");
			int rate = Integer.parseInt(rateStr);
			if (fileTransferRate!=rate){
				if (fileTransferRate>=MIN_TRANSFER_RATE && fileTransferRate<=MAX_TRANSFER_RATE){
					PropertiesBean.setProperty("init.policies.fileTransfer.rate", String.valueOf(fileTransferRate));
					successMsgs.add(Messages.getChangeSuccessMsg(fileTransferRateLabel.getText(), 
							String.valueOf(fileTransferRate)));
				}
				else{
					throw new Exception("value is not allowed");
				}
			}
		}catch(Exception e){
			logger.warning(e.toString());
			failureMsgs.add(Messages.getChangeFailureMsg(fileTransferRateLabel.getText(), 
					String.valueOf(fileTransferRate), e.toString()));
		}

		// The default protocol is compared and stored by name, the same text the radio buttons
		// carry. With neither button selected, the selected name is the empty string.
		String defaultProtocol = Protocol.getName(Protocol.getDefault());
		String selectedProtocol = "";
		if (udpRadioButton.isSelected()){
			selectedProtocol = udpRadioButton.getText();
		}
		else if (icmpRadioButton.isSelected()){
			selectedProtocol = icmpRadioButton.getText();
		}
		if (!defaultProtocol.equals(selectedProtocol)){
			// Only IOException from setProperty is caught here, unlike the blocks above, which
			// catch any Exception.
			try {
				//in the properties file write the protocol as text so that it is human readable//
				PropertiesBean.setProperty("init.policies.measurements.protocol.default", selectedProtocol);
				successMsgs.add(Messages.getChangeSuccessMsg(defaultProtocolLabel.getText(), selectedProtocol));
			} catch (IOException e) {
				logger.warning(e.toString());
				failureMsgs.add(Messages.getChangeFailureMsg(defaultProtocolLabel.getText(), selectedProtocol, e.toString()));
			}
		}
	}

	/**
	 * Checks whether the user has changed the properties. 
	 * This method will be called by the enclosing <code>PropertiesFrame</code>
	 * window which will then ask the user whether to save the changes.
	 * 
	 * @return true iff properties were changed (i.e. their values does not equal
	 * the values persisted), false otherwise.
	 */
	boolean propertiesChanged(){
		// Each stored value is read as raw text. A missing property makes the method report a
		// change at once, so the window will offer to save.
		String useProxy = "";
		String proxyName = "";
		String proxyPort = "";
		String measurementRate = "";
		String fileTransferRate = "";
		String defaultProtocol = "";
		try{
			useProxy = PropertiesBean.getProperty("init.policies.comm.useProxy"); 
			proxyName =  PropertiesBean.getProperty("init.policies.comm.proxyHost");
			proxyPort = PropertiesBean.getProperty("init.policies.comm.proxyPort");
			measurementRate = PropertiesBean.getProperty("init.policies.scheduler.period");
			fileTransferRate = PropertiesBean.getProperty("init.policies.fileTransfer.rate");
			defaultProtocol = Protocol.getName(Protocol.getDefault());
		}catch(PropertiesBean.NoSuchPropertyException e){
			logger.warning(e.toString());
			return true;
		}

		// The method returns at the first difference found. Host and port count only while the
		// proxy box is ticked, so text left in the disabled fields is ignored.
		if (!useProxy.equals(Boolean.toString(useProxyCheckBox.isSelected()))){ return true; }
		if (useProxyCheckBox.isSelected()){
			if (!proxyName.equals(proxyNameField.getText())) { return true; }
			if (!proxyPort.equals(proxyPortField.getText())) { return true; }
		}
		//remember that the properties on disk are being saved in millisecs
		//while the GUI is in secs.
		if (!measurementRate.equals(Integer.toString(measurementRateSlider.getValue()*1000))){ 
			// The slider value times 1000 is compared as text with the stored milliseconds: a
			// slider at 60 gives "60000", which equals a stored "60000".
			return true; 
		}
		if (!fileTransferRate.equals(Integer.toString(fileTransferRateSlider.getValue()))){ 
			return true; 
		}

		String selectedProtocol = "";
		if (udpRadioButton.isSelected()){
			selectedProtocol = udpRadioButton.getText();
		}
		else if (icmpRadioButton.isSelected()){
			selectedProtocol = icmpRadioButton.getText();
		}
		if (!defaultProtocol.equals(selectedProtocol)){
			return true;
		}

		return false;
	}

	/**
	 * Enables/Disables fields in this pane that are enabled only
	 * when the corresponding checkbox is selected.
	 */
	private static class UseProxyAction extends AbstractAction{  
		/**
		 * The action reads and changes the pane's private widgets directly, which it can do as a
		 * class nested in NetworkPane.
		 */
		final NetworkPane networkPane;

		/**
		 * The proxy fields start disabled; init() later sets them to match the stored setting.
		 */
		public UseProxyAction(NetworkPane pane, String text){
			super(text);
			networkPane = pane;
			enable(false);
		}

		public void actionPerformed(ActionEvent e){
			// This action is attached only to useProxyCheckBox, so the source is that checkbox,
			// and its new selection drives the fields.
			JCheckBox src = (JCheckBox)  e.getSource();
			boolean isSelected = src.isSelected();
			enable(isSelected);
		}

		private void enable(boolean enabled){
			networkPane.proxyNameField.setEnabled(enabled);
			networkPane.proxyPortField.setEnabled(enabled);
			networkPane.proxyNameLabel.setEnabled(enabled);
			networkPane.proxyPortLabel.setEnabled(enabled);
		}
	}

	/**
	 * Checks which of the DIMES protocols are blocked by the user's network.
	 * 
	 * @see dimes.gui.properties.PropertiesFrame#checkBlockedProtocols()
	 */
	private static class CheckBlockedProtocolsAction extends AbstractAction{
		/**
		 * These are the button texts for the idle and running states; BlockingChecker switches
		 * between them.
		 */
		final static String UNSELECTED_TEXT = "Check blocking";
		final static String SELECTED_TEXT = "Checking...";
		final NetworkPane networkPane;

		public CheckBlockedProtocolsAction(NetworkPane pane){
			super(UNSELECTED_TEXT);
			this.networkPane = pane;
		}

		public void actionPerformed(ActionEvent e){
			//If someone clicks on the button toggling it to the selected state we need to check
			// which protocols are blocked, but if someone toggles it back as a result of the blocking
			// check we get out of here and do nothing. 
			if (!((JToggleButton)e.getSource()).isSelected()) return;
			// A new worker is made for each check. The button stays selected until the worker's
			// last step deselects it.
			BlockingChecker checker = new BlockingChecker(networkPane);
			checker.start();
		}
	}

	/**
	 * Holds the pane so that construct() can reach its controller and widgets. Each instance
	 * serves a single check.
	 */
	private static class BlockingChecker extends SwingWorker{
		final NetworkPane networkPane;
		BlockingChecker(NetworkPane pane){
			this.networkPane = pane;
		}

		/**
		 * Runs the blocking check started from CheckBlockedProtocolsAction. The button shows
		 * SELECTED_TEXT and the pane shows a wait cursor until the check and the reload are done.
		 * Only the check runs on this thread; the pane is changed on the event dispatch thread.
		 */
		public Object construct() {
			// The change is posted rather than run directly because Swing widgets may be changed
			// only on the event dispatch thread. The new text and cursor may therefore appear just
			// after the check has begun.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// set cursor to hourglass //
					networkPane.checkBlockedButton.setText(
							CheckBlockedProtocolsAction.SELECTED_TEXT);
					Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
					networkPane.setCursor(hourglassCursor);
				}
			});
			// The controller's check returns before the reload below is posted, so the reload sees
			// the status the check left behind.
			networkPane.controller.checkBlockedProtocols();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The default protocol is reloaded together with the blocked status, so both
					// widgets reflect the properties as the check left them.
					networkPane.initDefaultProtocols();
					networkPane.initBlockedProtocols();
					Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
					networkPane.setCursor(normalCursor);
					// After the text is reset, the doClick below deselects the toggle. That fires
					// CheckBlockedProtocolsAction again, which returns at its guard instead of
					// starting another check.
					networkPane.checkBlockedButton.setText(
							CheckBlockedProtocolsAction.UNSELECTED_TEXT);
					//fire the button because we're now in selected state and we need to leave it
					// in unselected state so that all panels in the window are alike
					networkPane.checkBlockedButton.doClick(); 
				}
			});
			// Nothing reads the worker's result, so null is returned.
			return null;
		}
	}
}
