/*
 * Registers three interceptor bindings with the bytecode-instrumentation engine, one each for a
 * servlet, a filter and a JAX-RS target. Each binding pairs a class name and an EQUALS string
 * match with an interceptor class. The constructor creates the registrar, registers the servlet
 * call type with the snapshot context and binds two interceptor classes in the boot registry.
 * install must be called afterwards to add the matchers between the engine's start and finish
 * calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InterceptorBindings {
	private static final Logger logger;
	public static final String servletRegistrationName;
	public static final String servletClassName;
	public static final String filterClassName;
	public static final String servletMatchValue;
	public static final String filterMatchValue;
	public static final String jaxrsClassName;
	public static final String jaxrsMatchValue;

	private final PojoInterceptorRegistrar bciEngine;
	private final static String[] lookupStrings;
	
	public InterceptorBindings(InstrumentationContext instrCtx,
								 SnapshotContext snapshotCtx) {
		// The registrar writes to this class's logger, so engine messages and the install failure
		// message go to the same log.
		this.bciEngine = new PojoInterceptorRegistrar(logger, 
				instrCtx);
		snapshotCtx.registerCallType(InterceptorBindings.servletRegistrationName, 
				CallType.SERVLET, lookupStrings[0]);
		// Each class is bound under its own fully qualified name; the third interceptor class is
		// bound later, in registerJaxrsMatcher.
		InterceptorClassRegistryBoot.bindClass(DefaultWebServiceExitPoint.class.getName(), 
				DefaultWebServiceExitPoint.class);
		InterceptorClassRegistryBoot.bindClass(WebServiceEntryInterceptor.class.getName(), 
				WebServiceEntryInterceptor.class);
	}
	
	public void install() {
		try
		{
			bciEngine.start();
			registerServletMatcher();
			registerFilterMatcher();
			registerJaxrsMatcher();
			// finish is reached only if start and all three registrations complete without a
			// BciEngineException2.
			bciEngine.finish();
		}
		catch (BciEngineException2 e)
		{
			// The exception logs itself with this class's simple name plus a suffix, and the
			// remaining steps, including finish, are skipped.
			e.log(logger, this.getClass().getSimpleName() + lookupStrings[1]);
		}
	}


	private void registerJaxrsMatcher()
	{
		// This class is bound only when install runs, unlike the other two, which the constructor
		// binds.
		InterceptorClassRegistryBoot.bindClass(
					AxisHttpCorrelationInterceptor.class.getName(),
					AxisHttpCorrelationInterceptor.class);
		
		MethodMatcher jaxrsMethodMatcher = new MethodMatcher(InterceptorBindings.jaxrsClassName, 
		        new StringMatch(StringMatchType.EQUALS, InterceptorBindings.jaxrsMatchValue));

		InterceptorBinding jaxrsInterceptorBinding = new InterceptorBinding(jaxrsMethodMatcher, 
																AxisHttpCorrelationInterceptor.class);

		bciEngine.addBinding(jaxrsInterceptorBinding);
		
	}

	private void registerFilterMatcher()
	{
		MethodMatcher filterMethodMatcher = new MethodMatcher(InterceptorBindings.filterClassName, 
		        new StringMatch(StringMatchType.EQUALS, InterceptorBindings.filterMatchValue));

		InterceptorBinding filterInterceptorBinding = new InterceptorBinding(filterMethodMatcher, 
																WebServiceEntryInterceptor.class);

		bciEngine.addBinding(filterInterceptorBinding);
	}

	private void registerServletMatcher() {
		
		// Servlet matches go to DefaultWebServiceExitPoint, while filter matches go to
		// WebServiceEntryInterceptor.
		MethodMatcher servletMethodMatcher = new MethodMatcher(InterceptorBindings.servletClassName, 
		        new StringMatch(StringMatchType.EQUALS, InterceptorBindings.servletMatchValue));

		InterceptorBinding servletInterceptorBinding = new InterceptorBinding(servletMethodMatcher, 
																DefaultWebServiceExitPoint.class);

		
		bciEngine.addBinding(servletInterceptorBinding);
		
	}
	
    static {
       servletClassName = "".intern();

    	jaxrsClassName = "".intern();

    	jaxrsMatchValue = "".intern();

    	servletRegistrationName = "".intern();

    	filterMatchValue = "".intern();

    	filterClassName = "".intern();

    	servletMatchValue = "".intern();

        logger = Logger.getLogger("".intern());
    	
		// [0] labels the servlet call type in the constructor, and [1] is appended to the class
		// name in the install failure log.
		lookupStrings = new String[2];
    	lookupStrings[0]= "".intern();

    	lookupStrings[1] = "".intern();

    }
}
