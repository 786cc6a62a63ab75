/*
 * Drives the preferences panes directly. Each pane is built with create(), filled from the stored
 * properties with init() and edited through its fields. It is then asked whether anything changed,
 * what to send in an UpdateDetailsStatus, and whether its fields are valid. setUp stores the user
 * name, email and group the panes read, so every test starts from the same values.
 */
package dimes.gui.properties;

import static org.junit.Assert.*;

import dimes.TestSupport;
import dimes.gui.PropertiesWindowTest;
import dimes.state.user.UpdateDetailsStatus;
import dimes.util.properties.PropertiesBean;

import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class PanesTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		TestSupport.init();
		PropertiesBean.setProperty("state.userName", "ann");
		PropertiesBean.setProperty("state.email", "ann@x.org");
		PropertiesBean.setProperty("state.group", "g1");
	}

	@Test
	public void generalPaneReportsChangesAndInitRestores()
	{
		GeneralPane p = new GeneralPane();
		p.create();
		p.init();
		assertEquals("ann", p.userNameField.getText());
		assertEquals("ann@x.org", p.emailField.getText());
		assertFalse(p.propertiesChanged());
		// Country was never stored, so the field starts empty and any text there counts as a
		// change.
		p.countryField.setText("IL");
		assertTrue(p.propertiesChanged());
		UpdateDetailsStatus s = new UpdateDetailsStatus();
		// Only the changed field is copied into the status; the unchanged ones stay null.
		assertTrue(p.getChangedProperties(s));
		assertEquals("IL", s.country);
		assertNull(s.userName);
		assertNull(s.email);
		// init() drops the edit by reloading the stored values, leaving nothing to report.
		p.init();
		assertEquals("", p.countryField.getText());
		assertFalse(p.getChangedProperties(new UpdateDetailsStatus()));
	}

	@Test
	public void groupsPaneReportsGroupAndAction()
	{
		GroupsPane p = new GroupsPane();
		p.create();
		p.init();
		assertEquals("g1", p.groupField.getText());
		assertFalse(p.propertiesChanged());
		p.groupField.setText("g2");
		UpdateDetailsStatus s = new UpdateDetailsStatus();
		assertTrue(p.getChangedProperties(s));
		assertEquals("g2", s.group);
		assertEquals("join", s.groupAction);
		// Calling getChangedProperties again on the same status rewrites groupAction from the
		// radio buttons, so the earlier "join" becomes "create".
		p.createRadioButton.setSelected(true);
		p.getChangedProperties(s);
		assertEquals("create", s.groupAction);
		p.init();
		// init() also puts the action back to join.
		assertTrue(p.joinRadioButton.isSelected());
		assertFalse(p.getChangedProperties(new UpdateDetailsStatus()));
	}

	@Test
	public void invalidEntriesRefused()
	{
		GeneralPane p = new GeneralPane();
		p.create();
		p.init();
		// An empty string means every field passed; any other string is the complaint.
		assertEquals("", p.checkFieldValidity());
		p.userNameField.setText(" ");
		assertNotEquals("", p.checkFieldValidity());
		// After the first check box is clicked, filling only the first text field leaves the pane
		// invalid, and filling the second one as well makes it valid.
		NetworkPane n = new NetworkPane(null);
		n.create();
		((JCheckBox) PropertiesWindowTest.parts(n, JCheckBox.class).get(0)).doClick();
		Vector f = PropertiesWindowTest.parts(n, JTextField.class);
		((JTextField) f.get(0)).setText("localhost");
		assertNotEquals("", n.checkFieldValidity());
		((JTextField) f.get(1)).setText("8080");
		assertEquals("", n.checkFieldValidity());
	}
}
