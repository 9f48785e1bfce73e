/*
 * Holds the account's name, address, phone and email as plain strings, each read and replaced
 * through its own getter and setter, with no checks or shared state.
 */
package com.ixnonix.app.types;

/**
 * The account's details, as the account info reply gives them.
 */
public class EditAccount {

	/**
	 * Every field starts as an empty string, so a getter returns "" rather than null for any
	 * detail never set; a setter stores what it is given, null included, without trimming or
	 * validating.
	 */
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String address = "";
	private String zipcode = "";
	private String city = "";
	private String state = "";
	private String country = "";
	private String phone = "";

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
