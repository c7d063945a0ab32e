/*
 * Declares the developer tooling service, published and guarded by the invoke permission. It
 * covers inspecting services, session XML, repository classes and resources, editing maintainable
 * items, and adding templates to page stylesheets.
 */
package ca.pelvirex.web.dev;

import ca.pelvirex.java.packager.resource.ResourceEntry;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.jdbc.ClassSchemaInfo;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.service.Service;
import ca.pelvirex.web.RedirectException;
import ca.pelvirex.web.TerseWebException;
import ca.pelvirex.web.WebException;
import ca.pelvirex.web.path.page.XMLChunk;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

@Publish
@Permission.RequiresPermission("invoke")
public interface WebDevelopmentService extends Service {

	/**
	 * Declared through Security, so the implementation can test the same permission in
	 * isDeveloper.
	 */
	public final static Permission PERM_INVOKE = Security.declarePermission("invoke");

	public ServiceSpecification getService(String name) throws SpecificationException, ClassNotFoundException;

	public List<XMLChunk> getLastXML();

	public abstract List<String> getMaintainableItems(String type, boolean includeResources) throws NoSuchObjectException;

	/**
	 * confirmExtract allows copying a bundled or external item into the working directory, and
	 * confirmExternal allows reading an item outside it. Without the needed confirmation, the
	 * matching exception is thrown and nothing is copied.
	 */
	public abstract String getItem(String type, String itemName, boolean confirmExtract, boolean confirmExternal)

					throws IOException, NoSuchObjectException, BundledInResourceException, IsExternalFileException;

	public abstract void createItem(String type, String item)
			throws FileNotFoundException, IOException, NoSuchObjectException;

	public abstract void updateItem(String type, String item, String body)
			throws IOException, NoSuchObjectException, RedirectException, TransformerException;

	/**
	 * sig selects the method within serviceClass. template gets the call element, and destTemplate
	 * is created beside it, generated when the request asks.
	 */
	public abstract void createTemplateWithServiceCall(String page,
			String template, Class<? extends Service> serviceClass, String sig,
			String destTemplate) throws FileNotFoundException, TransformerException, TerseWebException, Exception;

	public abstract void createTemplate(String page, String template)
			throws IOException, TransformerException, ParserConfigurationException, SAXException, RedirectException;

	public List<? extends ClassSchemaInfo> getRepoClasses();

	/**
	 * keyParam may be null, which leaves the fetch element without a key.
	 */
	public abstract void createTemplateWithRepoFetch(String page,
			String template, Class<?> classToFetch, String keyParam, String destTemplate)
			throws ParserConfigurationException, SAXException, IOException,
			TransformerException, SpecificationException, WebException;

	public List<ResourceEntry> getResources() throws IOException;

	public StylesheetInfo getXSLInfo(String path) throws FileNotFoundException, IOException, Exception;

}
