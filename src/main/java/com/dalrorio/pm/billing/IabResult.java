package com.dalrorio.pm.billing;

/**
 * Outcome of a billing operation: the store's response code (0 is success) and a message.
 */
public class IabResult {
	int response;
	String message;

	public IabResult(int response, String message) {
		this.response = response;
		// Without a message, the response code is described instead.
		this.message = message == null || message.length() == 0 ? describe(response) : message;
	}

	static String describe(int code) {
		switch (code) {
		case 0: return "OK";
		case 1: return "User canceled";
		case 3: return "Billing unavailable";
		case 4: return "Item unavailable";
		case 5: return "Developer error";
		case 6: return "Error";
		case 7: return "Item already owned";
		default: return "Unknown";
		}
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
