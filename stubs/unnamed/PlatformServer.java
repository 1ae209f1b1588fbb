package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * STAND-IN for the community platform server and its ads, which can't be had. It is no server and
 * sends nothing over the network: it reads the data file /platform.txt (in src/main/resources) on
 * each registration and answers the kit's calls from memory. Registration answers which entries of
 * the menu grid are enabled (those whose screen the project holds); it holds this player's private
 * and system messages, pages them (the total, and the page served, kept within the pages there
 * are), deletes by id until the next registration, and gives the page (a plain title and text) of
 * a page id in place of an ad.
 *
 * Data file lines, fields split by '|': "menu|e0|..|e7" (1 enabled), "msg|id|sender|millis|status|text"
 * (status 1 read), "sys|id|time|latest|text" (latest 1: among the latest), "page|id|title|text".
 */
final class PlatformServer {
	/** Total count and page number of the last answer. */
	static int total;
	static int page;
	private static boolean[] menu;
	private static Vector messages;
	private static Vector systemMessages;
	private static Hashtable pages;

	private PlatformServer() {
	}

	static boolean[] register(int appId, String appKey, String secret) {
		menu = new boolean[8];
		messages = new Vector();
		systemMessages = new Vector();
		pages = new Hashtable();
		try {
			InputStream in = PlatformServer.class.getResourceAsStream("/platform.txt");
			InputStreamReader r = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = r.read()) != -1) {
				if (c != '\n') {
					line.append((char) c);
				} else {
					readLine(split(line.toString()));
					line.setLength(0);
				}
			}
			readLine(split(line.toString()));
			r.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return menu;
	}

	private static void readLine(String[] f) {
		if (f[0].equals("menu")) {
			for (int i = 0; i < 8; i++) {
				menu[i] = f[i + 1].equals("1");
			}
		} else if (f[0].equals("msg")) {
			messages.addElement(f);
		} else if (f[0].equals("sys")) {
			systemMessages.addElement(f);
		} else if (f[0].equals("page")) {
			pages.put(f[1], new String[] { f[2], f[3] });
		}
	}

	private static String[] split(String s) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf('|', start)) >= 0) {
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		parts.addElement(s.substring(start).trim());
		String[] f = new String[parts.size()];
		parts.copyInto(f);
		return f;
	}

	static Vector messages(int page, int size) {
		return pageOf(messages, page, size);
	}

	static Vector systemMessages(int page, int size, boolean all) {
		if (all) {
			return pageOf(systemMessages, page, size);
		}
		Vector latest = new Vector();
		for (int i = 0; i < systemMessages.size(); i++) {
			String[] f = (String[]) systemMessages.elementAt(i);
			if (f[3].equals("1")) {
				latest.addElement(f);
			}
		}
		return pageOf(latest, 1, size);
	}

	private static Vector pageOf(Vector all, int wanted, int size) {
		total = all.size();
		int pageCount = (total + size - 1) / size;
		page = Math.max(1, Math.min(wanted, pageCount));
		Vector v = new Vector();
		for (int i = (page - 1) * size; i < total && i < page * size; i++) {
			String[] f = (String[]) all.elementAt(i);
			MessageRecord m = new MessageRecord();
			m.id = f[1];
			if (f[0].equals("msg")) {
				m.sender = f[2];
				m.time = f[3];
				m.status = Integer.parseInt(f[4]);
			} else {
				m.sender = "系统";
				m.time = f[2];
			}
			m.content = f[f.length - 1];
			v.addElement(m);
		}
		return v;
	}

	static boolean delete(String id) {
		for (int i = 0; i < messages.size(); i++) {
			if (((String[]) messages.elementAt(i))[1].equals(id)) {
				messages.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * {title, text} of the page.
	 */
	static String[] page(String id) {
		return (String[]) pages.get(id);
	}
}
