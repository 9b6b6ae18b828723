/*
 * Holds one roster entry as plain mutable data: the contact jid, a display name, three integer
 * statuses and a set of group names, each stored by its setter and returned by its getter without
 * checks or conversion.
 */
package org.elralor.jabber.convertor;

import java.util.Set;

/**
 * One entry of a user's roster, with the openfire ask, receive and subscription statuses.
 */
public class OpenfireUserRosterItem {
	
	private String jid;
	private String name;
	private int askstatus;
	private int recvstatus;
	private int substatus;
	/**
	 * Stays null until setGroups is called, unlike the roster field of OpenfireUser, which starts
	 * as an empty roster.
	 */
	private Set<String> groups;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAskstatus() {
		return askstatus;
	}

	public void setAskstatus(int askstatus) {
		this.askstatus = askstatus;
	}

	public int getRecvstatus() {
		return recvstatus;
	}

	public void setRecvstatus(int recvstatus) {
		this.recvstatus = recvstatus;
	}

	public int getSubstatus() {
		return substatus;
	}

	public void setSubstatus(int substatus) {
		this.substatus = substatus;
	}

	public Set<String> getGroups() {
		return groups;
	}

	public void setGroups(Set<String> groups) {
		this.groups = groups;
	}
}
