/*
 * Server side of the remote call. A session bean whose invoke finds the named service in the
 * shared LocalContext, looks up the public method matching the given name and parameter types on
 * the service's runtime class, and calls it with the arguments. The SessionBean lifecycle methods
 * and the EJBObject methods have no behavior here.
 */
package com.zalneno.spring.ejb.server;

import com.zalneno.spring.ejb.LocalContext;
import com.zalneno.spring.ejb.client.EJBRemote;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class EJBSessionBean implements SessionBean,EJBRemote {
	
	private static final long serialVersionUID = 1L;

	public Object invoke(String serviceName, String methodName,
			Object[] params, Class[] clazzes) throws Exception {
		if(serviceName == null || serviceName.equals(""))
			throw new IllegalArgumentException("服务名称为空，不能获取服务");
		if(methodName == null || methodName.equals(""))
			throw new IllegalArgumentException("方法名称为空，不能获取服务");
		
		Object service = LocalContext.getInstance().getBean(serviceName);
		if(service == null){
			throw new RuntimeException(serviceName + "服务不存在");
		}
			
		Class clazz = service.getClass();
		
		try {
			// getMethod matches parameter types exactly, so clazzes must be the declared types
			// rather than the arguments' runtime types. A mismatch throws NoSuchMethodException,
			// which is handled by the catch below.
			Method method = clazz.getMethod(methodName,clazzes);
			return method.invoke(service, params);
		} catch (Exception e) {
			System.out.println("服务调用异常:" + e.getMessage());
			System.out.println("异常serviceName: "+serviceName);
			System.out.println("异常methodName: "+methodName);
			StringBuffer sb = new StringBuffer();
			if(params != null){
				for(int i=0;i<params.length;i++){
					if(params[i] != null)
						sb.append(params[i].toString()).append(", ");
				}
			}
			System.out.println("异常params: "+sb.toString());
			System.out.println("异常StackTrace:");
			e.printStackTrace();
			
			// When the target method throws, Method.invoke wraps the error in
			// InvocationTargetException, so its cause is rethrown to give the caller the service's
			// own exception. A cause that is not an Exception, or a missing cause, becomes a plain
			// Exception that carries only the message.
			if(e.getCause() != null && e.getCause() instanceof Exception) {
				throw (Exception)e.getCause();
			}
			else {
				throw new Exception(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			}
		}
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbActivate() throws EJBException, RemoteException {
		
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		
	}

	public void ejbRemove() throws EJBException, RemoteException {
		
	}

	public void setSessionContext(SessionContext sessionContext)
			throws EJBException, RemoteException {
		
		
	}

	public EJBHome getEJBHome() throws RemoteException {
		return null;
	}

	public Handle getHandle() throws RemoteException {
		return null;
	}

	public Object getPrimaryKey() throws RemoteException {
		return null;
	}

	public boolean isIdentical(EJBObject identical) throws RemoteException {
		return false;
	}

	public void remove() throws RemoteException, RemoveException {
		
	}
	
}
