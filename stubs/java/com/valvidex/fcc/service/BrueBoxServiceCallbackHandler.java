// Stand-in for the recycler's generated SOAP client (async callback base); see BrueBoxServiceStub.
package com.valvidex.fcc.service;

public abstract class BrueBoxServiceCallbackHandler {

	public void receiveResultchangeOperation(BrueBoxServiceStub.ChangeResponse result) {
	}

	public void receiveErrorchangeOperation(Exception e) {
	}
}
