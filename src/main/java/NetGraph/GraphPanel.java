package NetGraph;

import NetGraph.utils.OverFlowException;

import dimes.gui.AgentFrame;
import dimes.util.logging.Loggers;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The graph view: localhost in the middle and every traced hop as a node, each trace's hops joined
 * in hop order. Nodes sit on rings around localhost by their hop count, each branch in its own
 * sector. Traces arrive off the Swing thread; a timer repaints the view after a change while it is
 * not hidden.
 */
public class GraphPanel extends JPanel
{
	/** Past this many nodes the graph clears itself. */
	static final int MAX_NODES = 300;

	private static final int RING = 120;
	private static final String LOCALHOST = "localhost";

	private Vector nodes = new Vector();
	private Hashtable nodesByKey = new Hashtable();
	/** Node pairs, each joined once; edgeKeys holds "from to" of each. */
	private Vector edges = new Vector();
	private Hashtable edgeKeys = new Hashtable();
	private Node localNode;

	private boolean hidden = false;
	private boolean changed = true;
	private Timer timer;
	private Logger logger = Loggers.getLogger(getClass());

	/** A node; its kids are the nodes first reached from it, and that tree places them. */
	private static class Node
	{
		String key;
		int depth;
		Vector kids = new Vector();
		double angle;

		Node(String aKey, Node parent)
		{
			key = aKey;
			if (parent != null)
			{
				depth = parent.depth + 1;
				parent.kids.add(this);
			}
		}

		int leaves()
		{
			int leaves = kids.isEmpty() ? 1 : 0;
			for (int i = 0; i < kids.size(); i++)
				leaves += ((Node) kids.get(i)).leaves();
			return leaves;
		}

		/** Gives the node the middle of its share of the circle, each kid a part by its leaves. */
		void place(double from, double to)
		{
			angle = (from + to) / 2;
			double share = (to - from) / leaves();
			for (int i = 0; i < kids.size(); i++)
			{
				Node kid = (Node) kids.get(i);
				double end = from + share * kid.leaves();
				kid.place(from, end);
				from = end;
			}
		}
	}

	/** The frame and flag are not needed for drawing. */
	public GraphPanel(AgentFrame aFrame, boolean aFlag)
	{
		Clear();
		timer = new Timer(500, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!hidden && changed)
				{
					changed = false;
					repaint();
				}
			}
		});
	}

	public void start()
	{
		timer.start();
	}

	public void stop()
	{
		timer.stop();
	}

	/**
	 * Finds the node of the address, adding it next to localhost when it is new; an address of
	 * this machine is localhost itself.
	 */
	public synchronized Object findNode(InetAddress anAddress)
	{
		if (isLocal(anAddress))
			return localNode;
		return findNode(anAddress.getHostAddress(), localNode);
	}

	private synchronized Node findNode(String key, Node parent)
	{
		Node node = (Node) nodesByKey.get(key);
		if (node == null)
		{
			node = new Node(key, parent);
			nodes.add(node);
			nodesByKey.put(key, node);
			changed = true;
		}
		return node;
	}

	private static boolean isLocal(InetAddress anAddress)
	{
		try
		{
			return anAddress.isLoopbackAddress() || anAddress.isAnyLocalAddress()
					|| NetworkInterface.getByInetAddress(anAddress) != null;
		}
		catch (SocketException e)
		{
			return false;
		}
	}

	/**
	 * Adds the hops (address strings in hop order) as nodes joined from localhost on, a hop of
	 * this machine too. Past
	 * MAX_NODES nodes the graph is cleared and OverFlowException thrown.
	 */
	public synchronized void addTrace(Vector hops, String scriptName, String expName,
			String protocol, String priority) throws OverFlowException
	{
		Node previous = localNode;
		for (int i = 0; i < hops.size(); i++)
		{
			Node node = findNode((String) hops.get(i), previous);
			String edgeKey = previous.key + " " + node.key;
			if (node != previous && !edgeKeys.containsKey(edgeKey))
			{
				edgeKeys.put(edgeKey, edgeKey);
				edges.add(new Node[] { previous, node });
				changed = true;
			}
			previous = node;
		}
		if (nodes.size() > MAX_NODES)
		{
			Clear();
			throw new OverFlowException("more than " + MAX_NODES + " nodes");
		}
	}

	/** Removes every trace; localhost stays. */
	public synchronized void Clear()
	{
		nodes.clear();
		nodesByKey.clear();
		edges.clear();
		edgeKeys.clear();
		localNode = new Node(LOCALHOST, null);
		nodes.add(localNode);
		nodesByKey.put(LOCALHOST, localNode);
		changed = true;
	}

	public void saveButton_actionPerformed(ActionEvent e)
	{
		JFileChooser chooser = new JFileChooser();
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try
		{
			FileWriter writer = new FileWriter(chooser.getSelectedFile());
			writer.write(getCurrectGraphStateRecord());
			writer.close();
		}
		catch (IOException ex)
		{
			logger.warning("could not save the graph: " + ex.toString());
		}
	}

	/** While hidden the timer does not repaint. */
	public void setHidden(boolean isHidden)
	{
		hidden = isHidden;
	}

	/** Localhost is always drawn in the middle; this asks for a fresh drawing. */
	public void centerLocalhost()
	{
		changed = true;
	}

	/** One line "node ADDRESS" per node, then one line "edge FROM TO" per join. */
	public synchronized String getCurrectGraphStateRecord()
	{
		StringBuffer record = new StringBuffer();
		for (int i = 0; i < nodes.size(); i++)
			record.append("node ").append(((Node) nodes.get(i)).key).append("\n");
		for (int i = 0; i < edges.size(); i++)
		{
			Node[] edge = (Node[]) edges.get(i);
			record.append("edge ").append(edge[0].key).append(" ").append(edge[1].key).append("\n");
		}
		return record.toString();
	}

	protected synchronized void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// localhost in the middle, each hop count a ring, shrunk so the outermost fits
		localNode.place(0, 2 * Math.PI);
		int maxDepth = 1;
		for (int i = 0; i < nodes.size(); i++)
			maxDepth = Math.max(maxDepth, ((Node) nodes.get(i)).depth);
		double ring = Math.min(RING, (Math.min(getWidth(), getHeight()) / 2 - 30) / (double) maxDepth);

		g2.setColor(Color.DARK_GRAY);
		for (int i = 0; i < edges.size(); i++)
		{
			Node[] edge = (Node[]) edges.get(i);
			g2.drawLine(x(edge[0], ring), y(edge[0], ring), x(edge[1], ring), y(edge[1], ring));
		}
		for (int i = 0; i < nodes.size(); i++)
		{
			Node node = (Node) nodes.get(i);
			int size = node == localNode ? 12 : 8;
			g2.setColor(node == localNode ? Color.RED : Color.BLUE);
			g2.fillOval(x(node, ring) - size / 2, y(node, ring) - size / 2, size, size);
			g2.setColor(Color.BLACK);
			g2.drawString(node.key, x(node, ring) + size / 2 + 2, y(node, ring) - 2);
		}
	}

	private int x(Node node, double ring)
	{
		return (int) (getWidth() / 2 + node.depth * ring * Math.cos(node.angle));
	}

	private int y(Node node, double ring)
	{
		return (int) (getHeight() / 2 + node.depth * ring * Math.sin(node.angle));
	}
}
