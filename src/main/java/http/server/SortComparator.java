/*
 * Raw Comparator whose fixed kind picks one ordering, exposed as shared constants: routes by
 * pattern length, FileItem lists by name, modification time or size, and ApkItem by path; objects
 * of another type throw ClassCastException.
 */
package http.server;

import app.model.FileItem;
import app.model.ApkItem;

import java.util.Comparator;

public final class SortComparator implements Comparator {
	public final static SortComparator BY_PATH_LENGTH = new SortComparator(0);
	public final static SortComparator BY_ENTRY = new SortComparator(1);
	public final static SortComparator BY_TIMESTAMP = new SortComparator(2);
	public final static SortComparator BY_SIZE = new SortComparator(3);
	public final static SortComparator BY_ENTRY_ALT = new SortComparator(4);
	public final static SortComparator BY_NAME = new SortComparator(5);
	public final int kind;
	public SortComparator(int kind) {
		this.kind = kind;
	}

	// 只切换排序函数，不切换比较变量，不需要volatile
	@Override
	final public int compare(Object o1, Object o2) {
		switch(kind) {
			case 0: {
				// Route按照path长度来倒序排序，长的在前面
				Router.Route a = (Router.Route)o1;
				Router.Route b = (Router.Route)o2;
				return b.pathPattern.length() - a.pathPattern.length();
			}
			case 1: {
				// 按name排序文件列表
				FileItem entry1 = (FileItem)o1;
				FileItem entry2 = (FileItem)o2;
				return entry1.compareByName(entry2);
			}
			case 2:
				// Signum reduces the difference to -1, 0 or 1, giving ascending modification time.
				return Double.compare(Math.signum(((FileItem)o1).modified-((FileItem)o2).modified),0);
			case 3: {
				FileItem entry1 = (FileItem)o1, entry2 = (FileItem)o2;
				long a = entry1.size;
				long b = entry2.size;
				//此处使用减法比较可能会因为int溢出而导致-1和1排布混淆
				return b < a ? -1 : b==a?0:1;
			}
			case 4: {
				// 按name排序文件列表
				FileItem entry1 = (FileItem)o1;
				FileItem entry2 = (FileItem)o2;
				return entry1.compareByName(entry2);
			}
			// Kind 5 and any unlisted kind fall here.
			default: {
				// 按path忽略大小写排序
				ApkItem entry1 = (ApkItem)o1;
				ApkItem entry2 = (ApkItem)o2;
				return String.CASE_INSENSITIVE_ORDER.compare(entry1.path, entry2.path);
			}
		}
	}
}
