package dimes.gui.properties;

import dimes.util.logging.Loggers;
import dimes.util.properties.PropertiesBean;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import snoozesoft.systray4j.CheckableMenuItem;
import snoozesoft.systray4j.SysTrayMenuEvent;
import snoozesoft.systray4j.SysTrayMenuListener;

/**
 * This class contains the controls for all types of settings that the agent
 * has, except the ones that have their own panes. These settings are boolean, 
 * corresponding to checkboxes on screen, therefore they are grouped into one 
 * pane.
 *  
 */
public class SettingsPane
    extends JPanel
{
        
    /** A reference to the parent container */
    private PropertiesFrame controller;
        
    /** The logging facility */
    private Logger logger;
    
    /** The name of this pane */
    static final String NAME = "Settings";
    
    /** The layout for this panel */
    private BorderLayout layout;
    
    /** The pane's title label */
    private final JLabel titleLabel = new JLabel(NAME);

    /** The panel that holds the check boxes box */
    private JPanel containingPane;
    
    /** The vertical box that stacks the check boxes */
    private Box checkBoxesVerticalBox;
        
    /** The bordered horizontal box that holds the vertical box */
    private Box checkBoxesHorizontalBox;
    
    /** The checkbox to enable/disable debug mode */
    private JCheckBox debugCheckBox;
    private final String debugText = "Run in debug mode";
    private CheckBoxesAction debugAction;
    
    /** The checkbox to set or unset the startup option */
    private JCheckBox startupCheckBox;
    private final String startupText = "Launch agent on startup";
    
    /** The checkbox to enable/disable the showing of splash screen each time
     * the agent starts
     */
    private JCheckBox splashCheckBox;
    private final String splashText = "Show splash screen when starting";
    private CheckBoxesAction splashAction;

    private BoxLayout containingPaneLayout;
    private SoftBevelBorder titleBorder;
    private TitledBorder checkBoxesPaneBorder;

    
    SettingsPane(PropertiesFrame aController)
    {
        controller = aController;
    }
    
    /**
     * The controls must exist before the colour, alignment and border steps, which all dereference
     * them.
     */
    void create(CheckableMenuItem debugItem, CheckableMenuItem splashItem)
    {
        // The logger and all controls are null until create runs, so init, propertiesChanged and
        // apply must come after it.
        logger = Loggers.getLogger(this.getClass());
        
        layout = new BorderLayout();
        setLayout(layout);
        createTitle();
        createPanels(debugItem, splashItem);
        add(titleLabel, BorderLayout.NORTH);
        add(containingPane, BorderLayout.CENTER);
        setColors();
        setAlignment();
        setBorders();
    }
    
    private void createTitle()
    {
        titleLabel.setFont(PropertiesFrame.TITLE_FONT);
    }
    
    private void createPanels(CheckableMenuItem debugItem, CheckableMenuItem splashItem)
    {
    	containingPane = new JPanel();
    	containingPaneLayout = new BoxLayout(containingPane, BoxLayout.Y_AXIS);
    	containingPane.setLayout(containingPaneLayout);
    	
        createCheckBoxesPane(debugItem, splashItem);
        
        containingPane.add(checkBoxesHorizontalBox);
        //add some extra space
        containingPane.add(Box.createGlue());
    }
    
    /**
     * Creates a horizontal box that holds a vertical box with the debug,
     * startup and splash check boxes, and binds the debug and splash check
     * boxes to their tray menu items
     *
     */
    private void createCheckBoxesPane(CheckableMenuItem debugItem, 
    									CheckableMenuItem splashItem)
    {
    	checkBoxesVerticalBox = Box.createVerticalBox();
    	checkBoxesHorizontalBox = Box.createHorizontalBox();
    	
        debugCheckBox = new JCheckBox();
        startupCheckBox = new JCheckBox(startupText);
        // The startup box is disabled and has no action or tray item, so its value only ever comes
        // from init and is never changed here.
        startupCheckBox.setEnabled(false);
        splashCheckBox = new JCheckBox();
        
        // Each action installs itself as the box's action and listens on its tray item.
        debugAction = new CheckBoxesAction(this, debugCheckBox, debugItem);
        splashAction = new CheckBoxesAction(this, splashCheckBox, splashItem);
     
        //the text is set after the action, since setAction replaces it
        debugCheckBox.setText(debugText);
        splashCheckBox.setText(splashText);
        
        // Rigid areas give equal spacing above, between and below the boxes.
        checkBoxesVerticalBox.add(Box.createRigidArea(PropertiesFrame.VERTICAL_SEPARATOR_DIMENSION));
        checkBoxesVerticalBox.add(debugCheckBox);
        checkBoxesVerticalBox.add(Box.createRigidArea(PropertiesFrame.VERTICAL_SEPARATOR_DIMENSION));
        checkBoxesVerticalBox.add(startupCheckBox);
        checkBoxesVerticalBox.add(Box.createRigidArea(PropertiesFrame.VERTICAL_SEPARATOR_DIMENSION));
        checkBoxesVerticalBox.add(splashCheckBox);
        checkBoxesVerticalBox.add(Box.createRigidArea(PropertiesFrame.VERTICAL_SEPARATOR_DIMENSION));
        
        checkBoxesHorizontalBox.add(checkBoxesVerticalBox);
        // The glue keeps the check boxes on the left inside the border.
        checkBoxesHorizontalBox.add(Box.createHorizontalGlue());
    }
        
    private void setColors()    
    {
        // Transparent parts let the frame's background show. The title label is opaque so that its
        // own background colour is painted.
        setOpaque(false);
    	titleLabel.setOpaque(true);
        containingPane.setOpaque(false);
        checkBoxesVerticalBox.setOpaque(false);
        debugCheckBox.setOpaque(false);
        startupCheckBox.setOpaque(false);
        splashCheckBox.setOpaque(false);

        titleLabel.setBackground(PropertiesFrame.TITLE_BACKGROUND);
        titleLabel.setForeground(PropertiesFrame.TITLE_FOREGROUND);
    }
    
    private void setBorders()
    {
        titleBorder = new SoftBevelBorder(SoftBevelBorder.LOWERED);
    	titleLabel.setBorder(titleBorder);
    	
        checkBoxesPaneBorder = BorderFactory.createTitledBorder(NAME);
        checkBoxesPaneBorder.setTitleColor(PropertiesFrame.BORDER_TITLE_FOREGROUND);
    	checkBoxesHorizontalBox.setBorder(checkBoxesPaneBorder);
    }

    private void setAlignment()
    {
    	// All boxes share one alignmentX so BoxLayout lines their left edges up.
    	debugCheckBox.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
    	startupCheckBox.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
    	splashCheckBox.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
    }
    
    
    /**
     * Initialises the values of all UI objects in this pane from the stored
     * properties
     */
    void init()
    {
        boolean show;
        try
        {
            String showTxt = PropertiesBean.getProperty("init.policies.gui.showSplash");
            // Splash defaults to true when the value is invalid or missing. Debug and startup
            // below default to false, and Boolean.valueOf gives false for null or any text other
            // than "true" in any case.
            if (PropertiesBean.isValidValue(showTxt))
            {
                show = Boolean.valueOf(showTxt).booleanValue();
            }
            else //set it to true by default
            {
                show = true;
            }
        }
        catch (PropertiesBean.NoSuchPropertyException e)
        {
            logger.fine(e.toString());
            //set it to true by default
            show = true;
        }

        // setSelected fires no ActionEvent, so the bound tray item is not updated from here.
        splashCheckBox.setSelected(show);

    	boolean debug;
    	try
    	{
    		String debugTxt = PropertiesBean.getProperty("state.debug");
			debug = Boolean.valueOf(debugTxt).booleanValue();
		}
		catch (PropertiesBean.NoSuchPropertyException e)
		{
		    logger.fine(e.toString());
		    debug = false;
		}
		
		debugCheckBox.setSelected(debug);

    	boolean startup;
    	try
    	{
    		String startupTxt = PropertiesBean.getProperty("init.policies.startup");
			startup = Boolean.valueOf(startupTxt).booleanValue();
		}
		catch (PropertiesBean.NoSuchPropertyException e)
		{
		    logger.fine(e.toString());
		    startup = false;
		}
		
		startupCheckBox.setSelected(startup);
    }
    
    /**
     * Always empty, since this pane has only check boxes.
     */
    String checkFieldValidity()
    {
    	return "";
    }
     
    /**
     * Checks if any of the properties has been changed by user
     * 
     * @return true if a check box differs from its stored property, or if a
     *         property could not be read
     */
    boolean propertiesChanged()
    {
		String debug = "", startup = "", splash = "";
    	
        try
		{
			debug = PropertiesBean.getProperty("state.debug");
			startup = PropertiesBean.getProperty("init.policies.startup");
			splash = PropertiesBean.getProperty("init.policies.gui.showSplash");
		}
		catch (PropertiesBean.NoSuchPropertyException e)
		{
			// Any missing property reports a change before the boxes are compared.
			logger.warning(e.toString());
			//if an exception was thrown this means that we are in a change!
			//this is safe enough for now
			return true;
		}
		
		//process this check box
    	String debugText = Boolean.toString(debugAction.getState());
    	// Stored text is compared exactly, so a stored "True" against "true" counts as a change.
    	if (!debug.equals(debugText))
    	{
    	    return true;
    	}

    	//process this check box
    	String startupText = Boolean.toString(startupCheckBox.isSelected());
    	if (!startup.equals(startupText))
    	{
    	    return true;
    	}
		        
    	//process this check box
    	String splashText = Boolean.toString(splashAction.getState());
    	if (!splash.equals(splashText))
    	{
    	    return true;
    	}
    	
    	return false;
    }
    
    /**
     * Tries to apply all properties that have changed. For each one a success
     * or failure message is added to the matching vector, which the container
     * uses to inform the user.
     * 
     * @param succMsgs receives the success messages
     * @param failMsgs receives the failure messages
     */
    void apply(Vector succMsgs, Vector failMsgs)
    {
		// Each property has its own try, so one failure does not stop the others. A missing
		// property goes to failMsgs and is not stored. An unchanged value adds no message.
		String debug = Boolean.toString(debugAction.getState());
		String splash = Boolean.toString(splashAction.getState());
		String startup = Boolean.toString(startupCheckBox.isSelected());
        
		try
		{
			if (!debug.equals(PropertiesBean.getProperty("state.debug")))
			{
			    //debug has been changed, store it
				PropertiesBean.setProperty("state.debug", debug);

				// Added only after setProperty returns; if it throws, the failure message is added
				// instead.
				succMsgs.add(Messages.getChangeSuccessMsg(debugText, debug));
			}
		}
		catch (Exception e)
		{
		    logger.warning(e.toString());
			failMsgs.add(Messages.getChangeFailureMsg(debugText, debug,
												e.toString()));
		}

		
		try
		{
			if (!splash.equals(PropertiesBean.getProperty("init.policies.gui.showSplash")))
			{
			    //show has been changed, store it
				PropertiesBean.setProperty("init.policies.gui.showSplash", splash);

				succMsgs.add(Messages.getChangeSuccessMsg(splashText, splash));
			}
		}
		catch (Exception e)
		{
		    logger.warning(e.toString());
			failMsgs.add(Messages.getChangeFailureMsg(splashText, splash,
												e.toString()));
		}

		try
		{
			if (!startup.equals(PropertiesBean.getProperty("init.policies.startup")))
			{
			    //startup has been changed, store it
				PropertiesBean.setProperty("init.policies.startup", startup);

				succMsgs.add(Messages.getChangeSuccessMsg(startupText, startup));
			}
		}
		catch (Exception e)
		{
		    logger.warning(e.toString());
			failMsgs.add(Messages.getChangeFailureMsg(startupText, startup,
												e.toString()));
		}
    }
    
    /**
     * Reached only from the tray menu path, once the debug property is stored.
     */
    private void debugMode(boolean debug)
    {
		controller.debugMode(debug);
    }
    
    /**
     * A helping class that keeps a check box and a tray menu item in the same
     * state, and stores the setting when it is changed from the menu
     */
    private static class CheckBoxesAction
    			extends AbstractAction
				implements SysTrayMenuListener
	{
    	/** The check box whose status is changed */
    	private final JCheckBox checkBox;
    	
    	/** The checkable item whose status is changed */
    	private final CheckableMenuItem checkableMenuItem;

    	/** The pane that hosts the check box */
    	final SettingsPane settingsPane;
    	
    	
    	/**
    	 * Constructor
    	 * 
    	 * @param pane The pane that hosts the check box
    	 * @param theCheckBox The attached check box for this action
    	 * @param theCheckableMenuItem The attached menu item for this action
    	 */
    	public CheckBoxesAction(SettingsPane pane, JCheckBox theCheckBox,
    							CheckableMenuItem theCheckableMenuItem)
    	{
    		settingsPane = pane;
    		checkBox = theCheckBox;
    		checkableMenuItem = theCheckableMenuItem;
    		// setAction replaces the box's text with the action's name, which is unset, so callers
    		// must set the text after constructing this action.
    		checkBox.setAction(this);
    		checkableMenuItem.addSysTrayMenuListener(this);
    	}
    	
    	public boolean getState()
    	{
    		return checkBox.isSelected();
    	}
    	
    	/**
    	 * Sets the state of the menu item if the action originated from the 
    	 * check box
    	 * 
    	 * @param e The event object
    	 */
    	public void actionPerformed(ActionEvent e)
    	{
    		// A click only mirrors the state to the tray item; nothing is stored until apply runs.
    		if(e.getSource().equals(checkBox))
    		{
    			checkableMenuItem.setState(checkBox.isSelected());
    		}
    	}

    	/**
    	 * Sets the state of the check box if the action originated from the 
    	 * menu
    	 * 
    	 * @param e The event object
    	 */
    	public void menuItemSelected(SysTrayMenuEvent e)
    	{
    		try
			{
	    		// A menu selection stores the property at once, unlike a check box click, which is
	    		// only stored by apply. setSelected fires no ActionEvent, so this does not loop
	    		// back into actionPerformed.
	    		if(e.getSource().equals(checkableMenuItem))
	    		{
	    			boolean state = checkableMenuItem.getState();
	    			checkBox.setSelected(state);
	    			// Only the commands "showSplash" and "debugMode" store anything; any other
	    			// command still updates the box.
	    			if (e.getActionCommand().equals("showSplash"))
	    			{
	    				PropertiesBean.setProperty("init.policies.gui.showSplash", Boolean.toString(state));    				
	    			}
	    			else if (e.getActionCommand().equals("debugMode"))
					{
						PropertiesBean.setProperty("state.debug", Boolean.toString(state));
						settingsPane.debugMode(state);    				
					}
	    		}
			}
			catch (IOException e1)
			{
				// The box has already changed even though storing failed, so propertiesChanged
				// will then report a change.
				settingsPane.logger.warning(e1.toString());
			}
    	}
 	
    	/**
    	 * Icon clicks are ignored; only menu selections are handled.
    	 */
    	public void iconLeftClicked(SysTrayMenuEvent e) {}
	
    	public void iconLeftDoubleClicked(SysTrayMenuEvent e)	{}
	}
    
} //end SettingsPane
