/*
 * Carries the contents of an obj element: the target class, an optional key, constraints and names
 * of fields to fetch. doGet chooses a lookup from these and runs it inside a repository operation,
 * after which each fetch name is passed to the result's own fetchField method.
 */
package ca.pelvirex.web.path.page.obj;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.spec.argument.SpecificationError;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.repository.RepositoryManager;
import ca.pelvirex.repository.RepositoryOperation;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.web.WebException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@MapTo.XMLMapTo("obj")
public class ObjectTag {
	private static final Logger log = Logger.getLogger(ObjectTag.class);
	/**
	 * Mapping sets the key through setKey, so a stored key is an Integer: "1234" becomes 1234, and
	 * "abc" raises WebException.
	 */
	@XMLNodeType("attribute") @GetMethod("getKey") @SetMethod("setKey")
	private Object key;
	@XMLNodeType("attribute") @XMLNodeName("class")
	private Class<?> type;

	private final List<Constraint> constraints = new ArrayList<Constraint>();
	@XMLNodeName("fetch")
	private final List<String> fetchFields = new ArrayList<String>();
	
	protected ObjectTag(){
		
	}
	
	public ObjectTag(Class<?> type){
		this.type = type;
	}
	
	/**
	 * Returns the key as text, "null" when no key was set.
	 */
	public String getkey(){
		return "" + key;
	}
	
	
	public void setKey(Object key) throws WebException{
		try {
			this.key = Integer.parseInt(""+ key);
		} catch(NumberFormatException e){
			throw new WebException("Invalid key: " + key + ".  Expected an integer.");
		}
	}
	public Object getKey(){
		return this.key;
	}
	public Class<?> getType(){ return this.type; }
	/**
	 * A type is required; a key takes precedence over constraints, and with neither a key nor
	 * constraints every object of the type is returned.
	 */
	public Object doGet(){
		if(this.type == null) throw new SpecificationError("Expected type parameter");
		if(this.key != null){
			return getByKey();
		} else {
			if(this.constraints.isEmpty()){
				return getAll();
			} else {
				return getByFields();
			}
		}
	}
	
	private Object getByFields() {
		throw new NotImplementedException();
	}
	private SubList getAll(){
		// The operation stores its list in the inherited value field, and the result of exec is
		// cast to SubList.
		return (SubList) RepositoryManager.exec(new RepositoryOperation(){
			public boolean run(Transaction tx) throws Throwable {
				SubList objs = JSQLQuery.getAllObjectsQuery(type).getAllObjects(tx);
				
				if(!fetchFields.isEmpty()){
					for(Object currResult : objs){
						// fetchField(String) is looked up per result class through the reflection
						// cache, then called once for each fetch name.
						Method fetcher =
							ReflectionCache.getCache(currResult.getClass())
							.getDeclaredMethod("fetchField", new Class[] { String.class });
						
						for(String currField : fetchFields){
							fetcher.invoke(currResult, currField);
						}
					}
				}
				
				value = objs;
				return false;
			}
		});
	}
	private Object getByKey() {
		return RepositoryManager.exec(new RepositoryOperation(){
			public boolean run(Transaction tx) throws Throwable {
				// The single object is stored in value, which exec hands back to doGet.
				value = JSQLQuery.getByKeyQuery(type, key).getObject(tx);
				
				if(!fetchFields.isEmpty()){
					Method fetcher =
						ReflectionCache.getCache(value.getClass())
							.getDeclaredMethod("fetchField", new Class[] { String.class });
					
					for(String currField : fetchFields){
						fetcher.setAccessible(true);
						fetcher.invoke(value, currField);
					}
				}
				return false;
			}
		});
	}
}
