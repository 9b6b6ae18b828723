/*
 * Converts an Openfire user export XML file into one jabberd spool XML file per user. The
 * constructor drives everything in a fixed order: initBuilder must run before parse, and
 * initTransformer before populateSpool. populateSpool builds each user's document with the same
 * builder and writes it with the transformer. Parsing turns User elements into OpenfireUser
 * objects with nested roster items and group names. Output goes to a folder named after the domain
 * inside the spool folder. Any XML, IO or configuration failure prints a stack trace and is
 * rethrown as a RuntimeException, which ends the run.
 */
package org.elralor.jabber.convertor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Openfire2JabberdConvertor {
	
	/**
	 * The true flag flushes after every println, so progress lines appear while the conversion is
	 * still running.
	 */
	private PrintWriter pw = new PrintWriter(System.out, true);
	/**
	 * Created once by initBuilder and reused both to parse the export and to create every output
	 * document.
	 */
	private DocumentBuilder builder;
	/**
	 * Set by initTransformer and shared by every serializeDOM call, so it must exist before
	 * populateSpool runs.
	 */
	private Transformer transformer;

	public Openfire2JabberdConvertor(File openfireUserFile, File spoolDir,
			String domainName) {
		// initialize xml dom
		this.initBuilder();
		
		// parse openfire xml file
		pw.println("Parsing openfire users file...");
		// parse either returns a set or throws, so users is never null here.
		Set<OpenfireUser> users = this.parse(openfireUserFile);
		pw.println(users.size() + " users found.");
		
		// initialize transformer to write dom to file
		this.initTransformer();
		
		// populate spool directory
		pw.println("Populating spool directory for domain '" + domainName + "'...");
		this.populateSpool(openfireUserFile, spoolDir, domainName, users);
		
		// all done
		pw.println("Finished.\nYou can now import it to your jabberd or ejabberd server.");
	}
	
	private void initBuilder() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// setFeature throws ParserConfigurationException for a feature the parser does not
		// support, so such a parser ends the program through the catch below.
		try {
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			this.builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}
	
	private void initTransformer() {
		// initialize transformers
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		try {
			this.transformer = transformerFactory.newTransformer();
			this.transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Indentation puts each element on its own line in the written user files.
			this.transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
	    }
	}

	private Set<OpenfireUser> parse(File openfireUserFile) {
		Set<OpenfireUser> users = null;
		try {
			// parse xml
			Document dom = this.builder.parse(openfireUserFile);
			
			// get user nodes
            NodeList nodeList = dom.getElementsByTagName("User");
            users = this.parseUsers(nodeList);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
		return users;
	}

	private Set<OpenfireUser> parseUsers(NodeList nodeList) {
		Set<OpenfireUser> users = new HashSet<OpenfireUser>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			// get user node
			Element n = (Element) nodeList.item(i);
			
			OpenfireUser user = new OpenfireUser();
			
			// username
			String username = XMLUtils.getElementTextContent(n, "Username");
			user.setUsername(username);
			
			// password
			String password = XMLUtils.getElementTextContent(n, "Password");
			user.setPassword(password);
			
			// email
			String email = XMLUtils.getElementTextContent(n, "Email");
			user.setEmail(email);
			
			// creation date
			String creationDate = XMLUtils.getElementTextContent(n, "CreationDate");
			user.setCreationDate(creationDate);
			
			// modified date
			String modifiedDate = XMLUtils.getElementTextContent(n, "ModifiedDate");
			user.setModifiedDate(modifiedDate);
			
			// name
			String name = XMLUtils.getElementTextContent(n, "Name");
			user.setName(name);
			
			// check if roster node exists
			NodeList rosterNodeList = n.getElementsByTagName(OpenfireUserRoster.ROSTER_NODE_NAME);
			// A roster is attached only when exactly one Roster element exists; with none or
			// several, setRoster is not called for this user.
			if (rosterNodeList.getLength() == 1) {
				Element rosterElement = (Element) rosterNodeList.item(0);
				OpenfireUserRoster roster = this.parseRoster(rosterElement);
				user.setRoster(roster);
			}
			
			users.add(user);
		}
		return users;
	}

	private OpenfireUserRoster parseRoster(Element rosterElement) {
		OpenfireUserRoster roster = new OpenfireUserRoster();
		
		// get roster item nodes
		NodeList nodeList = rosterElement.getElementsByTagName("Item");
		Set<OpenfireUserRosterItem> items = this.parseRosterItems(nodeList);
		roster.setItems(items);
		
		return roster;
	}

	private Set<OpenfireUserRosterItem> parseRosterItems(NodeList nodeList) {
		Set<OpenfireUserRosterItem> items = new HashSet<OpenfireUserRosterItem>();
		
		for (int i=0; i<nodeList.getLength(); i++) {
			// get roster item node
			Element n = (Element) nodeList.item(i);
			
			OpenfireUserRosterItem item = new OpenfireUserRosterItem();
			
			// jid
			String jid = n.getAttribute("jid");
			item.setJid(jid);
			
			// ask-status
			String askstatus = n.getAttribute("askstatus");
			// A missing or non-numeric status attribute makes parseInt throw
			// NumberFormatException, which is not caught here and ends the run.
			item.setAskstatus(Integer.parseInt(askstatus));
			
			// receive-status
			String recvstatus = n.getAttribute("recvstatus");
			item.setRecvstatus(Integer.parseInt(recvstatus));
			
			// subscription-status
			String substatus = n.getAttribute("substatus");
			item.setSubstatus(Integer.parseInt(substatus));
			
			// name
			String name = n.getAttribute("name");
			item.setName(name);
			
			// get roster item groups
			NodeList groupNodeList = n.getElementsByTagName("Group");
			Set<String> groups = this.parseRosterItemGroups(groupNodeList);
			item.setGroups(groups);
			
			items.add(item);
		}
		
		return items;
	}

	private Set<String> parseRosterItemGroups(NodeList nodeList) {
		Set<String> groups = new HashSet<String>();
		
		int numGroups = nodeList.getLength();
		for (int i=0; i<numGroups; i++) {
			Element n = (Element) nodeList.item(i);
			// getTextContent joins all text below the element; identical group names collapse into
			// one entry of the set.
			String group = n.getTextContent();
			groups.add(group);
		}
		
		// put empty string as group when no groups are found
		if (numGroups == 0) {
			// This way every item later gets at least one group element; an item with no Group
			// yields a single empty group element.
			groups.add("");
		}
		
		return groups;
	}

	private void populateSpool(File openfireUserFile, File spoolDir,
			String domainName, Set<OpenfireUser> users) {
		
		// prepare output directory
		String outputPath = spoolDir.getAbsolutePath() + File.separator + domainName;
		File outputDir = new File(outputPath);
		if (!outputDir.exists()) {
			// mkdir creates only the last folder level; it succeeds because Main has already
			// checked that the spool folder exists.
			boolean success = outputDir.mkdir();
			if (!success) {
				pw.println("Cannot create output directory " + outputDir);
				throw new RuntimeException("Error creating output directory!");
			}
		}
		
		for (OpenfireUser user : users) {
			// user file must stay inside the output directory
			String filePath = outputDir.getAbsolutePath() + File.separator + user.getUsername() + ".xml";
			if (!this.isInsideDirectory(outputDir, new File(filePath))) {
				pw.println("\tskipping user with invalid username: " + user.getUsername());
				continue;
			}
			
			// create dom document for user
			Document dom = this.createJabberdUserDOM(user, domainName);
			
			// save the dom document to file
			this.serializeDOM(dom, filePath);
		}
	}

	/**
	 * Canonical paths resolve "." and ".." segments and symbolic links before comparing. The
	 * separator is appended so that a folder out does not count as containing out2/a.xml, whose
	 * path merely begins with the same letters.
	 */
	private boolean isInsideDirectory(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator)) {
				dirPath = dirPath + File.separator;
			}
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	private Document createJabberdUserDOM(OpenfireUser user, String domainName) {
		pw.println("\texporting user: " + user.getUsername() + "@" + domainName + " ...");
		
		// Each user gets a fresh document from the shared builder, so no nodes carry over between
		// users.
		Document dom = builder.newDocument();
		
		Element rootNode = dom.createElement(JabberdConstants.ROOT_NODE_NAME);
		dom.appendChild(rootNode);
		
		// password
		Element passwordNode = dom.createElement(JabberdConstants.PASSWORD_NODE_NAME);
		passwordNode.setAttribute(JabberdConstants.XMLNS_ATTRIBUTE_NAME, JabberdConstants.JABBER_IQ_AUTH_XMLNS_VALUE);
		passwordNode.setAttribute(JabberdConstants.XDBNS_ATTRIBUTE_NAME, JabberdConstants.JABBER_IQ_AUTH_XMLNS_VALUE);
		passwordNode.setTextContent(user.getPassword());
		
		rootNode.appendChild(passwordNode);
		
		// register authentication details
		Element regQueryEl = dom.createElement(JabberdConstants.QUERY_NODE_NAME);
		regQueryEl.setAttribute(JabberdConstants.XMLNS_ATTRIBUTE_NAME, JabberdConstants.JABBER_IQ_REGISTER_XMLNS_VALUE);
		regQueryEl.setAttribute(JabberdConstants.XDBNS_ATTRIBUTE_NAME, JabberdConstants.JABBER_IQ_REGISTER_XMLNS_VALUE);
		
		// username
		Element usernameNode = dom.createElement(JabberdConstants.USERNAME_NODE_NAME);
		usernameNode.setTextContent(user.getUsername());
		regQueryEl.appendChild(usernameNode);
		
		// password
		passwordNode = dom.createElement(JabberdConstants.PASSWORD_NODE_NAME);
		passwordNode.setAttribute(JabberdConstants.XMLNS_ATTRIBUTE_NAME, JabberdConstants.JABBER_IQ_AUTH_XMLNS_VALUE);
		passwordNode.setTextContent(user.getPassword());
		regQueryEl.appendChild(passwordNode);
		
		rootNode.appendChild(regQueryEl);
		
		// user roster
		Element rosterQueryEl = dom.createElement(JabberdConstants.QUERY_NODE_NAME);
		rosterQueryEl.setAttribute(JabberdConstants.XMLNS_ATTRIBUTE_NAME, JabberdConstants.JABBER_IQ_ROSTER_XMLNS_VALUE);
		rosterQueryEl.setAttribute(JabberdConstants.XDBNS_ATTRIBUTE_NAME, JabberdConstants.JABBER_IQ_ROSTER_XMLNS_VALUE);
		
		// roster items
		for (OpenfireUserRosterItem item : user.getRoster().getItems()) {
			Element itemNode = dom.createElement(JabberdConstants.ITEM_NODE_NAME);
			itemNode.setAttribute(JabberdConstants.JID_ATTRIBUTE_NAME, item.getJid());
			itemNode.setAttribute(JabberdConstants.NAME_ATTRIBUTE_NAME, item.getName());
			// convert openfire status to jabberd status
			String subscription = this.getSubscription(item.getAskstatus(), item.getRecvstatus(), item.getSubstatus());
			itemNode.setAttribute(JabberdConstants.SUBSCRIPTION_ATTRIBUTE_NAME, subscription);
			
			rosterQueryEl.appendChild(itemNode);
			
			// groups
			for (String group : item.getGroups()) {
				Element groupNode = dom.createElement(JabberdConstants.GROUP_NODE_NAME);
				groupNode.setTextContent(group);
				
				itemNode.appendChild(groupNode);				
			}
		}
		
		rootNode.appendChild(rosterQueryEl);
		
		return dom;
	}

	private void serializeDOM(Document dom, String filePath) {
		try {
			// The filePath string is handed to StreamResult as its system identifier; the output
			// uses the UTF-8 encoding and indentation set in initTransformer.
			Result result = new StreamResult(filePath);
			this.transformer.transform(new DOMSource(dom), result);
		} catch (TransformerException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Convert openfire subscription status to jabberd subscription status
	 * ("both", "from", "to" or empty when none applies).
	 */
	private String getSubscription(int askstatus, int recvstatus, int substatus) {
		// The result stays empty when no status applies; for example, substatus 0 with both other
		// values -1 returns "".
		String subscription = "";
		
		// The established substatus (3 both, 2 from, 1 to) comes first; else a pending recvstatus
		// gives "from", then a pending askstatus gives "to". Example: all -1 with substatus 1 gives "to".
		if (substatus == 3) {
			subscription = "both";
		} else if (substatus == 2) {
			subscription = "from";
		} else if (substatus == 1) {
			subscription = "to";
		}
		
		if (recvstatus != -1 && subscription == "") {
			subscription = "from";
		}
		
		// This check runs after the recvstatus check. So substatus 0 with recvstatus 1 and
		// askstatus 1 ends as "from"; askstatus gives "to" only when recvstatus is -1.
		if (askstatus != -1 && subscription == "") {
			subscription = "to";
		}
		
		return subscription;
	}
}
