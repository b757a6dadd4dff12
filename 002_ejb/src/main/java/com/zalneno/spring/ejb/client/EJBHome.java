/*
 * Remote home interface whose create call yields an EJBRemote session object.
 */
package com.zalneno.spring.ejb.client;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public interface EJBHome extends javax.ejb.EJBHome {
	public EJBRemote create() throws RemoteException, CreateException;
}
