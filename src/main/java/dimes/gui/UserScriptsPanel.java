/*
 * Nothing is laid out or wired until jbInit runs, since the constructor only keeps the agent.
 * After that, each Run press wraps the current script text in a new task and hands it to the
 * agent. A handler on the user scripts logger copies every loggable message into the read-only
 * lower area.
 */
package dimes.gui;

import dimes.Agent;
import dimes.scheduler.Priority;
import dimes.scheduler.Task;
import dimes.util.logging.Loggers;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The user scripts view: script lines typed above run as a user task when Run is pressed, and the
 * user scripts logger's lines (the progress of those tasks) are shown below.
 */
public class UserScriptsPanel extends JPanel
{
	private Agent agent;
	/**
	 * Counts Run presses so that each task gets its own name: the first press makes "UserScript1",
	 * the second "UserScript2".
	 */
	private int runs = 0;

	JTextArea scriptArea = new JTextArea();
	JButton runButton = new JButton("Run");
	JTextArea outputArea = new JTextArea();

	public UserScriptsPanel(Agent anAgent)
	{
		agent = anAgent;
	}

	public void jbInit()
	{
		setLayout(new BorderLayout());
		JPanel scriptPanel = new JPanel(new BorderLayout());
		scriptPanel.add(new JScrollPane(scriptArea), BorderLayout.CENTER);
		scriptPanel.add(runButton, BorderLayout.SOUTH);
		outputArea.setEditable(false);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scriptPanel,
				new JScrollPane(outputArea));
		split.setResizeWeight(0.5);
		add(split, BorderLayout.CENTER);

		runButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The count is raised before the name is built, so numbering starts at 1.
				runs++;
				Task task = new Task("UserScript" + runs, "", Priority.USER);
				task.parse(scriptArea.getText());
				agent.startUserTask(task);
			}
		});

		Loggers.getUserScriptsLogger().addHandler(new Handler()
		{
			public void publish(final LogRecord record)
			{
				// Applies this handler's level and filter before anything is queued.
				if (!isLoggable(record))
					return;
				// publish runs on whichever thread logged, and Swing components may only be
				// changed on the event thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						outputArea.append(record.getMessage() + "\n");
						// Moves the caret to the end so the newest line scrolls into view.
						outputArea.setCaretPosition(outputArea.getDocument().getLength());
					}
				});
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
	}
}
