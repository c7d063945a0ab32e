/*
 * Client side of service calls over HTTP: accessor classes generated by createSource call
 * remoteExec, which encodes arguments as form pairs in sendMethodRequest, posts them through
 * doPost and decodes the XML reply in decodeResponse into a value or a thrown
 * InvocationTargetException. Connection settings come from configuration entries unless a
 * constructor supplies them, and each request opens a new HTTPConnection carrying basic
 * credentials. Calls share three pieces of state: the cookie from the last response, the loggedIn
 * flag that makes the first post log in through SecurityService, and loginRetry, which allows one
 * re-login and retry when the server denies permission. Listener subscription and event delivery
 * post to fixed svc/ paths through the same doPost.
 */
package ca.pelvirex.service.http;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ProtocolNotSuppException;

import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.mapping.MappingException;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.source.ClassSource;
import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.text.ParseContext;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.service.SecurityService;
import ca.pelvirex.security.spec.SecureMethodSpecification;
import ca.pelvirex.security.user.User;
import ca.pelvirex.service.ListenerStub;
import ca.pelvirex.service.Service;
import ca.pelvirex.service.ServiceConnectionMethod;
import ca.pelvirex.service.ServiceInvocationException;
import ca.pelvirex.util.debug.ErrorMaker;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.ConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

/**
 * The service connection method (based on an interface class) for HTTP connectivity
 * 
 */
public class HttpServiceMethod extends ServiceConnectionMethod {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Read on every doGetRemoteAccessURL call, so a malformed value shows up there as a
	 * RuntimeException and not when the class loads.
	 */
	public static final StringConfigurationEntry CFG_EXTERNAL_URL=new StringConfigurationEntry(
			"externalURL",
	    "http://localhost:1411/svc",
	    "URL to connect to local services remotely."
	);
	
	private static final Logger log = Logger.getLogger(HttpServiceMethod.class);
	/**
	 * Checked in every doPost after any login; when ErrorMaker reports it as occurred, a
	 * ConnectException marked SIMULATED is thrown before any network traffic.
	 */
	private static final ErrorMaker.ManufacturedError ERR_CONNECT=ErrorMaker.declareError(new double[] {10,5,2});
	
	/**
	 * Only used when no port is supplied; the URL constructor always replaces it with the URL's
	 * port, which is -1 when the URL names none.
	 */
	private static final IntegerConfigurationEntry CFG_DEFAULT_PORT=new IntegerConfigurationEntry(
	    "defaultPort",
	    8080,
	    "Default remote services port, only used if default remote host is set"
	);
	
	private static final StringConfigurationEntry CFG_DEFAULT_USER=new StringConfigurationEntry("defaultUser", (String)null,
	    "Default user to connect with, if not set, defaults to runtime (admin) user"
	);
	
	private static final StringConfigurationEntry CFG_DEFAULT_PASS=new StringConfigurationEntry("defaultPass", (String)null,
    "Default password to connect with, if not set, defaults to the pass of the runtime (admin) user"
	);
	
	private static final StringConfigurationEntry CFG_DEFAULT_PATH=new StringConfigurationEntry("defaultPath", "/svc",
    "Default path to connect to"
  );
	
	private static final StringConfigurationEntry CFG_DEFAULT_HOST=new StringConfigurationEntry("defaultHost", (String)null,
    "Default host to connect to.  Must be specified unless provided explicitly during construction"
  );
	
	/**
	 * Each constructor passes this to setRemoteAccessURL when it is non-null at construction time;
	 * instances built before it is set are not updated.
	 */
	public static URL HTTP_SERVICE_REMOTE_ACCESS_URL=null;
		
	
	
	/**
	 * Cookie header of the last response, sent back as the Cookie request header on every later
	 * post; null until the first response is read.
	 */
	private String cookie;
	
	/**
	 * These defaults are read from configuration as each instance is created; constructors may
	 * overwrite them afterwards.
	 */
	private String host=CFG_DEFAULT_HOST.getStringValue();
	private int port=CFG_DEFAULT_PORT.getIntValue();
	private String user=CFG_DEFAULT_USER.getStringValue();
	private String pass=CFG_DEFAULT_PASS.getStringValue();
	private String path=CFG_DEFAULT_PATH.getStringValue();
	private String protocol="http";
	
	/**
	 * Tri-state: null means no login was tried, so doPost logs in first; false means a login is
	 * under way or failed; true means it succeeded. Because false is not null, a failed login is
	 * not retried by doPost, only by the permission-denied path in remoteExec.
	 */
	private Boolean loggedIn=null;
	/**
	 * Set while a re-login after a permission denial is in progress, so that a second denial is
	 * thrown instead of looping; cleared whenever a response decodes without error.
	 */
	private boolean loginRetry;
	
	/**
	 * Cached result of getVersion, null until first computed.
	 */
	private Long version;
	
	/**
	 * Fails fast without a configured host. With no configured user, the current security user's
	 * name is taken unless the default user is active; the password still comes from
	 * configuration.
	 */
	public HttpServiceMethod() throws ConfigurationException {
		if (host==null)
			throw new ConfigurationException("A value for configuration entry "+CFG_DEFAULT_HOST.getName()+" must be provided if using default construction");
		
		if (user==null && !Security.isDefaultUser())  {
			User curr=Security.getCurrentUser();
			this.user=curr.getName();
		}
		
		if (HTTP_SERVICE_REMOTE_ACCESS_URL!=null)
			setRemoteAccessURL(HTTP_SERVICE_REMOTE_ACCESS_URL);
	}

	public HttpServiceMethod(final String user, final String pass, final String host) throws ParseException {
	  this(user,pass,host,CFG_DEFAULT_PORT.getIntValue().intValue());
	}
	
	/**
	 * Any argument may be null here; a null user skips the automatic login in doPost and the
	 * re-login in remoteExec.
	 */
	public HttpServiceMethod(final String user, final String pass, final String host, final int port) {
		this.user=user;
		this.pass=pass;
		this.host=host;
		this.port=port;
		
		// A static, library-wide HTTPClient setting, made here and in the URL constructor but not
		// in the no-arg constructor.
		CookieModule.setCookiePolicyHandler(null);
		
		if (HTTP_SERVICE_REMOTE_ACCESS_URL!=null)
			setRemoteAccessURL(HTTP_SERVICE_REMOTE_ACCESS_URL);
	}
	
	public HttpServiceMethod(final URL url) throws ParseException {
		if (!accepts(url))
			throw new ParseException("Invalid url: "+url,1);
		
		String userInfo=url.getUserInfo();
		if (userInfo!=null && userInfo.length()>0) {
			// Exactly one colon is required: "u" alone and "u:p:x" fail, and so does "u:" because
			// split drops the trailing empty string.
			String[] t=userInfo.split(":");
			if (t.length!=2)
				throw new ParseException("Expected user and pass in url: "+url,1);
			
			this.user=t[0];
			this.pass=t[1];
		}
		
		// The trailing slash lets sendMethodRequest append the service class name directly; an
		// empty path stays empty and later becomes "/".
		this.path=url.getPath();
		if (path!=null && path.length()>0 && !path.endsWith("/"))
			path=path+"/";
		
		this.protocol=url.getProtocol();
		this.host=url.getHost();
		// getPort returns -1 when the URL has no explicit port; the URL built in createConnection
		// then uses the protocol's default port.
		this.port=url.getPort();
		
		CookieModule.setCookiePolicyHandler(null);

		if (HTTP_SERVICE_REMOTE_ACCESS_URL!=null)
			setRemoteAccessURL(HTTP_SERVICE_REMOTE_ACCESS_URL);
	}

	/**
	 * loggedIn is set to false before the call so that the nested doPost does not see null and
	 * start another login; if the login throws, it stays false.
	 */
	private void doLogin() throws ServiceInvocationException, InvocationTargetException {
		this.loggedIn=false;
		
		Map<String,Object> params=new HashMap<String,Object>();
		params.put("username",this.user);
		params.put("password",this.pass);
		
		remoteExec("login(java.lang.String,java.lang.String)",SecurityService.class,
		  params
		);
		
		this.loggedIn=true;
	}
	
	@Override
  public Object sendServiceMethodRequest(Class<?> serviceClass, String methodName, Object[] args) {
	  throw new NotImplementedException();
  }

	protected HTTPConnection createConnection() throws ProtocolNotSuppException, MalformedURLException {
		URL url=new URL(protocol,host,port,path);
		HTTPConnection conn = new HTTPConnection(url);
		// A new connection is made per request, so the credentials are attached every time.
		conn.addBasicAuthorization("",user,pass);
		return conn;
	}


	/**
	 * Posts the call, keeps the response cookie, reads the whole body with each line ending in a
	 * newline, and decodes it. A PermissionDeniedException from the server triggers one login and
	 * one recursive retry when a user is set. Failures other than invocation, security and service
	 * exceptions are wrapped with the class, signature and parameters.
	 */
	public Object remoteExec(String methodSig, Class<?> serviceClass, Map<String,Object> params) throws ServiceInvocationException, InvocationTargetException {
		try {
			HTTPResponse result = sendMethodRequest(methodSig,serviceClass,params);

			// Overwritten on every response.
			this.cookie=result.getHeader("Cookie");
			
			String response="";
			BufferedReader in=new BufferedReader(new InputStreamReader(result.getInputStream()));
			String read=in.readLine();
			while (read!=null) {
				response=response+read+"\n";
				read=in.readLine();
			}
			if (log.isDebugEnabled())
				log.debug("Got response:\n"+response);
			
			try {
				Object resp = decodeResponse(response);
				loginRetry=false;
				return resp;
			} catch (InvocationTargetException e) {
				// The loginRetry check stops the recursion: the retry runs with loginRetry true,
				// so a repeated denial reaches the else branch and is thrown.
				if (e.getCause() instanceof PermissionDeniedException && this.user!=null && !loginRetry) {
					loginRetry=true;
					log.info("Auth expired.  Refreshing login.");
					doLogin();
					loginRetry=true; // the login's own answer cleared it
					log.info("Trying again with auth.");
					return remoteExec(methodSig,serviceClass,params);
				} else
					throw e;
			}
			
		} catch (InvocationTargetException e) {
			throw e;
		} catch (SecurityException e) {
			throw e;
		} catch (ServiceInvocationException e) {
			throw e;
		} catch (Exception e) {
			// Each parameter gets its own line, e.g. "  username: admin" and "  password: ***".
			String dump="";
			Iterator<String> i=params.keySet().iterator();
			while (i.hasNext()) {
				String curr=i.next();
				// the password is masked so it does not end up in error messages
				dump=dump+"  "+curr+": "+("password".equals(curr)?"***":params.get(curr))+"\n";
			}
			
			throw new ServiceInvocationException("error executing\n"+
			  "class: "+serviceClass.getName()+"\n"+
			  "sig: "+methodSig+"\n"+
			  "\n"+
			  "params:\n"+
			  dump,
			  e);
		}
	}

	/**
	 * Types sent as their plain text and not as XML; other wrappers such as Float, Short or Byte
	 * go through ClassTransformer.
	 */
	public static boolean isSimple(Class<?> type) {
	  return type.isPrimitive() ||
			type.equals(String.class) ||
			type.equals(Integer.class) ||
			type.equals(Long.class) ||
			type.equals(Character.class) ||
			type.equals(Boolean.class) ||
			type.equals(Double.class) ||
			type.equals(URL.class);
	}
	
	/**
	 * Example: params {ids=[3,4]} produce exec=<sig>, ids_num=2, ids_type=java.util.ArrayList,
	 * ids1=3, ids1_type=java.lang.Integer, ids2=4, ids2_type=java.lang.Integer. Null values are
	 * left out, so the server gets no pair for them.
	 */
	protected HTTPResponse sendMethodRequest(final String methodSig, final Class<?> serviceClass, final Map<String,Object> params)
	throws IOException, ModuleException, TransformerException, ServiceInvocationException, InvocationTargetException {
	  
	  
		List<NVPair> paramPairs = new ArrayList<NVPair>();
		paramPairs.add(new NVPair("exec", methodSig));

		Iterator<String> i = params.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next();
			Object val = params.get(key);
			if (val==null)
				continue;

			// Lists are detected through the value's runtime class, so any List implementation is
			// expanded item by item with numbering starting at 1.
			if (ReflectionCache.getCache(val.getClass()).eventuallyImplements(List.class)) {
				List<?> vals=(List<?>)val;
				paramPairs.add(new NVPair(key + "_num", ""+vals.size()));
				paramPairs.add(new NVPair(key + "_type", val.getClass().getName()));

				int count=1;
				for (Object curr : vals) {
					addSingle(paramPairs, curr, key, count);
					count++;
				}
			} else {
				addSingle(paramPairs, val, key);
			}
		}

		// Example: path /svc/ and service class com.x.FooService give /svc/com.x.FooService; a
		// null path gives /com.x.FooService.
		String svcClassPath=(path==null?"/":path.endsWith("/")?path:path+"/")+serviceClass.getName();
		
		if (log.isDebugEnabled()) {
			String paramStr=null;
			if (!paramPairs.isEmpty()) {
				paramStr="";
				for (NVPair curr : paramPairs) {
					// the password is masked so it does not end up in the log
					paramStr=paramStr+"&"+curr.getName()+"="+("password".equals(curr.getName())?"***":curr.getValue());
				}
			}
			
			log.debug("executing remote method: http://"+host+(port!=-1?":"+port:"")+svcClassPath+"?exec="+
			  methodSig+(paramStr!=null?paramStr:""));
		}
		
		return doPost(svcClassPath, paramPairs);
	}

	/**
	 * Unnumbered form: the pair names are just key and key_type.
	 */
	private void addSingle(List<NVPair> paramPairs, Object val, String key) throws TransformerException {
		addSingle(paramPairs,val,key,null);
	}

	@SuppressWarnings("unchecked")
	private void addSingle(List<NVPair> paramPairs, Object val, String key, Integer count) throws TransformerException {
		String prefix = key + ((count!=null)?count:"");

		String valStr;
		if (isSimple(val.getClass()))
			valStr = "" + val;
		else {
			if (val instanceof Listener) {
				// The listener is replaced by its stub before encoding, so the _type pair carries
				// the stub's class name, not the listener's.
				val = createListenerStub((Listener) val);
				ClassTransformer transform=new ClassTransformer(val);
				valStr = transform.transformToString(true);
			} else {
				try {
					if (log.isDebugEnabled())
						log.debug("Sending complex object: "+val+" ("+val.getClass().getName()+")");
					ClassTransformer transform=new ClassTransformer(val);
					valStr = transform.transformToString(true);
				} catch (MappingException e) {
					log.warn("Mapping exception transforming: "+val+" ("+val.getClass().getName()+")");
					throw e;
				}
			}
		}

		paramPairs.add(new NVPair(prefix, valStr));
		paramPairs.add(new NVPair(prefix + "_type", val.getClass().getName()));
	}

	public HTTPResponse doPost(final String file, final List<NVPair> paramPairs)
		throws IOException, ModuleException, ServiceInvocationException, InvocationTargetException {		
		// log in first if a user is set and no login has been attempted yet
		if (user!=null && loggedIn==null) {
			doLogin();
		}
		
		final HTTPConnection conn = createConnection();
		conn.setContext(this);

		// A null list leaves pairs null; doUnsubscribe uses this to post without parameters.
		NVPair[] pairs=null;
		if (paramPairs!=null) {
			pairs=new NVPair[paramPairs.size()];
			int pos=0;
			Iterator<NVPair> i=paramPairs.iterator();
			while (i.hasNext()) {
				pairs[pos++]=i.next();
			}
		}
		
		if (ERR_CONNECT.occured())  {
		  throw new ConnectException("SIMULATED Error connecting to "+host+":"+port);
		}
			
		// For this class the User-Agent is ca.pelvirex.service.http.HttpServiceMethod 1, the
		// number coming from serialVersionUID through getVersion.
		NVPair[] headers={
		    new NVPair("Cookie",cookie),
		    new NVPair("User-Agent",this.getClass().getName()+" "+getVersion())
		};
		try {
			return conn.Post(file,pairs,headers);
		} catch (ConnectException e) {
			log.warn("Error connecting to "+host+":"+port,e);
			throw new ConnectException("Error connecting to "+host+":"+port);
		}
	}

	/**
	 * Reads serialVersionUID of the runtime class reflectively on the first call and caches it; -1
	 * is used when the field is not found or cannot be read.
	 */
	private long getVersion() {
		if (version==null) {
			Field verField=ReflectionCache.getCache(this.getClass()).getDeclaredField("serialVersionUID");
			if (verField!=null) {
				verField.setAccessible(true);
				try {
					version=verField.getLong(this.getClass());
				} catch (Exception e) {
					log.warn("Error getting version from: "+this.getClass().getName()+".  Defaulting to -1",e);
					version=new Long(-1);
				}
			} else
				version=new Long(-1);
		}
		return version;
	}

	/**
	 * Three reply forms are recognised after trimming: <exception ...> becomes a thrown
	 * InvocationTargetException, <result/> means null, and <result type="...">value</result> is
	 * converted by type. The empty form is tested before the general <result prefix, which would
	 * also match it.
	 */
	protected Object decodeResponse(String text) throws Exception {
		text=text.trim();
		
		if (text.startsWith("<exception")) {			
			Class<?> exceptionClass;
			try {
	      exceptionClass = extractClass(text);
      } catch (ClassNotFoundException e) {
      	// An exception class that cannot be loaded still surfaces as an InvocationTargetException,
      	// so callers see a single failure path.
      	throw new InvocationTargetException(new RuntimeException("Unknown error occured remotely at: "+host+":"+port+".  Response: "+text));
      }
			
			String msg;
			int pos=text.indexOf("<message>");
			if (pos==-1)
				msg="An error occured on the remote machine: "+host+":"+port;
			else {
				int end=text.indexOf("</message>");				
				if (end==-1)
					throw new ParseException("Expected </message> in text: "+text,1);
				
				// pos+9 skips the nine characters of <message>, and CDATA markers are stripped:
				// <message><![CDATA[Bad id]]></message> gives "Bad id".
				msg=text.substring(pos+9,end).replace("<![CDATA[","").replace("]]>","").trim();
			}
			
			ReflectionCache cache = ReflectionCache.getCache(exceptionClass);
			// The exception class needs a constructor taking one String, which receives the
			// message.
			Throwable cause=(Throwable)cache.construct(new Class<?>[] {String.class},new Object[] {msg},true);
			
			throw new InvocationTargetException(cause);
		} else if (text.startsWith("<result/>"))
			return null;
		else if (text.startsWith("<result")) {			
			Class<?> resultType;

			try {
				resultType = extractClass(text);
			} catch (ClassNotFoundException e) {
				log.warn("Could not resolve result class in: "+text);
      	throw new IOException("Unknown result class from: "+host+":"+port+" text: "+text);
			}

			// The value lies between the first > and the last </result>; e.g. <result
			// type="java.lang.Long">42</result> gives "42", parsed to 42L.
			int startPos=text.indexOf(">");
			if (startPos==-1)
				throw new IOException("Expected > tag at start of: "+text);
			
			int endPos=text.lastIndexOf("</result>");
			if (endPos==-1)
				throw new IOException("Expected </result> tag at end of: "+text);
			
			String classXML=text.substring(startPos+1,endPos);
			// Collections are decoded from the raw string and other complex types from a
			// StringReader; Boolean is not among the parsed types, so it goes through
			// ClassTransformer.
			boolean isCollection=Collection.class.isAssignableFrom(resultType);
			if (isCollection) {					
				return new ClassTransformer(resultType).from(classXML);
			} else if (resultType.equals(Long.class))
				return Long.parseLong(classXML);
			else if (resultType.equals(Double.class))
				return Double.parseDouble(classXML);
			else if (resultType.equals(Integer.class))
				return Integer.parseInt(classXML);
			else if (resultType.equals(Character.class))
				return classXML.charAt(0);
			else if (resultType.equals(String.class))
				return classXML;
			else if (resultType.equals(URL.class))
				return new URL(classXML);
			else {
				ClassTransformer transformer=new ClassTransformer(resultType);
				return transformer.from(new StringReader(classXML));
			}
		} else
			throw new IOException("Error parsing response: "+text);
	}

	/**
	 * Builds the collection with its no-arg constructor and adds one element per item tag; String
	 * items are added as raw text, other types are decoded by ClassTransformer.
	 */
	@SuppressWarnings("unchecked")
	Collection<Object> unmarshallCollection(Class<?> collType, String xml) throws Exception {

  	Collection<Object> result=(Collection<Object>)ReflectionCache.getCache(collType).construct();
  	ParseContext ctx=new ParseContext(xml);
  	// The search text includes two leading spaces, so only items indented that way are matched.
  	while(ctx.ifCanThenRepositionToAfter("  <item type=\"")) {
  		String itemClassName=ctx.parseUntil("\">");
  		Class<?> itemClass=Class.forName(itemClassName);
  		String itemXML=ctx.parseUntil("</item>");

  		if (String.class.equals(itemClass)) {
  			result.add(itemXML);
  		} else {
	  		try {
	  			if (log.isDebugEnabled())
	  				log.debug("Unmarshalling a: "+itemClass.getName()+" from xml:\n"+itemXML);
	  			ClassTransformer transformer=new ClassTransformer(itemClass);
	  			result.add(transformer.from(new StringReader(itemXML)));
	  		} catch (Exception e) {
	  			throw e;
	  		}
  		}
  	}
		
  	return result;
  }

	/**
	 * Returns the class named in the first type="..." attribute; pos+6 skips the six characters of
	 * type=" itself.
	 */
	private Class<?> extractClass(String text) throws ParseException, ClassNotFoundException {
	  int pos=text.indexOf("type=\"");
		if (pos==-1)
			throw new ParseException("Error parsing exception type from text: "+text,1);
		int end=text.indexOf("\"",pos+6);
		if (end==-1)
			throw new ParseException("Error parsing exception type from text: "+text,1);
		
		String exceptionClassName=text.substring(pos+6,end);
	  return Class.forName(exceptionClassName);
  }

	@Override
  protected ClassSource createSource(String accessorName, Class< ? extends Service> serviceInterface)
      throws SpecificationException {
	  
		ClassSource builder=new ClassSource("public", accessorName);
		builder.implementInterface(serviceInterface);
		builder.defineField("private", ServiceConnectionMethod.class, "conn");
		builder.defineConstructor(new Class<?>[] {ServiceConnectionMethod.class}, new String[] {"conn"}, 
				"this.conn=conn;");
		
		ServiceSpecification spec=new ServiceSpecification(serviceInterface);
	  
		builder.addImport(Map.class);
		builder.addImport(HashMap.class);
		builder.addImport(ServiceInvocationException.class);
		builder.addImport(InvocationTargetException.class);
		
		final Method[] methods=serviceInterface.getMethods();
		for (int i=0;i<methods.length; i++) {
			Method method=methods[i];

			MethodSpecification mSpec;
			String src;			
			boolean hide=false;
			if (method.isAnnotationPresent(Publish.class))
				hide=!method.getAnnotation(Publish.class).value();
			if (!hide) {
				mSpec=spec.getMethodSpecByMethod(method);
				src="try {\n"+
					"  Map<String,Object> params=new HashMap<String,Object>();\n";

				Iterator<Argument> argIter = mSpec.getArguments().iterator();
				while (argIter.hasNext()) {
				  Argument currArg=argIter.next();
				  String argName=currArg.getPrimaryName();
				  src+="  params.put(\""+argName+"\","+argName+");\n";
				}

				src+="  ";

				if (!method.getReturnType().equals(void.class)) {
					src+="return ";
					String returnType=method.getReturnType().getSimpleName();
					// Primitive return types are cast to their wrapper: int gives Integer, char
					// gives Character, and the rest are capitalised, e.g. long gives Long.
					if (method.getReturnType().isPrimitive())
						returnType=returnType.equals("int")?"Integer":returnType.equals("char")?"Character":(""+returnType.charAt(0)).toUpperCase()+returnType.substring(1);
					src+="("+returnType+")";
				}

				src+="conn.remoteExec(\""+mSpec.getSignature()+"\","+serviceInterface.getSimpleName()+".class"+
						",params);\n"+
						"} catch (ServiceInvocationException e) {\n"+
						"  throw new RuntimeException(\"Error invoking: "+mSpec.getName()+"\",e);\n"+
						"} catch (InvocationTargetException e) {\n"+
						"  Throwable cause=e.getCause();\n";

				// A server exception matching a declared exception type is rethrown as the first
				// matching type in declaration order; any other cause becomes a RuntimeException.
				Class<?>[] exceptions=method.getExceptionTypes();
				for (int e=0; e<exceptions.length;e++) {
					Class<?> curr=exceptions[e];
					src+="  if (cause instanceof "+curr.getSimpleName()+")\n"+
					     "    throw ("+curr.getSimpleName()+")cause;\n";
				}

				src+="  throw new RuntimeException(\"InvocationTargetException invoking: "+mSpec.getName()+"\",cause);\n"+
						"}";
			} else {
				mSpec=new SecureMethodSpecification(method);
				src="System.out.println(\"Called stub method: "+spec.getServiceClassAsString()+"."+mSpec.getSignature()+
				    ".  Add @Publish annotation to execute remotely.\");";
				// Stubs returning boolean return false, and other non-void stubs return null.
				if (!method.getReturnType().equals(void.class))
					if (method.getReturnType().equals(boolean.class))
						src+="\nreturn false;";
					else
						src+="\nreturn null;";
			}
			
			builder.defineMethod(mSpec,method.getReturnType(),src);
		}
		
	  return builder;
  }
	
	/**
	 * Falls back to the literal unknown-host when the local host name cannot be resolved.
	 */
	public String getLocalIdentifier() {
		try {
	    return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
    	return "unknown-host";
    }
	}

	/**
	 * Prefix test on the upper-cased protocol, so both http and https are accepted.
	 */
	public boolean accepts(URL url) {
	  return url.getProtocol().toUpperCase().startsWith("HTTP");
	}
	
	@Override
  protected void doSubscribeToEvents(Listener listener) throws IOException {
		try {
	    // The stub is posted to svc/subscribe, a relative path that is not prefixed by the
	    // configured path.
	    Object val = createListenerStub(listener);
      ClassTransformer transform=new ClassTransformer(val);
  		String valStr = transform.transformToString(true);
  		
  		List<NVPair> paramPairs = new ArrayList<NVPair>();
  		paramPairs.add(new NVPair("listener",valStr));
  		paramPairs.add(new NVPair("listener_type", val.getClass().getName()));
  		doPost("svc/subscribe",paramPairs).getStatusCode(); // waits until the server has the listener
    } catch (ModuleException e) {
	    // Every transport or invocation failure reaches the caller as an IOException.
	    throw new IOException("Error subscribing",e);
    } catch (ServiceInvocationException e) {
	    throw new IOException("Error subscribing",e);
    } catch (InvocationTargetException e) {
	    throw new IOException("Error subscribing",e);
    }
  }
	
	@Override
  protected void doUnsubscribe() throws IOException {
		try {
			// Sends no parameters, so the request carries only the cookie, credentials and
			// User-Agent.
			doPost("svc/unsubscribe",null);
    } catch (ModuleException e) {
	    throw new IOException("Error unsubscribing",e);
    } catch (ServiceInvocationException e) {
	    throw new IOException("Error unsubscribing",e);
    } catch (InvocationTargetException e) {
    	throw new IOException("Error unsubscribing",e);
    }
  }

	@Override
	protected void doSendEvent(ListenerStub stub, Object notifier, Event event) throws IOException, ServiceInvocationException, InvocationTargetException {
		try {
			List<NVPair> paramPairs = new ArrayList<NVPair>();

			String valStr = new ClassTransformer(notifier).transformToString(true);
			paramPairs.add(new NVPair("notifier",valStr));
			paramPairs.add(new NVPair("notifier_type", notifier.getClass().getName()));
			// The stub is cast to PersistentObject for its key, so a stub of any other type fails
			// with ClassCastException.
			paramPairs.add(new NVPair("listener_key",""+((PersistentObject)stub).getKey()));

			valStr = new ClassTransformer(event).transformToString(true);
			paramPairs.add(new NVPair("event",valStr));
			paramPairs.add(new NVPair("event_type", event.getClass().getName()));

			doPost("svc/notify", paramPairs);

		} catch (ModuleException e) {
			throw new IOException("Error subscribing",e);
		}
	}
	
	@Override
	protected URL doGetRemoteAccessURL() {
		try {
	    return new URL(CFG_EXTERNAL_URL.getStringValue());
    } catch (MalformedURLException e) {
    	throw new RuntimeException("Malformed remote access url: "+CFG_EXTERNAL_URL.getStringValue());
    }
	}
}
