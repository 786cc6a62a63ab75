/*
 * The constructor lays six labelled fields out in two columns. register disables the button,
 * copies the fields, and runs the server exchange on a worker thread. The result comes back
 * through invokeLater into done on the Swing thread, which either stores and closes the form or
 * shows the reason and re-enables the button.
 */
package dimes.gui.registration;

import dimes.Agent;
import dimes.comm2server.Communicator;
import dimes.gui.AgentFrame;
import dimes.gui.util.SwingWorker;
import dimes.state.user.RegistrationStatus;
import dimes.util.properties.PropertiesBean;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The form a new user fills in. Register sends it to the server; an accepted registration is
 * stored and the agent goes on starting, a refused one shows the server's reason.
 */
public class RegistrationFrame extends JFrame
{
	/**
	 * The order here must match the value array built in register and the field array in the
	 * constructor. The index pairs each name with its value and its label.
	 */
	private static final String[] NAMES = {"UserName", "Password", "Email", "Country", "AgentName",
			"Group"};
	private static final String[] LABELS = {"User name", "Password", "Email", "Country",
			"Agent name", "Group"};

	private AgentFrame frame;
	private Communicator comm;
	/**
	 * When true, the stored "state.agentID" is sent with the request; otherwise an empty id is
	 * sent.
	 */
	private boolean agentIDAlreadyExist;
	private JTextField userName = new JTextField(20);
	private JPasswordField password = new JPasswordField(20);
	private JTextField email = new JTextField(20);
	private JTextField country = new JTextField(20);
	private JTextField agentName = new JTextField(20);
	private JTextField group = new JTextField(20);
	private JButton registerButton = new JButton("Register");

	public RegistrationFrame(AgentFrame aFrame, Communicator aComm, boolean agentIDAlreadyExist)
	{
		super("Registration");
		frame = aFrame;
		comm = aComm;
		this.agentIDAlreadyExist = agentIDAlreadyExist;
		JComponent[] fields = {userName, password, email, country, agentName, group};
		// Zero rows lets the grid grow to as many rows as the pairs need, at two columns each.
		JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		for (int i = 0; i < fields.length; i++)
		{
			form.add(new JLabel(LABELS[i]));
			form.add(fields[i]);
		}
		registerButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				register();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(registerButton);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	private void register()
	{
		// Keeps a second request from starting while one is out. Only the failure path in done
		// turns the button back on.
		registerButton.setEnabled(false);
		final RegistrationStatus regStat = new RegistrationStatus();
		regStat.userName = userName.getText().trim();
		regStat.email = email.getText().trim();
		regStat.country = country.getText().trim();
		regStat.agentName = agentName.getText().trim();
		regStat.group = group.getText().trim();
		// The password is taken as typed, without the trim applied to the other fields; any
		// character at all sets hasPassword.
		final String pswd = new String(password.getPassword());
		regStat.hasPassword = pswd.length() > 0;
		new SwingWorker()
		{
			public Object construct()
			{
				String why = null;
				try
				{
					// A missing agent id property throws here and is reported as the refusal
					// reason, like any other failure in the exchange.
					String id = agentIDAlreadyExist ? PropertiesBean.getProperty("state.agentID") : "";
					regStat.agentID = Agent.accountExchange(comm, "register", id, NAMES,
							new String[] {regStat.userName, pswd, regStat.email, regStat.country,
									regStat.agentName, regStat.group});
				}
				catch (Exception e)
				{
					// A non-null reason is what marks the attempt as failed for done.
					why = e.getMessage();
				}
				// A final copy is needed for the anonymous Runnable to read it.
				final String reason = why;
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						done(regStat, reason);
					}
				});
				return regStat;
			}
		}.start();
	}

	/** On the Swing thread: stores an accepted registration, or shows why it was refused. */
	private void done(RegistrationStatus regStat, String why)
	{
		if (why == null)
		{
			try
			{
				// If storing the details fails, the IOException text becomes the refusal message,
				// so the form stays open for another try.
				frame.writeRegistrationDetails(regStat);
				frame.applyRegistrationSuccess();
				// The form is disposed only after both the store and applyRegistrationSuccess have
				// returned.
				dispose();
				return;
			}
			catch (IOException e)
			{
				why = e.toString();
			}
		}
		JOptionPane.showMessageDialog(this, why, "Registration refused", JOptionPane.ERROR_MESSAGE);
		registerButton.setEnabled(true);
	}
}
