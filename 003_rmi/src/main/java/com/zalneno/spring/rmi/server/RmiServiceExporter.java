/*
 * Exports a single RmiServiceImpl under the shared binding name and hands it the configured list
 * of bean names that clients may request.
 */
package com.zalneno.spring.rmi.server;

import com.zalneno.spring.rmi.Constants;

import java.rmi.RemoteException;
import java.util.List;

public class RmiServiceExporter extends org.springframework.remoting.rmi.RmiServiceExporter {

	private List serviceList;

	@Override
	public void afterPropertiesSet() throws RemoteException {
		this.setServiceName(Constants.PROXY_SERVICE_NAME);
		this.setServiceInterface(RmiService.class);

		RmiServiceImpl rmiService = new RmiServiceImpl();
		// Without a serviceList the impl keeps none, so every lookup returns null.
		if (serviceList != null) {
			rmiService.setServiceList(serviceList);
		}

		this.setService(rmiService);
		super.afterPropertiesSet();
	}

	public List getServiceList() {
		return serviceList;
	}

	public void setServiceList(List serviceList) {
		this.serviceList = serviceList;
	}
}
