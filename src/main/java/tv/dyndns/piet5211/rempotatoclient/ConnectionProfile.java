/*
 * Holds the settings of one server connection: profile name, host, port, an optional login and
 * whether this profile is the selected one. A profile is filled in one of three ways: from
 * built-in defaults, from explicit values through configure (which sets the id to -1), or from the
 * current row of a database Cursor. The setters for profile, host, user and pass turn null into an
 * empty string, so their getters return non-null values whichever way the profile was filled.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.database.Cursor;

import java.io.Serializable;

public class ConnectionProfile implements Serializable {
	private String host;
	private String profile;
	private String port;
	private boolean loginEnabled;
	private String user;
	private String pass;
	private boolean selected;
	/**
	 * Row id taken from the _id column; it is -1 after the no-argument constructor or configure.
	 */
	private int id;

	public ConnectionProfile() {
		setId(-1);
		setProfile("");
		setHost("192.168.1.122");
		setPort("9080");
		setLoginEnabled(false);
		setUser("rowan");
		setPass("changeme");
		setSelected(false);
	}

	public ConnectionProfile(String profile, String host, String port, boolean loginEnabled, String user, String pass, boolean selected) {
		configure(profile, host, port, loginEnabled, user, pass, selected);
	}
	
	public ConnectionProfile(Cursor cursor) {
		loadFromCursor(cursor);
	}

	public String getProfile() {
		return profile;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Sets every field through its setter, so the null and scheme rules of the setters apply here
	 * too.
	 */
	public void update(int id, String profile, String host, String port, boolean loginEnabled, String user, String pass,
			boolean selected) {
		setId(id);
		setProfile(profile);
		setHost(host);
		setPort(port);
		setLoginEnabled(loginEnabled);
		setUser(user);
		setPass(pass);
		setSelected(selected);
	}
	
	/**
	 * Reads the cursor's current row, so the caller must have moved the cursor onto one. Columns
	 * are looked up by name, so their order does not matter. The login and selected columns hold
	 * integers, and only 1 counts as true, so both 0 and 2 give false.
	 */
	public void loadFromCursor(Cursor cursor) {
		setProfile(cursor.getString(cursor.getColumnIndex("profile")));
		setHost(cursor.getString(cursor.getColumnIndex("host")));
		setUser(cursor.getString(cursor.getColumnIndex("user")));
		setPass(cursor.getString(cursor.getColumnIndex("pass")));
		setId(cursor.getInt(cursor.getColumnIndex("_id")));
		setPort(cursor.getString(cursor.getColumnIndex("port")));
		if (cursor.getInt(cursor.getColumnIndex("login"))==1) {
			setLoginEnabled(true);
		} else {
			setLoginEnabled(false);
		}
		if (cursor.getInt(cursor.getColumnIndex("selected"))==1) {
			setSelected(true);
		} else {
			setSelected(false);
		}
	}

	public void setProfile(String profile) {
		this.profile = (profile == null) ? "" : profile;
	}

	public void configure(String profile, String host, String port, boolean loginEnabled, String user, String pass,
			boolean selected) {
		update(-1, profile, host, port, loginEnabled, user, pass, selected);
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = (host == null) ? "" : host;
		this.host = this.host.replace("http://", "");
		this.host = this.host.replace("https://", "");
	}

	public void setLoginEnabled(boolean loginEnabled) {
		this.loginEnabled = loginEnabled;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = (user == null) ? "" : user;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = (pass == null) ? "" : pass;
	}

	/**
	 * Unlike the other string setters, this one stores port as given, so it can be null.
	 */
	public void setPort(String port) {
		this.port = port;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isLoginEnabled() {
		return loginEnabled;
	}

	public int getId() {
		return id;
	}

	public String getPort() {
		return port;
	}

}
