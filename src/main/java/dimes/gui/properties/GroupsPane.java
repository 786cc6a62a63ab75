/*
 * create builds the components and the logger, and it must run before init or any query, because
 * those use fields that are null until then. init loads the stored "state.group" into the field.
 * propertiesChanged and getChangedProperties read the property again on every call rather than
 * keeping a copy, so they always compare against what is stored now.
 */
package dimes.gui.properties;

import dimes.gui.util.SpringUtilities;
import dimes.state.user.UpdateDetailsStatus;
import dimes.util.logging.Loggers;
import dimes.util.properties.PropertiesBean;

import java.awt.BorderLayout;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

/**
 * A panel for the user's group: its name and whether to join an existing group or create a
 * new one. Like <code>GeneralPane</code> it stores nothing; the change goes to the server.
 */
public class GroupsPane extends JPanel
{
	private Logger logger;
	static final String NAME = "Groups";
	/**
	 * These two strings are the values written into groupAction.
	 */
	static final String JOIN = "join";
	static final String CREATE = "create";
	private BorderLayout layout;

	private final JLabel titleLabel = new JLabel(NAME);
	private JPanel containingPane;
	private JPanel groupPane;
	private final JLabel groupLabel = new JLabel("Group");
	JTextField groupField;
	private final JLabel actionLabel = new JLabel("Action");
	private Box actionBox;
	/**
	 * Grouping the radio buttons makes them exclusive, so selecting one deselects the other.
	 */
	private ButtonGroup actionButtonGroup;
	JRadioButton joinRadioButton;
	JRadioButton createRadioButton;

	private BoxLayout containingPaneLayout;
	private SpringLayout groupPaneLayout;
	private SoftBevelBorder titleBorder;
	private TitledBorder groupBorder;

	void create()
	{
		// Created here rather than in a field initializer, so getStoredGroup needs create to have
		// run first.
		logger = Loggers.getLogger(getClass());
		layout = new BorderLayout();
		setLayout(layout);
		titleLabel.setFont(PropertiesFrame.TITLE_FONT);
		createPanels();
		add(titleLabel, BorderLayout.NORTH);
		add(containingPane, BorderLayout.CENTER);
		setColors();
		setBorders();
	}

	private void createPanels()
	{
		containingPane = new JPanel();
		containingPaneLayout = new BoxLayout(containingPane, BoxLayout.Y_AXIS);
		containingPane.setLayout(containingPaneLayout);

		groupPane = new JPanel();
		groupPaneLayout = new SpringLayout();
		groupPane.setLayout(groupPaneLayout);

		groupField = new JTextField();
		groupField.setPreferredSize(PropertiesFrame.TEXT_FIELD_DIMENSION);
		groupField.setMaximumSize(PropertiesFrame.TEXT_FIELD_DIMENSION);
		groupLabel.setLabelFor(groupField);

		joinRadioButton = new JRadioButton("Join an existing group");
		createRadioButton = new JRadioButton("Create a new group");
		actionButtonGroup = new ButtonGroup();
		actionButtonGroup.add(joinRadioButton);
		actionButtonGroup.add(createRadioButton);
		actionBox = Box.createVerticalBox();
		actionBox.add(joinRadioButton);
		actionBox.add(createRadioButton);

		groupPane.add(groupLabel);
		groupPane.add(groupField);
		groupPane.add(actionLabel);
		groupPane.add(actionBox);
		// makeCompactGrid takes the first four children row by row. The add order above (label,
		// field, label, box) is therefore what pairs each label with its control in a 2 by 2 grid.
		SpringUtilities.makeCompactGrid(groupPane, 2, 2, 25, 25, 20, 20);

		containingPane.add(groupPane);
		containingPane.add(Box.createGlue());
	}

	private void setColors()
	{
		setOpaque(false);
		titleLabel.setOpaque(true);
		containingPane.setOpaque(false);
		groupPane.setOpaque(false);
		// Non-opaque buttons let the panel's background show through, like the other transparent
		// panels.
		joinRadioButton.setOpaque(false);
		createRadioButton.setOpaque(false);

		titleLabel.setBackground(PropertiesFrame.TITLE_BACKGROUND);
		titleLabel.setForeground(PropertiesFrame.TITLE_FOREGROUND);
		groupField.setBackground(PropertiesFrame.TEXT_BACKGROUND);
		groupField.setForeground(PropertiesFrame.TEXT_FOREGROUND);
	}

	private void setBorders()
	{
		titleBorder = new SoftBevelBorder(SoftBevelBorder.LOWERED);
		titleLabel.setBorder(titleBorder);

		groupBorder = new TitledBorder("Group");
		groupBorder.setTitleColor(PropertiesFrame.BORDER_TITLE_FOREGROUND);
		groupPane.setBorder(groupBorder);
	}

	/**
	 * Loads the stored group, dropping any unapplied edit; the action goes back to join.
	 */
	void init()
	{
		groupField.setText(getStoredGroup());
		// Through the button group this also clears a leftover create choice.
		joinRadioButton.setSelected(true);
	}

	/**
	 * A missing or blank property reads as "".
	 */
	private String getStoredGroup()
	{
		try
		{
			String group = PropertiesBean.getProperty("state.group");
			// Values that isValidValue rejects fall through to "", the same as a missing property.
			if (PropertiesBean.isValidValue(group))
				return group;
		}
		catch (PropertiesBean.NoSuchPropertyException e)
		{
			logger.fine(e.toString());
		}
		return "";
	}

	String checkFieldValidity()
	{
		// No group value is refused, so an empty name passes this check.
		return "";
	}

	/**
	 * Only the group name counts: the action means nothing without a new name.
	 */
	boolean propertiesChanged()
	{
		// The comparison is exact and untrimmed: stored "alpha" against typed "alpha " counts as a
		// change.
		return !groupField.getText().equals(getStoredGroup());
	}

	/**
	 * Puts a changed group and its action into <code>updateDetails</code>.
	 * 
	 * @return true iff the group changed
	 */
	boolean getChangedProperties(UpdateDetailsStatus updateDetails)
	{
		// When nothing changed, updateDetails is left untouched, so its group fields keep whatever
		// they held.
		if (!propertiesChanged())
			return false;
		updateDetails.group = groupField.getText();
		// For example, stored "alpha", typed "beta" with create selected gives group "beta" and
		// groupAction "create". The join button and no selection both give "join".
		if (createRadioButton.isSelected())
			updateDetails.groupAction = CREATE;
		else
			updateDetails.groupAction = JOIN;
		return true;
	}
}
