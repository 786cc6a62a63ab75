package dimes.gui.properties;

import dimes.gui.util.SpringUtilities;
import dimes.state.user.UpdateDetailsStatus;
import dimes.util.logging.Loggers;
import dimes.util.properties.PropertiesBean;

import java.awt.BorderLayout;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

/**
 * A panel for the user's details: user name, agent name, country and email. The values are
 * kept on the server, so this pane stores nothing itself; <code>PropertiesFrame</code> collects
 * the changed ones with getChangedProperties and hands them to the controller.
 */
public class GeneralPane extends JPanel
{
	private Logger logger;
	static final String NAME = "General";
	private BorderLayout layout;

	private final JLabel titleLabel = new JLabel(NAME);
	private JPanel containingPane;
	private JPanel detailsPane;
	private final JLabel userNameLabel = new JLabel("User Name");
	JTextField userNameField;
	private final JLabel agentNameLabel = new JLabel("Agent Name");
	JTextField agentNameField;
	private final JLabel countryLabel = new JLabel("Country");
	JTextField countryField;
	private final JLabel emailLabel = new JLabel("Email");
	JTextField emailField;

	private BoxLayout containingPaneLayout;
	private SpringLayout detailsPaneLayout;
	private SoftBevelBorder titleBorder;
	private TitledBorder detailsBorder;

	/** The stored properties, in the order of the fields in the fields array. */
	private static final String[] KEYS = {"state.userName", "state.agentName", "state.country",
			"state.email"};
	private JTextField[] fields;

	void create()
	{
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

		detailsPane = new JPanel();
		detailsPaneLayout = new SpringLayout();
		detailsPane.setLayout(detailsPaneLayout);
		userNameField = addField(userNameLabel);
		agentNameField = addField(agentNameLabel);
		countryField = addField(countryLabel);
		emailField = addField(emailLabel);
		fields = new JTextField[] {userNameField, agentNameField, countryField, emailField};
		SpringUtilities.makeCompactGrid(detailsPane, 4, 2, 25, 25, 20, 20);

		containingPane.add(detailsPane);
		containingPane.add(Box.createGlue());
	}

	/**
	 * Adds a label and a new text field for it to the details grid.
	 */
	private JTextField addField(JLabel label)
	{
		JTextField field = new JTextField();
		field.setPreferredSize(PropertiesFrame.TEXT_FIELD_DIMENSION);
		field.setMaximumSize(PropertiesFrame.TEXT_FIELD_DIMENSION);
		label.setLabelFor(field);
		detailsPane.add(label);
		detailsPane.add(field);
		return field;
	}

	private void setColors()
	{
		setOpaque(false);
		titleLabel.setOpaque(true);
		containingPane.setOpaque(false);
		detailsPane.setOpaque(false);

		titleLabel.setBackground(PropertiesFrame.TITLE_BACKGROUND);
		titleLabel.setForeground(PropertiesFrame.TITLE_FOREGROUND);
		for (int i = 0; i < fields.length; i++)
		{
			fields[i].setBackground(PropertiesFrame.TEXT_BACKGROUND);
			fields[i].setForeground(PropertiesFrame.TEXT_FOREGROUND);
		}
	}

	private void setBorders()
	{
		titleBorder = new SoftBevelBorder(SoftBevelBorder.LOWERED);
		titleLabel.setBorder(titleBorder);

		detailsBorder = new TitledBorder("User Details");
		detailsBorder.setTitleColor(PropertiesFrame.BORDER_TITLE_FOREGROUND);
		detailsPane.setBorder(detailsBorder);
	}

	/**
	 * Loads the stored values into the fields, dropping any unapplied edits.
	 */
	void init()
	{
		for (int i = 0; i < fields.length; i++)
			fields[i].setText(getStored(KEYS[i]));
	}

	/**
	 * A missing or blank property reads as "".
	 */
	private String getStored(String key)
	{
		try
		{
			String value = PropertiesBean.getProperty(key);
			if (PropertiesBean.isValidValue(value))
				return value;
		}
		catch (PropertiesBean.NoSuchPropertyException e)
		{
			logger.fine(e.toString());
		}
		return "";
	}

	/**
	 * @return the text of field i when it differs from the stored value, else null
	 */
	private String getChangedValue(int i)
	{
		String text = fields[i].getText();
		if (text.equals(getStored(KEYS[i])))
			return null;
		return text;
	}

	/**
	 * @return an error message, or "" when the values may be sent
	 */
	String checkFieldValidity()
	{
		if (userNameField.getText().trim().length() == 0)
			return "The user name must not be empty.";
		return "";
	}

	boolean propertiesChanged()
	{
		for (int i = 0; i < fields.length; i++)
			if (getChangedValue(i) != null)
				return true;
		return false;
	}

	/**
	 * Puts each changed value into <code>updateDetails</code>; unchanged ones are left null.
	 * 
	 * @return true iff a value changed
	 */
	boolean getChangedProperties(UpdateDetailsStatus updateDetails)
	{
		updateDetails.userName = getChangedValue(0);
		updateDetails.agentName = getChangedValue(1);
		updateDetails.country = getChangedValue(2);
		updateDetails.email = getChangedValue(3);
		return updateDetails.userName != null || updateDetails.agentName != null
				|| updateDetails.country != null || updateDetails.email != null;
	}
}
