package dimes.gui.registration;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Shows that an account update is under way and then lists its outcome. It is not modal: the
 * parent shows it and then starts the update. Its OK button and its close box both go to
 * <code>parent.allowExitUpdateFrame()</code>, which hides it.
 */
public class UpdateMonitorDialog extends JDialog
{
	private static final String WAITING_TEXT = "Updating...";

	private UpdateDetailsParentFrame parent;
	private JPanel mainPanel = new JPanel();
	private JTextArea messageArea = new JTextArea(WAITING_TEXT, 8, 40);
	private Box buttonsBox = Box.createHorizontalBox();
	private JButton okButton = new JButton("OK");

	public UpdateMonitorDialog(UpdateDetailsParentFrame aParent)
	{
		super((Frame) aParent, "Updating Details");
		parent = aParent;

		messageArea.setEditable(false);
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				parent.allowExitUpdateFrame();
			}
		});
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				parent.allowExitUpdateFrame();
			}
		});

		buttonsBox.add(Box.createGlue());
		buttonsBox.add(okButton);
		buttonsBox.add(Box.createGlue());
		mainPanel.setLayout(new BorderLayout(5, 5));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		mainPanel.add(new JScrollPane(messageArea), BorderLayout.CENTER);
		mainPanel.add(buttonsBox, BorderLayout.SOUTH);
		getContentPane().add(mainPanel);
		pack();
	}

	/**
	 * Lists every success and then every failure, one a line.
	 */
	public void showMessages(Vector errorMessages, Vector successMessages)
	{
		StringBuffer text = new StringBuffer();
		Iterator it = successMessages.iterator();
		while (it.hasNext())
			text.append(it.next()).append("\n");
		it = errorMessages.iterator();
		while (it.hasNext())
			text.append("Failed: ").append(it.next()).append("\n");
		if (text.length() == 0)
			text.append("Nothing was changed.");
		messageArea.setText(text.toString());
		messageArea.setCaretPosition(0);
	}

	/**
	 * Puts the dialog back to its waiting text for the next update.
	 */
	public void resetMessage()
	{
		messageArea.setText(WAITING_TEXT);
	}
}
