/*
 * Intercepts calls on Spring beans as SPRING_BEAN transaction entry points, reusing the registry
 * id of the annotated-controller interceptor. buildRequestInfo asks the interception context's
 * SpringBeanHandler component to build the transaction context. onTransactionStarted casts that
 * context back to reach the invoked bean, stores the current request's URL as a transaction
 * attribute when a request and a transaction exist, and registers the bean's class with the call
 * registry under beanPrefix plus the bean name when a name is found.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class PageCacheInterceptor extends BaseTransactionInterceptor {

   public static final String beanPrefix = "";
   private static final int interceptorId;
   private static final String name;
   private static final String description;
   private static final String attributeKey;

   static {
      description = "";
      name = "";
      attributeKey = "";
      // Reuses the ordinal of AnnotatedControllerInterceptor, so getInterceptorId returns that
      // entry's id rather than one of its own.
      int ordinal = FastInterceptorClassRegistry.Id.AnnotatedControllerInterceptor.ordinal();
      interceptorId = ordinal;
   }

   @Override
   public int getInterceptorId() {
      return interceptorId;
   }

   @Override
   protected TransactionContext3 buildRequestInfo(InterceptionContext interceptionContext, Object invokedObject, String className, String methodName, Object[] args, int paramIndex) {
      return ((SpringBeanHandler)interceptionContext.getComponent(SpringBeanHandler.class))
    	 .createTransactionContext(invokedObject, className, methodName, args);
   }

   @Override
   public TransactionEntryPointType getEntryPointType() {
      return TransactionEntryPointType.SPRING_BEAN;
   }
   
   @Override
   protected void onTransactionStarted( InterceptionContext interceptionContext, String url, TransactionContext3 transactionContext) {
	   boolean flag = SpringBeanHandler.toggle;
	   
	   // The cast expects the context to be a SpringBeanHandler; any other TransactionContext3
	   // would throw ClassCastException here, before anything is recorded.
	   Object bean = ((SpringBeanHandler)transactionContext).getInvocation().getInvokedObject();
	   
	   ThreadContext thread = interceptionContext.getThreadContext();
	   // The URL attribute is written only when the thread context, its request and the
	   // transaction are all non-null; otherwise this step is skipped without error.
	   if (thread != null) {
		   Object request = thread.getRequest();
		   
		   if (request != null && interceptionContext.getTransaction() != null) {
			  String testUrl = ReflectiveRequestAccessor.getInstance().getUrl(request);
			  interceptionContext.getTransaction().getAttributes().put(PageCacheInterceptor.attributeKey, testUrl);
		   }
	   }
	   
	   
		   // The lookup uses the bean's runtime class name; when it returns null, no call
		   // registration is made.
		   String beanName = SpringBeanResolveInterceptor.lookupBeanName(bean.getClass().getName());
		   if (beanName != null) {
			   ComponentIdentity.getTransactionMonitor().getCallRegistry().register(
					   bean.getClass().getName(),
					   CallType.SPRING_BEAN,
					   PageCacheInterceptor.beanPrefix + beanName);
		   }
	   
	   if (AFastMethodInterceptor.toggle) {
		   SpringBeanHandler.toggle = !flag;
	   }
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDescription() {
      return description;
   }
}
