/*
 * Answers questions about one class for the stylesheets that generate its pages: display names,
 * annotation values, hidden fields and counts of simple fields. The constructor fetches the
 * class's XML mapping and reflection cache. Most answers are the strings "true" or "false", or a
 * caller-supplied default, and lookup errors are logged rather than thrown.
 */
package ca.pelvirex.web.path.page.obj;

import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.util.ClassUtil;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.sql.schema.TableColumn;
import ca.pelvirex.xml.mapping.XMLClassMapping;
import ca.pelvirex.xml.mapping.XMLMappings;

import java.io.InvalidClassException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class GeneratedContentOutline {
	private static final Logger log = Logger.getLogger(GeneratedContentOutline.class);
	private XMLClassMapping mapping;
	private Class<?> forClass;
	private transient ReflectionCache cache;
	/**
	 * Leaves the mapping, class and cache null, so only instances from the other constructor can
	 * answer queries.
	 */
	protected GeneratedContentOutline(){
		
	}
	public GeneratedContentOutline(Class<?> forClass) throws InvalidClassException{
		// The cast throws ClassCastException if the registry returns a mapping of another kind.
		this.mapping = (XMLClassMapping) XMLMappings.getInstance().getClassMapping(forClass);
		this.forClass = forClass;
		this.cache = ReflectionCache.getCache(forClass);
	}
	
	/**
	 * The annotation is named as a string and its value() is read reflectively; a nested
	 * annotation needs its binary name, e.g.
	 * "ca.pelvirex.web.path.page.obj.ClassXSLGenerator$ListingTitle", and any failure is logged
	 * and yields defaultValue.
	 */
	public String getClassAnnotation(String annotationClassName, String defaultValue){
		try {
			Class<? extends Annotation> annotationClass =
				(Class<? extends Annotation>) Class.forName(annotationClassName);
			
			if(!forClass.isAnnotationPresent(annotationClass))
				return defaultValue;
			
			Annotation ann = forClass.getAnnotation(annotationClass);
			return "" + ann.getClass().getMethod("value").invoke(ann);
		} catch (Throwable e) {
			log.error("Error getting class annotation: " + annotationClassName + "\nin: " + forClass.getName(), e);
		}
		
		return defaultValue;
	}
	
	public String getFieldAnnotation(String fieldName, String annotationClassName, String defaultValue){
		try {
			Class<? extends Annotation> annotationClass =
				(Class<? extends Annotation>) Class.forName(annotationClassName);
			
			// getDeclaredField sees only fields declared on forClass itself, not inherited ones,
			// and a missing field is logged as a warning before the default is returned.
			Field field = forClass.getDeclaredField(fieldName);

			if(!field.isAnnotationPresent(annotationClass))
				return defaultValue;
			
			Annotation ann = field.getAnnotation(annotationClass);
			String result = "" + ann.getClass().getMethod("value").invoke(ann);
			log.info(forClass.getName() + "." + fieldName + " has annotation: " + annotationClassName + "->" + result);
			return result;
		} catch(NoSuchFieldException e){
			log.warn("No field by name: " + forClass.getName() + "." + fieldName);
		} catch (Throwable e) {
			log.error("Error getting field annotation: " + forClass.getName() + "." + fieldName + "\nof type: " + annotationClassName, e);
		}
		
		return defaultValue;
	}
	
	public String getShorterClassName(){
		return ClassUtil.getShorterClassName(forClass);
	}

	
	
	/**
	 * Exact name match: "java.lang.String" or "int" gives "true", while "java.lang.Long" gives
	 * "false" because only primitive "long" is listed; a null name throws NullPointerException.
	 */
	public String isSimpleType(String className) throws ClassNotFoundException {
		boolean simpleType = 
			   className.equals(String.class.getName())
			|| className.equals(Object.class.getName())
			|| className.equals(Boolean.class.getName())
			|| className.equals("boolean")
			|| className.equals("string")
			|| className.equals("long")
			|| className.equals("double")
			|| className.equals(Date.class.getName())
			|| className.equals(Class.class.getName())
			|| className.equals(Integer.class.getName())
			|| className.equals("int");
		log.debug(className + " is simple type? " + simpleType);
		return "" + simpleType;		
	}
	
	/**
	 * A field mapping counts unless it is named KEY in any case, its field is transient, or
	 * TableColumn rejects its type; a mapping with no Field object is treated as not transient.
	 */
	public int numSimpleFields(){
		int count = 0;
		for(Iterator<FieldMapping> i = mapping.getFieldMappings().iterator(); i.hasNext(); ){
			FieldMapping curr = i.next();
			Field field = curr.getField();
			boolean isTransient = false;
			if(field != null)
				isTransient = Modifier.isTransient(field.getModifiers());
			if(!curr.getName().toUpperCase().equals("KEY") && !isTransient && TableColumn.isSimpleType(curr.getTypeAsClass()))
				count++;
		}
		return count;
	}
	
	/**
	 * Unlike getFieldAnnotation, this looks the field up through the reflection cache, and an
	 * unknown field gives "false".
	 */
	public String hasFieldAnnotation(String fieldName, String annotationClassName) {
		try {
			Class<? extends Annotation> annotationClass =
				(Class<? extends Annotation>) Class.forName(annotationClassName);
			
			Field field = this.cache.getDeclaredField(fieldName);
			
			if(field == null)
				return "false";

			return "" + field.isAnnotationPresent(annotationClass);
		} catch (Exception e) {
			log.error("Error getting class annotation: " + annotationClassName + "\nin: " + forClass.getName(), e);
		}
		return "false";		
	}
	/**
	 * A transient or unknown field yields ""; otherwise the Display value wins over the name split
	 * with spaces at upper-case letters.
	 */
	public String getFieldDisplayName(String fieldName){
		Field field = this.cache.getDeclaredField(fieldName);
		
		if(field != null){
			boolean isTransient = false;
			if(field != null)
				isTransient = Modifier.isTransient(field.getModifiers());
			if(!isTransient){
				if(field.isAnnotationPresent(ClassXSLGenerator.Display.class)){
					return field.getAnnotation(ClassXSLGenerator.Display.class).value();
				} else {
					return TextUtil.separateUpcases(fieldName, " ");
				}
			}
		} else log.warn("No such field: " + forClass.getName() + "." + fieldName);
		
		return "";
	}
	
	/**
	 * @param displayType allowed types: "none", "all", and any value specified in Hidden annotation
	 */
	public String isHidden(String fieldName, String displayType) {
		// An unknown field counts as hidden, and a transient field without Hidden is hidden too,
		// while a Hidden annotation decides on its own even for transient fields.
		Field field = this.cache.getDeclaredField(fieldName);
		
		if(field == null) return "true";
		
		if(field.isAnnotationPresent(ClassXSLGenerator.Hidden.class)){
			String hidden = field.getAnnotation(ClassXSLGenerator.Hidden.class).value();
			// With Hidden("create, edit"), displayType "edit" gives "true" and "view" gives
			// "false"; an empty displayType is always contained, so it gives "true".
			return "" + (hidden.equals("all") || hidden.contains(displayType));
		} else {
			if(Modifier.isTransient(field.getModifiers()))
				return "true";
			
			return "false";
		}
	}
}
