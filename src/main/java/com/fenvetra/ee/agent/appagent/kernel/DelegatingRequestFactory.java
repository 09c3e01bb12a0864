/*
 * Lets the rest of the agent hold one RequestFactory while the real one is plugged in later
 * through setDelegate. Each method reads the volatile delegate at call time and forwards its
 * arguments unchanged. When no delegate is set, or the delegate returns null, the methods follow
 * one of two rules. The string-based controller config, server, fetch, post, put and controller
 * methods, and the context-based controller config, server, fetch and post methods, return a
 * do-nothing Null object; the others return null, and addListener and onPiggyBackObject do
 * nothing.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.ServiceListener;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.RestConfigException;
import com.fenvetra.ee.rest.controller.request.BatchRequest;
import com.fenvetra.ee.rest.controller.request.ConfigRequest;
import com.fenvetra.ee.rest.controller.request.ConnectionRequest;
import com.fenvetra.ee.rest.controller.request.ControllerConfigRequest;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.FetchRequest;
import com.fenvetra.ee.rest.controller.request.NamedRequestImpl;
import com.fenvetra.ee.rest.controller.request.PostRequest;
import com.fenvetra.ee.rest.controller.request.PutRequest;
import com.fenvetra.ee.rest.controller.request.ReportRequest;
import com.fenvetra.ee.rest.controller.request.RequestBase;
import com.fenvetra.ee.rest.controller.request.ServerRequest;
import com.fenvetra.ee.rest.controller.request.StatusRequest;
import com.fenvetra.ee.rest.controller.request.UnsupportedRequest;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.rest.controller.request.TopSummaryStatsRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.util.List;

public	class	DelegatingRequestFactory implements com.fenvetra.ee.agent.appagent.kernel.spi.RequestFactory {
	   /**
	    * Volatile so that a delegate set on one thread is seen by request creation on other
	    * threads; it can be replaced, or set back to null, at any time.
	    */
	   private volatile  com.fenvetra.ee.agent.appagent.kernel.spi.RequestFactory delegate;

	   /**
	    * Takes effect on the next call of any method. This class keeps no reference to request
	    * objects built by an earlier delegate.
	    */
	   public void setDelegate(com.fenvetra.ee.agent.appagent.kernel.spi.RequestFactory delegate) {
	        this.delegate = delegate;
	    }

		public	ControllerConfigRequest		createControllerConfigRequest(String accountName, int accountAccessKey, String userAgent, 	AgentLogger	agentLogger) {
			ControllerConfigRequest requestImpl = null;
			// A null from the delegate is handled the same way as having no delegate, so this
			// method never returns null.
			if( this.delegate != null )   requestImpl = this.delegate.createControllerConfigRequest(accountName,accountAccessKey,userAgent,agentLogger);
		      if (requestImpl == null) requestImpl =  new	NullControllerConfigRequest(	);
	        return requestImpl;
		}

		/**
		 * Get a controller server request object
		 *
		 * @param accountName
		 *            account name
		 * @param accountAccessKey
		 *            account access key
		 * @param userAgent
		 *            user agent string
		 * @param agentLogger
		 *            logger
		 * @return a server request object
		 */
		public ServerRequest createServerRequest(final String accountName, final int accountAccessKey, final String userAgent, final AgentLogger agentLogger)
        {
			ServerRequest requestImpl = null;
			// Same fallback as above: the caller always gets a ServerRequest, either the
			// delegate's own or a NullServerRequest.
			if( this.delegate != null )   requestImpl = this.delegate.createServerRequest(accountName,accountAccessKey,userAgent,agentLogger);
		      if (requestImpl == null) requestImpl = new NullServerRequest();
        return requestImpl;
        }

		/**
		 * Get a controller fetch request object.
		 *
		 * @param accountName
		 *            account name
		 * @param accountAccessKey
		 *            account access key
		 * @param userAgent
		 *            user agent string
		 * @param agentLogger
		 *            logger
		 * @return a fetch request object
		 */
		public FetchRequest createFetchRequest(final String accountName, final int accountAccessKey, final String userAgent, final AgentLogger agentLogger)
        {
			FetchRequest requestImpl = null;
			// With no delegate, or a null result, the caller gets a NullFetchRequest instead of
			// null.
			if( this.delegate != null )   requestImpl = this.delegate.createFetchRequest(accountName,accountAccessKey,userAgent,agentLogger);
		      if (requestImpl == null) requestImpl = new NullFetchRequest();
        return requestImpl;
        }

        /**
         * The PostRequest fallback is NullDiagnosticsSink, whose getters return null, false or 0,
         * so a non-null result does not mean the data is usable.
         */
        public PostRequest createPostRequest(String str, int pd, String host, final AgentLogger agentLogger) {
			PostRequest diagnosticsSink = null;
			if( this.delegate != null )   diagnosticsSink = this.delegate.createPostRequest(str, pd, host, agentLogger);
		      if (diagnosticsSink == null) diagnosticsSink = new NullDiagnosticsSink();
            return diagnosticsSink;
        }

        public PutRequest	createPutRequest(String accountName, int accountAccessKey, String userAgent, AgentLogger	agentLogger) {
          PutRequest   requestImpl = null;
          if( this.delegate != null )   requestImpl = this.delegate.createPutRequest(accountName,accountAccessKey,userAgent,agentLogger);
            // Substitutes NullPutRequest. The ControllerContext overload of createPutRequest
            // returns null instead, so callers of the two overloads have to check different
            // things.
            if (requestImpl == null) requestImpl =  new NullPutRequest();
          return requestImpl;
        }

        public	ControllerRequest	createControllerRequest(String accountName, int accountAccessKey, String userAgent, AgentLogger	agentLogger) {
            ControllerRequest	requestImpl = null;
            if( this.delegate != null )   requestImpl = this.delegate.createControllerRequest(accountName,accountAccessKey,userAgent,agentLogger);
            // Falls back to NullControllerRequest, whereas the ControllerContext overload returns
            // null when there is no delegate.
            if (requestImpl == null) requestImpl =  new NullControllerRequest();
	        return	requestImpl;
        }

        public	ReportRequest	createReportRequest(String accountName, int accountAccessKey, String userAgent, AgentLogger	agentLogger) {
            ReportRequest reportRequest = null;
            // No Null fallback here: the result is null when no delegate is set or when the
            // delegate returns null. The same applies to createConfigRequest and
            // createStatusRequest below.
            if(this.delegate != null) {
            	reportRequest = this.delegate.createReportRequest(accountName, accountAccessKey, userAgent, agentLogger);
            }
        	return reportRequest;
        }

        public	ConfigRequest		createConfigRequest(String accountName, int accountAccessKey, 	AgentLogger	agentLogger) {
           ConfigRequest configRequest = null;
           if(this.delegate != null) {
        	   configRequest = this.delegate.createConfigRequest(accountName, accountAccessKey, agentLogger);
           }
        	return configRequest;
        }

        public	StatusRequest		createStatusRequest(String accountName, int accountAccessKey, String userAgent, AgentLogger	agentLogger) {
            StatusRequest statusRequest = null;
            if(this.delegate != null) {
            	statusRequest = this.delegate.createStatusRequest(accountName, accountAccessKey, userAgent, agentLogger);
            }
        	return statusRequest;
        }

        /**
         * Any RestConfigException thrown by the delegate propagates. The fallback is built from
         * the same context: with no delegate, the caller gets new NullControllerConfigRequest(cc).
         */
        public ControllerConfigRequest createControllerConfigRequest(final ControllerContext cc, final AgentLogger agentLogger)
        throws RestConfigException
        {
            ControllerConfigRequest requestImpl = null;
            if( this.delegate != null )  requestImpl = this.delegate.createControllerConfigRequest( cc, agentLogger);
		      if (requestImpl == null) requestImpl = new NullControllerConfigRequest( cc );
        return requestImpl;
        }

        public ServerRequest createServerRequest(final String userAgent, final AgentLogger agentLogger)
        throws RestConfigException
        {
        	ServerRequest requestImpl = null;
    	             // Like the string-based overload, this substitutes NullServerRequest when the
    	             // delegate is missing or returns null.
    	             if( this.delegate != null )   requestImpl = this.delegate.createServerRequest( userAgent, agentLogger);
    		      if (requestImpl == null) requestImpl = new NullServerRequest();
        return requestImpl;
        }

        public FetchRequest createFetchRequest(final ControllerContext cc, final AgentLogger agentLogger)
        throws RestConfigException
        {
        	FetchRequest requestImpl = null;
          if( this.delegate != null )   requestImpl = this.delegate.createFetchRequest( cc, agentLogger);
		      // Matches the string-based createFetchRequest, so both fetch overloads always return
		      // a non-null object.
		      if (requestImpl == null) requestImpl = new NullFetchRequest();
        return requestImpl;
        }

        public PostRequest createPostRequest(final ControllerContext cc, final AgentLogger agentLogger)
        throws RestConfigException
        {
			PostRequest diagnosticsSink = null;
	    if( this.delegate != null )   diagnosticsSink = this.delegate.createPostRequest( cc, agentLogger);
		      // Same fallback as the string-based createPostRequest, so both post overloads return
		      // NullDiagnosticsSink when nothing else is available.
		      if (diagnosticsSink == null) diagnosticsSink = new NullDiagnosticsSink();
	            return diagnosticsSink;
        }

         public PutRequest createPutRequest(final ControllerContext cc, final AgentLogger agentLogger)
        throws RestConfigException
        {
             // Returns null when there is no delegate, unlike the string-based createPutRequest,
             // which substitutes NullPutRequest.
             if( this.delegate != null )  return this.delegate.createPutRequest( cc, agentLogger);
        return null;
        }

         public ControllerRequest createControllerRequest(final ControllerContext cc, final AgentLogger agentLogger)
        throws RestConfigException
        {
             // Returns null when there is no delegate, unlike the string-based
             // createControllerRequest.
             if( this.delegate != null )  return this.delegate.createControllerRequest( cc, agentLogger);
        return null;
        }


         public ReportRequest createReportRequest(final ControllerContext cc, final AgentLogger agentLogger)
        throws RestConfigException
        {
             if( this.delegate != null )  return this.delegate.createReportRequest( cc, agentLogger);
        return null;
        }


         public ConfigRequest createConfigRequest(final ControllerContext cc, final AgentLogger agentLogger)
        throws RestConfigException
        {
             if( this.delegate != null )  return this.delegate.createConfigRequest( cc, agentLogger);
        return null;
        }

         public StatusRequest createStatusRequest(final ControllerContext cc, final AgentLogger agentLogger)
        throws RestConfigException
        {
             if( this.delegate != null )  return this.delegate.createStatusRequest( cc, agentLogger);
        return null;
        }

         /**
          * configParams is handed on as is; with no delegate the method returns null and the list
          * is never read.
          */
         public BatchRequest createBatchRequest(String accountName, int accountAccessKey, String userAgent, AgentLogger logger, List<NameValuePair> configParams) {
             if(this.delegate != null) {
            	 return this.delegate.createBatchRequest(accountName, accountAccessKey, userAgent, logger, configParams);
             }
        	return null;
         }

         /**
          * No Null ConnectionRequest exists here, so without a delegate the caller must handle
          * null. The same holds for the ControllerContext overload below.
          */
         public ConnectionRequest createConnectionRequest(AgentLogger agentLogger, final String userAgent, final int delay, String proxyURL) {
        	 if( this.delegate != null )  return  this.delegate.createConnectionRequest( agentLogger, userAgent, delay, proxyURL );
        	return null ;
         }


        public ConnectionRequest createConnectionRequest( ControllerContext cc, AgentLogger agentLogger ) throws RestConfigException {
			if( this.delegate != null )  return  this.delegate.createConnectionRequest(cc, agentLogger);
       	return null ;
		}

		/**
		 * Without a delegate the listener is dropped, not queued, so a listener added before
		 * setDelegate is never registered with the delegate set later.
		 */
		public void addListener(ServiceListener listener) {
			if (delegate != null)
			{
				delegate.addListener(listener);
			}
		}


		public RequestBase createBaseRequest(String accountName, int accountAccessKey,
				String byteCode, AgentLogger agentLogger) {
			// Returns null when there is no delegate; the ControllerContext overload below follows
			// the same rule.
			if ( delegate != null )
				return delegate.createBaseRequest(accountName, accountAccessKey, byteCode, agentLogger);
			return null;
		}


		public RequestBase createBaseRequest(ControllerContext cc,
				AgentLogger agentLogger) {
			if ( delegate != null )
				return delegate.createBaseRequest(cc, agentLogger);
			return null;
		}


		public UnsupportedRequest createUnsupportedRequest(String accountName, int accountAccessKey,
				String userAgent, AgentLogger agentLogger) {
			// Both createUnsupportedRequest overloads return null when there is no delegate.
			if (delegate != null)
				return delegate.createUnsupportedRequest(accountName, accountAccessKey, userAgent, agentLogger);

			return null;
		}


		public UnsupportedRequest createUnsupportedRequest(ControllerContext cc,
				AgentLogger agentLogger) {
			if (delegate != null)
				return delegate.createUnsupportedRequest(cc, agentLogger);

			return null;
		}


		public NamedRequestImpl createNamedRequest(String accountName, int accountAccessKey,
				String userAgent, String requestName, AgentLogger agentLogger) {
			// requestName is passed through untouched; the result is null when there is no
			// delegate.
			if (delegate != null)
				return delegate.createNamedRequest(accountName, accountAccessKey, userAgent, requestName, agentLogger);

			return null;
		}



         /**
          * Overloads createConfigRequest by taking a machine id as well and returning a
          * ConfigRequest2. Java picks between the two by argument count; this one returns null
          * when there is no delegate.
          */
         public ConfigRequest2 createConfigRequest(String host, int port, String machineId, AgentLogger agentLogger) {
             if (this.delegate != null) {
                 return this.delegate.createConfigRequest(host, port, machineId, agentLogger);
             }
             return null;
         }

         /**
          * RestConfigException from the delegate propagates; the result is null when no delegate
          * is set.
          */
         public ConfigRequest2 parseConfigResponse(ControllerContext cc, AgentLogger agentLogger) throws RestConfigException {
             if (this.delegate != null) {
                 return this.delegate.parseConfigResponse(cc, agentLogger);
             }
             return null;
         }

         /**
          * Five-argument overload of createStatusRequest, chosen by the extra nodeId; it follows
          * the same null rule as the other status methods.
          */
         public StatusRequest createStatusRequest(String host, int port, String machineId, String nodeId, AgentLogger agentLogger) {
             if (this.delegate != null) {
                 return this.delegate.createStatusRequest(host, port, machineId, nodeId, agentLogger);
             }
             return null;
         }

         public TopSummaryStatsRequest createTopSummaryStatsRequest(AgentLogger agentLogger, String host, int port, String machineId) {
             if (this.delegate != null) {
                 return this.delegate.createTopSummaryStatsRequest(agentLogger, host, port, machineId);
             }
             return null;
         }

         /**
          * Exceptions from the delegate propagate, as in parseConfigResponse; the result is null
          * when no delegate is set.
          */
         public TopSummaryStatsRequest readTopSummaryStatsResponse(ControllerContext cc, AgentLogger agentLogger) throws RestConfigException {
             if (this.delegate != null) {
                 return this.delegate.readTopSummaryStatsResponse(cc, agentLogger);
             }
             return null;
         }

         /**
          * Without a delegate the piggy-back object is discarded and not kept for a later
          * delegate.
          */
         public void onPiggyBackObject(ResponsePiggyBackObject piggyBackObject) {
             if (this.delegate != null) {
                 this.delegate.onPiggyBackObject(piggyBackObject);
             }
         }

}
