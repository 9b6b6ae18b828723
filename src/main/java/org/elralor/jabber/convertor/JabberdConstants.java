/*
 * Holds the element, attribute and namespace names used to build one jabberd user spool document:
 * an xdb root holding a password element and query elements for the auth, register and roster
 * namespaces.
 */
package org.elralor.jabber.convertor;

public interface JabberdConstants {

	// jabberd user file xml document related fields
	public final static String ROOT_NODE_NAME = "xdb";
	public final static String PASSWORD_NODE_NAME = "password";
	public final static String QUERY_NODE_NAME = "query";
	public final static String USERNAME_NODE_NAME = "username";
	public final static String ITEM_NODE_NAME = "item";
	public final static String GROUP_NODE_NAME = "group";
	public final static String JID_ATTRIBUTE_NAME = "jid";
	public final static String NAME_ATTRIBUTE_NAME = "name";
	public final static String SUBSCRIPTION_ATTRIBUTE_NAME = "subscription";
	public final static String XMLNS_ATTRIBUTE_NAME = "xmlns";
	public final static String XDBNS_ATTRIBUTE_NAME = "xdbns";
	/**
	 * Each namespace value is written twice on its element, as both the xmlns and the xdbns
	 * attribute.
	 */
	public final static String JABBER_IQ_AUTH_XMLNS_VALUE = "jabber:iq:auth";
	public final static String JABBER_IQ_REGISTER_XMLNS_VALUE = "jabber:iq:register";
	public final static String JABBER_IQ_ROSTER_XMLNS_VALUE = "jabber:iq:roster";
	
}
