/*
 * Visitor for FileUtil.iterateChildFolder that collects each visited directory whose name equals
 * dir_name, ignoring case. It always descends, never finishes early and marks nothing as checked,
 * so the whole tree is walked; getIndex returns the matches in visit order.
 */
package jp.co.fenritia.insuite.system.utils;

import java.io.File;
import java.util.ArrayList;

import jp.co.fenritia.insuite.common.types.FolderHierarchyVisitor;

public class FolderVisitorGatherSearchIndexFolder implements FolderHierarchyVisitor {
	private ArrayList<File> index = new ArrayList<>();
	final private String dir_name;
	
	public FolderVisitorGatherSearchIndexFolder( String dir_name ){
		this.dir_name = dir_name;
	}

	@Override
	public boolean execute(File file, int level) {
		if ( dir_name.compareToIgnoreCase(file.getName()) == 0 ){ 
			index.add(file);
		}
		return true;
	}

	@Override
	public boolean isFinished() {
		return false;
	}

	@Override
	public boolean isChecked(File o) {
		return false;
	}

	public File[] getIndex(){
		return index.toArray( new File[index.size()]);
	}
	
}
