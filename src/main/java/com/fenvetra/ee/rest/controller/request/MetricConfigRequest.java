/*
 * Models a controller REST request that carries metric configuration as XML, storing metric
 * definitions and names as child nodes and settings such as timestamp, count and enabled as
 * attributes inherited from AbstractControllerRequest. An instance is filled either from a servlet
 * request body, parsed by SAX through MetricXmlHandler, or from an XML string passed to load, and
 * is written through addChild and setAttribute before being serialized. writeMetricIdentifiers and
 * getMetricIdentifiers use the same node name and attribute keys, so identifiers survive a
 * write-then-read round trip. All element and attribute keys come from the static stringTable, so
 * its index order must not change.
 */
package com.fenvetra.ee.rest.controller.request;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.javax.xml.parsers.SAXParser;
import com.appdynamics.org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.rest.RESTArgumentType;
import com.fenvetra.ee.rest.RestConfigException;
import com.fenvetra.ee.rest.RestRequestException;
import com.fenvetra.ee.rest.RestXmlNode;
import com.fenvetra.ee.util.StreamUtils;
import com.fenvetra.ee.util.JulLoggerAdapter;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;
import com.fenvetra.ee.util.string.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class MetricConfigRequest extends AbstractControllerRequest implements RequestMetricSource, MetricConfigurable
{

    @Override
    protected void parseRequest( HttpServletRequest request ) throws RestRequestException
    {

        // Multipart bodies are refused before the stream is touched, since only a raw XML body can
        // be handed to the SAX parser.
        if ( ServletFileUpload.isMultipartContent( request ) )
        {
            throw new RestRequestException( stringTable[ 24 ] );
        }
        SAXParser parser = null;
        InputStream is = null;
        try
        {
            is = request.getInputStream();
            // With debug on, the whole body is read to log it; that consumes the servlet stream,
            // so the bytes are rewrapped in a ByteArrayInputStream for the parser to read from the
            // start.
            if ( logger.isDebugEnabled() )
            {
                byte[] payload = StreamUtils.readBytes( is );
                logger.debug( stringTable[ 28 ] + request.getRequestURI() + stringTable[ 25 ] + new String( payload ) );
                is = new ByteArrayInputStream( payload );
            }
        } catch ( IOException e )
        {
            logger.warn( stringTable[ 29 ], e );
            throw new RestRequestException( e );
        }
        try
        {
            parser = XmlUtils.newSaxParser();
            // MetricXmlHandler gets this request, so parsing fills this object rather than
            // returning a new one.
            parser.parse( is, new MetricXmlHandler( this ) );
        } catch ( SAXException e )
        {
            logger.warn( stringTable[ 27 ], e );
            throw new RestRequestException( e );
        } catch ( IOException e )
        {
            logger.warn( stringTable[ 29 ], e );

            throw new RestRequestException( e );
        } catch ( Exception e )
        {
            logger.warn( stringTable[ 26 ], e );
            throw new RestRequestException( e );

        } finally
        {
            // parser stays null if newSaxParser failed, so reset runs only on a parser that was
            // created; reset returns it to its initial state after a failed or finished parse.
            if ( parser != null )
            {
                parser.reset();
            }
        }
    }

    public long getTimestamp()
    {
        String v = getAttribute( stringTable[ 3 ] );
        // A missing attribute reads as 0; a present but non-numeric value makes Long.parseLong
        // throw NumberFormatException.
        if ( v == null )
        {
            return 0L;
        } else
        {
            return Long.parseLong( v );
        }
    }

    public void setTimestamp( String timeStamp )
    {
        setAttribute( stringTable[ 3 ], timeStamp );
    }

    public MetricConfigRequest( AgentLogger logger )
    {

        super( logger );
    }

    public MetricConfigRequest( String xmlString, AgentLogger logger ) throws RestConfigException
    {
        super( logger );
        try
        {
            // The string is parsed into a document and loaded; each of the three parse failures is
            // logged together with the raw XML and rethrown as RestConfigException.
            load( XmlUtils.parseString( xmlString ) );
        } catch ( SAXException e )
        {
            logger.error( stringTable[ 6 ] + xmlString + "\n", e );
            throw new RestConfigException( e );
        } catch ( IOException e )
        {
            logger.error( stringTable[ 8 ] + xmlString + "\n", e );
            throw new RestConfigException( e );
        } catch ( ParserConfigurationException e )
        {
            logger.error( stringTable[ 7 ] + xmlString + "\n", e );
            throw new RestConfigException( e );
        }
        // Registers the same two keys writeMap puts on each child, stringTable[2] for the key and
        // stringTable[0] for the value.
        setKeyValueAttributes( stringTable[ 2 ], stringTable[ 0 ] );
    }

    public MetricConfigRequest( AgentLogger logger, String name, int uniqueValue, String path )
    {
        super( name, uniqueValue, path, logger );
        // Appends the shared static pathSuffix to the path set by the superclass constructor.
        requestPath = requestPath + "" + pathSuffix;
    }


    public MetricConfigRequest( HttpServletRequest request, AgentLogger logger ) throws RestRequestException
    {
        super( request, logger );
    }


    public void putMetrics( List<RawMetricIdentifier> metricsNames, AgentType configuredAgentType )
    {
        // The agent type is stored by enum name; a null type throws NullPointerException before
        // any metric is written.
        setAttribute( stringTable[ 14 ], configuredAgentType.name() );
        writeMetricIdentifiers( metricsNames );
    }

    public List<RawMetricIdentifier> getMetricIdentifiers()
    {
        int i = AbstractControllerRequest.controlFlag;
        List<RawMetricIdentifier> rms = new ArrayList<RawMetricIdentifier>();
        for ( RestXmlNode child : getChildren() )
        {
            // Children with other names, such as those from writeNames, are skipped.
            if ( child.getName().equals( xmlNodeMetric ) )
            {
                Map<String, String> attrbutes = child.getAttributes();
                RawMetricIdentifier raw = new RawMetricIdentifier();
                raw.setName( attrbutes.get( xmlAttributeName ) );
                // Enum.valueOf throws IllegalArgumentException for an unknown value and
                // NullPointerException when the attribute is absent, so every metric child needs
                // the time rollup, cluster rollup and hole attributes.
                raw.setTimeRollupType( MetricTimeRollupType.valueOf( attrbutes.get( stringTable[ 13 ] ) ) );
                // Names with this suffix are forced to AVERAGE; the stored time rollup is still
                // parsed first, so it must be valid anyway.
                if ( raw.getName().endsWith( stringTable[ 10 ] ) )
                    raw.setTimeRollupType( MetricTimeRollupType.AVERAGE );
                raw.setClusterRollupType( MetricClusterRollupType.valueOf( attrbutes.get( stringTable[ 9 ] ) ) );
                raw.setHoleType( MetricHoleHandlingType.valueOf( attrbutes.get( stringTable[ 11 ] ) ) );
                String liteAlertConfigId = attrbutes.get( stringTable[ 12 ] );
                if ( liteAlertConfigId != null )
                {
                    raw.setLiteAlertConfigId( liteAlertConfigId );
                }
                rms.add( raw );

            }
            // A nonzero controlFlag ends the loop after the first child, so at most one identifier
            // is returned.
            if ( i != 0 ) break;
        }

        return rms;
    }

    public void writeMetricIdentifiers( List<RawMetricIdentifier> metricsNames )
    {
        int i = AbstractControllerRequest.controlFlag;
        for ( RawMetricIdentifier raw : metricsNames )
        {
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put( xmlAttributeName, raw.getName() );
            attributes.put( stringTable[ 13 ], raw.getTimeRollupType().toString() );
            attributes.put( stringTable[ 9 ], raw.getClusterRollupType().toString() );
            // A missing hole type defaults to REGULAR_COUNTER and is set on the caller's object,
            // so the input list is changed, and the reader's valueOf always finds a value.
            if ( raw.getHoleType() == null )
            {
                raw.setHoleType( MetricHoleHandlingType.REGULAR_COUNTER );
            }
            attributes.put( stringTable[ 11 ], raw.getHoleType().toString() );
            // The alert config id is optional and omitted when null, matching the null check in
            // getMetricIdentifiers.
            if ( raw.getLiteAlertConfigId() != null )
            {
                attributes.put( stringTable[ 12 ], raw.getLiteAlertConfigId() );
            }
            addChild( xmlNodeMetric, attributes );
            // As in getMetricIdentifiers, a nonzero controlFlag stops after writing the first
            // element.
            if ( i != 0 ) break;
        }
    }

    public void writeMap( Map<String, String> attributes )
    {
        int i = AbstractControllerRequest.controlFlag;
        // Each map entry becomes its own metric child holding key and value; HashMap iteration
        // sets the child order, not insertion order.
        for ( Map.Entry<String, String> en : attributes.entrySet() )
        {
            Map<String, String> xml = new HashMap<String, String>( 2 );
            xml.put( xmlAttributeName, en.getKey() );
            xml.put( stringTable[ 0 ], en.getValue() );
            addChild( xmlNodeMetric, xml );
            if ( i != 0 ) break;
        }
    }


    @Override
    public String toString()
    {
        return getChildren().toString();
    }

    public Map<String, String> getAttributes()
    {
        // Counterpart of writeMap, rebuilding a string map from the metric children.
        return getChildMap( xmlNodeMetric, RESTArgumentType.STRING );
    }

    public int getCount()
    {
        String count = getAttribute( stringTable[ 31 ] );
        // The attribute is handed to StringUtils.getInt with 0 as the default.
        return StringUtils.getInt( count, 0 );
    }

    public String getName()
    {
        return getAttribute( stringTable[ 5 ] );
    }

    public boolean isEnabled()
    {
        String value = getAttribute( stringTable[ 30 ] );
        // Absent means false, and Boolean.parseBoolean is true only for "true" in any letter case.
        return value != null && Boolean.parseBoolean( value );
    }

    public void setLabel( String label )
    {
        this.label = label;
    }

    /**
     * Round trip: writes three entries plus timestamp and enabled, serializes to XML, parses that
     * XML back through the string constructor and prints the recovered map.
     */
    public static void main( String[] args ) throws Exception
    {
        int i = AbstractControllerRequest.controlFlag;
        MetricConfigRequest r = new MetricConfigRequest( new JulLoggerAdapter( Logger.getAnonymousLogger() ) );
        Map<String, String> map = new HashMap<String, String>();
        map.put( stringTable[ 17 ], stringTable[ 20 ] );
        map.put( stringTable[ 15 ], stringTable[ 16 ] );
        map.put( stringTable[ 23 ], stringTable[ 19 ] );
        r.writeMap( map );
        r.setTimestamp( stringTable[ 21 ] );
        r.setEnabled( true );
        String payload = r.toXmlString();
        System.out.println( stringTable[ 22 ] + r + " " + payload );
        r = new MetricConfigRequest( payload, new JulLoggerAdapter( Logger.getAnonymousLogger() ) );
        System.out.println( stringTable[ 18 ] + r.getAttributes() );

        if ( i != 0 )
        {
            AFastMethodInterceptor.toggleState = !AFastMethodInterceptor.toggleState;
        }
    }

    public ControllerContext getContext()
    {
        return super.getControllerContext();
    }

    public void writeNames( Set<String> names )
    {
        int i = AbstractControllerRequest.controlFlag;
        // Each name becomes a child holding only a name attribute, under a node name separate from
        // the metric children.
        for ( String map : names )
        {
            Map<String, String> xml = new HashMap<String, String>( 2 );
            xml.put( xmlAttributeName, map );
            addChild( stringTable[ 4 ], xml );
            if ( i != 0 ) break;
        }
    }

    public Set<String> getNames()
    {
        // Only the key set of that child map is kept.
        return getChildMap( stringTable[ 4 ], RESTArgumentType.STRING ).keySet();

    }

    /* Helpers that decode the obfuscated string table */
    private static char[] encodeChars( String pathSuffix2 )
    {
        char[] result;

        // toCharArray returns a new array, so the in-place XOR below leaves the source string
        // unchanged; a single character is first XORed with 0x42, longer input passes through as
        // is.
        result = pathSuffix2.toCharArray();
        if ( result.length == 1 ) {
            result[0] ^= 0x42;
        }
        return result;
    }

    private static String decodeChars( char[] inputChars )
    {
        int len, i;
        // outputChars aliases inputChars, so the XOR writes into the caller's array instead of a
        // copy.
        char[] outputChars = inputChars;

        for ( i = 0, len = inputChars.length; len > i; i++ )
            switch ( i % 5 ) {
            case 0:
                outputChars[i] ^= 0x6b;
                break;
            case 1:
                outputChars[i] ^= 0x25;
                break;
            case 2:
                outputChars[i] ^= 0x71;
                break;
            case 3:
                outputChars[i] ^= 0x3c;
                break;
            default:
                outputChars[i] ^= 0x42;
                break;
            }

        // Interning makes equal results share one String instance.
        return String.valueOf( outputChars ).intern();
    }
    /**
     * Indexes into this array are fixed across the class; it must stay declared before
     * xmlNodeMetric and xmlAttributeName, whose static initializers read from it in textual order
     * and would fail with a NullPointerException on a still-null array.
     */
    private static final String[] stringTable =
            { decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ),
              decodeChars( encodeChars( "" ) ) };
    private static final String xmlNodeMetric = stringTable[ 1 ];
    private static final String xmlAttributeName = stringTable[ 2 ];
    /**
     * Mutable and public, so any change affects every later instance built with the path
     * constructor.
     */
    public static String pathSuffix = decodeChars( encodeChars( "" ) );
}
