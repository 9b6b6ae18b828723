/*
 * Holds one user's roster items as a set, starting empty so getItems on a fresh roster returns an
 * empty set rather than null.
 */
package org.elralor.jabber.convertor;

import java.util.HashSet;
import java.util.Set;

public class OpenfireUserRoster {
	
	public final static String ROSTER_NODE_NAME = "Roster";
	
	private Set<OpenfireUserRosterItem> items = new HashSet<OpenfireUserRosterItem>();

	public Set<OpenfireUserRosterItem> getItems() {
		return items;
	}

	public void setItems(Set<OpenfireUserRosterItem> items) {
		this.items = items;
	}
}
