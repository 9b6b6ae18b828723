/*
 * Runs the openfire-to-jabberd conversion end to end and checks its output. Each conversion test
 * writes an Openfire export wrapping the given User elements, runs the convertor constructor
 * against a spool folder with domain xmpp.example, then parses the per-user files under the domain
 * subfolder. The tests check the auth password, the register and roster queries, the subscription
 * values, and that a run is skipped or aborted on bad input. The argument checks on Main run in a
 * child JVM, so its exit status and console output can be checked.
 */
package org.elralor.jabber.convertor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Openfire2JabberdConvertorTest {

	/**
	 * Each test gets a fresh root, so each test may create the spool folder once, either directly
	 * or through convert(String).
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void convertsUserWithPasswordRegisterQueryAndRoster() throws Exception {
		Element root = convertOne("<User><Username>alice</Username><Password>s3cret</Password>"
				+ "<Email>alice@example.org</Email><Name>Alice</Name><Roster>"
				+ item("bob@example.org", "Bob", -1, -1, 3, "<Group>Friends</Group><Group>Work</Group>")
				+ "</Roster></User>", "alice");

		// getElementsByTagName searches descendants in document order, so index 0 is the auth
		// password only if it comes before the register query, which also holds a password.
		Element password = child(root, "password", 0);
		assertEquals("s3cret", password.getTextContent());
		assertEquals("jabber:iq:auth", password.getAttribute("xmlns"));
		assertEquals("jabber:iq:auth", password.getAttribute("xdbns"));

		// Index 0 is the register query and index 1 is the roster query, which fixes their order
		// in the output.
		Element register = child(root, "query", 0);
		assertEquals("jabber:iq:register", register.getAttribute("xmlns"));
		assertEquals("alice", child(register, "username", 0).getTextContent());
		assertEquals("s3cret", child(register, "password", 0).getTextContent());

		Element roster = child(root, "query", 1);
		assertEquals("jabber:iq:roster", roster.getAttribute("xmlns"));
		Element item = child(roster, "item", 0);
		assertEquals("bob@example.org", item.getAttribute("jid"));
		assertEquals("Bob", item.getAttribute("name"));
		assertEquals("both", item.getAttribute("subscription"));
		NodeList groups = item.getElementsByTagName("group");
		assertEquals(2, groups.getLength());
		// Groups come from a Set, so either order is accepted.
		String both = groups.item(0).getTextContent() + "," + groups.item(1).getTextContent();
		assertTrue(both.equals("Friends,Work") || both.equals("Work,Friends"));
	}

	@Test
	public void subscriptionFollowsBothThenFromThenTo() throws Exception {
		// Tuples are given as ask, recv, sub. The test expects 0,0,3 to give both, 0,0,0 from,
		// 0,-1,0 to, and -1,-1,0 nothing. It expects substatus 1 or 2 alone to give to or from,
		// and -1,1,1 still to give to.
		Element root = convertOne("<User><Username>alice</Username><Password>p</Password><Roster>"
				+ item("both@x", "", 0, 0, 3, "")
				+ item("from@x", "", 0, 0, 0, "")
				+ item("to@x", "", 0, -1, 0, "")
				+ item("none@x", "", -1, -1, 0, "")
				+ item("oneway-to@x", "", -1, -1, 1, "")
				+ item("oneway-from@x", "", -1, -1, 2, "")
				+ item("to-asked@x", "", -1, 1, 1, "")
				+ "</Roster></User>", "alice");

		assertEquals("both", subscriptionOf(root, "both@x"));
		assertEquals("from", subscriptionOf(root, "from@x"));
		assertEquals("to", subscriptionOf(root, "to@x"));
		// getAttribute returns an empty string for an absent attribute, so this passes whether the
		// attribute is empty or missing.
		assertEquals("", subscriptionOf(root, "none@x"));
		assertEquals("to", subscriptionOf(root, "oneway-to@x"));
		assertEquals("from", subscriptionOf(root, "oneway-from@x"));
		assertEquals("to", subscriptionOf(root, "to-asked@x"));
	}

	@Test
	public void itemWithoutGroupGetsEmptyGroupAndUserWithoutRosterGetsEmptyQuery() throws Exception {
		File spool = convert("<User><Username>alice</Username><Password>p</Password><Roster>"
				+ item("bob@x", "Bob", -1, -1, 3, "") + "</Roster></User>"
				+ "<User><Username>carol</Username><Password>q</Password></User>");

		Element alice = read(new File(spool, "xmpp.example/alice.xml"));
		NodeList groups = child(child(alice, "query", 1), "item", 0).getElementsByTagName("group");
		assertEquals(1, groups.getLength());
		assertEquals("", groups.item(0).getTextContent());

		Element carol = read(new File(spool, "xmpp.example/carol.xml"));
		Element roster = child(carol, "query", 1);
		assertEquals("jabber:iq:roster", roster.getAttribute("xmlns"));
		// Zero child nodes means no items and no whitespace text either.
		assertEquals(0, roster.getChildNodes().getLength());
	}

	@Test
	public void skipsUsernameLeavingDomainFolderAndReusesExistingFolder() throws Exception {
		File spool = temp.newFolder("spool");
		File existing = new File(spool, "xmpp.example/kept.xml");
		// mkdir returns true only if it created the folder, so the domain folder exists before the
		// run. This lets the test show that the run reuses it and keeps its files.
		assertTrue(existing.getParentFile().mkdir());
		write(existing, "<xdb/>");

		// If ../x were joined into the path it would land in spool/x.xml. alice follows the
		// skipped user to show that the skip does not stop the run.
		convert(spool, "<User><Username>../x</Username><Password>p</Password></User>"
				+ "<User><Username>alice</Username><Password>p</Password></User>");

		assertFalse(new File(spool, "x.xml").exists());
		assertTrue(existing.exists());
		assertTrue(new File(spool, "xmpp.example/alice.xml").exists());
	}

	/**
	 * The test expects the missing attribute to abort the whole run with this exception, not to
	 * skip the item.
	 */
	@Test(expected = NumberFormatException.class)
	public void rosterItemWithoutAskstatusAbortsRun() throws Exception {
		convert("<User><Username>alice</Username><Password>p</Password><Roster>"
				+ "<Item jid=\"bob@x\" recvstatus=\"-1\" substatus=\"3\" name=\"Bob\"/>"
				+ "</Roster></User>");
	}

	@Test
	public void mainRejectsBadArgumentsWithStatusOne() throws Exception {
		File export = temp.newFile("export.xml");
		File spool = temp.newFolder("spool");

		assertMainFails("You must specify three arguments", export.getPath(), spool.getPath());
		assertMainFails("exported user file does not exist", new File(spool, "none.xml").getPath(),
				spool.getPath(), "xmpp.example");
		assertMainFails("spool folder does not exist", export.getPath(),
				new File(spool, "none").getPath(), "xmpp.example");
	}

	private void assertMainFails(String message, String... args) throws Exception {
		// Four extra slots hold the java binary, -cp, the class path and the main class name, with
		// args appended after them.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = Main.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		// Merging stderr means the message is found whichever stream it went to. Reading the
		// output before waitFor keeps the child from blocking on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The \A delimiter returns the whole stream as one token.
		String out = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
		assertEquals(1, process.waitFor());
		assertTrue(out, out.contains(message));
	}

	private static String item(String jid, String name, int askstatus, int recvstatus, int substatus,
			String groups) {
		return "<Item jid=\"" + jid + "\" askstatus=\"" + askstatus + "\" recvstatus=\"" + recvstatus
				+ "\" substatus=\"" + substatus + "\" name=\"" + name + "\">" + groups + "</Item>";
	}

	private Element convertOne(String users, String username) throws Exception {
		return read(new File(convert(users), "xmpp.example/" + username + ".xml"));
	}

	private File convert(String users) throws Exception {
		File spool = temp.newFolder("spool");
		convert(spool, users);
		return spool;
	}

	private void convert(File spool, String users) throws Exception {
		File export = new File(temp.getRoot(), "export.xml");
		write(export, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Openfire>" + users + "</Openfire>");
		// The constructor alone performs the conversion, so the instance is discarded.
		new Openfire2JabberdConvertor(export, spool, "xmpp.example");
	}

	private static void write(File file, String text) throws Exception {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private static Element read(File file) throws Exception {
		Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		return dom.getDocumentElement();
	}

	private static Element child(Element parent, String tagName, int index) {
		// item returns null past the end, so a missing element surfaces later as a
		// NullPointerException.
		return (Element) parent.getElementsByTagName(tagName).item(index);
	}

	private static String subscriptionOf(Element root, String jid) {
		NodeList items = root.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			if (item.getAttribute("jid").equals(jid)) {
				return item.getAttribute("subscription");
			}
		}
		// Fails the test when no item has that jid.
		throw new AssertionError("no item " + jid);
	}
}
