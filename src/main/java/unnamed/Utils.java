package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Drawing helpers, the rows the message lists share (hints, pager), and the record store of the ids
 * of read messages (one record per id, the id in UTF).
 */
public final class Utils {
	private static final String READ_STORE = "readmsg";

	private Utils() {
	}

	/**
	 * A width x height image shaded from topColor down to bottomColor.
	 */
	public static Image loadBackground(int topColor, int bottomColor, int width, int height) {
		Image img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		for (int i = 0; i < height; i++) {
			// Each channel is blended linearly: row i weighs top by (height - i) and bottom by i.
			// For channels 0 to 200 over height 4, the rows are 0, 50, 100, 150, so the last row
			// stops one step short of bottomColor. Height 0 skips the loop and never divides.
			int r = ((topColor >> 16 & 0xFF) * (height - i) + (bottomColor >> 16 & 0xFF) * i) / height;
			int gr = ((topColor >> 8 & 0xFF) * (height - i) + (bottomColor >> 8 & 0xFF) * i) / height;
			int b = ((topColor & 0xFF) * (height - i) + (bottomColor & 0xFF) * i) / height;
			g.setColor(r, gr, b);
			g.drawLine(0, i, width - 1, i);
		}
		return img;
	}

	public static void drawBorder(Graphics g, int color, int x, int y, int width, int height) {
		g.setColor(color);
		// drawRect covers one pixel more than its size, so the - 1 keeps the outline inside the
		// box.
		g.drawRect(x, y, width - 1, height - 1);
	}

	public static void drawHighlight(Graphics g, int color, int x, int y, int width, int height) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	public static boolean isInside(int px, int py, int x, int y, int width, int height) {
		// The right and bottom edges are exclusive.
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	/**
	 * A time in milliseconds (as text) as "yyyy-MM-dd HH:mm".
	 */
	public static String formatDate(String millis) {
		Calendar c = Calendar.getInstance();
		// Text that is not a number throws NumberFormatException. The calendar uses the default
		// time zone.
		c.setTime(new Date(Long.parseLong(millis)));
		// Calendar.MONTH counts from 0, hence + 1.
		return c.get(Calendar.YEAR) + "-" + twoDigits(c.get(Calendar.MONTH) + 1) + "-" + twoDigits(c.get(Calendar.DAY_OF_MONTH))
				+ " " + twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
	}

	private static String twoDigits(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/**
	 * Breaks the text with '\n' wherever a line would grow wider than width.
	 */
	public static String wrapText(String text, int width, Font font) {
		StringBuffer sb = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A newline already in the text restarts the width count and is kept as it is.
			if (c == '\n') {
				lineWidth = 0;
			} else {
				int w = font.charWidth(c);
				// The lineWidth > 0 test keeps a char wider than width from leaving an empty line
				// before it. Example: width 10 with 6-pixel chars breaks after each char.
				if (lineWidth + w > width && lineWidth > 0) {
					sb.append('\n');
					lineWidth = 0;
				}
				lineWidth += w;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static ItemBox createEmptyHint(int width, byte lineSpacing) {
		return createHint(width, lineSpacing, "暂时没有消息");
	}

	/**
	 * A row (kind 2) that only shows the text.
	 */
	public static ItemBox createHint(int width, byte lineSpacing, String text) {
		ItemBox box = new ItemBox();
		box.kind = 2;
		box.width = width;
		ContentPanel p = newPanel(box, lineSpacing);
		p.addText(wrapText(text, p.innerWidth, p.font), 0x808080);
		box.setContent(p);
		return box;
	}

	/**
	 * Appends the pager row (kind 1): the page and the total, then the links 上一页 and 下一页.
	 */
	public static void addPager(ItemList list, int baseWidth, int total, int page) {
		ItemBox box = new ItemBox();
		box.kind = 1;
		box.width = list.innerWidth;
		// Line spacing grows with the width: 240 gives 6.
		ContentPanel p = newPanel(box, baseWidth / 40);
		p.addText("第" + page + "页  共" + total + "条", 0);
		// 上一页 is added to selectables before 下一页, which sets their focus order.
		p.selectables.addElement(p.addText("上一页", 0x59A9DE));
		Item next = new Item(0x59A9DE, "下一页", p.font);
		p.addItem(next);
		// Shifted 10 pixels right after placing, to leave a gap after 上一页.
		next.x += 10;
		p.selectables.addElement(next);
		box.setContent(p);
		list.append(box);
	}

	private static ContentPanel newPanel(ItemBox box, int lineSpacing) {
		ContentPanel p = new ContentPanel();
		p.lineSpacing = lineSpacing;
		p.paddingX = 2;
		p.paddingY = 2;
		p.opaque = false;
		box.setContent(p);
		return p;
	}

	/**
	 * The read message ids, each with its record id.
	 */
	public static Hashtable loadReadMessages() {
		Hashtable ids = new Hashtable();
		try {
			// true creates the store on first use, so the first read finds no ids.
			RecordStore rs = RecordStore.openRecordStore(READ_STORE, true);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				int recordId = e.nextRecordId();
				// Keyed by id text so markRead can test containsKey; the record id is kept for
				// deleteReadRecord.
				ids.put(new String(rs.getRecord(recordId), "UTF-8"), new Integer(recordId));
			}
			e.destroy();
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ids;
	}

	/**
	 * Stores the id as read, once.
	 */
	public static void markRead(String id) {
		// The whole store is read on each call to keep one record per id.
		if (loadReadMessages().containsKey(id)) {
			return;
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(READ_STORE, true);
			byte[] data = id.getBytes("UTF-8");
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void deleteReadRecord(int recordId) {
		try {
			RecordStore rs = RecordStore.openRecordStore(READ_STORE, true);
			rs.deleteRecord(recordId);
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}
}
