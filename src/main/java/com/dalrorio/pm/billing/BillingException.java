/*
 * Checked exception for billing failures, with or without a detail message.
 */
package com.dalrorio.pm.billing;

public class BillingException extends Exception{

	public BillingException(){
		super();
	}

	public BillingException(String detailMessage){
		super(detailMessage);
	}

}
