package org.elralor.jabber.convertor;

/**
 * One user read from the openfire export. The roster starts empty rather than null, so a user
 * without a Roster element is still written, with an empty roster query.
 */
public class OpenfireUser {
	
	private String username;
	private String password;
	private String email;
	private String creationDate;
	private String modifiedDate;
	private String name;
	private OpenfireUserRoster roster = new OpenfireUserRoster();

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public OpenfireUserRoster getRoster() {
		return roster;
	}

	public void setRoster(OpenfireUserRoster roster) {
		this.roster = roster;
	}
}
