/*
 * Turns a QueryParams into objects described by an argument specification. populateParameterMap
 * flattens its parameters and uploaded files into one name-to-value map, and the overridden
 * creation and population hooks then fill objects from that map. Where a key parameter is present,
 * objects and persistent fields are loaded from the repository by key instead of being built from
 * separate fields. Simple types and keyless cases fall back to the inherited behaviour.
 */
package ca.pelvirex.web;

import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.java.mapping.FieldMappingImpl;
import ca.pelvirex.java.spec.argument.ArgumentContextParserImpl;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.SpecificationError;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.RepositoryManager;
import ca.pelvirex.repository.RepositoryOperation;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.sql.schema.TableColumn;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Parses webParams into java objects.
 * 
 */
public class QueryParamsParser extends ArgumentContextParserImpl {
  private static final Logger log = Logger.getLogger(QueryParamsParser.class);
  private QueryParams params; 

  /**
   * Constructor.
   */
  public QueryParamsParser() {
    super(QueryParams.class);
    // Turns off the inherited enforceMissing flag.
    this.enforceMissing = false;
  }

  /**
   * Handle single value params, commas not split here
   */
  protected void populateParameterMap(ArgumentSpecification spec, Object source,
      Map<String, Object> paramMap) throws SpecificationError {
    params = (QueryParams) source;
    Map<String, String[]> inParams = params.getParams();
    String paramStr = "";
    Iterator<String> i = inParams.keySet().iterator();
    while (i.hasNext()) {
      Object singleVal;
      String currName = i.next();
      String vals[] = inParams.get(currName);
      singleVal = vals;
      // A single value becomes a trimmed string, and two values with an empty second are reduced
      // to the first, e.g. {" a ", ""} gives "a". Anything else stays an array trimmed element by
      // element in place, which also changes the arrays held by the QueryParams.
      if (vals.length == 1) {
        singleVal = vals[0].trim();
      } else if (vals.length == 2 && vals[1].length() == 0) {
        log.debug("Fixing second value bug");
        singleVal = vals[0].trim();
      } else {
        for (int j = 0; j < vals.length; j++) {
          vals[j] = vals[j].trim();
        }
      }
      if (log.isDebugEnabled()) {
        // The debug text is built only when debug logging is on.
        paramStr += "\n  " + currName + "->" + singleVal;
      }
      paramMap.put(currName, singleVal);
    }

    // Files are put after the ordinary parameters, so a file replaces a string parameter of the
    // same name.
    Map<String, UploadedFile> ufParams = params.getUploadedFiles(); 
    i = ufParams.keySet().iterator();
    while (i.hasNext()) {
      String currName = i.next();
      UploadedFile uf = ufParams.get(currName);
      paramMap.put(currName, uf);
      if (log.isDebugEnabled()) {
        paramStr += "\n  " + currName + "-> file (" + uf.getOriginalFileName()
            + "," + uf.getContentType() + ")";
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("Extracted params: " + paramStr);
    }
  }
  
  @Override
  protected Object parseContainedObject(String prefix,
      final Class<?> containedClass, Map<String, Object> params)
      throws SpecificationError {
    // When both the prefix parameter and prefix + "_key" are present, the object is loaded by key
    // inside a repository transaction, and the operation stores the result in its value field.
    if (params.get(prefix)!=null) {
      final Object key = params.get(prefix + "_key");
      if (key != null) {
        return RepositoryManager.exec(new RepositoryOperation() {
          @Override
          public boolean run(Transaction tx) throws Throwable {
            value = JSQLQuery.getByKeyQuery(containedClass, key).getObject(tx);
            return false;
          }});
      }
    }
    return super.parseContainedObject(prefix, containedClass, params);
  }


  @Override
  protected Object createInstance(Class<?> type, Map<String, Object> params,
      String prefix) throws InstantiationException {
    // Here the key name is the prefix followed directly by "key", e.g. prefix "a." reads "a.key".
    // A blank key falls through to the inherited creation, while a key with no stored object
    // throws InstantiationException.
    Object key = params.get(prefix + "key");
    if (key != null && ("" + key).trim().length() > 0) {
      try {
        return JSQLQuery.getByKeyQuery(type, key).getObject();
      } catch (NoSuchObjectException e) {
        throw new InstantiationException("Could not find: "+ type.getName()
            + " with key: "+ key);
      }
    }
    return super.createInstance(type, params, prefix);
  }
  
  
  /**
   * Populates the given field.
   * 
   * @param type
   * @param params
   *          map of all possible params.
   * @param instance
   * @param prefix
   *          current paramter name prefix
   * @throws InvocationTargetException
   * @throws IllegalAccessException
   * @throws IllegalArgumentException
   * @throws SecurityException
   * @throws NoSuchMethodException
   * @throws ClassNotFoundException
   * @throws SpecificationError
   */
  @Override
  protected boolean populateType(Class<?> type, Map<String, Object> params,
      Object instance, String prefix) throws IllegalArgumentException,
      IllegalAccessException, InvocationTargetException, SecurityException,
      NoSuchMethodException, ClassNotFoundException {
    
    boolean modified = false;

    // Simple column types are handled by the inherited code; other types are walked field by field
    // through their repository mapping.
    if (TableColumn.isSimpleType(type)) {
      return super.populateType(type, params, instance, prefix);
    }

    JSQLClassMapping mapping = (JSQLClassMapping) JSQLMappings
        .getMappingQuiet(instance.getClass());
    for (FieldMapping fm : mapping.getFieldMappings()) {
      JSQLFieldMapping xfm = (JSQLFieldMapping) fm;
      if (xfm.isPersistentObject()) {
        // A persistent-object field is set from prefix + field name + "_key", e.g. "a.owner_key".
        // A key with no stored object becomes a RuntimeException.
        String paramName = prefix + fm.getName() + "_key";
        Object key = params.get(paramName);
        if (key!=null && ("" + key).length()!=0) {
          try {
            fm.set(instance, JSQLQuery.getByKeyQuery(fm.getTypeAsClass(), key)
                .getObject());
            log.info("Populated persistent object field:" + fm.getFullName() 
                + " from param: " + paramName + " by key: " + key);
            modified= true;
          } catch (NoSuchObjectException e) {
            throw new RuntimeException("Error getting: "+ fm.getTypeAsClass() 
                + " for param: " + prefix + fm.getName() + "_key:" + key, e);
          }
        }
      } else {
        // not a persistent object
        String name = prefix + fm.getName();
        Object val = params.get(name);
        if (val != null) {
          // A non-collection field given several values takes the first one, or null for an empty
          // array.
          if (!fm.isCollection() && val.getClass().isArray()) {
            log.warn("Multiple values for param when only one expected."
                + "  Choosing first.\nparam: " + name + "\n"
                + "Solution: submit unique fields, ensure" 
                + " that there is only one input named '"
                + name + "'.  Move others outside of form.");
            if (Array.getLength(val)>0) {
              val = Array.get(val, 0);
            } else {
              val = null;
            }
          }
          
          if (val instanceof String) { // not a sub-object
            String str = ((String) val).trim();
            if(str.length()==0){
              // An empty string for a field marked required raises SpecificationError; for other
              // fields the empty string is still converted.
              if(xfm.required!=null && xfm.required){
                throw new SpecificationError(
                    "No value given for required param: "+ fm.getFullName()
                    + " (" + name + ")");
              }
            }
            // The literal text "null" is converted as a null value.
            if (str.equals("null")) {
              str = null;
            }
            // Strings are converted to the field's type by FieldMappingImpl. Non-string values,
            // such as uploaded files or arrays for collections, are set as they are.
            val = FieldMappingImpl.getTypeValueFromString(xfm.getTypeAsClass(),
                str);
          }
          fm.set(instance, val);
          modified = true;
        }
      }
    }
    // True when at least one field was set.
    return modified;
  }
}
