/*
 * Stands for one subdirectory of a UI package, and takes its package directory from the package
 * that owns it.
 */
package ca.pelvirex.web.dev.ui;

import java.io.File;

/**
 * Single component in a UIPackage.
 */
public class Component extends UIPackageObject {
	
	transient UIPackage uiPackage;
	
	
	protected Component(){
		
	}
	
	Component(File fromDir) {
		super(fromDir);
	}

	@Override
	public File getPackageDir() {
		return this.uiPackage.getPackageDir();
	}
	
}
