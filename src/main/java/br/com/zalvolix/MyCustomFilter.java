/*
 * Accepts directories and files whose absolute path ends in .hex or .eep, so a Swing file chooser
 * lists only those.
 */
package br.com.zalvolix;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class MyCustomFilter extends FileFilter {

	@Override
	public boolean accept( File file ) {
		// The suffix test is case-sensitive, so ".HEX" is rejected.
		if ( file.isDirectory() || file.getAbsolutePath().endsWith( ".hex" ) || file.getAbsolutePath().endsWith( ".eep" ) ) {
			return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		return "Arquivo HEX (*.hex, *.eep)";
	}

}
