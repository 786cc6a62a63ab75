package dimes.gui.util;

import dimes.gui.properties.PropertiesFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SpringLayout;

/**
 * A modal dialog that asks for a new password twice, and for the current one when the user
 * already has a password. On OK it hands over to <code>PropertiesFrame.applyPasswordChange</code>,
 * which reads the passwords back from this dialog.
 */
public class PasswordDialog extends JDialog
{
	private PropertiesFrame frame;
	private boolean currPswdShown = true;

	private JPanel mainPanel = new JPanel();
	private JPanel fieldsPanel = new JPanel();
	private Box buttonsBox = Box.createHorizontalBox();
	private final JLabel currPswdLabel = new JLabel("Current Password");
	JPasswordField currPswdField = new JPasswordField();
	private final JLabel newPswdLabel = new JLabel("New Password");
	JPasswordField newPswdField = new JPasswordField();
	private final JLabel confirmPswdLabel = new JLabel("Retype New Password");
	JPasswordField confirmPswdField = new JPasswordField();
	/** Says why the typed passwords were refused; blank otherwise. */
	JLabel messageLabel = new JLabel(" ");
	JButton okButton = new JButton("OK");
	JButton cancelButton = new JButton("Cancel");

	public PasswordDialog(PropertiesFrame aFrame)
	{
		super(aFrame, "Password", true);
		frame = aFrame;
		jbInit();
	}

	private void jbInit()
	{
		fieldsPanel.setLayout(new SpringLayout());
		currPswdField.setPreferredSize(PropertiesFrame.TEXT_FIELD_DIMENSION);
		newPswdField.setPreferredSize(PropertiesFrame.TEXT_FIELD_DIMENSION);
		confirmPswdField.setPreferredSize(PropertiesFrame.TEXT_FIELD_DIMENSION);
		currPswdField.setBackground(PropertiesFrame.TEXT_BACKGROUND);
		newPswdField.setBackground(PropertiesFrame.TEXT_BACKGROUND);
		confirmPswdField.setBackground(PropertiesFrame.TEXT_BACKGROUND);
		messageLabel.setForeground(Color.RED);

		okButton.addActionListener(new PasswordDialog_okButton_actionAdapter(this));
		cancelButton.addActionListener(new PasswordDialog_cancelButton_actionAdapter(this));
		okButton.setBackground(PropertiesFrame.TEXT_BACKGROUND);
		cancelButton.setBackground(PropertiesFrame.TEXT_BACKGROUND);
		buttonsBox.add(Box.createGlue());
		buttonsBox.add(okButton);
		buttonsBox.add(Box.createRigidArea(PropertiesFrame.HORIZONTAL_SEPARATOR_DIMENSION));
		buttonsBox.add(cancelButton);

		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBackground(PropertiesFrame.FRAME_BACKGROUND);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		fieldsPanel.setOpaque(false);
		mainPanel.add(messageLabel, BorderLayout.NORTH);
		mainPanel.add(fieldsPanel, BorderLayout.CENTER);
		mainPanel.add(buttonsBox, BorderLayout.SOUTH);
		getContentPane().add(mainPanel);
		getRootPane().setDefaultButton(okButton);
		setResizable(false);

		showCurrPswdField(true);
	}

	/**
	 * Shows or hides the current password row (a user without a password has none to type),
	 * and clears the fields.
	 */
	public void showCurrPswdField(boolean show)
	{
		currPswdShown = show;
		fieldsPanel.removeAll();
		if (show)
		{
			fieldsPanel.add(currPswdLabel);
			fieldsPanel.add(currPswdField);
		}
		fieldsPanel.add(newPswdLabel);
		fieldsPanel.add(newPswdField);
		fieldsPanel.add(confirmPswdLabel);
		fieldsPanel.add(confirmPswdField);
		SpringUtilities.makeCompactGrid(fieldsPanel, show ? 3 : 2, 2, 10, 10, 10, 10);
		clear();
		pack();
	}

	/**
	 * @return the typed current password, or "" when its field is not shown
	 */
	public String getCurrentPassword()
	{
		if (!currPswdShown)
			return "";
		return new String(currPswdField.getPassword());
	}

	public String getNewPassword()
	{
		return new String(newPswdField.getPassword());
	}

	private void clear()
	{
		currPswdField.setText("");
		newPswdField.setText("");
		confirmPswdField.setText("");
		messageLabel.setText(" ");
	}

	/**
	 * An empty new password, or one typed twice differently, is refused here and nothing is
	 * sent; otherwise the frame applies the change.
	 */
	void okButton_actionPerformed(ActionEvent e)
	{
		String newPswd = getNewPassword();
		String message = null;
		if (newPswd.length() == 0)
			message = "Please type a new password.";
		else if (!newPswd.equals(new String(confirmPswdField.getPassword())))
			message = "The new passwords do not match. Please type them again.";
		if (message != null)
		{
			newPswdField.setText("");
			confirmPswdField.setText("");
			messageLabel.setText(message);
			pack();
			return;
		}

		setVisible(false);
		frame.applyPasswordChange();
		clear();
	}

	void cancelButton_actionPerformed(ActionEvent e)
	{
		clear();
		setVisible(false);
	}
}
