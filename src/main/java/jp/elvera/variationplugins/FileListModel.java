/*
 * A Swing list model over a sorted set of files, so entries follow File natural order and never
 * repeat. Each change fires one contents-changed event over the whole range.
 */
package jp.elvera.variationplugins;

import java.io.File;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

public class FileListModel extends AbstractListModel<File>{
	final SortedSet<File> model = new TreeSet<File>();

	public FileListModel() { }

	@Override
	public int getSize() {
		return model.size();
	}

	@Override
	public File getElementAt(int index) {
		// Copies the whole set into an array on every call, so a lookup costs time linear in the
		// size, and indices follow sorted order.
		return model.toArray(new File[0])[index];
	}


	public void addElement(File input) {
		// Adding a duplicate is a no-op and fires no event.
		if (model.add(input))
			fireContentsChanged(this, 0, getSize());
	}


	/**
	 * Duplicates in the array are dropped silently, but an event is fired even if nothing was new.
	 */
	public void addAll(File[] inputList) {
		model.addAll(Arrays.asList(inputList));
		fireContentsChanged(this, 0, getSize());
	}


	public void removeAllElements() {
		model.clear();
		fireContentsChanged(this, 0, getSize());
	}


	public boolean removeElement(File file) {
		if (model.remove(file)) {
			fireContentsChanged(this, 0, getSize());
			return true;
		}
		return false;
	}


	public File[] elements() {
		return model.toArray(new File[0]);
	}
}
