package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * STAND-IN for the central measurement server that registers the agents and commands them (the
 * real one cannot be had). A plain HTTP server on 127.0.0.1 only. It keeps users, agents, groups
 * and passwords in memory and answers every request from what it was sent:
 * - POST &lt;Exchange Type="register|update|password" AgentID=".."&gt;fields&lt;/Exchange&gt;:
 *   &lt;Reply Status="OK" AgentID="n"/&gt; or &lt;Reply Status="ERROR"&gt;why&lt;/Reply&gt;;
 * - POST &lt;Exchange Type="results" ..&gt;: stores the results in the data folder, answers scripts;
 * - GET ?AgentID=n: answers scripts; POST ?AgentID=n&amp;Type=log: stores the log in the data folder.
 * Scripts: &lt;Scripts&gt;&lt;Script ID="file" ExID="file without extension" Priority="2"&gt;
 * with each file of the scripts folder, once per agent.
 * Run: java standin.MeasurementServer port dataFolder scriptsFolder
 */
public class MeasurementServer implements HttpHandler {
	private HttpServer server;
	private File data;
	private File scripts;
	private Hashtable users = new Hashtable();	// user name -> Hashtable (Password, Email, Country, Group)
	private Hashtable agents = new Hashtable();	// agent ID -> Hashtable (UserName, AgentName)
	private HashSet groups = new HashSet();
	private Hashtable sent = new Hashtable();	// agent ID -> HashSet of script file names handed out
	private int nextID = 1;
	private int stored = 0;

	public MeasurementServer(int port, File dataDir, File scriptsDir) throws IOException {
		data = dataDir;
		scripts = scriptsDir;
		data.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String reply;
		try {
			Hashtable query = new Hashtable();
			String q = ex.getRequestURI().getRawQuery();
			String[] pairs = q == null ? new String[0] : q.split("&");
			for (int i = 0; i < pairs.length; i++) {
				String[] kv = pairs[i].split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String id = (String) query.get("AgentID");
			synchronized (this) {
				if ("log".equals(query.get("Type"))) {
					store("log-" + id, ".log", body);
					reply = reply(id, null);
				}
				else if (body.length == 0)
					reply = scripts(id);
				else
					reply = exchange(DocumentHelper.parseText(new String(body, "UTF-8")).getRootElement(), body);
			}
		}
		catch (Exception e) {
			code = 400;
			reply = e.toString();
		}
		byte[] out = reply.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private String exchange(Element e, byte[] body) throws IOException {
		String type = e.attributeValue("Type");
		String id = e.attributeValue("AgentID", "");
		Hashtable agent = (Hashtable) agents.get(id);
		if ("results".equals(type)) {
			store("results-" + id, ".xml", body);
			return scripts(id);
		}
		if (agent == null && !"register".equals(type))
			return reply(null, "Unknown agent " + id);
		if ("password".equals(type)) {
			Hashtable user = (Hashtable) users.get(agent.get("UserName"));
			String pw = (String) user.get("Password");
			if (pw.length() > 0 && !pw.equals(text(e, "Current")))
				return reply(null, "The current password is wrong");
			user.put("Password", text(e, "New"));
			return reply(id, null);
		}
		if (!"register".equals(type) && !"update".equals(type))
			return reply(null, "Unknown exchange type " + type);
		// register or update: check everything first, then change
		String own = agent == null ? null : (String) agent.get("UserName");
		String name = text(e, "UserName").trim();
		if (agent == null || e.element("UserName") != null) {
			if (name.length() == 0)
				return reply(null, "The user name is empty");
			if (users.containsKey(name) && !name.equals(own))
				return reply(null, "The user name " + name + " is taken");
		}
		else
			name = own;
		String group = text(e, "Group");
		if (group.length() > 0) {
			String action = e.elementText("GroupAction");
			boolean create = action == null ? !groups.contains(group) : action.toLowerCase().startsWith("create");
			if (create && groups.contains(group))
				return reply(null, "The group " + group + " already exists");
			if (!create && !groups.contains(group))
				return reply(null, "The group " + group + " does not exist");
			groups.add(group);
		}
		Hashtable user = own == null ? new Hashtable() : (Hashtable) users.remove(own);
		if (agent == null) {
			if (id.length() == 0) {
				while (agents.containsKey(String.valueOf(nextID)))
					nextID++;
				id = String.valueOf(nextID);
			}
			agent = new Hashtable();
			agents.put(id, agent);
			user.put("Password", "");
		}
		agent.put("UserName", name);
		users.put(name, user);
		for (Iterator it = e.elementIterator(); it.hasNext();) {
			Element field = (Element) it.next();
			if (field.getName().equals("AgentName"))
				agent.put("AgentName", field.getText());
			else if (!field.getName().equals("UserName"))
				user.put(field.getName(), field.getText());
		}
		return reply(id, null);
	}

	private static String text(Element e, String name) {
		String t = e.elementText(name);
		return t == null ? "" : t;
	}

	/** OK with the agent ID when why is null, else ERROR with why. */
	private static String reply(String id, String why) {
		Element r = DocumentHelper.createElement("Reply");
		if (why != null)
			r.addAttribute("Status", "ERROR").setText(why);
		else
			r.addAttribute("Status", "OK").addAttribute("AgentID", id);
		return r.asXML();
	}

	private String scripts(String id) throws IOException {
		Element root = DocumentHelper.createElement("Scripts");
		HashSet given = (HashSet) sent.get(String.valueOf(id));
		if (given == null)
			sent.put(String.valueOf(id), given = new HashSet());
		File[] files = scripts.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				if (!files[i].isFile() || !given.add(name))
					continue;
				int dot = name.lastIndexOf('.');
				root.addElement("Script").addAttribute("ID", name)
						.addAttribute("ExID", dot > 0 ? name.substring(0, dot) : name)
						.addAttribute("Priority", "2")
						.setText(new String(Files.readAllBytes(files[i].toPath()), "UTF-8"));
			}
		}
		return root.asXML();
	}

	private void store(String prefix, String ext, byte[] body) throws IOException {
		File f = new File(data, prefix + "-" + System.currentTimeMillis() + "-" + (++stored) + ext);
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(body);
		}
		finally {
			out.close();
		}
	}

	public static void main(String[] args) throws IOException {
		MeasurementServer s = new MeasurementServer(Integer.parseInt(args[0]), new File(args[1]),
				new File(args[2]));
		s.start();
		System.out.println("Stand-in measurement server on 127.0.0.1:" + s.getPort());
	}
}
