/*
 * Holds one remembered login: account, password, auto-login token and user type.
 */
package com.elsavia.moduel.login;

/**
 * sdk帐号结构
 * 
 */
public class SavedAccount {
	public String account;
	public String password;
	public String autoToken;
	public int userType;

	public SavedAccount() {

	}
}
